/*
 * Carries one FAQ entry decoded by Gson: each public field is filled from the JSON key in its
 * annotation, so a missing numeric key leaves 0 and a missing text key leaves null.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

public class Faq {
	@SerializedName(value = "id")
	public int id;
	@SerializedName(value = "object_id")
	public int objectId;
	@SerializedName(value = "object_type")
	public int objectType;
	@SerializedName(value = "question")
	public String question;
	@SerializedName(value = "question_time")
	public String questionTime;
	@SerializedName(value = "question_user_nickname")
	public String questionUserNickname;
	@SerializedName(value = "answer")
	public String answer;
}
