/*
 * Answers the post endpoints (index, single post, likes, comments, marks, picture upload,
 * publishing and share links) by registering handlers on the given LocalBackend that read and
 * change the in-memory JSON tables under backend.data, such as "shares", "share_comments",
 * "share_likes" and "share_marks". Handlers that need a login call needUser, and every refusal is
 * thrown as a LocalBackend.Fail carrying a message. Lists are sorted newest first by comparing
 * create_time strings, then cut into pages with LocalBackend.page. Writes go straight into the
 * shared arrays, so later calls see them at once; removing a post also drops its comments and
 * likes. Creating and changing a post both pass through fill, which requires a description and at
 * least one picture before it stores the contents and mark ids.
 */
package com.valvarel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

/**
 * User posts ("buy-share"): the index, a post with its comments and likes, my posts, publishing
 * (pictures, goods from my orders, tags), and the share link of topics and posts.
 */
class ShareApi {

    /** Points a user earns for a new post. */
    static final int POST_SCORE = 10;

    static void register(LocalBackend backend) {
        JsonObject data = backend.data;

        backend.on("share/find_index_datas.json", call -> {
            JsonObject query = call.json("share_json");
            JsonObject user = call.user();
            String anchor = query.has("anchor_id") ? query.get("anchor_id").getAsString() : null;
            JsonArray all = new JsonArray();
            for (JsonElement element : newestFirst(data.getAsJsonArray("shares"))) {
                JsonObject share = element.getAsJsonObject();
                // later pages keep to the posts that were there when the first page came
                if (anchor == null || share.get("create_time").getAsString().compareTo(anchor) <= 0) {
                    all.add(indexItem(backend, share, user));
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", LocalBackend.page(all, query.has("start_row") ? query.get("start_row").getAsInt() : 0,
                    query.has("page_size") ? query.get("page_size").getAsInt() : 10));
            result.add("pager", LocalBackend.pager(all.size()));
            result.add("billboards", HomeApi.resolve(backend, data.getAsJsonArray("share_boards")));
            result.addProperty("server_time", now());
            return result;
        });

        backend.on("share_like/create_share_like.json", call -> {
            JsonObject user = call.needUser();
            JsonObject share = share(data, call.json("share_like_json"), "share_id");
            if (liked(data, share, user)) {
                throw new LocalBackend.Fail(0, "已经赞过了");
            }
            JsonObject like = new JsonObject();
            like.add("share_id", share.get("id"));
            like.add("user_id", user.get("id"));
            data.getAsJsonArray("share_likes").add(like);
            return null;
        });

        backend.on("share_like/cancel_share_like.json", call -> {
            JsonObject user = call.needUser();
            JsonObject share = share(data, call.json("share_like_json"), "share_id");
            if (!liked(data, share, user)) {
                throw new LocalBackend.Fail(0, "还没有赞过");
            }
            JsonArray likes = data.getAsJsonArray("share_likes");
            for (int i = likes.size() - 1; i >= 0; i--) {
                JsonObject like = likes.get(i).getAsJsonObject();
                if (like.get("share_id").equals(share.get("id")) && like.get("user_id").equals(user.get("id"))) {
                    likes.remove(i);
                }
            }
            return null;
        });

        backend.on("share/get_share.json", call -> {
            JsonObject share = share(data, call.json("share_json"), "id");
            share.addProperty("view_count", share.get("view_count").getAsInt() + 1);
            JsonObject result = indexItem(backend, share, call.user());
            result.add("share_comments", comments(backend, share, 0, 5));
            JsonArray likeUsers = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("share_likes")) {
                if (element.getAsJsonObject().get("share_id").equals(share.get("id"))) {
                    likeUsers.add(user(backend, element.getAsJsonObject().get("user_id").getAsInt()));
                }
            }
            result.add("like_users", likeUsers);
            result.add("share_marks", marks(data, share.getAsJsonArray("mark_ids"), null));
            JsonArray contents = new JsonArray();
            int id = 1;
            for (JsonElement element : share.getAsJsonArray("contents")) {
                JsonObject content = HomeApi.resolve(backend, element).getAsJsonObject();
                JsonObject contentData = content.getAsJsonObject("content_data");
                if (contentData.has("product_id")) {
                    JsonObject product = product(backend, contentData.remove("product_id").getAsInt());
                    contentData.add("product", product);
                    contentData.add("supplier", supplier(backend, product));
                }
                content.addProperty("id", id++);
                contents.add(content);
            }
            result.add("share_contents", contents);
            return result;
        });

