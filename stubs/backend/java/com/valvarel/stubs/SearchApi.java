package com.valvarel.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Search, filters, categories and brands: products (seed "products") found by words and filters,
 * hot words, suggestions, the category tree, the brand and supplier indexes, subscriptions and
 * click reports.
 */
class SearchApi {

    static void register(LocalBackend backend) {
        JsonObject data = backend.data;

        // search_json {start_row, page_size, key, order, filter:[{type, value:[...]}], o_key, source}
        backend.on("search/search_products.json", call -> {
            JsonObject query = call.json("search_json");
            List<String> words = words(query.has("key") ? query.get("key").getAsString() : "");
            JsonArray filters = query.has("filter") ? query.getAsJsonArray("filter") : new JsonArray();
            count(data, words);

            List<JsonObject> found = new ArrayList<>();
            List<JsonObject> facets = new ArrayList<>();
            JsonArray searchKeys = new JsonArray();
            collect(data, words, filters, found, facets);
            if (found.isEmpty() && !words.isEmpty()) {
                // nothing has every word: the words that find something alone, each searched by itself
                for (String word : words) {
                    List<String> one = new ArrayList<>();
                    one.add(word);
                    int before = found.size();
                    List<JsonObject> more = new ArrayList<>();
                    collect(data, one, filters, more, facets);
                    for (JsonObject product : more) {
                        if (!found.contains(product)) {
                            found.add(product);
                        }
                    }
                    if (found.size() > before) {
                        searchKeys.add(word);
                    }
                }
            }
            sort(found, query.has("order") ? query.get("order").getAsInt() : 0);

            JsonArray all = new JsonArray();
            for (JsonObject product : found) {
                all.add(item(data, product));
            }
            int start = query.has("start_row") ? query.get("start_row").getAsInt() : 0;
            int size = query.has("page_size") ? query.get("page_size").getAsInt() : 30;
            JsonObject result = new JsonObject();
            result.add("list", HomeApi.resolve(backend, LocalBackend.page(all, start, size)));
            result.add("pager", LocalBackend.pager(all.size()));
            result.add("search_key_list", searchKeys);
            result.add("recommend_list", recommend(data, found, filters));
            result.add("brand_list", groups(backend, facets, "search_brands", "brand_id"));
            result.add("supplier_list", groups(backend, facets, "search_suppliers", "supplier_id"));
            result.add("price_list", data.getAsJsonArray("search_price_ranges").deepCopy());
            // a word that names a brand brings that brand (with the user's subscription) above the list
            for (JsonElement element : data.getAsJsonArray("search_brands")) {
                JsonObject brand = element.getAsJsonObject();
                for (String word : words) {
                    if (brand.get("name").getAsString().equalsIgnoreCase(word)) {
                        JsonObject row = new JsonObject();
                        row.add("id", brand.get("id"));
                        row.add("name", brand.get("name"));
                        row.add("pic_url", brand.get("pic_url"));
                        row.addProperty("subscribe", subscribed(data, call.user(), brand.get("id").getAsInt()) ? 1 : 0);
                        result.add("brand", HomeApi.resolve(backend, row));
                    }
                }
            }
            return result;
        });

        // a tapped recommended category: search_json {key, backstage_category_id}
        backend.on("search/recommend_category_statistics.json", call -> {
            JsonObject query = call.json("search_json");
            if (!query.has("backstage_category_id") || category(data, query.get("backstage_category_id").getAsInt()) == null) {
                throw new LocalBackend.Fail(0, "分类不存在");
            }
            data.getAsJsonArray("search_recommend_counts").add(query);
            return null;
        });

        // the most searched words first
        backend.on("search/get_popular_search_terms.json", call -> {
            List<JsonObject> terms = new ArrayList<>();
            for (JsonElement element : data.getAsJsonArray("search_hot_terms")) {
                terms.add(element.getAsJsonObject());
            }
            terms.sort(Comparator.comparingInt((JsonObject term) -> term.get("count").getAsInt()).reversed());
            JsonArray list = new JsonArray();
            for (JsonObject term : terms.subList(0, Math.min(8, terms.size()))) {
                JsonObject name = new JsonObject();
                name.add("name", term.get("name"));
                list.add(name);
            }
            JsonObject result = new JsonObject();
            result.add("terms", list);
            return result;
        });

        // suggest_json {type, words}: type 1 names brands and categories, type 2 also products and hot words
        backend.on("search/suggest_search.json", call -> {
            JsonObject query = call.json("suggest_json");
            String words = query.has("words") ? query.get("words").getAsString().trim() : "";
            if (words.isEmpty()) {
                throw new LocalBackend.Fail(0, "请输入关键字");
            }
            List<String> names = new ArrayList<>();
            for (JsonElement brand : data.getAsJsonArray("search_brands")) {
                names.add(brand.getAsJsonObject().get("name").getAsString());
            }
            for (JsonObject category : flat(data.getAsJsonArray("search_categories"), new ArrayList<>())) {
                names.add(category.get("name").getAsString());
            }
            if (!query.has("type") || query.get("type").getAsInt() != 1) {
                for (JsonElement product : data.getAsJsonArray("products")) {
                    names.add(product.getAsJsonObject().get("name").getAsString());
                }
                for (JsonElement term : data.getAsJsonArray("search_hot_terms")) {
                    names.add(term.getAsJsonObject().get("name").getAsString());
                }
            }
            JsonArray list = new JsonArray();
            for (String name : names) {
                if (name.toLowerCase().contains(words.toLowerCase()) && !list.contains(new com.google.gson.JsonPrimitive(name))
                        && list.size() < 10) {
                    list.add(name);
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            return result;
        });

        // the category tree of one type (2: the shop's front categories)
        backend.on("category/find_front_categorys.json", call -> {
            int type = call.intParam("type", 2);
            JsonArray list = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("search_categories")) {
                if (element.getAsJsonObject().get("type").getAsInt() == type) {
                    list.add(element);
                }
            }
            JsonObject result = new JsonObject();
            result.add("list", HomeApi.resolve(backend, list));
            return result;
        });

        // brands by first letter, with the user's subscription; has_pic=1 leaves out brands without a picture
        backend.on("brand_ajax/find_brands.json", call -> {
            boolean withPic = "1".equals(call.param("has_pic"));
            JsonArray brands = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("search_brands")) {
                JsonObject brand = element.getAsJsonObject().deepCopy();
                if (withPic && brand.get("pic_url").getAsString().isEmpty()) {
                    continue;
                }
                brand.addProperty("subscribe", subscribed(data, call.user(), brand.get("id").getAsInt()) ? 1 : 0);
                brands.add(brand);
            }
            JsonObject result = new JsonObject();
            result.add("list", HomeApi.resolve(backend, letters(brands)));
            return result;
        });

        backend.on("supplier_ajax/find_suppliers.json", call -> {
            JsonObject result = new JsonObject();
            result.add("list", HomeApi.resolve(backend, letters(data.getAsJsonArray("search_suppliers"))));
            return result;
        });

        // hot brands by type, page_size brands of each type at most
        backend.on("brand_ajax/find_hot_brands.json", call -> {
            int size = call.intParam("page_size", 9);
            JsonArray list = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("search_hot_brand_types")) {
                JsonObject type = element.getAsJsonObject();
                JsonArray brands = new JsonArray();
                for (JsonElement id : type.getAsJsonArray("brand_ids")) {
                    if (brands.size() < size) {
                        brands.add(find(data.getAsJsonArray("search_brands"), id.getAsInt()));
                    }
                }
                JsonObject row = new JsonObject();
                row.add("id", type.get("id"));
                row.add("name", type.get("name"));
                row.add("list", brands);
                list.add(row);
            }
            JsonObject result = new JsonObject();
            result.add("list", HomeApi.resolve(backend, list));
            return result;
        });

