/*
 * Registers with the local backend the handlers for the cart, order amounts, vouchers, invite
 * codes, payment orders and what follows an order, all reading and changing the one shared data
 * object, so a change made by one call is seen by the next. register must run before any call, and
 * it adds an empty "payment_orders" list when the seed has none. Order reckons the goods, postage
 * and voucher amounts per supplier from the posted goods list, and both the amount-calculation and
 * order-creating handlers use it. unpaid stores each new record. The payment, red-envelope and
 * share handlers then find that record again by its id, and only for the user who owns it.
 */
package com.valvarel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cart ("carts": {user_id, goods_id, product_id, num}, filled by ProductApi), the amounts of an
 * order (goods prices, postage by weight and supplier, vouchers), the order for a single groupon
 * post (its domestic postage, a first order's savings, invite codes), payment orders ("payment_orders",
 * status "unpaid": no payment stand-in here ever marks one paid) and what follows an order (red
 * envelope, share list). Suppliers' postage rules are seed "cart_suppliers".
 */
class CartApi {

    static void register(LocalBackend backend) {
        JsonObject data = backend.data;
        if (!data.has("payment_orders")) {
            data.add("payment_orders", new JsonArray());
        }

        // the user's cart by supplier, in the order the goods were added
        backend.on("shopping_cart/find_shopping_carts.json", call -> {
            JsonObject user = call.needUser();
            Map<Integer, JsonObject> items = new LinkedHashMap<>();
            for (JsonElement element : data.getAsJsonArray("carts")) {
                JsonObject row = element.getAsJsonObject();
                if (!row.get("user_id").equals(user.get("id"))) {
                    continue;
                }
                JsonObject product = ProductApi.find(data.getAsJsonArray("products"), row.get("product_id").getAsInt());
                JsonObject goods = goods(data, row.get("goods_id").getAsInt());
                if (product == null || goods == null) {
                    continue;
                }
                JsonObject supplier = supplier(data, product.get("supplier_id").getAsInt());
                JsonObject item = items.get(supplier.get("id").getAsInt());
                if (item == null) {
                    item = new JsonObject();
                    item.add("country", country(data, product, supplier));
                    item.add("supplier", shownSupplier(data, supplier));
                    item.add("list", new JsonArray());
                    items.put(supplier.get("id").getAsInt(), item);
                }
                JsonObject good = new JsonObject();
                good.add("goods_id", goods.get("id"));
                good.add("product_id", product.get("id"));
                good.add("name", product.get("name"));
                good.add("spec_name", goods.get("title"));
                good.add("price", goods.get("price"));
                good.add("current_price", goods.get("price"));
                good.add("pic_url", goods.has("pic_url") ? goods.get("pic_url") : product.get("first_pic"));
                good.add("quantity", row.get("num"));
                good.addProperty("status", product.get("status").getAsInt() == 1 ? 1 : 0);
                good.addProperty("operate_status", goods.get("online_status").getAsInt());
                good.add("stock", goods.get("stock"));
                good.add("weight", goods.get("weight"));
                good.addProperty("sell_side", 1);
                good.add("create_time", row.get("create_time"));
                item.getAsJsonArray("list").add(good);
            }
            JsonArray list = new JsonArray();
            for (JsonObject item : items.values()) {
                item.getAsJsonObject("supplier").addProperty("valid_product_count", item.getAsJsonArray("list").size());
                list.add(item);
            }
            JsonObject currentUser = new JsonObject();
            currentUser.add("level", user.get("level"));
            JsonObject result = new JsonObject();
            result.add("list", HomeApi.resolve(backend, list));
            result.add("current_user", currentUser);
            return result;
        });

        // shopping_carts_json [{goods_id, quantity}]: sets each count; quantity 0 takes the goods out
        backend.on("shopping_cart/modify_shopping_carts.json", call -> {
            JsonObject user = call.needUser();
            JsonElement list = call.jsonAny("shopping_carts_json");
            if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
                throw new LocalBackend.Fail(0, "请选择商品");
            }
            for (JsonElement element : list.getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                JsonObject row = cartRow(data, user, entry.get("goods_id").getAsInt());
                int quantity = entry.get("quantity").getAsInt();
                if (row == null) {
                    throw new LocalBackend.Fail(0, "购物车里没有这件商品");
                }
                if (quantity <= 0) {
                    data.getAsJsonArray("carts").remove(row);
                    continue;
                }
                JsonObject goods = goods(data, row.get("goods_id").getAsInt());
                if (goods != null && goods.has("stock") && quantity > goods.get("stock").getAsInt()) {
                    throw new LocalBackend.Fail(0, "库存不足");
                }
                row.addProperty("num", quantity);
            }
            return null;
        });

