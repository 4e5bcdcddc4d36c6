package com.valvarel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The mine tab: counts, points (daily sign-in, bills, exchange for coupons), coupons and exchange
 * codes, invite codes, shopping preferences, favourites (seed "products"), want-buy links and the
 * assistants' profiles. The counts read the price reminders of AddressApi ("address_price_reminds")
 * and the subscriptions of HomeApi; the orders' count is OrderApi's. Seed dates are given in days
 * from now ("days_ago", "expires_in_days", "signed_days_ago") and turned into dates when the
 * backend starts.
 */
class MineApi {

    private static final String DAY = "yyyy-MM-dd";

    static void register(LocalBackend backend) {
        JsonObject data = backend.data;
        for (JsonElement element : data.getAsJsonArray("mine_scores")) {
            JsonObject score = element.getAsJsonObject();
            JsonArray dates = new JsonArray();
            for (JsonElement ago : score.remove("signed_days_ago").getAsJsonArray()) {
                dates.add(day(-ago.getAsInt()));
            }
            score.add("sign_dates", dates);
        }
        for (JsonElement element : data.getAsJsonArray("mine_score_bills")) {
            JsonObject bill = element.getAsJsonObject();
            bill.addProperty("create_time", time(-bill.remove("days_ago").getAsInt()));
        }
        for (JsonElement element : data.getAsJsonArray("mine_coupons")) {
            JsonObject coupon = element.getAsJsonObject();
            coupon.addProperty("expiry_date", time(coupon.remove("expires_in_days").getAsInt()));
        }

        backend.on("user/find_counts.json", call -> {
            JsonObject user = call.needUser();
            int id = user.get("id").getAsInt();
            JsonObject result = new JsonObject();
            result.addProperty("total_score", score(data, id).get("score").getAsInt());
            result.addProperty("price_remind_count", count(data, "address_price_reminds", id));
            result.addProperty("favorite_product_count", count(data, "mine_favorites", id));
            int brands = 0;
            for (JsonObject subscription : mine(data, "subscriptions", id)) {
                int type = subscription.get("type").getAsInt();
                brands += type == 1 || type == 14 ? 1 : 0;
            }
            result.addProperty("subscribe_brand_count", brands);
            return result;
        });

        // usable coupons that expire within three days
        backend.on("cash_coupon/get_expired_cash_coupon_count.json", call -> {
            JsonObject user = call.needUser();
            String now = time(0);
            String soon = time(3);
            int count = 0;
            for (JsonObject coupon : mine(data, "mine_coupons", user.get("id").getAsInt())) {
                String expiry = coupon.get("expiry_date").getAsString();
                count += coupon.get("status").getAsInt() == 1 && expiry.compareTo(now) > 0 && expiry.compareTo(soon) <= 0 ? 1 : 0;
            }
            JsonObject result = new JsonObject();
            result.addProperty("count", count);
            return result;
        });

        backend.on("user_score/get_user_score_info.json", call -> {
            JsonObject user = call.needUser();
            JsonObject score = score(data, user.get("id").getAsInt());
            JsonObject rule = data.getAsJsonObject("mine_sign_rule");
            boolean signed = signedOn(score, day(0));
            int streak = streak(score);
            JsonObject result = new JsonObject();
            result.addProperty("sign_flag", signed);
            result.addProperty("description", signed ? "已连续签到" + streak + "天" : "");
            result.addProperty("next_day_score", "明日签到可得" + reward(rule, streak + 1) + "积分");
            JsonObject userScore = new JsonObject();
            userScore.add("score", score.get("score"));
            result.add("user_score", userScore);
            result.add("cash_coupon_exchange_rules", data.getAsJsonArray("mine_exchange_rules").deepCopy());
            // five days: the days of the running streak (at most two) before today, today, the days after
            JsonArray bills = new JsonArray();
            int before = Math.min(signed ? streak - 1 : streak, 2);
            for (int i = -before; bills.size() < 5; i++) {
                int dayOfStreak = (signed ? streak : streak + 1) + i;
                JsonObject bill = new JsonObject();
                bill.addProperty("date", i == 0 ? "今天" : new SimpleDateFormat("MM.dd").format(date(i)));
                bill.addProperty("score", "+" + reward(rule, dayOfStreak));
                bill.addProperty("status", signedOn(score, day(i)) ? 1 : 0);
                bills.add(bill);
            }
            result.add("user_score_bills", bills);
            return result;
        });

        // once a day: the streak's reward; each gift_days-th day of a streak also gives a coupon
        backend.on("user_score/get_user_score_by_sign.json", call -> {
            JsonObject user = call.needUser();
            int id = user.get("id").getAsInt();
            JsonObject score = score(data, id);
            if (signedOn(score, day(0))) {
                throw new LocalBackend.Fail(0, "今天已经签到过了");
            }
            JsonObject rule = data.getAsJsonObject("mine_sign_rule");
            int streak = streak(score) + 1;
            int reward = reward(rule, streak);
            score.getAsJsonArray("sign_dates").add(day(0));
            addScore(data, id, reward, "签到");
            JsonObject result = new JsonObject();
            result.addProperty("score", "+" + reward);
            result.addProperty("next_day_score", "明日签到可得" + reward(rule, streak + 1) + "积分");
            if (streak % rule.get("gift_days").getAsInt() == 0) {
                int amount = rule.get("gift_amount").getAsInt();
                addCoupon(data, id, 1, amount, 0, 30, "签到礼包", "无门槛");
                result.addProperty("sign_description", "已连续签到" + streak + "天");
                result.addProperty("amount_description", "获得" + amount / 100 + "元优惠券");
            }
            return result;
        });

        // id: the rule; its points buy one coupon, refused when the balance is short
        backend.on("user_score/exchange_cash_coupon_by_score.json", call -> {
            JsonObject user = call.needUser();
            int id = user.get("id").getAsInt();
            JsonObject rule = null;
            for (JsonElement element : data.getAsJsonArray("mine_exchange_rules")) {
                if (String.valueOf(element.getAsJsonObject().get("id").getAsInt()).equals(call.param("id"))) {
                    rule = element.getAsJsonObject();
                }
            }
            if (rule == null) {
                throw new LocalBackend.Fail(0, "兑换项不存在");
            }
            int required = rule.get("required_score").getAsInt();
            if (score(data, id).get("score").getAsInt() < required) {
                throw new LocalBackend.Fail(0, "积分不足");
            }
            addScore(data, id, -required, "兑换" + rule.get("description").getAsString());
            addCoupon(data, id, 1, rule.get("amount").getAsInt(), 0, 30, "积分兑换", "无门槛");
            return null;
        });

        // user_score_bill_json {start_row, page_size}: newest first
        backend.on("user_score/find_user_score_bills_detail.json", call -> {
            JsonObject user = call.needUser();
            int id = user.get("id").getAsInt();
            JsonObject query = call.json("user_score_bill_json");
            List<JsonObject> bills = mine(data, "mine_score_bills", id);
            bills.sort((a, b) -> b.get("create_time").getAsString().compareTo(a.get("create_time").getAsString()));
            JsonArray all = new JsonArray();
            for (JsonObject bill : bills) {
                JsonObject row = new JsonObject();
                int value = bill.get("score").getAsInt();
                row.addProperty("score", (value > 0 ? "+" : "") + value);
                row.add("create_time", bill.get("create_time"));
                row.add("description", bill.get("description"));
                all.add(row);
            }
            int total = score(data, id).get("score").getAsInt();
            JsonObject result = new JsonObject();
            result.add("list", LocalBackend.page(all, intOf(query, "start_row", 0), intOf(query, "page_size", 20)));
            result.add("pager", LocalBackend.pager(all.size()));
            result.addProperty("current_total_score", total);
            result.addProperty("out_date_description", total + "积分将于" + Calendar.getInstance().get(Calendar.YEAR) + "-12-31过期");
            return result;
        });

        // cash_coupon_json {start_row, page_size}: usable coupons first, then by expiry
        backend.on("cash_coupon/find_cash_coupons_new.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("cash_coupon_json");
            List<JsonObject> coupons = mine(data, "mine_coupons", user.get("id").getAsInt());
            coupons.sort((a, b) -> a.get("status").getAsInt() != b.get("status").getAsInt()
                    ? (a.get("status").getAsInt() == 1 ? -1 : 1)
                    : a.get("expiry_date").getAsString().compareTo(b.get("expiry_date").getAsString()));
            JsonArray all = new JsonArray();
            for (JsonObject coupon : coupons) {
                all.add(coupon(coupon));
            }
            JsonObject result = new JsonObject();
            result.add("list", LocalBackend.page(all, intOf(query, "start_row", 0), intOf(query, "page_size", 12)));
            result.add("pager", LocalBackend.pager(all.size()));
            return result;
        });

