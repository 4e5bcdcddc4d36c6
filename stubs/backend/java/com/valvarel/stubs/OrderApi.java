package com.valvarel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's orders: the payment orders of "payment_orders" (made by the checkout in CartApi or
 * seeded), listed by status, counted, cancelled, removed and shown in detail, with one post order
 * per supplier of their goods and the post orders' logistics ("order_logistics").
 * Record statuses and the numbers the app reads: unpaid 1, paid 2, received 4, cancelled 12,
 * expired 14.
 */
class OrderApi {

    private static final String[] STATUSES = {"unpaid", "paid", "received", "cancelled", "expired"};
    private static final int[] CODES = {1, 2, 4, 12, 14};

    static void register(LocalBackend backend) {
        JsonObject data = backend.data;

        // payment_order_json {start_row, page_size, status ("" for all), key?}: newest first
        backend.on("payment_order/find_payment_orders.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("payment_order_json");
            String status = query.has("status") ? query.get("status").getAsString() : "";
            String key = query.has("key") ? query.get("key").getAsString().trim() : "";
            JsonArray found = new JsonArray();
            for (JsonObject record : orders(data, user)) {
                if (!status.isEmpty() && code(record) != Integer.parseInt(status)) {
                    continue;
                }
                if (!key.isEmpty() && !matches(record, key)) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.add("payment_order", payment(record));
                item.add("list", postOrders(data, record));
                found.add(item);
            }
            JsonObject result = new JsonObject();
            result.add("list", LocalBackend.page(found, intOf(query, "start_row", 0), intOf(query, "page_size", 30)));
            result.add("pager", LocalBackend.pager(found.size()));
            return HomeApi.resolve(backend, result);
        });

        // the user's orders counted per status
        backend.on("payment_order/find_payment_order_count.json", call -> {
            JsonObject user = call.needUser();
            int[] counts = new int[3];
            List<JsonObject> all = orders(data, user);
            for (JsonObject record : all) {
                int code = code(record);
                counts[0] += code == 1 ? 1 : 0;
                counts[1] += code == 2 ? 1 : 0;
                counts[2] += code == 4 ? 1 : 0;
            }
            JsonObject count = new JsonObject();
            count.addProperty("wait_pay_count", counts[0]);
            count.addProperty("under_way_count", counts[1]);
            count.addProperty("finish_count", counts[2]);
            count.addProperty("total_count", all.size());
            JsonObject result = new JsonObject();
            result.add("count", count);
            return result;
        });

        // payment_order_json {id}: only an unpaid order can be cancelled
        backend.on("payment_order/cancel_payment_order.json", call -> {
            JsonObject record = CartApi.payment(data, call.needUser(), call.json("payment_order_json"));
            if (code(record) != 1) {
                throw new LocalBackend.Fail(0, "该订单不能取消");
            }
            record.addProperty("status", "cancelled");
            return new JsonObject();
        });

        // payment_order_json {id}: only a cancelled or expired order can be removed
        backend.on("payment_order/remove_payment_order.json", call -> {
            JsonObject record = CartApi.payment(data, call.needUser(), call.json("payment_order_json"));
            if (code(record) != 12 && code(record) != 14) {
                throw new LocalBackend.Fail(0, "该订单不能删除");
            }
            data.getAsJsonArray("payment_orders").remove(record);
            return new JsonObject();
        });

        // payment_order_json {id}: the order with its post orders, receiver and times
        backend.on("payment_order/get_payment_order.json", call -> {
            JsonObject record = CartApi.payment(data, call.needUser(), call.json("payment_order_json"));
            JsonObject payment = payment(record);
            for (String name : new String[]{"payment_no", "postage", "payment_invalid_time"}) {
                if (record.has(name)) {
                    payment.add(name, record.get(name));
                }
            }
            payment.add("total_price", record.get("goods_amount"));
            payment.addProperty("trade_status", code(record));
            payment.add("user_address_info", record.get("address"));
            JsonObject result = new JsonObject();
            result.add("payment_order", payment);
            result.add("list", postOrders(data, record));
            result.add("service_user", data.get("order_service_user"));
            result.addProperty("server_time", new SimpleDateFormat(HomeApi.TIME).format(new Date()));
            return HomeApi.resolve(backend, result);
        });

