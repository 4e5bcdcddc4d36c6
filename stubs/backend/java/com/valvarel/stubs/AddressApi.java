/*
 * Answers a local backend's address, customs ID card, subscription, price reminder and VIP
 * endpoints by registering one handler per path on the given LocalBackend. Handlers read their
 * JSON parameters from the call, and most require a logged-in user. They read and change the
 * shared arrays in backend.data in place, so later calls see earlier changes; the records are tied
 * to a user through user_id. A new record's id is one more than the largest id in its array, or a
 * fixed base number when the array is empty. Refusals are thrown as LocalBackend.Fail with a
 * message, and most lists pass through HomeApi.resolve before they are returned.
 */
package com.valvarel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's own records: delivery addresses and the region data of the address picker, customs ID
 * cards, brand subscriptions (the list "subscriptions" that SearchApi keeps), subscription
 * settings and the first-run brand guide, price reminders, VIP plans and butler (VIP) orders.
 */
class AddressApi {

    static void register(LocalBackend backend) {
        registerAddresses(backend);
        registerIdCards(backend);
        registerSubscriptions(backend);
        registerReminds(backend);
        registerVip(backend);
    }

    // ---- addresses ----

    static void registerAddresses(LocalBackend backend) {
        JsonObject data = backend.data;

        // user_address_info_json {[is_self_pickup:1]}: the user's addresses, default first; with
        // is_self_pickup the shop's pick-up points come after them
        backend.on("user_address_info/find_user_address_infos.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("user_address_info_json");
            JsonArray list = new JsonArray();
            for (JsonObject address : mine(data, "address_list", user)) {
                if (address.get("is_default").getAsInt() == 1) {
                    list.add(address);
                }
            }
            for (JsonObject address : mine(data, "address_list", user)) {
                if (address.get("is_default").getAsInt() != 1) {
                    list.add(address);
                }
            }
            if (query.has("is_self_pickup") && query.get("is_self_pickup").getAsInt() == 1) {
                list.addAll(data.getAsJsonArray("address_pickups"));
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        backend.on("user_address_info/create_user_address_info.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("user_address_info_json");
            JsonObject address = new JsonObject();
            address.addProperty("id", nextId(data.getAsJsonArray("address_list"), 501));
            address.add("user_id", user.get("id"));
            fill(address, query);
            address.addProperty("is_default", mine(data, "address_list", user).isEmpty() ? 1 : 0);
            address.addProperty("is_self_pickup", int0(query, "is_self_pickup"));
            address.addProperty("create_time", new SimpleDateFormat(HomeApi.TIME).format(new Date()));
            data.getAsJsonArray("address_list").add(address);
            JsonObject result = new JsonObject();
            result.add("id", address.get("id"));
            return result;
        });

        // also sets the default: is_default 1 clears it on the user's other addresses
        backend.on("user_address_info/modify_user_address_info.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("user_address_info_json");
            JsonObject address = own(data, "address_list", user, int0(query, "id"), "地址不存在");
            fill(address, query);
            if (int0(query, "is_default") == 1) {
                for (JsonObject other : mine(data, "address_list", user)) {
                    other.addProperty("is_default", 0);
                }
                address.addProperty("is_default", 1);
            }
            return null;
        });

        backend.on("user_address_info/remove_user_address_info.json", call -> {
            JsonObject user = call.needUser();
            JsonObject address = own(data, "address_list", user, int0(call.json("user_address_info_json"), "id"), "地址不存在");
            data.getAsJsonArray("address_list").remove(address);
            return null;
        });

        // version: the picker's region data is sent whole, as the app keeps what it gets
        backend.on("provincial_city/find_provincial_city.json", call -> data.getAsJsonObject("address_regions"));
    }

    /** Takes the address fields; refuses empty ones and a phone number that is not a mobile number. */
    private static void fill(JsonObject address, JsonObject query) {
        for (String field : new String[]{"receiver", "receiver_phone", "province", "city", "district", "address"}) {
            if (text(query, field).isEmpty()) {
                throw new LocalBackend.Fail(0, "请填写完整的收货信息");
            }
        }
        if (!text(query, "receiver_phone").matches("1\\d{10}")) {
            throw new LocalBackend.Fail(0, "请输入正确的手机号码");
        }
        for (String field : new String[]{"receiver", "receiver_phone", "province", "city", "district", "address"}) {
            address.addProperty(field, text(query, field));
        }
        if (!text(query, "zip").isEmpty() || !address.has("zip")) {
            address.addProperty("zip", text(query, "zip"));
        }
    }