        // products that the post doesn't show, as topic items
        backend.on("search/recommend_products_for_share.json", call -> {
            JsonObject query = call.json("recommend_json");
            JsonObject share = share(data, query, "share_id");
            JsonArray all = new JsonArray();
            for (JsonElement element : HomeApi.resolve(backend, data.getAsJsonArray("products")).getAsJsonArray()) {
                JsonObject product = element.getAsJsonObject();
                if (!productIds(share).contains(product.get("id"))) {
                    JsonObject item = new JsonObject();
                    for (String name : new String[]{"id", "name", "title", "price", "refer_price"}) {
                        item.add(name, product.get(name));
                    }
                    item.add("index_pic", product.get("first_pic"));
                    item.add("pic_url", product.get("first_pic"));
                    all.add(item);
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", LocalBackend.page(all, query.has("start_row") ? query.get("start_row").getAsInt() : 0,
                    query.has("page_size") ? query.get("page_size").getAsInt() : 20));
            result.add("pager", LocalBackend.pager(all.size()));
            return result;
        });

        // source 3: a topic (as the home part answers it); source 5: a post
        backend.on("share/get_share_url.json", call -> {
            JsonObject query = call.json("share_json");
            int source = query.has("source") ? query.get("source").getAsInt() : 0;
            JsonObject info = new JsonObject();
            if (source == 3) {
                JsonObject topic = HomeApi.topic(backend, query.get("object_id").getAsInt());
                info.add("id", topic.get("id"));
                info.add("title", topic.get("name"));
                info.add("description", topic.get("description"));
                info.add("pic_url", topic.get("pic_url"));
                info.addProperty("share_url", backend.page("topic" + topic.get("id")));
            } else if (source == 5) {
                JsonObject share = share(data, query, "object_id");
                info.add("id", share.get("id"));
                info.addProperty("title", share.get("title").getAsString().isEmpty()
                        ? user(backend, share.get("user_id").getAsInt()).get("nickname").getAsString() + "的晒单"
                        : share.get("title").getAsString());
                info.add("description", share.get("description"));
                info.add("pic_url", HomeApi.resolve(backend, share.get("first_pic")));
                info.addProperty("share_url", backend.page("share" + share.get("id")));
            } else {
                throw new LocalBackend.Fail(0, "不支持的分享");
            }
            JsonObject result = new JsonObject();
            result.add("share_info", info);
            return result;
        });

