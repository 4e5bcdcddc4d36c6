package com.valvarel.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;

/**
 * Accounts: login by password or by code, verification codes (kept here and written to the log
 * in place of an SMS gateway), registration, password reset, picture upload, profile changes,
 * logout. A password sent with en_m "RSA" is decrypted with the private half (data/rsa_private_key.pem)
 * of the key that CommonUtils.encryptRsa holds; an empty value, or one that does not decrypt, is refused.
 */
class AccountApi {

    private static final Random RANDOM = new Random();

    static void register(LocalBackend backend) {
        JsonObject data = backend.data;
        // codes sent, by phone number
        JsonObject codes = new JsonObject();
        data.add("verification_codes", codes);

        // data_json {mobile, password, d_id, p, en_m}: mark 2 logged in, 1 no password yet, 0 no account
        backend.on("user/login.json", call -> {
            JsonObject query = call.json("data_json");
            JsonObject user = find(data, text(query, "mobile"));
            JsonObject result = new JsonObject();
            if (user == null) {
                result.addProperty("mark", 0);
                return result;
            }
            if (text(user, "password").isEmpty()) {
                result.addProperty("mark", 1);
                return result;
            }
            String password = password(query);
            if (!password.equals(text(user, "password"))) {
                throw new LocalBackend.Fail(0, "手机号或密码错误");
            }
            result.addProperty("mark", 2);
            result.add("user", backend.signIn(text(user, "phone")));
            return result;
        });

        // mobile [, voice]: makes a code for the number; is_new when no account has it
        backend.on("user/get_verification_code.json", call -> {
            String mobile = call.param("mobile");
            if (mobile == null || !mobile.matches("1\\d{10}")) {
                throw new LocalBackend.Fail(0, "手机号码格式不正确");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            codes.addProperty(mobile, code);
            backend.log.add(("1".equals(call.param("voice")) ? "voice code to " : "sms code to ") + mobile + ": " + code);
            JsonObject result = new JsonObject();
            result.addProperty("is_new", find(data, mobile) == null);
            return result;
        });

        // mobile, verificationcode: checks without using the code up
        backend.on("user/is_valid_verification_code.json", call -> {
            String mobile = call.param("mobile");
            JsonObject result = new JsonObject();
            result.addProperty("is_new", find(data, mobile) == null);
            result.addProperty("is_valid", codes.has(mobile)
                    && codes.get(mobile).getAsString().equals(call.param("verificationcode")));
            return result;
        });

        // data_json {mobile, verification_code, [recommend_code]}: a new number gets an account
        backend.on("user/verification_code_login.json", call -> {
            JsonObject query = call.json("data_json");
            String mobile = text(query, "mobile");
            useCode(codes, mobile, text(query, "verification_code"));
            if (find(data, mobile) == null) {
                add(data, mobile, "用户" + mobile.substring(mobile.length() - 4), "", "");
            }
            return loggedIn(backend, mobile);
        });

        // data_json {mobile, verification_code, password}
        backend.on("user/reset_password.json", call -> {
            JsonObject query = call.json("data_json");
            String mobile = text(query, "mobile");
            JsonObject user = find(data, mobile);
            if (user == null) {
                throw new LocalBackend.Fail(0, "账号不存在");
            }
            String password = password(query);
            useCode(codes, mobile, text(query, "verification_code"));
            user.addProperty("password", password);
            return loggedIn(backend, mobile);
        });

        // contenttype, type, stream (Base64 JPEG), mobile: the picture is kept and served back
        backend.on("user/upload.json", call -> {
            JsonObject result = new JsonObject();
            result.addProperty("url", upload(backend, call.param("stream")));
            return result;
        });

        // data_json {mobile, nickname, head_pic, verification_code, password}
        backend.on("user/regist.json", call -> {
            JsonObject query = call.json("data_json");
            String mobile = text(query, "mobile");
            if (find(data, mobile) != null) {
                throw new LocalBackend.Fail(0, "该手机号已注册");
            }
            String password = password(query);
            useCode(codes, mobile, text(query, "verification_code"));
            add(data, mobile, text(query, "nickname"), text(query, "head_pic"), password);
            return loggedIn(backend, mobile);
        });

        // data_json {account_id, access_token, account_type}: mark 1 when an account is bound to it
        backend.on("user/external_account_login.json", call -> {
            JsonObject query = call.json("data_json");
            JsonObject result = new JsonObject();
            result.addProperty("mark", 0);
            for (JsonElement element : data.getAsJsonArray("users")) {
                JsonObject user = element.getAsJsonObject();
                if (!text(query, "account_id").isEmpty() && text(query, "account_id").equals(text(user, "account_id"))
                        && text(query, "account_type").equals(text(user, "account_type"))) {
                    result.addProperty("mark", 1);
                    result.add("user", backend.signIn(text(user, "phone")));
                }
            }
            return result;
        });

        // data_json {mobile, nickname, head_pic, verification_code, account_id, access_token, account_type}
        backend.on("user/external_account_regist.json", call -> {
            JsonObject query = call.json("data_json");
            String mobile = text(query, "mobile");
            if (text(query, "account_id").isEmpty()) {
                throw new LocalBackend.Fail(0, "授权信息无效");
            }
            useCode(codes, mobile, text(query, "verification_code"));
            JsonObject user = find(data, mobile);
            if (user == null) {
                user = add(data, mobile, text(query, "nickname"), text(query, "head_pic"), "");
            }
            user.addProperty("account_id", text(query, "account_id"));
            user.addProperty("account_type", text(query, "account_type"));
            return loggedIn(backend, mobile);
        });

        // nickname, or contenttype + stream (Base64 JPEG): answers {user:{head_pic, nickname}}
        backend.on("modifyuser.json", call -> {
            JsonObject user = call.needUser();
            String nickname = call.param("nickname");
            if (nickname != null) {
                if (nickname.trim().isEmpty()) {
                    throw new LocalBackend.Fail(0, "昵称不能为空");
                }
                user.addProperty("nickname", nickname.trim());
            }
            if (call.param("stream") != null) {
                user.addProperty("head_pic", upload(backend, call.param("stream")));
            }
            JsonObject shown = new JsonObject();
            shown.add("head_pic", HomeApi.resolve(backend, user.get("head_pic")));
            shown.add("nickname", user.get("nickname"));
            JsonObject result = new JsonObject();
            result.add("user", shown);
            return result;
        });

        // umtk: ends the session of the token
        backend.on("user/logout.json", call -> {
            call.needUser();
            backend.sessions.remove(call.param("tk"));
            return null;
        });
    }

    /** The password of the call, decrypted where en_m says "RSA"; refuses an empty one or one that does not decrypt. */
    private static String password(JsonObject query) {
        String password = text(query, "password").trim();
        if (!password.isEmpty() && "RSA".equals(text(query, "en_m"))) {
            try (InputStream in = AccountApi.class.getResourceAsStream("/rsa_private_key.pem")) {
                String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "");
                PrivateKey key = KeyFactory.getInstance("RSA")
                        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                password = new String(cipher.doFinal(Base64.getMimeDecoder().decode(password)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                password = "";
            }
        }
        if (password.isEmpty()) {
            throw new LocalBackend.Fail(0, "密码无法识别");
        }
        return password;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static JsonObject find(JsonObject data, String phone) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (element.getAsJsonObject().get("phone").getAsString().equals(phone)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject add(JsonObject data, String phone, String nickname, String head, String password) {
        int id = 1000;
        for (JsonElement element : data.getAsJsonArray("users")) {
            id = Math.max(id, element.getAsJsonObject().get("id").getAsInt());
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", id + 1);
        user.addProperty("nickname", nickname);
        user.addProperty("head_pic", head);
        user.addProperty("phone", phone);
        user.addProperty("password", password);
        user.addProperty("level", 1);
        user.addProperty("status", 1);
        data.getAsJsonArray("users").add(user);
        return user;
    }

    /** Refuses a code that was not sent to the number; a right one is used up. */
    private static void useCode(JsonObject codes, String mobile, String code) {
        if (code.isEmpty() || !codes.has(mobile) || !codes.get(mobile).getAsString().equals(code)) {
            throw new LocalBackend.Fail(0, "验证码错误");
        }
        codes.remove(mobile);
    }

    private static JsonObject loggedIn(LocalBackend backend, String mobile) {
        JsonObject result = new JsonObject();
        result.addProperty("mark", 2);
        result.add("user", backend.signIn(mobile));
        return result;
    }

    /** Keeps a Base64 JPEG and answers the URL it is served at. */
    private static String upload(LocalBackend backend, String stream) {
        byte[] picture;
        try {
            picture = Base64.getMimeDecoder().decode(stream == null ? "" : stream);
        } catch (IllegalArgumentException e) {
            throw new LocalBackend.Fail(0, "图片格式不正确");
        }
        if (picture.length < 3 || (picture[0] & 0xff) != 0xff || (picture[1] & 0xff) != 0xd8) {
            throw new LocalBackend.Fail(0, "图片格式不正确");
        }
        return backend.store((backend.files.size() + 1) + ".jpg", picture);
    }
}
