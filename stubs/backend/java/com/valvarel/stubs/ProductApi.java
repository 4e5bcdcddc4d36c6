package com.valvarel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Product pages: a product (seed "products" of the search area) with its details (seed
 * "product_details", by product id), its specs and goods, features, recommendations, buying tips,
 * questions; favourites (seed "mine_favorites"), the cart ("carts": {user_id, goods_id,
 * product_id, num}) and the share counter.
 */
class ProductApi {

    static void register(LocalBackend backend) {
        JsonObject data = backend.data;
        registerComments(backend);
        registerGroupons(backend);

        // product_json {id}, p_r, p_p, p_k: the product, its sale rule and the user's relation to it
        // (the group-buy page asks the same under GET_GROUP)
        LocalBackend.Handler getProduct = call -> {
            JsonObject product = product(data, call.json("product_json"));
            JsonObject detail = detail(data, product);
            JsonObject user = call.user();
            JsonObject result = new JsonObject();
            JsonObject shown = product.deepCopy();
            shown.add("description_cn", detail.get("description_cn"));
            shown.add("url", detail.get("url"));
            shown.addProperty("operate_status", 1);
            shown.addProperty("total_fee", product.get("price").getAsInt());
            shown.add("groupon_total_fee", detail.has("groupon_total_fee") ? detail.get("groupon_total_fee") : product.get("price"));
            result.add("product", shown);
            result.add("sale_rule", detail.has("sale_rule") ? detail.get("sale_rule") : new JsonObject());
            if (user != null) {
                JsonObject current = new JsonObject();
                current.add("id", user.get("id"));
                current.add("level", user.get("level"));
                current.addProperty("favorite", favorite(data, user, product.get("id").getAsInt(), 10) == null ? 0 : 1);
                result.add("current_user", current);
            }
            JsonObject recommend = data.getAsJsonObject("product_recommender").deepCopy();
            recommend.add("recommend_reason", detail.has("recommend_reason") ? detail.get("recommend_reason") : product.get("description"));
            result.add("recommend", recommend);
            // the supplier with its postage rule, as the cart and the order have it
            result.add("supplier", CartApi.shownSupplier(data, CartApi.supplier(data, product.get("supplier_id").getAsInt())));
            result.add("country", find(data.getAsJsonArray("product_countries"), detail.has("country_id")
                    ? detail.get("country_id").getAsInt() : 1));
            JsonArray pics = new JsonArray();
            for (JsonElement url : detail.has("pics") ? detail.getAsJsonArray("pics") : single(product.get("first_pic"))) {
                JsonObject pic = new JsonObject();
                pic.add("pic_url", url);
                pic.addProperty("size", "64x64");
                pic.addProperty("type", 1);
                pic.addProperty("is_first_pic", pics.size() == 0 ? 1 : 0);
                pics.add(pic);
            }
            result.add("product_pics", pics);
            JsonArray faqs = faqs(data, product.get("id").getAsInt(), null);
            if (faqs.size() > 0) {
                result.add("last_faq", faqs.get(faqs.size() - 1));
            }
            JsonObject share = new JsonObject();
            share.add("id", product.get("id"));
            share.add("title", product.get("name"));
            share.add("description", product.get("description"));
            share.add("pic_url", product.get("first_pic"));
            share.addProperty("share_url", "page:product" + product.get("id").getAsInt());
            result.add("share_info", share);
            result.add("service_user", data.get("product_service_user"));
            result.add("url", detail.get("url"));
            result.addProperty("server_time", new SimpleDateFormat(HomeApi.TIME).format(new Date()));
            return HomeApi.resolve(backend, result);
        };
        backend.on("product/get_product_new.json", getProduct);
        backend.on("product/get_groupon_product.json", getProduct);

        // product_json {id}, order_type: the spec groups and the goods (SKUs) with their stock
        backend.on("product/find_product_specs_and_goods.json", call -> {
            JsonObject product = product(data, call.json("product_json"));
            JsonObject detail = detail(data, product);
            JsonObject result = new JsonObject();
            result.add("product_specs", detail.get("specs"));
            JsonArray goods = new JsonArray();
            for (JsonElement element : detail.getAsJsonArray("goods")) {
                JsonObject one = element.getAsJsonObject().deepCopy();
                one.addProperty("total_fee", one.get("price").getAsInt());
                one.addProperty("groupon_total_fee", detail.has("groupon_total_fee")
                        ? detail.get("groupon_total_fee").getAsInt() : one.get("price").getAsInt());
                goods.add(one);
            }
            result.add("product_goods", goods);
            return HomeApi.resolve(backend, result);
        });

        // ids_json [id...]
        backend.on("product/find_product_features.json", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement id : ids(call)) {
                JsonObject product = find(data.getAsJsonArray("products"), id.getAsInt());
                JsonObject row = new JsonObject();
                row.add("id", id);
                JsonObject detail = detail(data, product);
                row.add("features", detail.has("features") ? detail.get("features") : product.get("features"));
                list.add(row);
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        // recommend_json {product_id, brand_id, start_row, page_size}: the brand's other products
        backend.on("recommend/find_brand_recommend_products.json", call -> {
            JsonObject query = call.json("recommend_json");
            int productId = query.get("product_id").getAsInt();
            int brandId = query.get("brand_id").getAsInt();
            JsonArray all = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("products")) {
                JsonObject product = element.getAsJsonObject();
                if (product.get("brand_id").getAsInt() == brandId && product.get("id").getAsInt() != productId) {
                    all.add(product);
                }
            }
            JsonObject brand = find(data.getAsJsonArray("search_brands"), brandId).deepCopy();
            brand.addProperty("valid_product_count", all.size() + 1);
            brand.addProperty("subscribe", call.user() != null && HomeApi.subscribed(data, call.user(), brandId) ? 1 : 0);
            JsonObject result = recommendPage(backend, all, query);
            result.add("brand", HomeApi.resolve(backend, brand));
            return result;
        });

        // recommend_json {product_id, start_row, page_size}: products of the same category
        backend.on("recommend/find_product_recommend_products.json", call -> {
            JsonObject query = call.json("recommend_json");
            JsonObject result = recommendPage(backend, related(data, query.get("product_id").getAsInt()), query);
            result.addProperty("list_desc", "看了又看");
            return result;
        });

        // recommend_json {product_id, start_row, page_size}: the other products, as list cards
        backend.on("search/recommend_products.json", call -> {
            JsonObject query = call.json("recommend_json");
            int productId = query.get("product_id").getAsInt();
            JsonArray all = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("products")) {
                JsonObject product = element.getAsJsonObject();
                if (product.get("id").getAsInt() != productId) {
                    JsonObject item = new JsonObject();
                    item.add("id", product.get("id"));
                    item.add("index_pic", product.get("first_pic"));
                    item.add("name", product.get("name"));
                    item.add("title", product.get("title"));
                    item.add("price", product.get("price"));
                    item.add("refer_price", product.get("refer_price"));
                    item.add("status", product.get("status"));
                    all.add(item);
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", HomeApi.resolve(backend, LocalBackend.page(all, intOf(query, "start_row", 0), intOf(query, "page_size", 12))));
            result.add("pager", LocalBackend.pager(all.size()));
            return result;
        });

        backend.on("product/find_product_tips.json", call -> data.getAsJsonObject("product_tips"));

        // shopping_carts_json [{goods_id, quantity}]: each goods joins the user's cart (or adds to its count)
        backend.on("shopping_cart/create_shopping_carts.json", call -> {
            JsonObject user = call.needUser();
            JsonElement list = call.jsonAny("shopping_carts_json");
            if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
                throw new LocalBackend.Fail(0, "请选择商品");
            }
            for (JsonElement element : list.getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                int goodsId = entry.get("goods_id").getAsInt();
                int quantity = entry.get("quantity").getAsInt();
                JsonObject goods = null;
                int productId = 0;
                for (JsonElement product : data.getAsJsonArray("products")) {
                    for (JsonElement one : detail(data, product.getAsJsonObject()).getAsJsonArray("goods")) {
                        if (one.getAsJsonObject().get("id").getAsInt() == goodsId) {
                            goods = one.getAsJsonObject();
                            productId = product.getAsJsonObject().get("id").getAsInt();
                        }
                    }
                }
                if (goods == null || goods.get("online_status").getAsInt() != 1) {
                    throw new LocalBackend.Fail(0, "商品已失效");
                }
                JsonObject cart = null;
                for (JsonElement element2 : data.getAsJsonArray("carts")) {
                    JsonObject row = element2.getAsJsonObject();
                    if (row.get("user_id").equals(user.get("id")) && row.get("goods_id").getAsInt() == goodsId) {
                        cart = row;
                    }
                }
                int total = quantity + (cart == null ? 0 : cart.get("num").getAsInt());
                if (quantity <= 0 || goods.has("stock") && !goods.get("stock").isJsonNull() && total > goods.get("stock").getAsInt()) {
                    throw new LocalBackend.Fail(0, "库存不足");
                }
                if (cart == null) {
                    cart = new JsonObject();
                    cart.add("user_id", user.get("id"));
                    cart.addProperty("goods_id", goodsId);
                    cart.addProperty("product_id", productId);
                    cart.addProperty("create_time", new SimpleDateFormat(HomeApi.TIME).format(new Date()));
                    data.getAsJsonArray("carts").add(cart);
                }
                cart.addProperty("num", total);
            }
            return null;
        });

        // item_favorite_json {item_id, type}: 10 a product, 6 a groupon post
        backend.on("item_favorite/create_item_favorite.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("item_favorite_json");
            int itemId = query.get("item_id").getAsInt();
            int type = intOf(query, "type", 10);
            if (find(data.getAsJsonArray(type == 6 ? "home_orders" : "products"), itemId) == null) {
                throw new LocalBackend.Fail(0, type == 6 ? "拼单不存在" : "商品不存在");
            }
            if (favorite(data, user, itemId, type) == null) {
                JsonObject favorite = new JsonObject();
                favorite.add("user_id", user.get("id"));
                favorite.addProperty("type", type);
                favorite.addProperty("product_id", itemId);
                data.getAsJsonArray("mine_favorites").add(favorite);
            }
            return null;
        });

