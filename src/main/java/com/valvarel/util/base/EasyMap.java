/*
 * A String-keyed HashMap with lenient typed getters, filled from JSON by JsonUtils or built with
 * chainPut. Every getter first rejects values that are null or print as "null", such as org.json's
 * JSONObject.NULL. For those it returns a default, null or an empty string.
 */
package com.valvarel.util.base;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyMap extends HashMap<String, Object> implements
    Serializable {
  private static final long serialVersionUID = 1L;

  public EasyMap() {
  }

  public EasyMap(Map<String, Object> map) {
    super(map);
  }

  public static EasyMap call() {
    return new EasyMap();
  }

  public static EasyMap callListParam(int start_row, int page_size) {
    return call().chainPut("start_row", start_row).chainPut("page_size",
        page_size);
  }

  private boolean check(Object o) {
    return o != null && !o.toString().equals("null");
  }

  public EasyMap chainPut(String key, Object o) {
    put(key, o);
    return this;
  }

  public Boolean getBoolean(String key) {
    Object o = get(key);
    // parseBoolean gives true only for "true" in any letter case, so "1" or "yes" give false.
    return check(o) ? Boolean.valueOf(Boolean.parseBoolean(o.toString())) : null;
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Object o = get(key);
    return check(o) ? Boolean.parseBoolean(o.toString()) : defaultValue;
  }

  public int getInt(String key, int defaultInt) {
    Object o = get(key);
    // The value is parsed from its string form, so 7 or "7" give 7, while "7.5" throws
    // NumberFormatException.
    return check(o) ? Integer.valueOf(o.toString()) : defaultInt;
  }

  public List<EasyMap> getList(String key) {
    Object o = get(key);
    return check(o) ? (List<EasyMap>) o : null;
  }

  public List<EasyMap> getList(String key, int start_index, int end_index) {
    List<EasyMap> list = getList(key);
    // A list is sliced only when it holds at least end_index items. With size 5 and range 0..3 you
    // get items 0 to 2, but with size 2 the whole list comes back. The slice is a view backed by
    // the stored list.
    return check(list) && list.size() >= end_index ? list.subList(start_index,
        end_index) : list;
  }

  public EasyMap getMap(String key) {
    Object o = get(key);
    return check(o) ? (EasyMap) o : null;
  }

  public String getMoney(String key) {
    return "\uffe5"
        + com.valvarel.util.CommonUtils.formatPrice(Integer.valueOf(getInt(key, 0)));
  }

  public String getString(String key) {
    Object o = get(key);
    return check(o) ? o.toString() : "";
  }

  public String getString(String key, int maxSize) {
    String s = getString(key);
    // Keeps maxSize - 1 characters and adds "...", so "abcdefgh" with maxSize 5 becomes "abcd...".
    // A non-empty string with maxSize 0 makes substring throw.
    return s.length() > maxSize ? s.substring(0, maxSize - 1) + "..." : s;
  }
}
