/*
 * Stand-in for the Umeng SDK (analytics and push). The served Umeng jars carry bytecode that the
 * host JVM refuses to verify, so they cannot run under Robolectric; this keeps the calls the app makes.
 */
package com.umeng.message.entity;

/** A push message: a notification (title, text) or a custom message (custom). */
public class UMessage {

    public String title;
    public String text;
    public String custom;
}
