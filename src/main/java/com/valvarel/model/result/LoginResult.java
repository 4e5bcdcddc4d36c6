/*
 * Gson fills mark and user, and callers read them through getters. user is null when the reply has
 * no user object.
 */
package com.valvarel.model.result;

import com.valvarel.model.User;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the login and register calls. mark: 2 logged in, 1 no password set yet.
 */
public class LoginResult {

	@SerializedName("mark")
	private int mark;

	@SerializedName("user")
	private User user;

	public int getMark() {
		return mark;
	}

	public User getUser() {
		return user;
	}
}