        backend.on("share_comment/create_share_comment.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("share_comment_json");
            JsonObject share = share(data, query, "share_id");
            String content = query.has("content") ? query.get("content").getAsString().trim() : "";
            if (content.isEmpty()) {
                throw new LocalBackend.Fail(0, "评论内容不能为空");
            }
            int replyTo = query.has("reply_to_user_id") ? query.get("reply_to_user_id").getAsInt() : 0;
            if (replyTo > 0) {
                user(backend, replyTo);
            }
            JsonObject comment = new JsonObject();
            comment.addProperty("id", nextId(data.getAsJsonArray("share_comments")));
            comment.add("share_id", share.get("id"));
            comment.add("user_id", user.get("id"));
            comment.addProperty("reply_to_user_id", Math.max(replyTo, 0));
            comment.addProperty("content", content);
            comment.addProperty("create_time", now());
            data.getAsJsonArray("share_comments").add(comment);
            JsonObject result = new JsonObject();
            result.add("id", comment.get("id"));
            return result;
        });

        backend.on("share_comment/remove_share_comment.json", call -> {
            JsonObject user = call.needUser();
            int id = call.intParam("id", 0);
            JsonArray comments = data.getAsJsonArray("share_comments");
            for (int i = 0; i < comments.size(); i++) {
                JsonObject comment = comments.get(i).getAsJsonObject();
                if (comment.get("id").getAsInt() == id) {
                    if (!comment.get("user_id").equals(user.get("id"))) {
                        throw new LocalBackend.Fail(0, "只能删除自己的评论");
                    }
                    comments.remove(i);
                    return null;
                }
            }
            throw new LocalBackend.Fail(0, "评论不存在");
        });

        backend.on("share_comment/find_share_comments.json", call -> {
            JsonObject query = call.json("share_comment_json");
            JsonObject share = share(data, query, "share_id");
            JsonObject result = new JsonObject();
            result.add("list", comments(backend, share, query.has("start_row") ? query.get("start_row").getAsInt() : 0,
                    query.has("page_size") ? query.get("page_size").getAsInt() : 20));
            result.add("pager", LocalBackend.pager(comments(backend, share, 0, Integer.MAX_VALUE).size()));
            return result;
        });

        backend.on("share/find_shares.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("share_json");
            JsonArray all = new JsonArray();
            int score = 0;
            for (JsonElement element : newestFirst(data.getAsJsonArray("shares"))) {
                JsonObject share = element.getAsJsonObject();
                if (share.get("user_id").equals(user.get("id"))) {
                    all.add(indexItem(backend, share, user));
                    score += share.get("score").getAsInt();
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", LocalBackend.page(all, query.has("start_row") ? query.get("start_row").getAsInt() : 0,
                    query.has("page_size") ? query.get("page_size").getAsInt() : 10));
            result.add("pager", LocalBackend.pager(all.size()));
            result.addProperty("share_score_total", score);
            result.addProperty("server_time", now());
            return result;
        });

        backend.on("share/remove_share.json", call -> {
            JsonObject user = call.needUser();
            JsonObject share = ownShare(data, call.json("share_json"), user);
            data.getAsJsonArray("shares").remove(share);
            removeWhere(data.getAsJsonArray("share_comments"), share.get("id"));
            removeWhere(data.getAsJsonArray("share_likes"), share.get("id"));
            return null;
        });

        // goods of my orders (source 0), cart (1) and favourites (2)
        backend.on("share/find_share_products.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("share_json");
            int source = query.has("source") ? query.get("source").getAsInt() : 0;
            JsonArray all = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("share_user_goods")) {
                JsonObject goods = element.getAsJsonObject();
                if (goods.get("user_id").equals(user.get("id")) && goods.get("source").getAsInt() == source) {
                    all.add(product(backend, goods.get("product_id").getAsInt()));
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", LocalBackend.page(all, query.has("start_row") ? query.get("start_row").getAsInt() : 0,
                    query.has("page_size") ? query.get("page_size").getAsInt() : 20));
            result.add("pager", LocalBackend.pager(all.size()));
            return result;
        });

        // the brand and category marks of the chosen goods, and every hot tag
        backend.on("share/find_share_marks_by_product_ids.json", call -> {
            JsonElement ids = call.jsonAny("ids");
            JsonObject result = new JsonObject();
            result.add("list", marks(data, null, ids == null ? new JsonArray() : ids.getAsJsonArray()));
            return result;
        });

        backend.on("upload.json", call -> {
            call.needUser();
            byte[] picture;
            try {
                picture = Base64.getMimeDecoder().decode(call.param("stream") == null ? "" : call.param("stream"));
            } catch (IllegalArgumentException e) {
                throw new LocalBackend.Fail(0, "图片数据有误");
            }
            if (picture.length < 3 || (picture[0] & 0xff) != 0xff || (picture[1] & 0xff) != 0xd8) {
                throw new LocalBackend.Fail(0, "只能上传JPEG图片");
            }
            JsonObject result = new JsonObject();
            result.addProperty("idx", call.intParam("idx", 0));
            result.addProperty("url", backend.store("share" + (backend.files.size() + 1) + ".jpg", picture));
            return result;
        });

        backend.on("share/create_share.json", call -> {
            JsonObject user = call.needUser();
            JsonObject share = new JsonObject();
            share.addProperty("id", nextId(data.getAsJsonArray("shares")));
            share.add("user_id", user.get("id"));
            share.addProperty("title", "");
            share.addProperty("recommend_level", 0);
            share.addProperty("view_count", 0);
            share.addProperty("score", POST_SCORE);
            share.addProperty("create_time", now());
            fill(share, call);
            data.getAsJsonArray("shares").add(share);
            JsonObject result = new JsonObject();
            result.add("id", share.get("id"));
            result.addProperty("score", POST_SCORE);
            return result;
        });

        backend.on("share/modify_share.json", call -> {
            JsonObject user = call.needUser();
            JsonObject share = ownShare(data, call.json("share_json"), user);
            fill(share, call);
            JsonObject result = new JsonObject();
            result.add("id", share.get("id"));
            result.addProperty("score", 0);
            return result;
        });
    }

    /** Description, contents and marks of a new or changed post, as the publisher sends them. */
    private static void fill(JsonObject share, LocalBackend.Call call) {
        JsonObject query = call.json("share_json");
        String description = query.has("description") && !query.get("description").isJsonNull()
                ? query.get("description").getAsString().trim() : "";
        if (description.isEmpty()) {
            throw new LocalBackend.Fail(0, "晒单描述不能为空");
        }
        JsonElement sent = call.jsonAny("share_contents_json");
        JsonArray contents = new JsonArray();
        String firstPic = null;
        for (JsonElement element : sent == null ? new JsonArray() : sent.getAsJsonArray()) {
            JsonObject content = element.getAsJsonObject();
            JsonObject contentData = content.getAsJsonObject("content_data");
            int type = content.get("content_type").getAsInt();
            if (type == 1) {
                if (!contentData.has("pic_url") || contentData.get("pic_url").isJsonNull()) {
                    throw new LocalBackend.Fail(0, "图片未上传");
                }
                if (firstPic == null) {
                    firstPic = contentData.get("pic_url").getAsString();
                }
            } else if (type != 2 || !contentData.has("product_id")) {
                throw new LocalBackend.Fail(0, "晒单内容有误");
            }
            contents.add(content);
        }
        if (firstPic == null) {
            throw new LocalBackend.Fail(0, "至少上传一张图片");
        }
        JsonElement marks = call.jsonAny("share_x_marks_json");
        JsonArray markIds = new JsonArray();
        for (JsonElement element : marks == null ? new JsonArray() : marks.getAsJsonArray()) {
            markIds.add(element.getAsJsonObject().get("object_id"));
        }
        share.addProperty("type", query.has("type") ? query.get("type").getAsInt() : 1);
        share.addProperty("description", description);
        share.addProperty("first_pic", firstPic);
        share.addProperty("update_time", now());
        share.add("contents", contents);
        share.add("mark_ids", markIds);
    }

    /** A post as the index and the "my posts" lists show it. */
    private static JsonObject indexItem(LocalBackend backend, JsonObject share, JsonObject viewer) {
        JsonObject data = backend.data;
        JsonObject card = HomeApi.resolve(backend, share).getAsJsonObject();
        JsonArray ids = productIds(share);
        card.remove("contents");
        card.remove("mark_ids");
        card.remove("view_count");
        card.remove("score");
        card.addProperty("product_count", ids.size());
        JsonObject item = new JsonObject();
        item.add("share", card);
        item.add("user", user(backend, share.get("user_id").getAsInt()));
        item.add("share_comments", comments(backend, share, 0, 2));
        item.addProperty("comment_count", comments(backend, share, 0, Integer.MAX_VALUE).size());
        int likes = 0;
        for (JsonElement element : data.getAsJsonArray("share_likes")) {
            if (element.getAsJsonObject().get("share_id").equals(share.get("id"))) {
                likes++;
            }
        }
        item.addProperty("like_count", likes);
        item.addProperty("is_like", viewer != null && liked(data, share, viewer));
        item.add("view_count", share.get("view_count"));
        if (ids.size() == 1) {
            JsonObject product = product(backend, ids.get(0).getAsInt());
            item.add("product", product);
            item.add("supplier", supplier(backend, product));
        }
        return item;
    }

    /** The post's comments, newest first, with their writers' names. */
    private static JsonArray comments(LocalBackend backend, JsonObject share, int start, int size) {
        JsonArray all = new JsonArray();
        for (JsonElement element : newestFirst(backend.data.getAsJsonArray("share_comments"))) {
            JsonObject comment = element.getAsJsonObject();
            if (comment.get("share_id").equals(share.get("id"))) {
                JsonObject copy = comment.deepCopy();
                JsonObject writer = user(backend, comment.get("user_id").getAsInt());
                copy.add("nickname", writer.get("nickname"));
                copy.add("head_pic", writer.get("head_pic"));
                if (comment.get("reply_to_user_id").getAsInt() > 0) {
                    copy.add("reply_to_user_nickname", user(backend, comment.get("reply_to_user_id").getAsInt()).get("nickname"));
                }
                all.add(copy);
            }
        }
        return LocalBackend.page(all, start, size);
    }

    /** Marks grouped by type: those with the given ids, or those of the given products plus every hot tag. */
    private static JsonArray marks(JsonObject data, JsonArray markIds, JsonArray productIds) {
        JsonArray groups = new JsonArray();
        for (int type = 1; type <= 3; type++) {
            JsonArray marks = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("share_marks")) {
                JsonObject mark = element.getAsJsonObject();
                if (mark.get("type").getAsInt() != type) {
                    continue;
                }
                boolean wanted;
                if (markIds != null) {
                    wanted = markIds.contains(mark.get("id"));
                } else if (type == 3) {
                    wanted = true;
                } else {
                    wanted = false;
                    for (JsonElement id : mark.getAsJsonArray("product_ids")) {
                        wanted |= productIds.contains(id);
                    }
                }
                if (wanted) {
                    JsonObject tag = new JsonObject();
                    tag.add("id", mark.get("id"));
                    tag.add("name", mark.get("name"));
                    marks.add(tag);
                }
            }
            if (marks.size() > 0) {
                JsonObject group = new JsonObject();
                group.addProperty("type", type);
                group.add("marks", marks);
                groups.add(group);
            }
        }
        return groups;
    }

    private static JsonArray productIds(JsonObject share) {
        JsonArray ids = new JsonArray();
        for (JsonElement element : share.getAsJsonArray("contents")) {
            JsonObject content = element.getAsJsonObject();
            if (content.get("content_type").getAsInt() == 2) {
                ids.add(content.getAsJsonObject("content_data").get("product_id"));
            }
        }
        return ids;
    }

    /** The post whose id the query holds under this name. */
    private static JsonObject share(JsonObject data, JsonObject query, String name) {
        int id = query.has(name) ? query.get(name).getAsInt() : 0;
        for (JsonElement element : data.getAsJsonArray("shares")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        throw new LocalBackend.Fail(0, "晒单不存在");
    }

    private static JsonObject ownShare(JsonObject data, JsonObject query, JsonObject user) {
        JsonObject share = share(data, query, "id");
        if (!share.get("user_id").equals(user.get("id"))) {
            throw new LocalBackend.Fail(0, "只能修改自己的晒单");
        }
        return share;
    }

    private static boolean liked(JsonObject data, JsonObject share, JsonObject user) {
        for (JsonElement element : data.getAsJsonArray("share_likes")) {
            JsonObject like = element.getAsJsonObject();
            if (like.get("share_id").equals(share.get("id")) && like.get("user_id").equals(user.get("id"))) {
                return true;
            }
        }
        return false;
    }

    /** A user as others see them: id, nickname, head picture. */
    private static JsonObject user(LocalBackend backend, int id) {
        for (JsonElement element : backend.data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("id").getAsInt() == id) {
                JsonObject shown = new JsonObject();
                shown.add("id", user.get("id"));
                shown.add("nickname", user.get("nickname"));
                shown.add("head_pic", HomeApi.resolve(backend, user.get("head_pic")));
                return shown;
            }
        }
        throw new LocalBackend.Fail(0, "用户不存在");
    }

    private static JsonObject product(LocalBackend backend, int id) {
        for (JsonElement element : backend.data.getAsJsonArray("products")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return HomeApi.resolve(backend, element).getAsJsonObject();
            }
        }
        throw new LocalBackend.Fail(0, "商品不存在");
    }

    private static JsonObject supplier(LocalBackend backend, JsonObject product) {
        for (JsonElement element : backend.data.getAsJsonArray("search_suppliers")) {
            if (element.getAsJsonObject().get("id").equals(product.get("supplier_id"))) {
                return HomeApi.resolve(backend, element).getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    private static JsonArray newestFirst(JsonArray list) {
        JsonArray sorted = new JsonArray();
        for (JsonElement element : list) {
            int at = 0;
            String time = element.getAsJsonObject().get("create_time").getAsString();
            while (at < sorted.size() && sorted.get(at).getAsJsonObject().get("create_time").getAsString().compareTo(time) >= 0) {
                at++;
            }
            sorted.add(element);
            for (int i = sorted.size() - 1; i > at; i--) {
                sorted.set(i, sorted.get(i - 1));
            }
            sorted.set(at, element);
        }
        return sorted;
    }

    private static void removeWhere(JsonArray list, JsonElement shareId) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getAsJsonObject().get("share_id").equals(shareId)) {
                list.remove(i);
            }
        }
    }

    private static int nextId(JsonArray list) {
        int max = 0;
        for (JsonElement element : list) {
            max = Math.max(max, element.getAsJsonObject().get("id").getAsInt());
        }
        return max + 1;
    }

    private static String now() {
        return new SimpleDateFormat(HomeApi.TIME).format(new Date());
    }
}