        // post_order_json {id}: confirms receipt of a shipped post order; the order is received
        // once all its post orders are
        backend.on("post_order/receipt_post_order.json", call -> {
            JsonObject user = call.needUser();
            int id = intOf(call.json("post_order_json"), "id", 0);
            for (JsonObject record : orders(data, user)) {
                JsonArray postOrders = postOrders(data, record);
                for (int i = 0; i < postOrders.size(); i++) {
                    JsonObject postOrder = postOrders.get(i).getAsJsonObject().getAsJsonObject("post_order");
                    if (postOrder.get("id").getAsInt() != id) {
                        continue;
                    }
                    if (postOrder.get("trade_status").getAsInt() != 3) {
                        throw new LocalBackend.Fail(0, "包裹尚未发出");
                    }
                    record.getAsJsonArray("post_orders").get(i).getAsJsonObject().addProperty("trade_status", 4);
                    boolean all = true;
                    for (JsonElement held : record.getAsJsonArray("post_orders")) {
                        all &= held.getAsJsonObject().get("trade_status").getAsInt() == 4;
                    }
                    if (all) {
                        record.addProperty("status", "received");
                    }
                    JsonObject result = new JsonObject();
                    result.addProperty("score", String.valueOf(record.get("goods_amount").getAsInt() / 100));
                    return result;
                }
            }
            throw new LocalBackend.Fail(0, "订单不存在");
        });
        // logistics_json {waybill_id}: the user's package of that waybill, by phase (warehousing,
        // sent); bind_status 2 while nothing has been sent
        backend.on("logistics/find_logisticss_for_order_new.json", call -> {
            JsonObject user = call.needUser();
            int waybillId = intOf(call.json("logistics_json"), "waybill_id", 0);
            for (JsonObject record : orders(data, user)) {
                for (JsonElement element : postOrders(data, record)) {
                    JsonObject order = element.getAsJsonObject();
                    if (waybillId == 0 || order.getAsJsonObject("post_order").get("waybill_id").getAsInt() != waybillId) {
                        continue;
                    }
                    JsonObject result = new JsonObject();
                    String[] names = {"warehousing_package_list", "send_package_list"};
                    for (int phase = 1; phase <= 2; phase++) {
                        JsonArray packages = new JsonArray();
                        List<JsonObject> entries = entries(data, waybillId, phase);
                        if (!entries.isEmpty()) {
                            JsonObject pack = new JsonObject();
                            JsonArray goodsList = new JsonArray();
                            for (JsonElement goods : order.getAsJsonArray("goods_list")) {
                                JsonObject line = goods.getAsJsonObject().deepCopy();
                                line.add("name", line.get("title"));
                                goodsList.add(line);
                            }
                            pack.add("goods_list", goodsList);
                            JsonArray logisticsList = new JsonArray();
                            entries.forEach(logisticsList::add);
                            pack.add("logistics_list", logisticsList);
                            pack.addProperty("selected", 1);
                            packages.add(pack);
                        }
                        result.add(names[phase - 1], packages);
                    }
                    result.addProperty("bind_status", entries(data, waybillId, 2).isEmpty() ? 2 : 1);
                    return HomeApi.resolve(backend, result);
                }
            }
            throw new LocalBackend.Fail(0, "没有该运单的物流信息");
        });

        // groupon_json {id?, order_id?}: a groupon by its id or by a member's payment order
        backend.on("groupon/get_groupon.json", call -> {
            call.needUser();
            return groupon(backend, data, call.json("groupon_json"));
        });

        // refund_json {post_order_id}: the refunds ("order_refunds") of the user's post order
        backend.on("refund/find_refunds.json", call -> {
            JsonObject user = call.needUser();
            int postOrderId = intOf(call.json("refund_json"), "post_order_id", 0);
            JsonObject owner = null;
            for (JsonObject record : orders(data, user)) {
                for (JsonElement element : postOrders(data, record)) {
                    if (element.getAsJsonObject().getAsJsonObject("post_order").get("id").getAsInt() == postOrderId) {
                        owner = element.getAsJsonObject();
                    }
                }
            }
            if (owner == null) {
                throw new LocalBackend.Fail(0, "订单不存在");
            }
            JsonArray list = new JsonArray();
            for (JsonObject refund : refunds(data, postOrderId)) {
                JsonObject item = new JsonObject();
                JsonObject shown = refund.deepCopy();
                shown.remove("goods");
                item.add("refund", shown);
                JsonArray goodsList = new JsonArray();
                for (JsonElement element : refund.getAsJsonArray("goods")) {
                    int goodsId = element.getAsJsonObject().get("goods_id").getAsInt();
                    for (JsonElement goods : owner.getAsJsonArray("goods_list")) {
                        if (goods.getAsJsonObject().get("goods_id").getAsInt() == goodsId) {
                            JsonObject line = goods.getAsJsonObject().deepCopy();
                            line.add("quantity", element.getAsJsonObject().get("quantity"));
                            goodsList.add(line);
                        }
                    }
                }
                item.add("goods_list", goodsList);
                list.add(item);
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return HomeApi.resolve(backend, result);
        });
    }