        // subscribe_json [{type, value}]: type 14 (as the brand index and the search send it) is a brand, kept as type 1
        backend.on("subscribe/create_subscribe.json", call -> {
            JsonObject user = call.needUser();
            for (JsonObject entry : subscriptions(call)) {
                if (!subscribed(data, user, entry.get("type").getAsInt(), entry.get("value").getAsInt())) {
                    entry.add("user_id", user.get("id"));
                    data.getAsJsonArray("subscriptions").add(entry);
                }
            }
            return null;
        });

        backend.on("subscribe/cancel_subscribe.json", call -> {
            JsonObject user = call.needUser();
            JsonArray kept = new JsonArray();
            List<JsonObject> cancelled = subscriptions(call);
            for (JsonElement element : data.getAsJsonArray("subscriptions")) {
                JsonObject subscription = element.getAsJsonObject();
                boolean cancel = false;
                for (JsonObject entry : cancelled) {
                    cancel |= subscription.get("user_id").getAsInt() == user.get("id").getAsInt()
                            && subscription.get("type").getAsInt() == entry.get("type").getAsInt()
                            && subscription.get("value").getAsInt() == entry.get("value").getAsInt();
                }
                if (!cancel) {
                    kept.add(subscription);
                }
            }
            data.add("subscriptions", kept);
            return null;
        });