        // code: a code not yet used gives its coupon to the user
        backend.on("cash_coupon/exchange.json", call -> {
            JsonObject user = call.needUser();
            String code = call.param("code") == null ? "" : call.param("code").trim();
            JsonObject found = null;
            for (JsonElement element : data.getAsJsonArray("mine_coupon_codes")) {
                if (element.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) {
                    found = element.getAsJsonObject();
                }
            }
            if (found == null) {
                throw new LocalBackend.Fail(0, "兑换码不存在");
            }
            if (found.get("used_by").getAsInt() != 0) {
                throw new LocalBackend.Fail(0, "兑换码已被使用");
            }
            int id = user.get("id").getAsInt();
            found.addProperty("used_by", id);
            JsonObject coupon = addCoupon(data, id, found.get("type").getAsInt(), found.get("amount").getAsInt(),
                    found.get("min_use_amount").getAsInt(), found.get("days").getAsInt(),
                    found.get("type_desc").getAsString(), found.get("description").getAsString());
            coupon.addProperty("code", found.get("code").getAsString());
            JsonArray list = new JsonArray();
            list.add(coupon(coupon));
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        // the user's code (none before a first order) and the users who joined with it
        backend.on("invite_code/get_invite_code.json", call -> {
            JsonObject user = call.needUser();
            int id = user.get("id").getAsInt();
            JsonObject result = new JsonObject();
            List<JsonObject> codes = mine(data, "mine_invite_codes", id);
            result.addProperty("invite_code", codes.isEmpty() ? "" : codes.get(0).get("invite_code").getAsString());
            JsonArray invited = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("mine_invites")) {
                JsonObject invite = element.getAsJsonObject();
                if (invite.get("inviter_id").getAsInt() == id) {
                    JsonObject other = userById(data, invite.get("user_id").getAsInt());
                    JsonObject row = new JsonObject();
                    row.add("id", other.get("id"));
                    row.add("nickname", other.get("nickname"));
                    row.add("head_pic", HomeApi.resolve(backend, other.get("head_pic")));
                    row.add("invite_reward", invite.get("invite_reward"));
                    invited.add(row);
                }
            }
            result.add("invite_user_list", invited);
            return result;
        });

        backend.on("cash_coupon/find_messages.json", call -> {
            JsonObject result = new JsonObject();
            result.add("invite", data.getAsJsonArray("mine_invite_rules").deepCopy());
            return result;
        });

        // share_json {user_id, share_channel_id 10 friends | 11 moments}: a page for the user's code
        backend.on("share/get_share_invite_code_url.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("share_json");
            int channel = intOf(query, "share_channel_id", 0);
            if (channel != 10 && channel != 11) {
                throw new LocalBackend.Fail(0, "分享渠道不存在");
            }
            List<JsonObject> codes = mine(data, "mine_invite_codes", user.get("id").getAsInt());
            if (codes.isEmpty()) {
                throw new LocalBackend.Fail(0, "还没有邀请码");
            }
            String code = codes.get(0).get("invite_code").getAsString();
            JsonObject share = new JsonObject();
            share.add("user_id", user.get("id"));
            share.addProperty("share_channel_id", channel);
            data.getAsJsonArray("mine_invite_shares").add(share);
            JsonObject result = new JsonObject();
            result.addProperty("share_url", backend.page("invite_" + code));
            result.addProperty("url", backend.page("invite_" + code));
            result.addProperty("share_title", user.get("nickname").getAsString() + "邀请你一起买");
            result.addProperty("share_description", "注册时填写邀请码" + code + "领新人礼包");
            return result;
        });

