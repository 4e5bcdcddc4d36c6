/*
 * Holds a Gson-decoded reply: a promotional message, an array of invite texts from the invite key,
 * and a nested config pairing a picture URL with a target URL.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class FindMessagesResult {
	@SerializedName(value = "preferential_message")
	public String preferentialMessage;
	@SerializedName(value = "invite")
	public String[] inviteContent;
	@SerializedName(value = "new_person_config")
	public NewPersonConfig newPersonConfig;
	
	public class NewPersonConfig {
		@SerializedName(value = "pic_url")
		public String picUrl;
		@SerializedName(value = "target_url")
		public String targetUrl;
	}
}
