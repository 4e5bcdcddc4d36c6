/*
 * Event object with no fields; only its type carries meaning to receivers.
 */
package com.valvarel.model.event;

public class EventVipPaySuccess {

	public EventVipPaySuccess() {
	}
}