        // category_json {type, level}: the categories of that type and level (seed "search_categories")
        backend.on("category/find_categorys_by_type.json", call -> {
            JsonObject query = call.json("category_json");
            JsonArray list = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("search_categories")) {
                JsonObject category = element.getAsJsonObject();
                if (category.get("type").getAsInt() == intOf(query, "type", 2) && category.get("level").getAsInt() == intOf(query, "level", 1)) {
                    list.add(plainCategory(backend, category));
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        // user_preference_json {gender 1|2|3, age_group 1|2|3, categorys [ids]}
        backend.on("user/save_user_preference.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("user_preference_json");
            int gender = intOf(query, "gender", 0);
            int age = intOf(query, "age_group", 0);
            if (gender < 1 || gender > 3 || age < 1 || age > 3) {
                throw new LocalBackend.Fail(0, "性别或年龄段不正确");
            }
            JsonArray ids = query.has("categorys") ? query.getAsJsonArray("categorys") : new JsonArray();
            if (ids.size() == 0) {
                throw new LocalBackend.Fail(0, "至少选择一个类目");
            }
            for (JsonElement id : ids) {
                if (categoryById(data, id.getAsInt()) == null) {
                    throw new LocalBackend.Fail(0, "类目不存在");
                }
            }
            JsonArray kept = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("mine_preferences")) {
                if (element.getAsJsonObject().get("user_id").getAsInt() != user.get("id").getAsInt()) {
                    kept.add(element);
                }
            }
            JsonObject preference = new JsonObject();
            preference.add("user_id", user.get("id"));
            preference.addProperty("gender", gender);
            preference.addProperty("age_group", age);
            preference.add("categorys", ids.deepCopy());
            kept.add(preference);
            data.add("mine_preferences", kept);
            return null;
        });

        backend.on("user/get_user_preference.json", call -> {
            JsonObject user = call.needUser();
            List<JsonObject> preferences = mine(data, "mine_preferences", user.get("id").getAsInt());
            JsonObject result = new JsonObject();
            JsonArray list = new JsonArray();
            if (!preferences.isEmpty()) {
                JsonObject preference = preferences.get(0);
                for (JsonElement id : preference.getAsJsonArray("categorys")) {
                    list.add(plainCategory(backend, categoryById(data, id.getAsInt())));
                }
                result.add("gender", preference.get("gender"));
                result.add("age_group", preference.get("age_group"));
            }
            result.add("list", list);
            return result;
        });

        // item_favorite_json {start_row, page_size, type -1 all}: the products and groupon posts the user keeps
        backend.on("item_favorite/find_favorite_items.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("item_favorite_json");
            int type = intOf(query, "type", -1);
            JsonArray all = new JsonArray();
            for (JsonObject favorite : mine(data, "mine_favorites", user.get("id").getAsInt())) {
                if (type != -1 && favorite.get("type").getAsInt() != type) {
                    continue;
                }
                JsonObject row = new JsonObject();
                row.add("type", favorite.get("type"));
                if (favorite.get("type").getAsInt() == 6) {
                    // a groupon post, opened with its seller
                    JsonObject post = ProductApi.find(data.getAsJsonArray("home_orders"), favorite.get("product_id").getAsInt());
                    row.add("id", post.get("id"));
                    row.add("user_id", post.get("user_id"));
                    row.add("name", post.get("title"));
                    row.add("first_pic", HomeApi.resolve(backend, post.get("first_pic")));
                    row.add("source", post.get("source"));
                    row.add("price", post.get("price"));
                    row.add("refer_price", post.get("ex_price"));
                    row.add("status", post.get("status"));
                } else {
                    JsonObject product = product(data, favorite.get("product_id").getAsInt());
                    row.add("id", product.get("id"));
                    row.add("user_id", user.get("id"));
                    row.add("name", product.get("name"));
                    row.add("first_pic", HomeApi.resolve(backend, product.get("first_pic")));
                    row.addProperty("source", supplierName(data, product.get("supplier_id").getAsInt()));
                    row.add("price", product.get("price"));
                    row.add("refer_price", product.get("refer_price"));
                    row.add("status", product.get("status"));
                }
                row.addProperty("operate_status", 1);
                all.add(row);
            }
            JsonObject result = new JsonObject();
            result.add("list", LocalBackend.page(all, intOf(query, "start_row", 0), intOf(query, "page_size", 50)));
            result.add("pager", LocalBackend.pager(all.size()));
            return result;
        });

