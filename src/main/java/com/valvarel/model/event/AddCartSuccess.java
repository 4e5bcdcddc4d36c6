/*
 * Empty event class; having no fields, only its type conveys meaning.
 */
package com.valvarel.model.event;

public class AddCartSuccess {

}
