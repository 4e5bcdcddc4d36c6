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
            result.add("latest_comment_msg", latest == null ? null : resolve(backend, latest));
            result.addProperty("groupon_msg_num", groupon);
            result.addProperty("sys_msg_num", system);
            return result;
        });
        registerLists(backend);
    }

    /** Merchants, topics, tag and authority lists, discover feeds. */
    static void registerLists(LocalBackend backend) {
        JsonObject data = backend.data;

        backend.on("supplier_ajax/find_supplier_and_hot_products_list.json", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement supplier : resolve(backend, data.getAsJsonArray("home_suppliers")).getAsJsonArray()) {
                JsonObject wrapper = new JsonObject();
                wrapper.add("supplier", supplier);
                list.add(wrapper);
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        backend.on("web/sys_config_ajax/find_popularity_supplier_list.json", call -> {
            JsonObject result = new JsonObject();
            result.add("data", data.getAsJsonArray("home_hot_supplier_ids").deepCopy());
            return result;
        });

        // the other topics, as banners under a topic's list
        backend.on("topic/find_related_topics.json", call -> {
            int id = call.json("topic_json").get("id").getAsInt();
            JsonArray list = new JsonArray();
            for (JsonElement element : resolve(backend, data.getAsJsonArray("home_topics")).getAsJsonArray()) {
                JsonObject topic = element.getAsJsonObject();
                if (topic.get("id").getAsInt() != id) {
                    JsonObject banner = new JsonObject();
                    banner.add("id", topic.get("id"));
                    banner.add("pic_url", topic.get("pic_url"));
                    list.add(banner);
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        backend.on("product/find_products_by_topic.json", call -> {
            JsonObject query = call.json("topic_json");
            JsonObject topic = topic(backend, query.get("id").getAsInt());
            JsonObject result = listPage(backend, "topic_ids", topic.get("id"), query, 50);
            result.add("topic", topic);
            result.add("share_title", topic.get("name"));
            result.addProperty("share_url", backend.page("topic" + topic.get("id")));
            result.addProperty("update_time", new SimpleDateFormat(TIME).format(new Date()));
            return result;
        });

        // the sales of each product asked for: its home sale, and the cart's sale rules that hold it
        backend.on("product/find_product_sale_activitys.json", call -> {
            JsonElement ids = call.jsonAny("ids_json");
            JsonArray list = new JsonArray();
            for (JsonElement id : ids == null ? new JsonArray() : ids.getAsJsonArray()) {
                for (JsonElement element : data.getAsJsonArray("home_sale_activities")) {
                    JsonObject sale = element.getAsJsonObject();
                    if (sale.get("product_id").getAsInt() == id.getAsInt()) {
                        list.add(saleActivity(sale.get("product_id"), sale.deepCopy()));
                    }
                }
                for (JsonElement element : data.getAsJsonArray("cart_sale_rules")) {
                    JsonObject rule = element.getAsJsonObject();
                    if (rule.getAsJsonArray("product_ids").contains(id)) {
                        // e.g. min_count 2, rate 80: "满2件8折"
                        int rate = rule.get("rate").getAsInt();
                        String tip = "满" + rule.get("min_count").getAsInt() + "件"
                                + (rate % 10 == 0 ? String.valueOf(rate / 10) : String.valueOf(rate / 10.0)) + "折";
                        JsonObject sale = new JsonObject();
                        sale.add("id", rule.get("sale_activity_id"));
                        sale.addProperty("discount_tip", tip);
                        sale.addProperty("discount_rule", tip);
                        sale.addProperty("shopping_cart_tip", tip);
                        list.add(saleActivity(id, sale));
                    }
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        // source 3: a topic
        backend.on("share/get_share_url.json", call -> {
            JsonObject query = call.json("share_json");
            if (!query.has("source") || query.get("source").getAsInt() != 3) {
                throw new LocalBackend.Fail(0, "不支持的分享");
            }
            JsonObject topic = topic(backend, query.get("object_id").getAsInt());
            JsonObject info = new JsonObject();
            info.add("id", topic.get("id"));
            info.add("title", topic.get("name"));
            info.add("description", topic.get("description"));
            info.add("pic_url", topic.get("pic_url"));
            info.addProperty("share_url", backend.page("topic" + topic.get("id")));
            JsonObject result = new JsonObject();
            result.add("share_info", info);
            return result;
        });

        backend.on("post/find_groupons_by_tag.json", call -> {
            JsonObject query = call.json("tag_json");
            JsonObject tag = null;
            for (JsonElement element : data.getAsJsonArray("home_tags")) {
                if (element.getAsJsonObject().get("id").getAsInt() == query.get("id").getAsInt()) {
                    tag = element.getAsJsonObject();
                }
            }
            if (tag == null) {
                throw new LocalBackend.Fail(0, "标签不存在");
            }
            JsonObject result = listPage(backend, "tag_ids", tag.get("id"), query, 50);
            result.add("theme", tag.get("name"));
            return result;
        });

        backend.on("post/find_groupons_by_authority.json", call -> {
            JsonObject query = call.json("post_json");
            JsonElement attribute = query.get("authority_attribute");
            String theme = "";
            for (JsonElement element : data.getAsJsonArray("home_authorities")) {
                if (element.getAsJsonObject().get("attribute").equals(attribute)) {
                    theme = element.getAsJsonObject().get("theme").getAsString();
                }
            }
            JsonObject result = listPage(backend, "authority_attribute", attribute, query, 50);
            result.addProperty("theme", theme);
            return result;
        });

        backend.on("tag/find_topic_tags.json", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("home_topic_tags")) {
                JsonObject tag = new JsonObject();
                tag.add("id", element.getAsJsonObject().get("id"));
                tag.add("name", element.getAsJsonObject().get("name"));
                list.add(tag);
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        // the topics of a discover tag, each with its first products
        backend.on("product/find_products_for_discovery.json", call -> {
            JsonObject query = call.json("tag_json");
            JsonArray topics = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("home_topic_tags")) {
                if (element.getAsJsonObject().get("id").getAsInt() == query.get("id").getAsInt()) {
                    for (JsonElement id : element.getAsJsonObject().getAsJsonArray("topic_ids")) {
                        JsonObject entry = listPage(backend, "topic_ids", id, new JsonObject(), 10);
                        entry.add("topic", topic(backend, id.getAsInt()));
                        topics.add(entry);
                    }
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", LocalBackend.page(topics, query.has("start_row") ? query.get("start_row").getAsInt() : 0,
                    query.has("page_size") ? query.get("page_size").getAsInt() : 10));
            result.add("pager", LocalBackend.pager(topics.size()));
            return result;
        });
    }

    /** A product's entry in the sales answer: the product's id and one of its sales. */
    private static JsonObject saleActivity(JsonElement productId, JsonObject sale) {
        JsonArray sales = new JsonArray();
        sales.add(sale);
        JsonObject activity = new JsonObject();
        activity.add("id", productId);
        activity.add("list", sales);
        return activity;
    }

    static JsonObject topic(LocalBackend backend, int id) {
        for (JsonElement element : resolve(backend, backend.data.getAsJsonArray("home_topics")).getAsJsonArray()) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        throw new LocalBackend.Fail(0, "专题不存在");
    }

    /** A page (start_row, page_size) of the products whose field holds the value (or lists it), with its pager. */
    static JsonObject listPage(LocalBackend backend, String field, JsonElement value, JsonObject query, int pageSize) {
        JsonArray all = new JsonArray();
        for (JsonElement element : resolve(backend, backend.data.getAsJsonArray("home_orders")).getAsJsonArray()) {
            JsonElement held = element.getAsJsonObject().get(field);
            if (held.isJsonArray() ? held.getAsJsonArray().contains(value) : held.equals(value)) {
                all.add(element);
            }
        }
        JsonObject result = new JsonObject();
        result.add("list", LocalBackend.page(all, query.has("start_row") ? query.get("start_row").getAsInt() : 0,
                query.has("page_size") ? query.get("page_size").getAsInt() : pageSize));
        result.add("pager", LocalBackend.pager(all.size()));
        return result;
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
