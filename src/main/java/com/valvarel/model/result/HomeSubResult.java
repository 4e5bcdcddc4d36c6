/*
 * Holds a Gson-parsed home sub-page: hot products, official activities, limited-time buys, brand
 * recommendations and other activities, most of them paired with a description string, plus icons,
 * areas, a styling config and a pager. Nested types describe areas, icons, styling and a
 * brand-to-products pairing.
 */
package com.valvarel.model.result;

import com.valvarel.model.Board;
import com.valvarel.model.Brand;
import com.valvarel.model.IndexActivity;
import com.valvarel.model.Pager;
import com.valvarel.model.PeriodicalItem;
import com.valvarel.model.Product;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HomeSubResult {
	@SerializedName("server_time")
	public String serverTime;

	@SerializedName("activity_id")
	public String activityId;

	@SerializedName("hot_product_list")
	public List<Product> hotProductList;

	@SerializedName("hot_product_desc")
	public String hotProductDesc;

	@SerializedName("activity_desc")
	public String indexActivityDesc;

	@SerializedName("index_css_config")
	public ActivitySysConfig activitySysConfig;

	@SerializedName("billboards")
	public List<Board> boards;

	@SerializedName("official_activity_list")
	public List<PeriodicalItem> officialActivityList;

	@SerializedName("official_activity_desc")
	public String officialActivityDesc;

	/**
	 * An int, so a missing key gives 0.
	 */
	@SerializedName("official_activity_id")
	public int officialActivityId;

	/** 限时购 */
	@SerializedName("promotion_list")
	public List<PeriodicalItem> limitBuyList;

	/** 限时购 */
	@SerializedName("promotion_list_desc")
	public String limitBuyTag;

	/**
	 * English counterpart of the limited-time tag; its JSON key uses a limit_list prefix instead
	 * of promotion_list.
	 */
	@SerializedName("limit_list_desc_en")
	public String limitBuyTagEn;

	@SerializedName("brand_recommend_list")
	public List<Brand> brandList;

	@SerializedName("brand_recommend_desc")
	public String brandRecommendDesc;

	@SerializedName("activity_list")
	public List<IndexActivity> indexActivityList;

	@SerializedName("icon_list")
	public List<Icon> iconList;

	@SerializedName("area_list")
	public List<Area> areaList;

	/**
	 * Has no annotation, so Gson reads it from a "pager" key.
	 */
	public Pager pager;

	/**
	 * One page area, identified by an id and a key, with a style string.
	 */
	public class Area{
		@SerializedName("area_id")
		public int id;

		@SerializedName("area_key")
		public String key;

		@SerializedName("area_style")
		public String style;
	}

	/**
	 * An icon entry with its name, picture and target URL.
	 */
	public class Icon{
		@SerializedName("id")
		public int id;

		@SerializedName("name")
		public String name;

		@SerializedName("pic_url")
		public String picUrl;

		@SerializedName("target_url")
		public String targetUrl;
	}

	/**
	 * Styling read from index_css_config: an alpha value and colors as strings, a picture, a
	 * target link and a more-activities picture.
	 */
	public class ActivitySysConfig{
		@SerializedName("alpha")
		public String alpha;

		@SerializedName("pic_url")
		public String picUrl;

		@SerializedName("target_url")
		public String targetUrl;

		@SerializedName("background_color")
		public String backgroundColor;

		@SerializedName("font_color")
		public String fontColor;

		@SerializedName("more_pic") // 底部“更多活动”
		public String morePic;
	}

	/**
	 * Pairs a brand with its product list; brand has no annotation, so its key is "brand".
	 */
	public class SubscribeItem{
		public Brand brand;

		@SerializedName("product_list")
		public List<PeriodicalItem> list;
	}
}