    /** The groupon of a payment order: its members, fewer than member_count while it is open. */
    static JsonObject groupon(LocalBackend backend, JsonObject data, JsonObject query) {
        for (JsonElement element : data.getAsJsonArray("order_groupons")) {
            JsonObject groupon = element.getAsJsonObject();
            boolean found = query.has("id") && groupon.get("id").equals(query.get("id"));
            for (JsonElement member : groupon.getAsJsonArray("members")) {
                found |= query.has("order_id") && member.getAsJsonObject().get("order_id").equals(query.get("order_id"));
            }
            if (!found) {
                continue;
            }
            JsonObject shown = groupon.deepCopy();
            shown.remove("members");
            JsonArray users = new JsonArray();
            for (JsonElement member : groupon.getAsJsonArray("members")) {
                for (JsonElement held : data.getAsJsonArray("users")) {
                    if (held.getAsJsonObject().get("id").equals(member.getAsJsonObject().get("user_id"))) {
                        JsonObject user = new JsonObject();
                        user.add("id", held.getAsJsonObject().get("id"));
                        user.add("nickname", held.getAsJsonObject().get("nickname"));
                        user.add("head_pic", held.getAsJsonObject().get("head_pic"));
                        user.add("create_time", member.getAsJsonObject().get("create_time"));
                        users.add(user);
                    }
                }
            }
            JsonObject result = new JsonObject();
            result.add("groupon", shown);
            result.add("user_list", users);
            result.addProperty("server_time", new SimpleDateFormat(HomeApi.TIME).format(new Date()));
            return HomeApi.resolve(backend, result).getAsJsonObject();
        }
        throw new LocalBackend.Fail(0, "团不存在");
    }

    /** The refunds of a post order. */
    static List<JsonObject> refunds(JsonObject data, int postOrderId) {
        List<JsonObject> list = new ArrayList<>();
        if (data.has("order_refunds")) {
            for (JsonElement element : data.getAsJsonArray("order_refunds")) {
                if (element.getAsJsonObject().get("post_order_id").getAsInt() == postOrderId) {
                    list.add(element.getAsJsonObject());
                }
            }
        }
        return list;
    }

