/*
 * Holds the startup configuration read from the "init" object: version strings and download links
 * for the normal and beta tracks, update notes, server time and a raw activity_data JSON string.
 * The getters on Config parse activity_data afresh on every call and pull one key out of it. Each
 * returns null when the string is empty, cannot be parsed or lacks the key, so callers must
 * null-check every result.
 */
package com.valvarel.model.result;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InitResult {

	@SerializedName("init")
	public Config config;

	/**
	 * Serializable with a fixed serialVersionUID, so instances that were written out still match
	 * this class after compatible changes.
	 */
	public class Config implements Serializable {
		private static final long serialVersionUID = 1L;

		@SerializedName("update_description")
		public String updateDes;

		@SerializedName("a_latest_ver")
		public String a_latest_ver;

		@SerializedName("a_latest_ver_beta")
		public String a_latest_ver_beta;

		@SerializedName("a_min_ver")
		public String a_min_ver;

		@SerializedName("a_min_ver_beta")
		public String a_min_ver_beta;

		@SerializedName("a_download")
		public String a_download;

		@SerializedName("a_download_beta")
		public String a_download_beta;

		@SerializedName("activity_data")
		public String activity_data;

		@SerializedName("servertime")
		public String servertime;

		/**
		 * activity_data中link地址
		 *
		 * @return
		 */
		public String getUrl() {
			if (!TextUtils.isEmpty(activity_data)) {
				try {
					JSONObject obj = new JSONObject(activity_data);
					// getString throws JSONException when "url" is missing, and the catch turns
					// that into null.
					return obj.getString("url");
				} catch (JSONException e) {
					return null;
				}
			} else {
				return null;
			}
		}

		/**
		 * 活动主题
		 *
		 * @return
		 */
		public String getSharetheme() {
			if (!TextUtils.isEmpty(activity_data)) {
				try {
					JSONObject obj = new JSONObject(activity_data);
					return obj.getString("share_theme");
				} catch (JSONException e) {
					return null;
				}
			} else {
				return null;
			}
		}

		/**
		 * 活动分享图
		 *
		 * @return
		 */
		public String getShareicon() {
			if (!TextUtils.isEmpty(activity_data)) {
				try {
					JSONObject obj = new JSONObject(activity_data);
					return obj.getString("share_icon");
				} catch (JSONException e) {
					return null;
				}
			} else {
				return null;
			}
		}

		/**
		 * Splits share_label on the literal pipe character, so "a|b|c" yields three labels; an
		 * empty share_label falls through to null rather than an empty array.
		 */
		public String[] getSharelabel() {
			if (!TextUtils.isEmpty(activity_data)) {
				try {
					JSONObject obj = new JSONObject(activity_data);
					String str = obj.getString("share_label");
					if (!TextUtils.isEmpty(str)) {
						return str.split("\\|");
					}
				} catch (JSONException e) {
					return null;
				}
			}
			return null;
		}
	}
}
