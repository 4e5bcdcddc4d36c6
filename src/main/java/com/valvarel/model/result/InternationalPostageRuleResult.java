/*
 * Maps a response whose "list" array is read straight into international postage rules, with no
 * grouping.
 */
package com.valvarel.model.result;

import com.valvarel.model.InternationalPostageRule;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InternationalPostageRuleResult {
	@SerializedName("list")
	public List<InternationalPostageRule> internationalPostageRuleList;
}
