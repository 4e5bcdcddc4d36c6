package com.valvarel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** The start and the home tab: configuration, launch picture, home data, news, unread counts. */
class HomeApi {

    static final String TIME = "yyyy-MM-dd'T'HH:mm:ss";

    static void register(LocalBackend backend) {
        JsonObject data = backend.data;

        backend.on("config/find_activity_config.json", call -> {
            JsonObject result = new JsonObject();
            result.add("activity_config", data.get("activity_config"));
            return result;
        });

        backend.on("initpic.json", call -> {
            JsonObject launch = data.getAsJsonObject("launch");
            JsonObject pic = new JsonObject();
            String current = backend.image(launch.get("image").getAsString());
            for (String size : new String[]{"img_1", "img_2", "img_3"}) {
                pic.addProperty(size, current);
            }
            pic.addProperty("target_url", resolve(backend, launch.get("target_url")).getAsString());
            JsonObject result = new JsonObject();
            result.add("pic", pic);
            return result;
        });

        backend.on("product/find_index_datas_new_by_201901.json", call -> {
            JsonObject home = resolve(backend, data.getAsJsonObject("home")).getAsJsonObject();
            // group buys end a number of hours from now
            long now = System.currentTimeMillis();
            for (JsonElement group : home.getAsJsonObject("group_info").getAsJsonArray("group_list")) {
                JsonObject item = group.getAsJsonObject();
                long end = now + item.remove("hours_left").getAsLong() * 3600000L;
                item.addProperty("end_time", new SimpleDateFormat(TIME).format(new Date(end)));
            }
            return home;
        });

        backend.on("promotion_news/find_promotion_newss.json", call -> {
            JsonObject query = call.json("promotion_news_json");
            JsonArray all = resolve(backend, data.getAsJsonArray("promotion_news")).getAsJsonArray();
            int start = query.has("start_row") ? query.get("start_row").getAsInt() : 0;
            int size = query.has("page_size") ? query.get("page_size").getAsInt() : 20;
            JsonObject result = new JsonObject();
            result.add("list", LocalBackend.page(all, start, size));
            result.add("pager", LocalBackend.pager(all.size()));
            result.addProperty("end_date", all.size() == 0 ? ""
                    : all.get(all.size() - 1).getAsJsonObject().get("update_time").getAsString());
            return result;
        });

        // subscribe = 1 when a subscribed brand has news newer than last_time
        backend.on("subscribe/subscribe_message.json", call -> {
            JsonObject user = call.needUser();
            String lastTime = call.json("subscribe_json").has("last_time")
                    ? call.json("subscribe_json").get("last_time").getAsString() : "";
            int fresh = 0;
            for (JsonElement news : data.getAsJsonArray("subscribe_news")) {
                JsonObject item = news.getAsJsonObject();
                if (subscribed(data, user, item.get("brand_id").getAsInt())
                        && item.get("time").getAsString().compareTo(lastTime) > 0) {
                    fresh = 1;
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("subscribe", fresh);
            result.addProperty("last_time", new SimpleDateFormat(TIME).format(new Date()));
            return result;
        });

        backend.on("pvc/track_index_click.json", call -> {
            data.getAsJsonArray("index_clicks").add(call.json("post_json"));
            return null;
        });

        backend.on("message/find_unread_msg_num.json", call -> {
            JsonObject user = call.needUser();
            int comment = 0, groupon = 0, system = 0;
            JsonObject latest = null;
            for (JsonElement element : data.getAsJsonArray("messages")) {
                JsonObject message = element.getAsJsonObject();
                if (message.get("user_id").getAsInt() != user.get("id").getAsInt() || message.get("read").getAsBoolean()) {
                    continue;
                }
                switch (message.get("type").getAsInt()) {
                    case 0:
                        system++;
                        break;
                    case 1:
                        groupon++;
                        break;
                    default:
                        comment++;
                        latest = message;
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("comment_msg_num", comment);
            result.add("latest_comment_msg", latest);
            result.addProperty("groupon_msg_num", groupon);
            result.addProperty("sys_msg_num", system);
            return result;
        });
    }

    static boolean subscribed(JsonObject data, JsonObject user, int brandId) {
        for (JsonElement element : data.getAsJsonArray("subscriptions")) {
            JsonObject subscription = element.getAsJsonObject();
            if (subscription.get("user_id").getAsInt() == user.get("id").getAsInt()
                    && subscription.get("type").getAsInt() == 1 && subscription.get("value").getAsInt() == brandId) {
                return true;
            }
        }
        return false;
    }

    /** A copy of seed data with "img:NAME" strings turned into this server's picture URLs. */
    static JsonElement resolve(LocalBackend backend, JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), resolve(backend, entry.getValue()));
            }
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                copy.add(resolve(backend, item));
            }
            return copy;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                && element.getAsString().startsWith("img:")) {
            return new JsonPrimitive(backend.image(element.getAsString().substring(4)));
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                && element.getAsString().startsWith("page:")) {
            return new JsonPrimitive(backend.page(element.getAsString().substring(5)));
        }
        return element.deepCopy();
    }
}