    /** The user's payment orders, newest first. */
    static List<JsonObject> orders(JsonObject data, JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("payment_orders")) {
            if (element.getAsJsonObject().get("user_id").equals(user.get("id"))) {
                list.add(element.getAsJsonObject());
            }
        }
        list.sort((a, b) -> b.get("create_time").getAsString().compareTo(a.get("create_time").getAsString()));
        return list;
    }

    /** The number the app reads for a record's status. */
    static int code(JsonObject record) {
        String status = record.get("status").getAsString();
        for (int i = 0; i < STATUSES.length; i++) {
            if (STATUSES[i].equals(status)) {
                return CODES[i];
            }
        }
        return 0;
    }

    static boolean matches(JsonObject record, String key) {
        if (record.get("payment_no").getAsString().contains(key)) {
            return true;
        }
        for (JsonElement item : record.getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("name").getAsString().contains(key)) {
                return true;
            }
        }
        return false;
    }

    /** The payment part of a record, as MyOrderResult's Payment reads it. */
    static JsonObject payment(JsonObject record) {
        JsonObject payment = new JsonObject();
        payment.add("id", record.get("id"));
        payment.add("total_fee", record.get("total_fee"));
        payment.addProperty("status", code(record));
        payment.add("create_time", record.get("create_time"));
        if (record.has("payment_time")) {
            payment.add("payment_time", record.get("payment_time"));
        }
        return payment;
    }

    /**
     * One post order per supplier of the record's goods: {supplier, country, post_order, logistics,
     * goods_list}. A record gets its "post_orders" (trade status, waybill) on first use.
     */
    static JsonArray postOrders(JsonObject data, JsonObject record) {
        if (!record.has("post_orders")) {
            JsonArray made = new JsonArray();
            for (JsonElement element : record.getAsJsonArray("items")) {
                JsonElement supplierId = element.getAsJsonObject().get("supplier_id");
                boolean held = false;
                for (JsonElement postOrder : made) {
                    held |= postOrder.getAsJsonObject().get("supplier_id").equals(supplierId);
                }
                if (!held) {
                    JsonObject postOrder = new JsonObject();
                    postOrder.add("supplier_id", supplierId);
                    postOrder.addProperty("trade_status", code(record) == 2 ? 2 : code(record));
                    postOrder.addProperty("waybill_id", 0);
                    made.add(postOrder);
                }
            }
            record.add("post_orders", made);
        }
        JsonArray list = new JsonArray();
        JsonArray postOrders = record.getAsJsonArray("post_orders");
        for (int i = 0; i < postOrders.size(); i++) {
            JsonObject held = postOrders.get(i).getAsJsonObject();
            int supplierId = held.get("supplier_id").getAsInt();
            JsonObject postOrder = new JsonObject();
            postOrder.addProperty("id", record.get("id").getAsInt() * 10 + i + 1);
            postOrder.add("trade_status", held.get("trade_status"));
            postOrder.addProperty("status", code(record));
            postOrder.add("waybill_id", held.get("waybill_id"));
            // refund status: 1 refunding, 3 refunded (a cancelled refund, status 0, leaves none)
            for (JsonObject refund : refunds(data, record.get("id").getAsInt() * 10 + i + 1)) {
                int refundStatus = refund.get("status").getAsInt();
                if (refundStatus > 0) {
                    postOrder.addProperty("refund_status", refundStatus == 1 ? 1 : 3);
                }
            }
            postOrder.addProperty("order_no", record.get("payment_no").getAsString() + (i + 1));
            postOrder.add("create_time", record.get("create_time"));
            JsonArray goodsList = new JsonArray();
            int total = 0;
            for (JsonElement element : record.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                if (item.get("supplier_id").getAsInt() != supplierId) {
                    continue;
                }
                JsonObject goods = new JsonObject();
                goods.add("object_id", item.get("product_id"));
                // 6 a groupon post's order, 10 a product's
                goods.addProperty("object_type", record.has("origin") && record.get("origin").getAsInt() == 6 ? 6 : 10);
                goods.add("goods_id", item.get("goods_id"));
                goods.add("title", item.get("name"));
                goods.add("spec_name", item.get("spec_name"));
                goods.add("pic_url", item.get("pic_url"));
                goods.add("first_pic", item.get("pic_url"));
                goods.add("price", item.get("price"));
                goods.add("quantity", item.get("quantity"));
                goodsList.add(goods);
                total += item.get("price").getAsInt() * item.get("quantity").getAsInt();
            }
            postOrder.addProperty("total_price", total);
            JsonObject supplier = find(data.getAsJsonArray("search_suppliers"), supplierId);
            JsonObject order = new JsonObject();
            order.add("supplier", supplier);
            JsonObject rule = find(data.getAsJsonArray("cart_suppliers"), supplierId);
            JsonObject country = rule.has("country_id") ? find(data.getAsJsonArray("product_countries"), rule.get("country_id").getAsInt()) : new JsonObject();
            order.add("country", country);
            order.add("post_order", postOrder);
            JsonObject logistics = logistics(data, held.get("waybill_id").getAsInt());
            if (logistics != null) {
                order.add("logistics", logistics);
            }
            order.add("goods_list", goodsList);
            list.add(order);
        }
        return list;
    }

    /** The latest logistics entry of a waybill, or null. */
    static JsonObject logistics(JsonObject data, int waybillId) {
        JsonObject latest = null;
        for (JsonObject entry : entries(data, waybillId, 0)) {
            if (latest == null || entry.get("create_time").getAsString().compareTo(latest.get("create_time").getAsString()) > 0) {
                latest = entry;
            }
        }
        return latest;
    }

    /** A waybill's logistics entries of a phase (1 warehousing, 2 sent; 0 for all), newest first. */
    static List<JsonObject> entries(JsonObject data, int waybillId, int phase) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("order_logistics")) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("waybill_id").getAsInt() == waybillId && (phase == 0 || entry.get("phase").getAsInt() == phase)) {
                list.add(entry);
            }
        }
        list.sort((a, b) -> b.get("create_time").getAsString().compareTo(a.get("create_time").getAsString()));
        return list;
    }

    static JsonObject find(JsonArray list, int id) {
        if (list != null) {
            for (JsonElement element : list) {
                if (element.getAsJsonObject().get("id").getAsInt() == id) {
                    return element.getAsJsonObject();
                }
            }
        }
        return new JsonObject();
    }

    static int intOf(JsonObject query, String name, int otherwise) {
        return query.has(name) && !query.get(name).getAsString().isEmpty() ? query.get(name).getAsInt() : otherwise;
    }
}