        // pvc_json {code, biz_json}: page views and clicks, kept with the user
        backend.on("pvc/create_pvc.json", call -> {
            JsonObject pvc = call.json("pvc_json");
            if (!pvc.has("code")) {
                throw new LocalBackend.Fail(0, "code");
            }
            JsonObject user = call.user();
            pvc.addProperty("user_id", user == null ? 0 : user.get("id").getAsInt());
            data.getAsJsonArray("pvcs").add(pvc);
            return null;
        });
    }

    private static List<String> words(String key) {
        List<String> words = new ArrayList<>();
        for (String word : key.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** Counts the searched words; new words join the hot words. */
    private static void count(JsonObject data, List<String> words) {
        JsonArray terms = data.getAsJsonArray("search_hot_terms");
        for (String word : words) {
            JsonObject term = null;
            for (JsonElement element : terms) {
                if (element.getAsJsonObject().get("name").getAsString().equals(word)) {
                    term = element.getAsJsonObject();
                }
            }
            if (term == null) {
                term = new JsonObject();
                term.addProperty("name", word);
                term.addProperty("count", 0);
                terms.add(term);
            }
            term.addProperty("count", term.get("count").getAsInt() + 1);
        }
    }

    /**
     * The products with every word that pass the filters (found), and those that pass only the
     * category filters (facets: what the filter screen offers).
     */
    private static void collect(JsonObject data, List<String> words, JsonArray filters,
                                List<JsonObject> found, List<JsonObject> facets) {
        for (JsonElement element : data.getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject();
            String text = text(data, product);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word.toLowerCase());
            }
            if (!all || !passes(data, product, filters, true)) {
                continue;
            }
            if (!facets.contains(product)) {
                facets.add(product);
            }
            if (passes(data, product, filters, false)) {
                found.add(product);
            }
        }
    }

    /** A product's searchable text: its name, brand, supplier and categories. */
    private static String text(JsonObject data, JsonObject product) {
        StringBuilder text = new StringBuilder(product.get("name").getAsString());
        text.append(' ').append(find(data.getAsJsonArray("search_brands"), product.get("brand_id").getAsInt()).get("name").getAsString());
        text.append(' ').append(find(data.getAsJsonArray("search_suppliers"), product.get("supplier_id").getAsInt()).get("name").getAsString());
        for (JsonObject category : path(data, product)) {
            text.append(' ').append(category.get("name").getAsString());
        }
        return text.toString().toLowerCase();
    }

    /**
     * Filters of one type: any value passes; of different types: each must pass. Types 0 and 4 are
     * categories (ids), 1 brands, 2 suppliers (ids), 3 the price in cents as text (min, then max,
     * -1 for none).
     */
    private static boolean passes(JsonObject data, JsonObject product, JsonArray filters, boolean categoriesOnly) {
        for (JsonElement element : filters) {
            JsonObject filter = element.getAsJsonObject();
            int type = filter.get("type").getAsInt();
            JsonArray values = filter.getAsJsonArray("value");
            if (values.size() == 0 || (categoriesOnly && type != 0 && type != 4)) {
                continue;
            }
            boolean any = false;
            switch (type) {
                case 0:
                case 4:
                    for (JsonObject category : path(data, product)) {
                        any |= values.contains(new com.google.gson.JsonPrimitive(category.get("id").getAsString()));
                    }
                    break;
                case 1:
                    any = values.contains(new com.google.gson.JsonPrimitive(product.get("brand_id").getAsString()));
                    break;
                case 2:
                    any = values.contains(new com.google.gson.JsonPrimitive(product.get("supplier_id").getAsString()));
                    break;
                case 3:
                    int price = product.get("price").getAsInt();
                    int min = Integer.parseInt(values.get(0).getAsString());
                    int max = values.size() > 1 ? Integer.parseInt(values.get(1).getAsString()) : -1;
                    any = price >= min && (max < 0 || price <= max);
                    break;
                default:
                    any = true;
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /** 0 as listed, 1 best selling, 2 dearest, 3 cheapest (the price button's first tap), 4 newest. */
    private static void sort(List<JsonObject> products, int order) {
        switch (order) {
            case 1:
                products.sort(Comparator.comparingInt((JsonObject p) -> p.get("sales_count").getAsInt()).reversed());
                break;
            case 2:
                products.sort(Comparator.comparingInt((JsonObject p) -> p.get("price").getAsInt()).reversed());
                break;
            case 3:
                products.sort(Comparator.comparingInt(p -> p.get("price").getAsInt()));
                break;
            case 4:
                products.sort(Comparator.comparing((JsonObject p) -> p.get("create_time").getAsString()).reversed());
                break;
            default:
        }
    }

    /** A product as a search result row (TopicItem). */
    private static JsonObject item(JsonObject data, JsonObject product) {
        JsonObject item = new JsonObject();
        item.add("id", product.get("id"));
        item.add("index_pic", product.get("first_pic"));
        item.add("name", product.get("name"));
        item.add("title", product.get("title"));
        item.add("price", product.get("price"));
        item.add("original_price_cn", product.get("original_price"));
        item.add("refer_price", product.get("refer_price"));
        item.add("source", find(data.getAsJsonArray("search_suppliers"), product.get("supplier_id").getAsInt()).get("name"));
        item.add("status", product.get("status"));
        item.add("features", product.get("features"));
        return item;
    }

    /** The last-level categories of the products found, less those already chosen. */
    private static JsonArray recommend(JsonObject data, List<JsonObject> products, JsonArray filters) {
        JsonArray list = new JsonArray();
        List<Integer> chosen = new ArrayList<>();
        for (JsonElement element : filters) {
            int type = element.getAsJsonObject().get("type").getAsInt();
            for (JsonElement value : element.getAsJsonObject().getAsJsonArray("value")) {
                if (type == 0 || type == 4) {
                    chosen.add(Integer.parseInt(value.getAsString()));
                }
            }
        }
        for (JsonObject product : products) {
            int id = product.get("category_id").getAsInt();
            JsonObject category = category(data, id);
            JsonObject filter = new JsonObject();
            filter.addProperty("id", id);
            filter.add("name", category.get("name"));
            if (!chosen.contains(id) && !list.contains(filter)) {
                list.add(filter);
            }
        }
        return list;
    }

    /** The brands or suppliers of the products, grouped by letter. */
    private static JsonArray groups(LocalBackend backend, List<JsonObject> products, String table, String field) {
        JsonArray rows = new JsonArray();
        for (JsonElement element : backend.data.getAsJsonArray(table)) {
            for (JsonObject product : products) {
                if (product.get(field).equals(element.getAsJsonObject().get("id")) && !rows.contains(element)) {
                    rows.add(element);
                }
            }
        }
        return HomeApi.resolve(backend, letters(rows)).getAsJsonArray();
    }

    /** Rows grouped by their "letter": [{name: letter, list: [{id, name, pic_url, ...}]}], A to Z. */
    private static JsonArray letters(JsonArray rows) {
        Map<String, JsonArray> byLetter = new TreeMap<>();
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject().deepCopy();
            String letter = row.remove("letter").getAsString();
            byLetter.computeIfAbsent(letter, l -> new JsonArray()).add(row);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonArray> entry : byLetter.entrySet()) {
            JsonObject group = new JsonObject();
            group.addProperty("name", entry.getKey());
            group.add("list", entry.getValue());
            list.add(group);
        }
        return list;
    }

    private static JsonObject find(JsonArray rows, int id) {
        for (JsonElement element : rows) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        throw new LocalBackend.Fail(0, "不存在: " + id);
    }

    private static List<JsonObject> flat(JsonArray tree, List<JsonObject> into) {
        for (JsonElement element : tree) {
            into.add(element.getAsJsonObject());
            flat(element.getAsJsonObject().getAsJsonArray("list"), into);
        }
        return into;
    }

    static JsonObject category(JsonObject data, int id) {
        for (JsonObject category : flat(data.getAsJsonArray("search_categories"), new ArrayList<>())) {
            if (category.get("id").getAsInt() == id) {
                return category;
            }
        }
        return null;
    }

    /** A product's category and its parents. */
    private static List<JsonObject> path(JsonObject data, JsonObject product) {
        List<JsonObject> path = new ArrayList<>();
        for (JsonElement top : data.getAsJsonArray("search_categories")) {
            List<JsonObject> below = flat(top.getAsJsonObject().getAsJsonArray("list"), new ArrayList<>());
            for (JsonObject category : below) {
                if (category.get("id").getAsInt() == product.get("category_id").getAsInt()) {
                    path.add(top.getAsJsonObject());
                    for (JsonObject middle : below) {
                        if (middle.get("level").getAsInt() == 2 && middle.getAsJsonArray("list").contains(category)) {
                            path.add(middle);
                        }
                    }
                    path.add(category);
                }
            }
        }
        return path;
    }

    private static List<JsonObject> subscriptions(LocalBackend.Call call) {
        JsonElement list = call.jsonAny("subscribe_json");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
            throw new LocalBackend.Fail(0, "请选择订阅内容");
        }
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement element : list.getAsJsonArray()) {
            JsonObject entry = new JsonObject();
            int type = element.getAsJsonObject().get("type").getAsInt();
            entry.addProperty("type", type == 14 ? 1 : type);
            entry.addProperty("value", element.getAsJsonObject().get("value").getAsInt());
            entries.add(entry);
        }
        return entries;
    }

    private static boolean subscribed(JsonObject data, JsonObject user, int brandId) {
        return user != null && subscribed(data, user, 1, brandId);
    }

    private static boolean subscribed(JsonObject data, JsonObject user, int type, int value) {
        for (JsonElement element : data.getAsJsonArray("subscriptions")) {
            JsonObject subscription = element.getAsJsonObject();
            if (subscription.get("user_id").getAsInt() == user.get("id").getAsInt()
                    && subscription.get("type").getAsInt() == type && subscription.get("value").getAsInt() == value) {
                return true;
            }
        }
        return false;
    }
}
