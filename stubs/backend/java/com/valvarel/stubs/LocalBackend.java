package com.valvarel.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the shop's backend server, which can't be had: a small HTTP server on 127.0.0.1
 * (port chosen at run time) that answers the app's HostSet paths as {"code":1,"data":...,"message":...}.
 * Its data starts from data/seed.json and changes with the requests it gets; pictures are plain
 * placeholder images that it draws itself (GET /img/NAME.png).
 */
public class LocalBackend {

    /** A handler answers one path: the returned value is "data"; {@link Fail} gives another code. */
    public interface Handler {
        Object handle(Call call);
    }

    /** A refused request: the app gets this code and message. */
    public static class Fail extends RuntimeException {
        final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its form parameters and the user its token names. */
    public class Call {
        public final String path;
        public final Map<String, String> params;

        Call(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name, int otherwise) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value.trim());
        }

        /** A parameter that holds JSON text (an object unless it is missing). */
        public JsonObject json(String name) {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                return new JsonObject();
            }
            JsonElement element = JsonParser.parseString(value);
            return element.isJsonObject() ? element.getAsJsonObject() : wrap(element);
        }

        public JsonElement jsonAny(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : JsonParser.parseString(value);
        }

        /** The logged-in user, from the token parameter "tk", or null. */
        public JsonObject user() {
            String token = params.get("tk");
            return token == null ? null : sessions.get(token);
        }

        /** The logged-in user; refuses the request (code 46000, login expired) when there is none. */
        public JsonObject needUser() {
            JsonObject user = user();
            if (user == null) {
                throw new Fail(46000, "请先登录");
            }
            return user;
        }
    }

    private static JsonObject wrap(JsonElement element) {
        JsonObject object = new JsonObject();
        object.add("list", element);
        return object;
    }

    public final JsonObject data;
    public final Map<String, JsonObject> sessions = new HashMap<>();
    public final List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Files the app uploaded, by path (e.g. /upload/1.jpg), served back as they came. */
    public final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
    /** The line a plain web page says under its name, by page name. */
    private final Map<String, String> pageLines = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    private HttpServer server;
    private String base;

    /** The parts of the shop, each with its seed data (data/seed/NAME.json) and its paths. */
    private static final String[] AREAS = {"home", "account", "search", "product", "cart", "order", "mine", "address", "message", "share"};

    public LocalBackend() {
        data = new JsonObject();
        for (String area : AREAS) {
            InputStream in = LocalBackend.class.getResourceAsStream("/seed/" + area + ".json");
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
                data.add(entry.getKey(), entry.getValue());
            }
        }
        for (String area : AREAS) {
            // each area's paths: class <Area>Api, static register(LocalBackend)
            String name = getClass().getPackage().getName() + "." + Character.toUpperCase(area.charAt(0)) + area.substring(1) + "Api";
            try {
                Class.forName(name).getDeclaredMethod("register", LocalBackend.class).invoke(null, this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }

    /** Opens a session for the user with this phone number: the user as the app keeps it, with its token. */
    public synchronized JsonObject signIn(String phone) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (phone.equals(user.get("phone").getAsString())) {
                String token = java.util.UUID.randomUUID().toString();
                sessions.put(token, user);
                JsonObject copy = HomeApi.resolve(this, user).getAsJsonObject();
                copy.remove("password");
                copy.addProperty("token", token);
                return copy;
            }
        }
        throw new Fail(0, "账号不存在");
    }

    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** Starts on 127.0.0.1 with a free port and returns the base URL the app's HostSet takes. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base + "site/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Absolute URL of a placeholder picture served here. */
    public String image(String name) {
        return base + "img/" + name + ".png";
    }

    /** Stores an uploaded file and returns its absolute URL. */
    public synchronized String store(String name, byte[] content) {
        files.put("/upload/" + name, content);
        return base + "upload/" + name;
    }

    /** Absolute URL of a plain web page served here. */
    public String page(String name) {
        return base + "page/" + name + ".html";
    }

    /** Absolute URL of a plain web page served here that says this line under its name. */
    public String page(String name, String line) {
        pageLines.put(name, line);
        return page(name);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/img/")) {
            body = placeholder(path);
            type = "image/png";
        } else if (files.containsKey(path)) {
            body = files.get(path);
            type = "image/jpeg";
        } else if (path.startsWith("/page/")) {
            String name = path.substring(6).replace(".html", "");
            String line = pageLines.containsKey(name) ? "<p>" + pageLines.get(name) + "</p>" : "";
            body = ("<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1>" + line + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            String key = path.replaceFirst("^/site/(api/)?", "");
            body = answer(key, params).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to one API call, as the app reads it. */
    synchronized String answer(String key, Map<String, String> params) {
        JsonObject reply = new JsonObject();
        Handler handler = handlers.get(key);
        log.add(key + " " + params.keySet());
        try {
            if (handler == null) {
                throw new Fail(404, "unknown path " + key);
            }
            Object result = handler.handle(new Call(key, params));
            reply.addProperty("code", 1);
            reply.add("data", result == null ? new JsonObject() : new Gson().toJsonTree(result));
            reply.addProperty("message", "");
        } catch (Fail fail) {
            reply.addProperty("code", fail.code);
            reply.addProperty("data", "");
            reply.addProperty("message", fail.getMessage());
        }
        return reply.toString();
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A 64x64 PNG of one colour, taken from the picture's name, so that pictures tell apart. */
    static byte[] placeholder(String path) throws IOException {
        int rgb = path.hashCode() & 0xffffff;
        int size = 64;
        byte[] raw = new byte[size * (size * 3 + 1)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (size * 3 + 1) + 1 + x * 3;
                raw[at] = (byte) (rgb >> 16);
                raw[at + 1] = (byte) (rgb >> 8);
                raw[at + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        out.write(int4(body.length));
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.write(int4((int) crc.getValue()));
    }

    private static byte[] int4(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** A page of a list, as the app's pagers read it: start_row and page_size. */
    public static JsonArray page(JsonArray all, int startRow, int pageSize) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, startRow); i < all.size() && page.size() < pageSize; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    public static JsonObject pager(int total) {
        JsonObject pager = new JsonObject();
        pager.addProperty("total", total);
        return pager;
    }
}
