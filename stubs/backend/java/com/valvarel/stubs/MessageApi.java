package com.valvarel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Messages: notice lists by type, marking them read, chat users, the VIP assistant. */
class MessageApi {

    static void register(LocalBackend backend) {
        JsonObject data = backend.data;

        // the user's notices of one kind, newest first
        backend.on("message/find_user_notify_messages.json", call -> {
            JsonObject user = call.needUser();
            JsonObject query = call.json("user_notify_message_json");
            int type = type(query);
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement element : data.getAsJsonArray("messages")) {
                JsonObject message = element.getAsJsonObject();
                if (message.get("user_id").getAsInt() == user.get("id").getAsInt() && message.get("type").getAsInt() == type) {
                    found.add(message);
                }
            }
            found.sort((a, b) -> b.get("create_time").getAsString().compareTo(a.get("create_time").getAsString()));
            JsonArray all = new JsonArray();
            for (JsonObject message : found) {
                JsonObject item = HomeApi.resolve(backend, message).getAsJsonObject();
                // status 1 = unread
                item.addProperty("status", message.get("read").getAsBoolean() ? 0 : 1);
                all.add(item);
            }
            JsonObject result = new JsonObject();
            result.add("list", LocalBackend.page(all, query.has("start_row") ? query.get("start_row").getAsInt() : 0,
                    query.has("page_size") ? query.get("page_size").getAsInt() : 20));
            result.add("pager", LocalBackend.pager(all.size()));
            return result;
        });

        // marks all of the user's notices of one kind read
        backend.on("message/read_msgs.json", call -> {
            JsonObject user = call.needUser();
            int type = type(call.json("user_notify_message_json"));
            int count = 0;
            for (JsonElement element : data.getAsJsonArray("messages")) {
                JsonObject message = element.getAsJsonObject();
                if (message.get("user_id").getAsInt() == user.get("id").getAsInt() && message.get("type").getAsInt() == type
                        && !message.get("read").getAsBoolean()) {
                    message.addProperty("read", true);
                    count++;
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("count", count);
            return result;
        });

        // chat users by id (comma separated): customer service and the web page's chat users
        backend.on("find_em_users.json", call -> {
            call.needUser();
            String ids = call.param("ids") == null ? "" : call.param("ids");
            JsonArray known = new JsonArray();
            known.addAll(data.getAsJsonArray("message_em_users"));
            known.addAll(data.getAsJsonArray("home_em_users"));
            JsonArray users = new JsonArray();
            for (String id : ids.split(",")) {
                for (JsonElement element : known) {
                    if (element.getAsJsonObject().get("id").getAsString().equals(id.trim())) {
                        users.add(HomeApi.resolve(backend, element));
                    }
                }
            }
            JsonObject result = new JsonObject();
            result.add("users", users);
            return result;
        });

        // VIP state and the assistant's group: level 2 users are VIP (status 2), others may open it (status 0)
        backend.on("get_my_vip_info.json", call -> {
            JsonObject user = call.needUser();
            JsonObject assistant = data.getAsJsonObject("message_vip_assistant");
            int level = user.has("level") ? user.get("level").getAsInt() : 0;
            JsonObject result = new JsonObject();
            result.addProperty("level", level);
            if (level == 2) {
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                result.addProperty("status", 2);
                result.addProperty("vip_days", assistant.get("vip_days").getAsInt());
                result.addProperty("group_id", assistant.get("group_id").getAsString());
                result.addProperty("is_work_time", hour >= assistant.get("work_from").getAsInt()
                        && hour < assistant.get("work_to").getAsInt());
            } else {
                result.addProperty("status", 0);
                result.addProperty("vip_days", 0);
            }
            result.addProperty("work_time", assistant.get("work_time").getAsString());
            result.addProperty("audit_remark", "");
            return result;
        });
    }

    /** The stored kind (0 system, 1 order/group buy, 2 comment) of the app's message_type (1, 6, 3). */
    private static int type(JsonObject query) {
        int messageType = query.has("message_type") ? query.get("message_type").getAsInt() : -1;
        switch (messageType) {
            case 1:
                return 0;
            case 6:
                return 1;
            case 3:
                return 2;
            default:
                throw new LocalBackend.Fail(0, "消息类型不正确");
        }
    }
}
