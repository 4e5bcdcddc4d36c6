/*
 * Event with no fields, so receivers learn nothing beyond its type arriving.
 */
package com.valvarel.model.event;

public class EventLoginFinish {
	// 登录完成
	public EventLoginFinish() {
	}
}