    // ---- customs ID cards ----

    static void registerIdCards(LocalBackend backend) {
        JsonObject data = backend.data;

        backend.on("user_id_card/find_user_id_cards.json", call -> {
            JsonObject user = call.needUser();
            JsonArray list = new JsonArray();
            for (JsonObject card : mine(data, "address_id_cards", user)) {
                list.add(card);
            }
            JsonObject result = new JsonObject();
            result.add("list", HomeApi.resolve(backend, list));
            return result;
        });

        backend.on("user_id_card/set_default_user_id_card.json", call -> {
            JsonObject user = call.needUser();
            JsonObject card = own(data, "address_id_cards", user, int0(call.json("params_json"), "id"), "身份证信息不存在");
            for (JsonObject other : mine(data, "address_id_cards", user)) {
                other.addProperty("is_default", 0);
            }
            card.addProperty("is_default", 1);
            return null;
        });

        backend.on("user_id_card/remove_user_id_card.json", call -> {
            JsonObject user = call.needUser();
            JsonObject card = own(data, "address_id_cards", user, int0(call.json("params_json"), "id"), "身份证信息不存在");
            data.getAsJsonArray("address_id_cards").remove(card);
            List<JsonObject> left = mine(data, "address_id_cards", user);
            if (card.get("is_default").getAsInt() == 1 && !left.isEmpty()) {
                left.get(0).addProperty("is_default", 1);
            }
            return null;
        });

        // params_json {id_card_num, a_pic, b_pic, [order_id]}: the number must be a valid ID card
        // number and both pictures ones uploaded here (or those the card already has); a number
        // the user has is updated, a new one added (the first becomes the default)
        backend.on("user_id_card/modify_user_id_card_for_payment_order.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("params_json");
            String number = text(query, "id_card_num").toUpperCase();
            if (!validIdNumber(number)) {
                throw new LocalBackend.Fail(0, "身份证号码不正确");
            }
            JsonObject card = null;
            for (JsonObject held : mine(data, "address_id_cards", user)) {
                if (held.get("id_card_num").getAsString().equalsIgnoreCase(number)) {
                    card = held;
                }
            }
            String front = text(query, "a_pic"), back = text(query, "b_pic");
            if (!picture(backend, card, front) || !picture(backend, card, back) || front.equals(back)) {
                throw new LocalBackend.Fail(0, "请上传身份证正反面照片");
            }
            if (card == null) {
                card = new JsonObject();
                card.addProperty("id", nextId(data.getAsJsonArray("address_id_cards"), 701));
                card.add("user_id", user.get("id"));
                card.addProperty("id_card_num", number);
                card.addProperty("is_default", mine(data, "address_id_cards", user).isEmpty() ? 1 : 0);
                data.getAsJsonArray("address_id_cards").add(card);
            }
            card.addProperty("a_pic", front);
            card.addProperty("b_pic", back);
            if (query.has("order_id")) {
                card.add("order_id", query.get("order_id"));
            }
            return null;
        });
    }

    /** 18 characters with the check character of GB 11643, or the older 15 digits. */
    static boolean validIdNumber(String number) {
        if (number.matches("\\d{15}")) {
            return true;
        }
        if (!number.matches("\\d{17}[0-9X]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (number.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == number.charAt(17);
    }

    /** A picture this server holds: an upload, or one of the pictures the card already has. */
    private static boolean picture(LocalBackend backend, JsonObject card, String url) {
        if (url.isEmpty()) {
            return false;
        }
        if (card != null) {
            JsonObject shown = HomeApi.resolve(backend, card).getAsJsonObject();
            if (url.equals(shown.get("a_pic").getAsString()) || url.equals(shown.get("b_pic").getAsString())) {
                return true;
            }
        }
        try {
            return backend.files.containsKey(URI.create(url).getPath());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ---- subscriptions ----

    static void registerSubscriptions(LocalBackend backend) {
        JsonObject data = backend.data;

        // subscribe_json {type:14, start_row, page_size, [value: brand id], [update_time]}: goods of
        // the subscribed brands, newest first (only those not newer than update_time on later
        // pages), and the subscribed brands
        backend.on("subscribe/my_subscribe.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("subscribe_json");
            String now = new SimpleDateFormat(HomeApi.TIME).format(new Date());
            String until = query.has("update_time") ? query.get("update_time").getAsString() : now;
            int brandId = int0(query, "value");
            JsonArray brands = new JsonArray();
            List<JsonObject> goods = new ArrayList<>();
            for (JsonElement element : data.getAsJsonArray("search_brands")) {
                JsonObject brand = element.getAsJsonObject();
                if (!HomeApi.subscribed(data, user, brand.get("id").getAsInt())) {
                    continue;
                }
                JsonObject shown = brand.deepCopy();
                shown.addProperty("subscribe", 1);
                brands.add(shown);
                if (brandId > 0 && brandId != brand.get("id").getAsInt()) {
                    continue;
                }
                for (JsonObject product : products(data, brand.get("id").getAsInt())) {
                    if (product.get("create_time").getAsString().compareTo(until) <= 0) {
                        goods.add(subscribeGood(product, brand));
                    }
                }
            }
            goods.sort((a, b) -> b.get("update_time").getAsString().compareTo(a.get("update_time").getAsString()));
            JsonArray all = new JsonArray();
            goods.forEach(all::add);
            JsonObject result = new JsonObject();
            result.addProperty("server_time", now);
            result.add("list", HomeApi.resolve(backend, LocalBackend.page(all, int0(query, "start_row"),
                    query.has("page_size") ? query.get("page_size").getAsInt() : 16)));
            result.add("pager", LocalBackend.pager(all.size()));
            result.add("brand_list", HomeApi.resolve(backend, brands));
            return result;
        });

        // brands with goods, with the user's subscription and up to three of their goods
        backend.on("subscribe/hot_subscribe.json", call -> {
            JsonObject user = call.needUser();
            JsonArray list = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("search_brands")) {
                JsonObject brand = element.getAsJsonObject().deepCopy();
                List<JsonObject> products = products(data, brand.get("id").getAsInt());
                if (products.isEmpty()) {
                    continue;
                }
                brand.addProperty("subscribe", HomeApi.subscribed(data, user, brand.get("id").getAsInt()) ? 1 : 0);
                JsonArray recommend = new JsonArray();
                int pushType = 1;
                for (JsonObject product : products.subList(0, Math.min(3, products.size()))) {
                    JsonObject good = subscribeGood(product, brand);
                    pushType = Math.max(pushType, good.get("push_type").getAsInt());
                    recommend.add(good);
                }
                JsonObject hot = new JsonObject();
                hot.addProperty("push_type", pushType);
                hot.add("brand", brand);
                hot.add("recommend_list", recommend);
                list.add(hot);
            }
            JsonObject result = new JsonObject();
            result.add("list", HomeApi.resolve(backend, list));
            return result;
        });

        // one group, the subscribed brands
        backend.on("subscribe/my_subscribe_brands.json", call -> {
            JsonObject user = call.needUser();
            JsonArray brands = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("search_brands")) {
                JsonObject brand = element.getAsJsonObject();
                if (HomeApi.subscribed(data, user, brand.get("id").getAsInt())) {
                    JsonObject shown = brand.deepCopy();
                    shown.addProperty("subscribe", 1);
                    brands.add(shown);
                }
            }
            JsonObject group = new JsonObject();
            group.addProperty("name", "我订阅的品牌");
            group.add("list", HomeApi.resolve(backend, brands));
            JsonArray list = new JsonArray();
            list.add(group);
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        // subscribe_json {type:16}: the categories pushed to the user (status 1, the default) or not
        backend.on("subscribe/my_subscribe_settings.json", call -> {
            JsonObject user = call.needUser();
            JsonArray list = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("address_subscribe_categories")) {
                JsonObject category = element.getAsJsonObject().deepCopy();
                JsonObject setting = setting(data, user, category.get("id").getAsInt());
                category.addProperty("status", setting == null ? 1 : setting.get("status").getAsInt());
                list.add(category);
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        // subscribe_json [{type:16, value: category id, status}]
        backend.on("subscribe/save_subscribe_settings.json", call -> {
            JsonObject user = call.needUser();
            JsonElement list = call.jsonAny("subscribe_json");
            if (list == null || !list.isJsonArray()) {
                throw new LocalBackend.Fail(0, "没有要保存的设置");
            }
            for (JsonElement element : list.getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                int value = entry.get("value").getAsInt();
                if (own(data, "address_subscribe_categories", value) == null) {
                    throw new LocalBackend.Fail(0, "分类不存在");
                }
                JsonObject setting = setting(data, user, value);
                if (setting == null) {
                    setting = new JsonObject();
                    setting.add("user_id", user.get("id"));
                    setting.addProperty("value", value);
                    data.getAsJsonArray("address_subscribe_settings").add(setting);
                }
                setting.addProperty("status", entry.get("status").getAsInt() == 0 ? 0 : 1);
            }
            return null;
        });

        // subscribe_json {gender 1|2}: labels for that gender and for both
        backend.on("subscribe/get_recommend_label.json", call -> {
            int gender = int0(call.json("subscribe_json"), "gender");
            JsonArray list = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("address_recommend_labels")) {
                JsonObject label = element.getAsJsonObject();
                if (label.get("gender").getAsInt() == 0 || label.get("gender").getAsInt() == gender) {
                    JsonObject shown = new JsonObject();
                    shown.add("id", label.get("id"));
                    shown.add("name", label.get("name"));
                    list.add(shown);
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        // subscribe_json {label_id:[ids]}: the brands of those labels, each once
        backend.on("subscribe/get_recommend_brand.json", call -> {
            JsonObject query = call.json("subscribe_json");
            if (!query.has("label_id") || query.getAsJsonArray("label_id").size() == 0) {
                throw new LocalBackend.Fail(0, "至少选择一个");
            }
            JsonArray ids = new JsonArray();
            for (JsonElement labelId : query.getAsJsonArray("label_id")) {
                JsonObject label = own(data, "address_recommend_labels", labelId.getAsInt());
                if (label != null) {
                    for (JsonElement brandId : label.getAsJsonArray("brand_ids")) {
                        if (!ids.contains(brandId)) {
                            ids.add(brandId);
                        }
                    }
                }
            }
            JsonArray list = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("search_brands")) {
                if (ids.contains(element.getAsJsonObject().get("id"))) {
                    list.add(element);
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", HomeApi.resolve(backend, list));
            return result;
        });
    }

    /** A product as a subscribed good: a lower price than before is a price drop (push_type 2), else new (1). */
    private static JsonObject subscribeGood(JsonObject product, JsonObject brand) {
        int price = product.get("price").getAsInt();
        int before = product.has("original_price") ? product.get("original_price").getAsInt() : 0;
        JsonObject good = new JsonObject();
        good.add("id", product.get("id"));
        good.add("name", product.get("name"));
        good.add("title", product.get("title"));
        good.add("index_pic", product.get("first_pic"));
        good.addProperty("push_type", before > price ? 2 : 1);
        good.add("brand", brand.get("name"));
        good.addProperty("current_price", price);
        good.addProperty("before_price", before);
        good.add("update_time", product.get("create_time"));
        return good;
    }

    private static List<JsonObject> products(JsonObject data, int brandId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("products")) {
            if (element.getAsJsonObject().get("brand_id").getAsInt() == brandId) {
                list.add(element.getAsJsonObject());
            }
        }
        return list;
    }

    private static JsonObject setting(JsonObject data, JsonObject user, int value) {
        for (JsonObject setting : mine(data, "address_subscribe_settings", user)) {
            if (setting.get("value").getAsInt() == value) {
                return setting;
            }
        }
        return null;
    }

    // ---- price reminders ----

    static void registerReminds(LocalBackend backend) {
        JsonObject data = backend.data;

        // product_price_remind_json {start_row, page_size}: the user's reminders with their goods
        backend.on("product_price_remind/find_product_price_reminds.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("product_price_remind_json");
            JsonArray all = new JsonArray();
            for (JsonObject remind : mine(data, "address_price_reminds", user)) {
                JsonObject goods = goods(data, remind.get("goods_id").getAsInt());
                JsonObject item = new JsonObject();
                item.add("id", remind.get("id"));
                item.add("goods_id", goods.get("id"));
                item.add("product_id", goods.get("product_id"));
                item.add("goods_name", goods.get("name"));
                item.add("title", goods.get("title"));
                item.add("index_pic", goods.get("index_pic"));
                item.addProperty("price", price(data, goods));
                item.add("original_price", goods.get("original_price"));
                item.add("notify_type", remind.get("notify_type"));
                item.add("expect_price", remind.get("expect_price"));
                all.add(item);
            }
            JsonObject result = new JsonObject();
            result.add("list", HomeApi.resolve(backend, LocalBackend.page(all, int0(query, "start_row"),
                    query.has("page_size") ? query.get("page_size").getAsInt() : 12)));
            result.add("pager", LocalBackend.pager(all.size()));
            return result;
        });

        backend.on("product_price_remind/cancel_product_price_remind.json", call -> {
            JsonObject user = call.needUser();
            JsonObject remind = own(data, "address_price_reminds", user, int0(call.json("product_price_remind_json"), "id"), "提醒不存在");
            data.getAsJsonArray("address_price_reminds").remove(remind);
            return null;
        });

        // product_price_remind_json {goods_id, expect_price (cents), notify_type 3|2}: one reminder a
        // goods, above 0 and not above its price now
        backend.on("product_price_remind/create_product_price_remind.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("product_price_remind_json");
            JsonObject goods = goods(data, int0(query, "goods_id"));
            int expect = int0(query, "expect_price");
            if (expect <= 0) {
                throw new LocalBackend.Fail(0, "期望价格必须大于0");
            }
            if (expect > price(data, goods)) {
                throw new LocalBackend.Fail(0, "期望价格不能高于当前价格");
            }
            JsonObject remind = null;
            for (JsonObject held : mine(data, "address_price_reminds", user)) {
                if (held.get("goods_id").getAsInt() == goods.get("id").getAsInt()) {
                    remind = held;
                }
            }
            if (remind == null) {
                remind = new JsonObject();
                remind.addProperty("id", nextId(data.getAsJsonArray("address_price_reminds"), 801));
                remind.add("user_id", user.get("id"));
                remind.add("goods_id", goods.get("id"));
                data.getAsJsonArray("address_price_reminds").add(remind);
            }
            remind.addProperty("expect_price", expect);
            remind.addProperty("notify_type", int0(query, "notify_type") == 3 ? 3 : 2);
            return null;
        });
    }

    private static JsonObject goods(JsonObject data, int id) {
        JsonObject goods = own(data, "address_remind_goods", id);
        if (goods == null) {
            throw new LocalBackend.Fail(0, "商品不存在");
        }
        return goods;
    }

    /** The goods' price now: its product's price. */
    private static int price(JsonObject data, JsonObject goods) {
        JsonObject product = own(data, "products", goods.get("product_id").getAsInt());
        return (product != null ? product : goods).get("price").getAsInt();
    }

    // ---- VIP ----

    static void registerVip(LocalBackend backend) {
        JsonObject data = backend.data;

        backend.on("butler/find_vip_rules.json", call -> {
            JsonObject result = new JsonObject();
            result.add("list", data.getAsJsonArray("address_vip_rules").deepCopy());
            return result;
        });

        // butler_order_json {id: plan, quantity}: an unpaid order with its payment; the user becomes
        // VIP only once a payment is confirmed, which no stand-in here does
        backend.on("butler/create_butler_order.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("butler_order_json");
            JsonObject rule = own(data, "address_vip_rules", int0(query, "id"));
            if (rule == null) {
                throw new LocalBackend.Fail(0, "会员套餐不存在");
            }
            int quantity = Math.max(1, int0(query, "quantity"));
            JsonArray orders = data.getAsJsonArray("address_butler_orders");
            int id = nextId(orders, 901);
            JsonObject payment = new JsonObject();
            payment.addProperty("id", id);
            payment.addProperty("payment_no", "VIP" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id);
            payment.add("title", rule.get("title"));
            payment.add("user_id", user.get("id"));
            payment.addProperty("total_fee", rule.get("price").getAsInt() * quantity);
            JsonObject order = new JsonObject();
            order.addProperty("id", id);
            order.add("user_id", user.get("id"));
            order.add("rule_id", rule.get("id"));
            order.addProperty("quantity", quantity);
            order.addProperty("status", "unpaid");
            order.add("payment", payment);
            orders.add(order);
            JsonObject result = new JsonObject();
            result.add("payment", payment);
            return result;
        });
    }

    // ---- helpers ----

    /** The records of a list that belong to the user. */
    private static List<JsonObject> mine(JsonObject data, String list, JsonObject user) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get("user_id").getAsInt() == user.get("id").getAsInt()) {
                found.add(element.getAsJsonObject());
            }
        }
        return found;
    }

    /** The user's record with this id; refused with the message when there is none. */
    private static JsonObject own(JsonObject data, String list, JsonObject user, int id, String missing) {
        for (JsonObject record : mine(data, list, user)) {
            if (record.get("id").getAsInt() == id) {
                return record;
            }
        }
        throw new LocalBackend.Fail(0, missing);
    }

    private static JsonObject own(JsonObject data, String list, int id) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static int nextId(JsonArray list, int first) {
        int id = first - 1;
        for (JsonElement element : list) {
            id = Math.max(id, element.getAsJsonObject().get("id").getAsInt());
        }
        return id + 1;
    }

    private static String text(JsonObject query, String name) {
        return query.has(name) && !query.get(name).isJsonNull() ? query.get(name).getAsString().trim() : "";
    }

    private static int int0(JsonObject query, String name) {
        return query.has(name) && !query.get(name).isJsonNull() ? query.get(name).getAsInt() : 0;
    }
}