        // a hint over the cart: the user's vouchers that can still be used
        backend.on("cash_coupon/get_coupon_message.json", call -> {
            JsonObject user = call.needUser();
            int count = coupons(data, user, 0).size();
            JsonObject result = new JsonObject();
            result.addProperty("message", count == 0 ? "" : "你有" + count + "张优惠券可用，结算时自动使用");
            return result;
        });

        // order_type, post_order_x_subclass_json [{goods_id, quantity}], post_orders_json
        // [{supplier_id, tax_channel_type, cash_coupon_id?}], cash_coupon_id: amounts per supplier
        backend.on("payment_order/calculation_order_amount.json", call -> {
            JsonObject user = call.needUser();
            Order order = new Order(data, user, call);
            JsonArray amounts = new JsonArray();
            for (JsonObject amount : order.amounts.values()) {
                amounts.add(amount);
            }
            JsonObject result = new JsonObject();
            result.add("order_amounts", amounts);
            result.addProperty("need_id_card", order.needIdCard ? 1 : 0);
            return result;
        });

        // data_json {ids: [transshipment channel ids], support_BC}
        backend.on("logistics/find_international_postage_rules_by_ids.json", call -> {
            JsonObject query = call.json("data_json");
            JsonArray list = new JsonArray();
            JsonArray ids = query.has("ids") ? query.getAsJsonArray("ids") : new JsonArray();
            for (JsonElement element : data.getAsJsonArray("cart_postage_channels")) {
                if (ids.contains(element.getAsJsonObject().get("transshipment_channel_id"))) {
                    list.add(element);
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        // a VIP (level 2) has a few orders with a discount a month
        backend.on("butler/get_vip_discount.json", call -> {
            JsonObject user = call.needUser();
            JsonObject rule = data.getAsJsonObject("cart_vip_discount");
            JsonObject discount = new JsonObject();
            boolean vip = user.get("level").getAsInt() == 2;
            discount.addProperty("quantity", vip ? rule.get("quantity").getAsInt() : 0);
            discount.addProperty("discount", vip ? rule.get("rate").getAsInt() : 100);
            JsonObject result = new JsonObject();
            result.add("vip_discount", discount);
            return result;
        });

        // cash_coupon_json {type}: the user's usable coupons of that type
        backend.on("cash_coupon/get_discount_info.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("cash_coupon_json");
            JsonArray list = new JsonArray();
            for (JsonObject coupon : coupons(data, user, query.has("type") ? query.get("type").getAsInt() : 0)) {
                JsonObject shown = coupon.deepCopy();
                shown.addProperty("type", coupon.get("type").getAsString());
                list.add(shown);
            }
            JsonObject result = new JsonObject();
            result.add("cash_coupon_list", list);
            // a first order may use another user's invite code
            result.addProperty("is_can_use_invite_code", OrderApi.orders(data, user).isEmpty());
            result.add("invite_code_discount", data.get("cart_invite_code_discount"));
            return result;
        });

        // post_order_x_subclass_json: the user's activity vouchers (type 3), use_mark 1 for those
        // the goods reach
        backend.on("cash_coupon/find_discounts.json", call -> {
            JsonObject user = call.needUser();
            List<JsonObject> goods = lines(data, call.jsonAny("post_order_x_subclass_json"));
            JsonArray list = new JsonArray();
            for (JsonObject coupon : coupons(data, user, 3)) {
                JsonObject shown = coupon.deepCopy();
                shown.addProperty("use_mark", saving(data, coupon, goods) > 0 ? 1 : 0);
                list.add(shown);
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        // cash_coupon_json {id}, post_orders_json, post_order_x_subclass_json: what the voucher saves
        // and which of the user's vouchers these goods can use
        backend.on("cash_coupon/get_discount_amount.json", call -> {
            JsonObject user = call.needUser();
            List<JsonObject> goods = lines(data, call.jsonAny("post_order_x_subclass_json"));
            JsonObject coupon = coupon(data, user, call.json("cash_coupon_json").get("id").getAsInt());
            JsonArray usable = new JsonArray();
            for (JsonObject held : coupons(data, user, 3)) {
                if (saving(data, held, goods) > 0) {
                    usable.add(held.get("id"));
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("discount_amount", saving(data, coupon, goods));
            result.add("list", usable);
            return result;
        });

        backend.on("user_id_card/check_id_card_num.json", call -> {
            call.needUser();
            JsonObject query = call.json("params_json");
            JsonObject result = new JsonObject();
            result.addProperty("check_result", query.has("id_card_num")
                    && AddressApi.validIdNumber(query.get("id_card_num").getAsString().trim().toUpperCase()));
            return result;
        });

        // order_type, payment_order_json {receive_info (JSON text {id, id_card_num?}), note,
        // cash_coupon_id?, origin (1 cart), ts (1: VIP discount)}, post_orders_json,
        // post_order_x_subclass_json, source_tag: an unpaid payment order
        backend.on("payment_order/create_payment_order.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("payment_order_json");
            Order order = new Order(data, user, call);
            JsonElement info = query.has("receive_info") ? query.get("receive_info") : new JsonObject();
            JsonObject receive = info.isJsonObject() ? info.getAsJsonObject() : JsonParser.parseString(info.getAsString()).getAsJsonObject();
            JsonObject address = null;
            for (JsonElement element : data.getAsJsonArray("address_list")) {
                JsonObject held = element.getAsJsonObject();
                if (held.get("user_id").equals(user.get("id")) && receive.has("id") && held.get("id").equals(receive.get("id"))) {
                    address = held;
                }
            }
            if (address == null) {
                throw new LocalBackend.Fail(0, "请选择收货地址");
            }
            String idCard = receive.has("id_card_num") ? receive.get("id_card_num").getAsString().trim().toUpperCase() : "";
            if (order.needIdCard && !AddressApi.validIdNumber(idCard)) {
                throw new LocalBackend.Fail(0, "因海关清关需要，请填写收货人身份证号");
            }
            int total = order.total();
            int vipSaving = 0;
            JsonObject vipRule = data.getAsJsonObject("cart_vip_discount");
            if (query.has("ts") && query.get("ts").getAsInt() == 1 && user.get("level").getAsInt() == 2) {
                vipSaving = order.goodsTotal * (100 - vipRule.get("rate").getAsInt()) / 100;
            }
            JsonObject record = unpaid(data, user, order.title(), total - vipSaving);
            record.add("items", order.items());
            record.addProperty("goods_amount", order.goodsTotal);
            record.addProperty("postage", order.postage());
            record.addProperty("discount", order.saving + vipSaving);
            record.add("amounts", order.amountList());
            JsonObject shownAddress = address.deepCopy();
            if (!idCard.isEmpty()) {
                shownAddress.addProperty("id_card_num", idCard);
            }
            record.add("address", shownAddress);
            record.addProperty("note", query.has("note") ? query.get("note").getAsString() : "");
            record.addProperty("order_type", call.intParam("order_type", 1));
            record.addProperty("origin", query.has("origin") ? query.get("origin").getAsInt() : 1);
            if (order.couponId > 0) {
                record.addProperty("cash_coupon_id", order.couponId);
            }
            record.addProperty("source_tag", call.param("source_tag") == null ? "" : call.param("source_tag"));
            if (record.get("origin").getAsInt() == 1) {
                for (JsonObject line : order.lines) {
                    JsonObject row = cartRow(data, user, line.getAsJsonObject("goods").get("id").getAsInt());
                    if (row != null) {
                        data.getAsJsonArray("carts").remove(row);
                    }
                }
            }
            return created(record);
        });

        // a first order (the user has none yet) is told that it pays no international postage
        backend.on("post_order/check_first_order.json", call -> {
            JsonObject result = new JsonObject();
            result.addProperty("msg", OrderApi.orders(data, call.needUser()).isEmpty() ? "新用户首单免国际运费" : "");
            return result;
        });

        // invite_code: another user's invite code
        backend.on("invite_code/is_valid_invite_code.json", call -> {
            JsonObject result = new JsonObject();
            result.addProperty("is_valid", inviter(data, call.needUser(), call.param("invite_code")) != null);
            return result;
        });

        // data_json {province, weight (grams)}: the domestic postage
        backend.on("logistics/get_postage.json", call -> {
            JsonObject result = new JsonObject();
            result.addProperty("postage", domesticPostage(data, OrderApi.intOf(call.json("data_json"), "weight", 0)));
            return result;
        });

        // post_order_json {object_id (a groupon post), quantity, note, type (2 a group order),
        // receive_info (the address as JSON text), cash_coupon_id?, invite_code?}: an unpaid payment
        // order for the post, its amounts as the backend reckons them
        backend.on("post_order/create_post_order.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("post_order_json");
            JsonObject post = ProductApi.find(data.getAsJsonArray("home_orders"), OrderApi.intOf(query, "object_id", -1));
            JsonObject detail = post == null ? null : data.getAsJsonObject("product_posts").getAsJsonObject(post.get("id").getAsString());
            if (detail == null) {
                throw new LocalBackend.Fail(0, "拼单不存在");
            }
            JsonObject ext = detail.getAsJsonObject("post_ext_data");
            int quantity = OrderApi.intOf(query, "quantity", 0);
            int limited = OrderApi.intOf(detail, "limited_num", 0);
            if (quantity <= 0 || quantity > post.get("stock").getAsInt()) {
                throw new LocalBackend.Fail(0, "库存不足");
            }
            if (limited > 0 && quantity > limited) {
                throw new LocalBackend.Fail(0, "该商品每人限购" + limited + "件");
            }
            JsonObject receive = query.has("receive_info") ? JsonParser.parseString(query.get("receive_info").getAsString()).getAsJsonObject() : null;
            if (receive == null || !receive.has("receiver") || !receive.has("address")) {
                throw new LocalBackend.Fail(0, "请输入地址");
            }
            String idCard = receive.has("id_card_num") ? receive.get("id_card_num").getAsString().trim().toUpperCase() : "";
            if (detail.has("is_need_id_card") && detail.get("is_need_id_card").getAsBoolean() && !AddressApi.validIdNumber(idCard)) {
                throw new LocalBackend.Fail(0, "因海关清关需要，请填写收货人身份证号");
            }
            boolean vip = user.get("level").getAsInt() == 2;
            int international = ext.get("international_postage").getAsInt();
            int price = OrderApi.intOf(query, "type", 1) == 2 ? ext.get("groupon_price").getAsInt()
                    : vip && OrderApi.intOf(ext, "vip_price", 0) > 0 ? ext.get("vip_price").getAsInt() : ext.get("estimate_price").getAsInt();
            int goodsTotal = quantity * (price + international);
            boolean first = OrderApi.orders(data, user).isEmpty();
            int saving = first ? quantity * international : 0;
            int free = OrderApi.intOf(detail, "is_postage_free", 0);
            int postage = free == 1 || free == 2 && vip || OrderApi.intOf(receive, "is_self_pickup", 0) == 1 ? 0
                    : domesticPostage(data, ext.get("weight").getAsInt() * quantity);
            int couponId = OrderApi.intOf(query, "cash_coupon_id", 0);
            if (couponId > 0) {
                JsonObject coupon = coupon(data, user, couponId);
                if (OrderApi.intOf(coupon, "min_use_amount", 0) > goodsTotal - saving || coupon.get("amount").getAsInt() >= goodsTotal) {
                    throw new LocalBackend.Fail(0, "当前使用的代金券不符合使用条件，请重新选择");
                }
                saving += coupon.get("amount").getAsInt();
            }
            if (query.has("invite_code") && first && inviter(data, user, query.get("invite_code").getAsString()) != null) {
                saving += data.get("cart_invite_code_discount").getAsInt();
            }
            JsonObject record = unpaid(data, user, post.get("title").getAsString(), goodsTotal - saving + postage);
            JsonObject item = new JsonObject();
            item.add("goods_id", post.get("id"));
            item.add("product_id", post.get("id"));
            item.add("supplier_id", detail.get("supplier_id"));
            item.add("name", post.get("title"));
            item.addProperty("spec_name", "");
            item.add("pic_url", HomeApi.resolve(backend, post.get("first_pic")));
            item.addProperty("price", price + international);
            item.addProperty("quantity", quantity);
            JsonArray items = new JsonArray();
            items.add(item);
            record.add("items", items);
            record.addProperty("goods_amount", goodsTotal);
            record.addProperty("postage", postage);
            record.addProperty("discount", saving);
            record.add("address", receive);
            record.addProperty("note", query.has("note") ? query.get("note").getAsString() : "");
            record.addProperty("order_type", OrderApi.intOf(query, "type", 1) == 2 ? 2 : 1);
            record.addProperty("origin", 6);
            if (couponId > 0) {
                record.addProperty("cash_coupon_id", couponId);
            }
            return created(record);
        });

        // payment_order_json {id}: the user's payment order, with the ways it can be paid
        backend.on("payment_order/get_payment.json", call -> {
            JsonObject record = payment(data, call.needUser(), call.json("payment_order_json"));
            JsonObject payment = new JsonObject();
            for (String name : new String[]{"id", "payment_no", "user_id", "total_fee", "title"}) {
                payment.add(name, record.get(name));
            }
            payment.addProperty("open_alipay_global", 0);
            JsonObject config = data.getAsJsonObject("activity_config");
            payment.addProperty("open_cmb_pay", config != null && config.has("open_cmb_pay") ? config.get("open_cmb_pay").getAsInt() : 0);
            payment.addProperty("cmb_pay_activity", "");
            JsonObject result = new JsonObject();
            result.add("payment", payment);
            return result;
        });

        // payment_order_json {id}: only an unpaid order may be paid
        backend.on("payment_order/check_payment_order.json", call -> {
            JsonObject record = payment(data, call.needUser(), call.json("payment_order_json"));
            String now = new SimpleDateFormat(HomeApi.TIME).format(new Date());
            boolean legal = "unpaid".equals(record.get("status").getAsString())
                    && (!record.has("payment_invalid_time") || record.get("payment_invalid_time").getAsString().compareTo(now) > 0);
            JsonObject result = new JsonObject();
            result.addProperty("is_legal", legal);
            result.addProperty("message", legal ? "" : "订单已失效，请重新下单");
            return result;
        });

        // orderId, userId: a prepay id for the unpaid order (no WeChat server is asked)
        backend.on("weixin/wx_sign.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = new JsonObject();
            query.addProperty("id", call.intParam("orderId", 0));
            JsonObject record = payment(data, user, query);
            if (!"unpaid".equals(record.get("status").getAsString())) {
                throw new LocalBackend.Fail(0, "订单已失效");
            }
            JsonObject result = new JsonObject();
            result.addProperty("prepay_id", "prepay" + record.get("payment_no").getAsString());
            return result;
        });

        // id: a local page in place of the bank's, which says that the order stays unpaid; it never leads back as paid
        backend.on("payment/get_payment_order_cmb_pay_url.json", call -> {
            JsonObject query = new JsonObject();
            query.addProperty("id", call.intParam("id", 0));
            JsonObject record = payment(data, call.needUser(), query);
            JsonObject result = new JsonObject();
            result.addProperty("url", backend.page("cmb_pay_" + record.get("id").getAsInt(), "招商银行支付在此不可用，订单仍未支付。"));
            return result;
        });

        backend.on("config/find_config_for_red_envelope.json", call -> {
            JsonObject rule = data.getAsJsonObject("cart_red_envelope");
            JsonObject config = new JsonObject();
            for (String name : new String[]{"open_red_envelope", "open_shake", "new_person_msg"}) {
                config.add(name, rule.get(name));
            }
            JsonObject result = new JsonObject();
            result.add("activity_config", config);
            return result;
        });

        // red_envelope_json {order_id}: one red envelope an order, its amount by the order's id
        backend.on("red_envelope/get_red_envelope_new.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("red_envelope_json");
            JsonObject record = payment(data, user, idOnly(query.has("order_id") ? query.get("order_id").getAsInt() : 0));
            JsonObject rule = data.getAsJsonObject("cart_red_envelope");
            if (!record.has("red_envelope")) {
                JsonArray amounts = rule.getAsJsonArray("amounts");
                JsonObject envelope = new JsonObject();
                envelope.addProperty("id", record.get("id").getAsInt());
                envelope.add("amount", amounts.get(record.get("id").getAsInt() % amounts.size()));
                envelope.add("share_title", rule.get("share_title"));
                envelope.addProperty("share_url", backend.page("red_envelope_" + record.get("id").getAsInt()));
                record.add("red_envelope", envelope);
            }
            return record.get("red_envelope");
        });

        // post_order_json {payment_order_id}: the products of the order, to share
        backend.on("share/find_my_post_orders_products_for_share.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("post_order_json");
            JsonObject record = payment(data, user, idOnly(query.has("payment_order_id") ? query.get("payment_order_id").getAsInt() : 0));
            JsonArray list = new JsonArray();
            for (JsonElement element : record.getAsJsonArray("items")) {
                JsonObject item = element.getAsJsonObject();
                JsonObject share = new JsonObject();
                share.add("id", item.get("product_id"));
                share.add("title", item.get("name"));
                share.add("pic_url", item.get("pic_url"));
                share.add("description", item.get("spec_name"));
                share.addProperty("share_url", "page:product" + item.get("product_id").getAsInt());
                list.add(share);
            }
            JsonObject result = new JsonObject();
            result.add("list", HomeApi.resolve(backend, list));
            return result;
        });
    }

    /** The amounts of an order of these goods: per supplier goods, postage, tax and voucher. */
    static class Order {
        final List<JsonObject> lines;
        final Map<Integer, JsonObject> amounts = new LinkedHashMap<>();
        final Map<Integer, Integer> channels = new LinkedHashMap<>();
        int goodsTotal;
        int saving;
        int couponId;
        boolean needIdCard;
        final JsonObject data;

        Order(JsonObject data, JsonObject user, LocalBackend.Call call) {
            this.data = data;
            lines = lines(data, call.jsonAny("post_order_x_subclass_json"));
            if (lines.isEmpty()) {
                throw new LocalBackend.Fail(0, "请选择商品");
            }
            JsonElement suppliers = call.jsonAny("post_orders_json");
            if (suppliers != null && suppliers.isJsonArray()) {
                for (JsonElement element : suppliers.getAsJsonArray()) {
                    JsonObject one = element.getAsJsonObject();
                    if (one.has("tax_channel_type") && !one.get("tax_channel_type").isJsonNull()) {
                        channels.put(one.get("supplier_id").getAsInt(), one.get("tax_channel_type").getAsInt());
                    }
                }
            }
            JsonObject payment = call.json("payment_order_json");
            couponId = payment.has("cash_coupon_id") ? payment.get("cash_coupon_id").getAsInt() : call.intParam("cash_coupon_id", 0);
            Map<Integer, Integer> weights = new LinkedHashMap<>();
            Map<Integer, Integer> totals = new LinkedHashMap<>();
            for (JsonObject line : lines) {
                JsonObject goods = line.getAsJsonObject("goods");
                int quantity = line.get("quantity").getAsInt();
                if (quantity <= 0 || goods.has("stock") && quantity > goods.get("stock").getAsInt()
                        || goods.get("online_status").getAsInt() != 1) {
                    throw new LocalBackend.Fail(0, line.get("name").getAsString() + " 库存不足");
                }
                int supplierId = line.get("supplier_id").getAsInt();
                totals.merge(supplierId, goods.get("price").getAsInt() * quantity, Integer::sum);
                weights.merge(supplierId, (goods.has("weight") ? goods.get("weight").getAsInt() : 0) * quantity, Integer::sum);
                goodsTotal += goods.get("price").getAsInt() * quantity;
            }
            JsonObject rates = data.getAsJsonObject("cart_postage_per_half_kilo");
            for (Map.Entry<Integer, Integer> entry : totals.entrySet()) {
                JsonObject supplier = supplier(data, entry.getKey());
                int weight = weights.get(entry.getKey());
                int halfKilos = (weight + 499) / 500;
                boolean transship = supplier.get("shipping_type").getAsInt() == 6;
                needIdCard |= supplier.get("is_need_id_card").getAsBoolean();
                JsonObject amount = new JsonObject();
                amount.addProperty("supplier_id", entry.getKey());
                amount.addProperty("total_weight", weight);
                amount.addProperty("billing_total_weight", halfKilos * 500);
                amount.addProperty("official_postage", supplier.get("official_postage").getAsInt());
                amount.addProperty("pay_official_postage", entry.getValue() < supplier.get("postage_free_price").getAsInt() ? 1 : 0);
                amount.addProperty("pay_international_postage", transship ? 1 : 0);
                for (String type : new String[]{"subsidy", "common", "vip", "bc_common", "bc_vip"}) {
                    amount.addProperty(type + "_international_postage", transship ? halfKilos * rates.get(type).getAsInt() : 0);
                    amount.addProperty(type + "_billing_total_weight", halfKilos * 500);
                }
                amount.addProperty("tax_fee", 0);
                amount.addProperty("pay_tax_fee", 0);
                amount.addProperty("pay_tax_type", 1);
                amount.addProperty("service_fee", 0);
                amount.addProperty("pay_service_fee", 0);
                amounts.put(entry.getKey(), amount);
            }
            if (couponId > 0) {
                saving = saving(data, coupon(data, user, couponId), lines);
            }
        }

        /** International postage by the tax channel chosen (1 subsidy, 2 common, 3 VIP, 4 BC common, 5 BC VIP). */
        int postage() {
            String[] types = {"subsidy", "common", "vip", "bc_common", "bc_vip"};
            int postage = 0;
            for (JsonObject amount : amounts.values()) {
                int channel = channels.getOrDefault(amount.get("supplier_id").getAsInt(), 1);
                if (amount.get("pay_international_postage").getAsInt() == 1) {
                    postage += amount.get(types[Math.max(1, Math.min(5, channel)) - 1] + "_international_postage").getAsInt();
                }
                if (amount.get("pay_official_postage").getAsInt() == 1) {
                    postage += amount.get("official_postage").getAsInt();
                }
            }
            return postage;
        }

        int total() {
            return goodsTotal + postage() - saving;
        }

        String title() {
            String first = lines.get(0).get("name").getAsString();
            return lines.size() == 1 ? first : first + "等" + lines.size() + "件商品";
        }

        JsonArray items() {
            JsonArray items = new JsonArray();
            for (JsonObject line : lines) {
                JsonObject item = new JsonObject();
                JsonObject goods = line.getAsJsonObject("goods");
                item.add("goods_id", goods.get("id"));
                item.add("product_id", line.get("product_id"));
                item.add("supplier_id", line.get("supplier_id"));
                item.add("name", line.get("name"));
                item.add("spec_name", goods.get("title"));
                item.add("pic_url", line.get("pic_url"));
                item.add("price", goods.get("price"));
                item.add("quantity", line.get("quantity"));
                items.add(item);
            }
            return items;
        }

        JsonArray amountList() {
            JsonArray list = new JsonArray();
            amounts.values().forEach(list::add);
            return list;
        }
    }

    /** A new unpaid payment order of the user, kept in "payment_orders"; it lapses a day after it is made. */
    static JsonObject unpaid(JsonObject data, JsonObject user, String title, int totalFee) {
        JsonArray orders = data.getAsJsonArray("payment_orders");
        int id = 1;
        for (JsonElement element : orders) {
            id = Math.max(id, element.getAsJsonObject().get("id").getAsInt() + 1);
        }
        Date now = new Date();
        JsonObject record = new JsonObject();
        record.addProperty("id", id);
        record.addProperty("payment_no", new SimpleDateFormat("yyyyMMddHHmmss").format(now) + id);
        record.addProperty("title", title);
        record.add("user_id", user.get("id"));
        record.addProperty("total_fee", totalFee);
        record.addProperty("status", "unpaid");
        record.addProperty("create_time", new SimpleDateFormat(HomeApi.TIME).format(now));
        record.addProperty("payment_invalid_time", new SimpleDateFormat(HomeApi.TIME).format(new Date(now.getTime() + 86400000L)));
        orders.add(record);
        return record;
    }

    /** The answer to a new order: its payment part. */
    static JsonObject created(JsonObject record) {
        JsonObject payment = new JsonObject();
        for (String name : new String[]{"id", "payment_no", "title", "user_id", "total_fee"}) {
            payment.add(name, record.get(name));
        }
        JsonObject result = new JsonObject();
        result.add("payment", payment);
        return result;
    }

    /** Domestic postage of a parcel: the first kilo, then each kilo begun. */
    static int domesticPostage(JsonObject data, int grams) {
        JsonObject rule = data.getAsJsonObject("cart_domestic_postage");
        return rule.get("first_kilo").getAsInt() + Math.max(0, (grams - 1) / 1000) * rule.get("per_kilo").getAsInt();
    }

    /** The user who gave this invite code, when it is not the user's own; else null. */
    static JsonObject inviter(JsonObject data, JsonObject user, String code) {
        for (JsonElement element : data.getAsJsonArray("mine_invite_codes")) {
            JsonObject held = element.getAsJsonObject();
            if (held.get("invite_code").getAsString().equalsIgnoreCase(code == null ? "" : code.trim())
                    && !held.get("user_id").equals(user.get("id"))) {
                return held;
            }
        }
        return null;
    }

    /** The goods of a [{goods_id, quantity}] list, each with its goods, product and supplier. */
    static List<JsonObject> lines(JsonObject data, JsonElement list) {
        List<JsonObject> lines = new ArrayList<>();
        if (list == null || !list.isJsonArray()) {
            return lines;
        }
        for (JsonElement element : list.getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            int goodsId = entry.get("goods_id").getAsInt();
            for (JsonElement one : data.getAsJsonArray("products")) {
                JsonObject product = one.getAsJsonObject();
                for (JsonElement goods : ProductApi.detail(data, product).getAsJsonArray("goods")) {
                    if (goods.getAsJsonObject().get("id").getAsInt() == goodsId) {
                        JsonObject line = new JsonObject();
                        line.add("goods", goods);
                        line.add("product_id", product.get("id"));
                        line.add("supplier_id", product.get("supplier_id"));
                        line.add("name", product.get("name"));
                        line.add("pic_url", product.get("first_pic"));
                        line.add("quantity", entry.get("quantity"));
                        lines.add(line);
                    }
                }
            }
        }
        return lines;
    }

    /** What an activity voucher saves on these goods: its rate off the goods of its activity, once enough of them are bought. */
    static int saving(JsonObject data, JsonObject coupon, List<JsonObject> lines) {
        for (JsonElement element : data.getAsJsonArray("cart_sale_rules")) {
            JsonObject rule = element.getAsJsonObject();
            if (coupon.get("type").getAsInt() != 3 || !rule.get("sale_activity_id").equals(coupon.get("sale_activity_id"))) {
                continue;
            }
            int count = 0, total = 0;
            for (JsonObject line : lines) {
                if (rule.getAsJsonArray("product_ids").contains(line.get("product_id"))) {
                    count += line.get("quantity").getAsInt();
                    total += line.getAsJsonObject("goods").get("price").getAsInt() * line.get("quantity").getAsInt();
                }
            }
            return count >= rule.get("min_count").getAsInt() ? total * (100 - rule.get("rate").getAsInt()) / 100 : 0;
        }
        return 0;
    }

    /** The user's coupons not used and not expired, of one type (0: any). */
    static List<JsonObject> coupons(JsonObject data, JsonObject user, int type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("mine_coupons")) {
            JsonObject coupon = element.getAsJsonObject();
            if (coupon.get("user_id").equals(user.get("id")) && coupon.get("status").getAsInt() == 1
                    && (!coupon.has("expires_in_days") || coupon.get("expires_in_days").getAsInt() >= 0)
                    && (type == 0 || coupon.get("type").getAsInt() == type)) {
                list.add(coupon);
            }
        }
        return list;
    }

    static JsonObject coupon(JsonObject data, JsonObject user, int id) {
        for (JsonObject coupon : coupons(data, user, 0)) {
            if (coupon.get("id").getAsInt() == id) {
                return coupon;
            }
        }
        throw new LocalBackend.Fail(0, "优惠券不可用");
    }

    /** The user's payment order a {id} query names; refused when there is none. */
    static JsonObject payment(JsonObject data, JsonObject user, JsonObject query) {
        for (JsonElement element : data.getAsJsonArray("payment_orders")) {
            JsonObject record = element.getAsJsonObject();
            if (record.get("user_id").equals(user.get("id")) && query.has("id") && record.get("id").equals(query.get("id"))) {
                return record;
            }
        }
        throw new LocalBackend.Fail(0, "订单不存在");
    }

    static JsonObject goods(JsonObject data, int goodsId) {
        for (JsonElement product : data.getAsJsonArray("products")) {
            for (JsonElement goods : ProductApi.detail(data, product.getAsJsonObject()).getAsJsonArray("goods")) {
                if (goods.getAsJsonObject().get("id").getAsInt() == goodsId) {
                    return goods.getAsJsonObject();
                }
            }
        }
        return null;
    }

    static JsonObject cartRow(JsonObject data, JsonObject user, int goodsId) {
        for (JsonElement element : data.getAsJsonArray("carts")) {
            JsonObject row = element.getAsJsonObject();
            if (row.get("user_id").equals(user.get("id")) && row.get("goods_id").getAsInt() == goodsId) {
                return row;
            }
        }
        return null;
    }

    static JsonObject supplier(JsonObject data, int id) {
        JsonObject rule = ProductApi.find(data.getAsJsonArray("cart_suppliers"), id);
        if (rule == null) {
            throw new LocalBackend.Fail(0, "供应商不存在");
        }
        return rule;
    }

    /** The supplier as the cart shows it: its name and picture, and its postage rule. */
    static JsonObject shownSupplier(JsonObject data, JsonObject rule) {
        JsonObject supplier = ProductApi.find(data.getAsJsonArray("search_suppliers"), rule.get("id").getAsInt()).deepCopy();
        for (String name : new String[]{"shipping_type", "type", "postage_rule", "is_need_id_card", "transshipment_channel_id",
                "transshipment_rule", "arrival_time"}) {
            if (rule.has(name)) {
                supplier.add(name, rule.get(name));
            }
        }
        JsonObject postage = new JsonObject();
        postage.add("postage_free_price", rule.get("postage_free_price"));
        postage.add("postage_origin_price", rule.get("official_postage"));
        postage.addProperty("type", 1);
        postage.add("list", new JsonArray());
        supplier.add("postage_rule_json", postage);
        return supplier;
    }

    private static JsonElement country(JsonObject data, JsonObject product, JsonObject supplier) {
        JsonObject details = data.getAsJsonObject("product_details");
        String id = product.get("id").getAsString();
        int countryId = details.has(id) && details.getAsJsonObject(id).has("country_id")
                ? details.getAsJsonObject(id).get("country_id").getAsInt() : supplier.get("country_id").getAsInt();
        return ProductApi.find(data.getAsJsonArray("product_countries"), countryId);
    }

    private static JsonObject idOnly(int id) {
        JsonObject query = new JsonObject();
        query.addProperty("id", id);
        return query;
    }
}
