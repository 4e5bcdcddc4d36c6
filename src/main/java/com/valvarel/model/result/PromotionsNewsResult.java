/*
 * Maps a page of promotion news entries with its pager and an end_date string.
 */
package com.valvarel.model.result;

import com.valvarel.model.Pager;
import com.valvarel.model.home.PromotionNews;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PromotionsNewsResult {
	@SerializedName("end_date")
	public String endDate;

	@SerializedName("pager")
	public Pager pager;

	@SerializedName("list")
	public List<PromotionNews> promotionNewsList;
}
