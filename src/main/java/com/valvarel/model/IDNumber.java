/*
 * Holds one identity-card record decoded by Gson, with the is_default flag kept as an int; it is
 * Serializable, so a Follow holding it can be serialized.
 */
package com.valvarel.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IDNumber implements Serializable {
	@SerializedName(value = "id")
	public int id;
	@SerializedName(value = "id_card_num")
	public String idCardNum;
	@SerializedName(value = "a_pic")
	public String aPic;
	@SerializedName(value = "b_pic")
	public String bPic;
	@SerializedName(value = "is_default")
	public int isDefault;
}
