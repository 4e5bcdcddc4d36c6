/*
 * Maps postage rules grouped by transshipment channel: each Channel pairs a channel id with that
 * channel's rule list.
 */
package com.valvarel.model.result;

import com.valvarel.model.InternationalPostageRule;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InternationalPostageRuleByIdsResult {
	@SerializedName("list")
	public List<Channel> channelList;

	public class Channel {
		/**
		 * Integer rather than int, so a missing id stays null instead of becoming 0.
		 */
		@SerializedName("transshipment_channel_id")
		public Integer transshipmentChannelId;

		@SerializedName("list")
		public List<InternationalPostageRule> ruleList;
	}
}