        // urls: one link or a JSON list of links; a new link waits for its product (status 0)
        backend.on("recommend_url/create_urls.json", call -> {
            JsonObject user = call.needUser();
            String value = call.param("urls") == null ? "" : call.param("urls").trim();
            List<String> urls = new ArrayList<>();
            if (value.startsWith("[")) {
                for (JsonElement url : call.jsonAny("urls").getAsJsonArray()) {
                    urls.add(url.getAsString().trim());
                }
            } else {
                urls.add(value);
            }
            for (String url : urls) {
                if (!url.matches("https?://\\S+")) {
                    throw new LocalBackend.Fail(0, "请输入正确的商品链接");
                }
                for (JsonObject link : mine(data, "mine_want_urls", user.get("id").getAsInt())) {
                    if (link.get("url").getAsString().equals(url)) {
                        throw new LocalBackend.Fail(0, "该链接已经提交过了");
                    }
                }
            }
            for (String url : urls) {
                JsonObject link = new JsonObject();
                link.add("user_id", user.get("id"));
                link.addProperty("url", url);
                link.addProperty("status", 0);
                link.addProperty("product_id", 0);
                link.addProperty("is_instorage", 0);
                link.addProperty("storage_number", 0);
                data.getAsJsonArray("mine_want_urls").add(link);
            }
            return null;
        });