        // item_favorite_json {item_id}: a product's favourite, else a post's
        backend.on("item_favorite/remove_item_favorite.json", call -> {
            JsonObject user = call.needUser();
            int itemId = call.json("item_favorite_json").get("item_id").getAsInt();
            JsonObject favorite = favorite(data, user, itemId, 10);
            if (favorite == null) {
                favorite = favorite(data, user, itemId, 6);
            }
            if (favorite == null) {
                throw new LocalBackend.Fail(0, "未收藏");
            }
            data.getAsJsonArray("mine_favorites").remove(favorite);
            return null;
        });

        // faq_json {object_id, start_row, page_size}: answered questions; signed in, also the user's own
        backend.on("faq/find_faqs.json", call -> faqPage(data, call.json("faq_json"), null));
        backend.on("faq/find_faqs_login.json", call -> faqPage(data, call.json("faq_json"), call.needUser()));

        // faq_json {object_id, object_type, question}
        backend.on("faq/create_faq.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("faq_json");
            String question = query.has("question") ? query.get("question").getAsString().trim() : "";
            if (question.isEmpty()) {
                throw new LocalBackend.Fail(0, "咨询不能为空");
            }
            product(data, query.has("object_id") ? idOnly(query.get("object_id")) : new JsonObject());
            JsonArray faqs = data.getAsJsonArray("product_faqs");
            JsonObject faq = new JsonObject();
            faq.addProperty("id", faqs.size() + 1);
            faq.add("object_id", query.get("object_id"));
            faq.add("object_type", query.get("object_type"));
            faq.addProperty("question", question);
            faq.addProperty("question_time", new SimpleDateFormat(HomeApi.TIME).format(new Date()));
            faq.add("question_user_nickname", user.get("nickname"));
            faq.add("user_id", user.get("id"));
            faq.addProperty("answer", "");
            faqs.add(faq);
            return null;
        });

        // how many friends the user's shares brought (the share menu's advert)
        backend.on("user_score/get_share_user_count.json", call -> {
            JsonObject user = call.needUser();
            int count = 0;
            for (JsonElement element : data.getAsJsonArray("users")) {
                JsonObject other = element.getAsJsonObject();
                if (other.has("invited_by") && other.get("invited_by").equals(user.get("id"))) {
                    count++;
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("count", count);
            result.addProperty("description", "已有" + count + "位好友通过你的分享加入，分享得积分");
            return result;
        });
    }

    /**
     * Groupon posts: the post of the home area (seed "home_orders") with its details (seed
     * "product_posts", by post id), its latest comments, and the user's reminders ("product_likes":
     * {user_id, post_id}).
     */
    private static void registerGroupons(LocalBackend backend) {
        JsonObject data = backend.data;

        // post_json {id, user_id}: the signed-in page also tells the user's level, orders and marks
        LocalBackend.Handler getGroupon = call -> {
            JsonObject query = call.json("post_json");
            JsonObject post = find(data.getAsJsonArray("home_orders"), intOf(query, "id", -1));
            JsonObject detail = data.getAsJsonObject("product_posts").getAsJsonObject(String.valueOf(intOf(query, "id", -1)));
            if (post == null || detail == null) {
                throw new LocalBackend.Fail(0, "拼单不存在");
            }
            JsonObject shown = post.deepCopy();
            for (String name : detail.keySet()) {
                shown.add(name, detail.get(name));
            }
            SimpleDateFormat format = new SimpleDateFormat(HomeApi.TIME);
            long now = System.currentTimeMillis();
            shown.addProperty("begin_time", format.format(new Date(now - 86400000L)));
            shown.addProperty("end_time", format.format(new Date(now + 3 * 86400000L)));
            JsonArray comments = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("product_item_comments")) {
                if (element.getAsJsonObject().get("item_id").equals(post.get("id"))) {
                    comments.add(element);
                }
            }
            shown.addProperty("comment_count", comments.size());
            JsonObject user = call.user();
            JsonObject result = new JsonObject();
            if (user != null) {
                shown.addProperty("is_like", like(data, user, post.get("id").getAsInt()) != null);
                shown.addProperty("is_favorite", favorite(data, user, post.get("id").getAsInt(), 6) != null);
                result.add("user_level", user.get("level"));
            }
            result.add("post", shown);
            JsonArray latest = new JsonArray();
            for (int i = comments.size() - 1; i >= 0 && latest.size() < 3; i--) {
                JsonObject comment = comments.get(i).getAsJsonObject().deepCopy();
                JsonObject buyer = find(data.getAsJsonArray("users"), comment.get("buyer_id").getAsInt());
                comment.add("buyer_nickname", buyer.get("nickname"));
                comment.add("buyer_head_pic", buyer.get("head_pic"));
                latest.add(comment);
            }
            result.add("comment_list", latest);
            result.addProperty("server_time", format.format(new Date(now)));
            result.add("service_user", data.get("product_service_user"));
            return HomeApi.resolve(backend, result);
        };
        backend.on("post/get_groupon.json", call -> {
            call.needUser();
            return getGroupon.handle(call);
        });
        backend.on("post/get_groupon_detail.json", getGroupon);
        // the same post as an assistant shows it in the group chat
        backend.on("post/get_groupon_for_assistant.json", getGroupon);

        // post_json {is_support_groupon, status, start_row, page_size}: the group-buy posts (seed
        // "product_group_buys", by post id) of that status
        backend.on("post/find_groupons.json", call -> {
            JsonObject query = call.json("post_json");
            JsonObject groupBuys = data.getAsJsonObject("product_group_buys");
            SimpleDateFormat format = new SimpleDateFormat(HomeApi.TIME);
            long now = System.currentTimeMillis();
            JsonArray all = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("home_orders")) {
                JsonObject post = element.getAsJsonObject();
                JsonObject groupBuy = groupBuys.getAsJsonObject(post.get("id").getAsString());
                if (groupBuy == null || post.get("status").getAsInt() != intOf(query, "status", 1)) {
                    continue;
                }
                JsonObject shown = post.deepCopy();
                for (String name : groupBuy.keySet()) {
                    shown.add(name, groupBuy.get(name));
                }
                shown.addProperty("end_time", format.format(new Date(now + 2 * 86400000L)));
                all.add(shown);
            }
            JsonObject result = new JsonObject();
            result.add("pager", LocalBackend.pager(all.size()));
            result.add("list", LocalBackend.page(all, intOf(query, "start_row", 0), intOf(query, "page_size", 10)));
            result.addProperty("server_time", format.format(new Date(now)));
            return HomeApi.resolve(backend, result);
        });

        // like_json {id, user_id, type 6}: a reminder for when the post opens again
        backend.on("like/create_like.json", call -> {
            JsonObject user = call.needUser();
            int postId = intOf(call.json("like_json"), "id", -1);
            if (find(data.getAsJsonArray("home_orders"), postId) == null) {
                throw new LocalBackend.Fail(0, "拼单不存在");
            }
            if (like(data, user, postId) == null) {
                JsonObject like = new JsonObject();
                like.add("user_id", user.get("id"));
                like.addProperty("post_id", postId);
                data.getAsJsonArray("product_likes").add(like);
            }
            return null;
        });
        backend.on("like/remove_like.json", call -> {
            JsonObject user = call.needUser();
            JsonObject like = like(data, user, intOf(call.json("like_json"), "id", -1));
            if (like == null) {
                throw new LocalBackend.Fail(0, "没有开售提醒");
            }
            data.getAsJsonArray("product_likes").remove(like);
            return null;
        });
    }

    private static JsonObject like(JsonObject data, JsonObject user, int postId) {
        for (JsonElement element : data.getAsJsonArray("product_likes")) {
            JsonObject like = element.getAsJsonObject();
            if (like.get("user_id").equals(user.get("id")) && like.get("post_id").getAsInt() == postId) {
                return like;
            }
        }
        return null;
    }

    /**
     * Comments on an item (a groupon post), seed "product_item_comments": {id, item_id, seller_id,
     * buyer_id, reply_to_user_id, content, create_time}; names and pictures come from the users.
     */
    private static void registerComments(LocalBackend backend) {
        JsonObject data = backend.data;

        // item_comment_json {item_id, seller_id, page_size, start_row}: newest first
        backend.on("item_comment/find_item_comments.json", call -> {
            JsonObject query = call.json("item_comment_json");
            int itemId = intOf(query, "item_id", -1);
            JsonArray all = new JsonArray();
            JsonArray comments = data.getAsJsonArray("product_item_comments");
            for (int i = comments.size() - 1; i >= 0; i--) {
                JsonObject comment = comments.get(i).getAsJsonObject();
                if (comment.get("item_id").getAsInt() != itemId) {
                    continue;
                }
                JsonObject shown = comment.deepCopy();
                JsonObject buyer = find(data.getAsJsonArray("users"), comment.get("buyer_id").getAsInt());
                shown.add("buyer_nickname", buyer.get("nickname"));
                shown.add("buyer_head_pic", buyer.get("head_pic"));
                if (comment.has("reply_to_user_id")) {
                    shown.add("reply_to_user_nick", find(data.getAsJsonArray("users"),
                            comment.get("reply_to_user_id").getAsInt()).get("nickname"));
                }
                all.add(shown);
            }
            JsonObject result = new JsonObject();
            result.add("pager", LocalBackend.pager(all.size()));
            result.add("list", LocalBackend.page(all, intOf(query, "start_row", 0), intOf(query, "page_size", 20)));
            return HomeApi.resolve(backend, result);
        });

        // item_comment_json {item_id, seller_id, content, reply_to_user_id?}
        backend.on("item_comment/create_item_comment.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("item_comment_json");
            String content = query.has("content") ? query.get("content").getAsString().trim() : "";
            if (content.isEmpty()) {
                throw new LocalBackend.Fail(0, "回复不能为空");
            }
            JsonArray comments = data.getAsJsonArray("product_item_comments");
            int id = 0;
            for (JsonElement element : comments) {
                id = Math.max(id, element.getAsJsonObject().get("id").getAsInt());
            }
            JsonObject comment = new JsonObject();
            comment.addProperty("id", id + 1);
            comment.addProperty("item_id", intOf(query, "item_id", -1));
            comment.addProperty("seller_id", intOf(query, "seller_id", -1));
            comment.add("buyer_id", user.get("id"));
            if (query.has("reply_to_user_id")) {
                find(data.getAsJsonArray("users"), query.get("reply_to_user_id").getAsInt());
                comment.add("reply_to_user_id", query.get("reply_to_user_id"));
            }
            comment.addProperty("content", content);
            comment.addProperty("create_time", new SimpleDateFormat(HomeApi.TIME).format(new Date()));
            comments.add(comment);
            return null;
        });

        // item_comment_json {id, item_id, seller_id}: only the author removes a comment
        backend.on("item_comment/remove_item_comment.json", call -> {
            JsonObject user = call.needUser();
            JsonArray comments = data.getAsJsonArray("product_item_comments");
            JsonObject comment = find(comments, intOf(call.json("item_comment_json"), "id", -1));
            if (comment == null) {
                throw new LocalBackend.Fail(0, "评论不存在");
            }
            if (!comment.get("buyer_id").equals(user.get("id"))) {
                throw new LocalBackend.Fail(0, "只能删除自己的评论");
            }
            comments.remove(comment);
            return null;
        });
    }

    private static JsonObject faqPage(JsonObject data, JsonObject query, JsonObject user) {
        JsonArray all = faqs(data, query.get("object_id").getAsInt(), user);
        JsonObject result = new JsonObject();
        result.add("list", LocalBackend.page(all, intOf(query, "start_row", 0), intOf(query, "page_size", 50)));
        result.add("pager", LocalBackend.pager(all.size()));
        return result;
    }

    /** A product's answered questions, and the user's unanswered ones, oldest first. */
    private static JsonArray faqs(JsonObject data, int productId, JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("product_faqs")) {
            JsonObject faq = element.getAsJsonObject();
            boolean answered = !faq.get("answer").getAsString().isEmpty();
            boolean own = user != null && faq.get("user_id").equals(user.get("id"));
            if (faq.get("object_id").getAsInt() == productId && (answered || own)) {
                list.add(faq);
            }
        }
        return list;
    }

    private static JsonObject recommendPage(LocalBackend backend, JsonArray all, JsonObject query) {
        JsonArray list = new JsonArray();
        for (JsonElement element : LocalBackend.page(all, intOf(query, "start_row", 0), intOf(query, "page_size", 12))) {
            JsonObject product = element.getAsJsonObject();
            JsonObject row = new JsonObject();
            for (String key : new String[]{"id", "name", "title", "first_pic", "description", "price", "original_price",
                    "refer_price", "sales_count", "weight", "status", "brand_id"}) {
                row.add(key, product.get(key));
            }
            list.add(row);
        }
        JsonObject result = new JsonObject();
        result.add("list", HomeApi.resolve(backend, list));
        result.add("pager", LocalBackend.pager(all.size()));
        return result;
    }

    /** The other products of the product's category. */
    private static JsonArray related(JsonObject data, int productId) {
        JsonObject product = find(data.getAsJsonArray("products"), productId);
        JsonArray list = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("products")) {
            JsonObject other = element.getAsJsonObject();
            if (product != null && other.get("category_id").equals(product.get("category_id"))
                    && other.get("id").getAsInt() != productId) {
                list.add(other);
            }
        }
        return list;
    }

    /** The user's favourite of this item: a post's for type 6, else a product's. */
    static JsonObject favorite(JsonObject data, JsonObject user, int itemId, int type) {
        for (JsonElement element : data.getAsJsonArray("mine_favorites")) {
            JsonObject favorite = element.getAsJsonObject();
            if (favorite.get("user_id").equals(user.get("id")) && favorite.get("product_id").getAsInt() == itemId
                    && (favorite.get("type").getAsInt() == 6) == (type == 6)) {
                return favorite;
            }
        }
        return null;
    }

    /** The product a {id} parameter names; refused when there is none. */
    static JsonObject product(JsonObject data, JsonObject query) {
        JsonObject product = query.has("id") ? find(data.getAsJsonArray("products"), query.get("id").getAsInt()) : null;
        if (product == null) {
            throw new LocalBackend.Fail(0, "商品不存在");
        }
        return product;
    }

    /** The product's details; a product without its own has one goods of its own name and price. */
    static JsonObject detail(JsonObject data, JsonObject product) {
        String id = product.get("id").getAsString();
        JsonObject details = data.getAsJsonObject("product_details");
        if (details.has(id)) {
            return details.getAsJsonObject(id);
        }
        JsonObject detail = new JsonObject();
        JsonObject spec = new JsonObject();
        spec.addProperty("id", 0);
        spec.addProperty("name", "规格");
        JsonObject option = new JsonObject();
        option.addProperty("id", product.get("id").getAsInt() * 100);
        option.addProperty("name", "默认");
        spec.add("list", single(option));
        detail.add("specs", single(spec));
        JsonObject goods = new JsonObject();
        goods.addProperty("id", product.get("id").getAsInt() * 100 + 1);
        goods.add("title", product.get("name"));
        goods.add("price", product.get("price"));
        goods.addProperty("spec_ids", String.valueOf(product.get("id").getAsInt() * 100));
        goods.addProperty("stock", product.get("status").getAsInt() == 1 ? 99 : 0);
        goods.addProperty("online_status", 1);
        goods.add("weight", product.get("weight"));
        detail.add("goods", single(goods));
        detail.addProperty("url", "page:product" + id);
        return detail;
    }

    private static JsonArray ids(LocalBackend.Call call) {
        JsonElement ids = call.jsonAny("ids_json");
        return ids == null || !ids.isJsonArray() ? new JsonArray() : ids.getAsJsonArray();
    }

    private static JsonObject idOnly(JsonElement id) {
        JsonObject query = new JsonObject();
        query.add("id", id);
        return query;
    }

    private static JsonArray single(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    static JsonObject find(JsonArray list, int id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static int intOf(JsonObject query, String name, int otherwise) {
        return query.has(name) && !query.get(name).isJsonNull() ? query.get(name).getAsInt() : otherwise;
    }
}
