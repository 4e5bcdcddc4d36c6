/*
 * Persists app state under fixed string keys. User records are kept as Gson JSON, guide and tip
 * flags as booleans that default to false, and other values as plain strings. Each setter writes
 * one key that its paired getter reads back, and removeKey deletes any of them by name. The user
 * getters rebuild User objects with JsonUtils.fromJson, so a missing entry comes back as null.
 */
package com.valvarel.util.base;

import android.content.Context;
import android.text.TextUtils;

import com.valvarel.model.User;

/**
 * All values live in one private preferences file, "com.valvarel.duo"; most methods commit
 * synchronously, a few apply asynchronously. Methods without a null check throw on a null context.
 */
@SuppressWarnings("unused")
public class SharedPrefs {
	
	/**
	 * 保存用户信息
	 */
	public static void saveUser(Context context, User user) {
		// A null user is ignored, so any earlier saved user stays; removeKey("user") clears it.
		if(user == null) return;
		// The user is stored as one JSON string, and commit() writes it before returning.
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putString("user", JsonUtils.toJson(user)).commit();
	}
	
	public static void savePreUser(Context context, User preUser) {
		// Follows the same null rule and format as saveUser, but uses "pre_user", so both users
		// are kept side by side.
		if (preUser == null) return;
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE)
				.edit().putString("pre_user", JsonUtils.toJson(preUser)).commit();
	}
	
	public static User getPreUser(Context context) {
		if (context != null) {
			// An absent key gives null text, which Gson turns into a null User; stored text that
			// is not valid JSON makes Gson throw.
			return JsonUtils.fromJson(context.getSharedPreferences(
					"com.valvarel.duo", Context.MODE_PRIVATE).getString(
					"pre_user", null), User.class);
		} else {
			return null;
		}
	}
	
	/**
	 * 获取用户信息
	 */
	public static User getUser(Context context) {
		if(context != null) {
			// Does the same lookup as getPreUser for the "user" key.
			return JsonUtils.fromJson(context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getString("user", null), User.class);
		} else {
			return null;
		}
	}
	
	/**
	 * user key 是否存在
	 */
	public static boolean hasUser(Context context) {
		// Only checks that the stored text is non-empty; it does not parse it into a User.
		return !TextUtils.isEmpty( context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getString("user", null) );
	}
	
	/**
	 * 是否已查看新手指引
	 */
	public static void setGuideShown(Context context, boolean shown) {
		// Read back by isGuideShown, which returns false until this is written.
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putBoolean("guide", shown).commit();
	}
	
	public static boolean isGuideShown(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getBoolean("guide", false);
	}
	
	public static void setGuideGoodsShown(Context context, boolean shown) {
		// apply() updates the in-memory value at once and writes to disk later, so
		// isGuideGoodsShown sees it immediately.
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putBoolean("guide_goods", shown).apply();
	}
	
	public static boolean isGuideGoodsShown(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getBoolean("guide_goods", false);
	}
	
	public static void setGuideBrandShown(Context context, boolean shown) {
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putBoolean("guide_brand", shown).commit();
	}
	
	public static boolean isGuideBrandShown(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getBoolean("guide_brand", false);
	}
	
	/**
	 * 是否已查看 weight 教程
	 */
	public static void setWeightGuideShown(Context context, boolean shown) {
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putBoolean("tag_guide_weight", shown).commit();
	}
	
	public static boolean isWeightGuideShown(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getBoolean("tag_guide_weight", false);
	}
	
	/**
	 * 是否已查看“我的”页面教程
	 */
	public static void setMineGuideShown(Context context, boolean shown) {
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putBoolean("tag_guide_mine", shown).commit();
	}
	
	public static boolean isMineGuideShown(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getBoolean("tag_guide_mine", false);
	}
	
	/**
	 * 设置订阅消息
	 */
	public static void setSubscribeMessage(Context context, String messageString) {
		// A null message removes the key, since putString with null acts as remove;
		// getSubscribeMessage then returns null.
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putString("tag_subscribe_message", messageString).commit();
	}
	
	public static String getSubscribeMessage(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getString("tag_subscribe_message", null);
	}
	
	public static void setLaunchImage(Context context, String imgUrl) {
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putString("launch_image", imgUrl).commit();
	}
	
	public static String getLaunchImage(Context context) {
		// Defaults to "" rather than null, unlike getSubscribeMessage, so callers test for an
		// empty string.
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getString("launch_image", "");
	}
	
	/**
	 * 设置过期的现金券总数
	 */
	public static void setExpiredCashCouponCount(Context context, String cashCouponCount) {
		// With no context the count is silently dropped; counts are stored as text, not numbers.
		if (context == null) {
			return;
		}
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putString("expired_cash_coupon_count", cashCouponCount).commit();
	}
	
	public static String getExpiredCashCouponCount(Context context) {
		if (context == null) {
			// A null context and a missing key both yield "".
			return "";
		}
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getString("expired_cash_coupon_count", "");
	}
	
	/**
	 * 设置启动跳转页面 Url
	 */
	public static void setLaunchTargetUrl(Context context, String url) {
		if (context == null) {
			return;
		}
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putString("launch_target_url", url).commit();
	}
	
	public static String getLaunchTargetUrl(Context context) {
		// As with the coupon count, a null context and a missing key both give "".
		if (context == null) {
			return "";
		} else {
			return context.getSharedPreferences(
					"com.valvarel.duo", Context.MODE_PRIVATE).getString(
					"launch_target_url", "");
		}
	}
	
	/**
	 * 设备标识
	 */
	public static void setDevice(Context context, String device) {
		// The write is skipped without a context, and getDevice returns null in that case just as
		// for a missing key.
		if (context != null) {
			context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE)
					.edit().putString("device", device).commit();
		}
	}
	
	public static String getDevice(Context context) {
		if (context != null) {
			return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getString("device", null);
		} else {
			return null;
		}
	}
	
	public static void setTopicGuideShown(Context context, boolean shown) {
		// Uses apply() like setGuideGoodsShown, so it returns before the disk write.
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putBoolean("topic_guide", shown).apply();
	}
	
	public static boolean isTopicGuideShown(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getBoolean("topic_guide", false);
	}

	/**
	 * 智游引导提示
	 */
	public static void setZhiyouTipShown(Context context, boolean shown) {
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putBoolean("zhiyou_tip", shown).commit();
	}

	public static boolean isZhiyouTipShown(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getBoolean("zhiyou_tip", false);
	}

	public static void setAssistant(Context context, String gson) {
		// The text is stored exactly as given; any JSON inside it is built and parsed by the
		// caller.
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putString("assistant", gson).commit();
	}

	public static String getAssistant(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getString("assistant", null);
	}

	public static void setAssistantWelcomeShown(Context context, boolean isShown) {
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putBoolean("assistant_welcome", isShown).commit();
	}

	public static boolean isAssistantWelcomeShown(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getBoolean("assistant_welcome", false);
	}

	public static void setZhiyoufengxianShown(Context context) {
		// Writes only true, so removeKey("zhiyoufengxian") is the way to reset this flag.
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putBoolean("zhiyoufengxian", true).commit();
	}

	public static boolean isZhiyoufengxianShown(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getBoolean("zhiyoufengxian", false);
	}

	public static void setRegistGift(Context context) {
		// Records the date string from CommonUtils.getCurrentDateString() at the time of the call;
		// getRegistGift returns "" until this runs.
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putString("regist_gift", com.valvarel.util.CommonUtils.getCurrentDateString()).commit();
	}

	public static String getRegistGift(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getString("regist_gift", "");
	}

	public static void setHomeIcon(Context context, int id, String gson) {
		// The id becomes part of the key, so id 3 is stored under "home_icon_3" and each id has
		// its own entry.
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putString("home_icon_" + id, gson).commit();
	}

	public static String getHomeIcon(Context context, int id) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getString("home_icon_" + id, "");
	}

	public static void removeKey(Context context, String key) {
		// Deletes one key by its exact name; removing "user" makes hasUser false and getUser
		// return null.
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().remove(key).commit();
	}

	public static void setCouponMessage(Context context, String gson) {
		// A null context is ignored, as in the other guarded setters.
		if (context == null) {
			return;
		}
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putString("coupon_message", gson).commit();
	}

	public static void disableShowPostage(Context context) {
		// isShowPostage defaults to true, so postage shows until this runs once; after that only
		// removeKey("show_postage") brings back the default.
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putBoolean("show_postage", false).commit();
	}

	public static boolean isShowPostage(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getBoolean("show_postage", true);
	}
	
	public static void setShareAuthority(Context context, String authority) {
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putString("share_authority_new", authority).commit();
	}
	
	public static String getShareAuthority(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getString("share_authority_new", "");
	}

	public static void setWeightErrorShown(Context context) {
		// Like setZhiyoufengxianShown, this only ever writes true.
		context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).edit().putBoolean("has_show_weight_error", true).commit();
	}

	public static boolean isWeightErrorShown(Context context) {
		return context.getSharedPreferences("com.valvarel.duo", Context.MODE_PRIVATE).getBoolean("has_show_weight_error", false);
	}
}
