/*
 * Converts between JSON text and Java objects. Gson handles typed objects and maps, while the
 * org.json methods turn a JSON object string into an EasyMap. toEasyMap rebuilds nested objects as
 * EasyMaps and arrays as List<EasyMap>, which is what EasyMap.getMap and getList cast to.
 * toEasyMapShallow leaves nested values as JSONObject or JSONArray.
 */
package com.valvarel.util.base;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class JsonUtils {

	// A new Gson is created on each call; a null json string yields null.
	public static <T> T fromJson(String json, Class<T> clazz) {
		return new Gson().fromJson(json, clazz);
	}

	public static String toJson(Object obj) {
		return new Gson().toJson(obj);
	}

	public static String mapToJson(Map map) {
		return new Gson().toJson(map);
	}

	public static JSONObject toJsonObject(String s) throws JSONException {
		// Empty or null input gives null, and malformed text throws JSONException.
		return !TextUtils.isEmpty(s) ? new JSONObject(s) : null;
	}
	
	public static EasyMap toEasyMap(String s) throws JSONException {
		if(!TextUtils.isEmpty(s)) {
			JSONObject jsonObject = toJsonObject(s);
			EasyMap map = new EasyMap();
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				Object value = jsonObject.get(key);
				// A nested object is printed back to text and parsed again by this same method.
				if (value instanceof JSONObject) {
					// 判断是否是JSONObject类对象，如果是则递归
					value = JsonUtils.toEasyMap(value.toString());
				} else if (value instanceof JSONArray) {
					// 判断是否是JSONArray类对象，如果是则解析为List<EasyMap>
					JSONArray jsonArray = (JSONArray) value;
					List<EasyMap> list = new ArrayList<EasyMap>();
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each element is read as text and parsed as an object. An array of
						// objects works, an empty-string element adds null, and a number element
						// makes the parse throw JSONException.
						String li = jsonArray.getString(i);
						list.add(JsonUtils.toEasyMap(li));
					}
					map.put(key, list);
					// Skips the general put below, which would otherwise replace the list with the
					// raw JSONArray.
					continue;
				}
				// Strings, numbers, booleans and JSONObject.NULL are stored as org.json returned
				// them.
				map.put(key, value);
			}
			return map;
		} else {
			return null;
		}
	}
	
	public static EasyMap toEasyMapShallow(String s) throws JSONException {
		if(!TextUtils.isEmpty(s)) {
			JSONObject jsonObject = new JSONObject(s);
			EasyMap map = new EasyMap();
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				Object value = jsonObject.get(key);
				map.put(key, value);
			}
			return map;
		} else {
			return null;
		}
	}

}