        // user_recommend_url_json {start_row, page_size}: newest first, with the product once found
        backend.on("recommend_url/find_urls_result.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("user_recommend_url_json");
            List<JsonObject> links = mine(data, "mine_want_urls", user.get("id").getAsInt());
            JsonArray all = new JsonArray();
            for (int i = links.size() - 1; i >= 0; i--) {
                JsonObject link = links.get(i);
                JsonObject row = new JsonObject();
                row.add("url", link.get("url"));
                row.add("status", link.get("status"));
                row.add("is_instorage", link.get("is_instorage"));
                row.add("storage_number", link.get("storage_number"));
                JsonObject product = product(data, link.get("product_id").getAsInt());
                if (product != null) {
                    JsonObject found = HomeApi.resolve(backend, product).getAsJsonObject();
                    found.addProperty("supplier_pic", backend.image("supplier" + product.get("supplier_id").getAsInt()));
                    row.add("product", found);
                }
                all.add(row);
            }
            JsonObject result = new JsonObject();
            result.add("list", LocalBackend.page(all, intOf(query, "start_row", 0), intOf(query, "page_size", 20)));
            return result;
        });

        backend.on("recommend_url/delete_url.json", call -> {
            JsonObject user = call.needUser();
            JsonArray kept = new JsonArray();
            boolean removed = false;
            for (JsonElement element : data.getAsJsonArray("mine_want_urls")) {
                JsonObject link = element.getAsJsonObject();
                if (link.get("user_id").getAsInt() == user.get("id").getAsInt() && link.get("url").getAsString().equals(call.param("url"))) {
                    removed = true;
                } else {
                    kept.add(link);
                }
            }
            if (!removed) {
                throw new LocalBackend.Fail(0, "链接不存在");
            }
            data.add("mine_want_urls", kept);
            return null;
        });

        // user_json {id}
        backend.on("user/get_assistant_profile.json", call -> {
            int id = intOf(call.json("user_json"), "id", 0);
            for (JsonElement element : data.getAsJsonArray("mine_assistants")) {
                JsonObject assistant = HomeApi.resolve(backend, element).getAsJsonObject();
                if (assistant.get("userid").getAsInt() == id) {
                    JsonObject result = new JsonObject();
                    result.add("shopping_specialtys", assistant.remove("shopping_specialtys"));
                    result.add("user", assistant);
                    return result;
                }
            }
            throw new LocalBackend.Fail(0, "顾问不存在");
        });
    }

    /** Points of the n-th day of a streak. */
    private static int reward(JsonObject rule, int dayOfStreak) {
        int value = rule.get("base").getAsInt() + rule.get("step").getAsInt() * (Math.max(dayOfStreak, 1) - 1);
        return Math.min(value, rule.get("max").getAsInt());
    }

    private static boolean signedOn(JsonObject score, String day) {
        for (JsonElement date : score.getAsJsonArray("sign_dates")) {
            if (date.getAsString().equals(day)) {
                return true;
            }
        }
        return false;
    }

    /** Days signed in a row up to yesterday, or up to today once signed today. */
    private static int streak(JsonObject score) {
        int days = 0;
        int from = signedOn(score, day(0)) ? 0 : -1;
        while (signedOn(score, day(from - days))) {
            days++;
        }
        return days;
    }

    private static JsonObject score(JsonObject data, int userId) {
        for (JsonObject score : mine(data, "mine_scores", userId)) {
            return score;
        }
        JsonObject score = new JsonObject();
        score.addProperty("user_id", userId);
        score.addProperty("score", 0);
        score.add("sign_dates", new JsonArray());
        data.getAsJsonArray("mine_scores").add(score);
        return score;
    }

    private static void addScore(JsonObject data, int userId, int value, String description) {
        JsonObject score = score(data, userId);
        score.addProperty("score", score.get("score").getAsInt() + value);
        JsonObject bill = new JsonObject();
        bill.addProperty("user_id", userId);
        bill.addProperty("score", value);
        bill.addProperty("description", description);
        bill.addProperty("create_time", time(0));
        data.getAsJsonArray("mine_score_bills").add(bill);
    }

    private static JsonObject addCoupon(JsonObject data, int userId, int type, int amount, int minUse, int days,
                                        String typeDesc, String description) {
        int id = 700;
        for (JsonElement element : data.getAsJsonArray("mine_coupons")) {
            id = Math.max(id, element.getAsJsonObject().get("id").getAsInt());
        }
        JsonObject coupon = new JsonObject();
        coupon.addProperty("id", id + 1);
        coupon.addProperty("user_id", userId);
        coupon.addProperty("type", type);
        coupon.addProperty("amount", amount);
        coupon.addProperty("min_use_amount", minUse);
        coupon.addProperty("status", 1);
        coupon.addProperty("use_mark", 1);
        coupon.addProperty("expiry_date", time(days));
        coupon.addProperty("description", description);
        coupon.addProperty("type_desc", typeDesc);
        coupon.addProperty("target_url", "");
        coupon.addProperty("sale_activity_id", 0);
        data.getAsJsonArray("mine_coupons").add(coupon);
        return coupon;
    }

    /** A coupon as the app reads it: with its time line. */
    private static JsonObject coupon(JsonObject coupon) {
        JsonObject row = coupon.deepCopy();
        row.remove("user_id");
        row.addProperty("time_description", "有效期至" + row.get("expiry_date").getAsString().substring(0, 10));
        return row;
    }

    private static JsonObject plainCategory(LocalBackend backend, JsonObject category) {
        JsonObject row = new JsonObject();
        row.add("id", category.get("id"));
        row.add("level", category.get("level"));
        row.add("name", category.get("name"));
        row.add("pic_url", HomeApi.resolve(backend, category.get("pic_url")));
        return row;
    }

    private static JsonObject categoryById(JsonObject data, int id) {
        for (JsonElement element : data.getAsJsonArray("search_categories")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject product(JsonObject data, int id) {
        for (JsonElement element : data.getAsJsonArray("products")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String supplierName(JsonObject data, int id) {
        for (JsonElement element : data.getAsJsonArray("search_suppliers")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject().get("name").getAsString();
            }
        }
        return "";
    }

    private static JsonObject userById(JsonObject data, int id) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The records of a list that belong to the user (an absent list has none). */
    private static List<JsonObject> mine(JsonObject data, String list, int userId) {
        List<JsonObject> found = new ArrayList<>();
        if (data.has(list)) {
            for (JsonElement element : data.getAsJsonArray(list)) {
                JsonObject record = element.getAsJsonObject();
                if (record.has("user_id") && record.get("user_id").getAsInt() == userId) {
                    found.add(record);
                }
            }
        }
        return found;
    }

    private static int count(JsonObject data, String list, int userId) {
        return mine(data, list, userId).size();
    }

    private static int intOf(JsonObject object, String name, int otherwise) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsInt() : otherwise;
    }

    private static Date date(int days) {
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    private static String day(int days) {
        return new SimpleDateFormat(DAY).format(date(days));
    }

    private static String time(int days) {
        return new SimpleDateFormat(HomeApi.TIME).format(date(days));
    }
}
