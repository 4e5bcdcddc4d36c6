/*
 * Keeps the emoticon codes as constants and builds from them, in field order, the code-to-name map
 * that getSmiledText, getCode and containsKey all read. getSmiledText scans the text once per
 * emoticon and lays an ImageSpan over each match whose drawable exists.
 */
package com.valvarel.util;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 聊天表情:表情在消息里以文字代码传输(如 "[):]"),显示时换成图片 ee_1 ... ee_35。
 * GroupChatFragment 用反射按字段名 "ee_" + i 取代码,所以字段名不能改。
 * 图片按名字从 drawable 里找,找不到的表情保持文字代码。
 */
public class SmileUtils {
    /**
     * Field number i must match drawable ee_i and the code's place in the codes array below.
     */
    public static final String ee_1 = "[):]";
    public static final String ee_2 = "[:D]";
    public static final String ee_3 = "[;)]";
    public static final String ee_4 = "[:-o]";
    public static final String ee_5 = "[:p]";
    public static final String ee_6 = "[(H)]";
    public static final String ee_7 = "[:@]";
    public static final String ee_8 = "[:s]";
    public static final String ee_9 = "[:$]";
    public static final String ee_10 = "[:(]";
    public static final String ee_11 = "[:'(]";
    public static final String ee_12 = "[:|]";
    public static final String ee_13 = "[(a)]";
    public static final String ee_14 = "[8o|]";
    public static final String ee_15 = "[8-|]";
    public static final String ee_16 = "[+o(]";
    public static final String ee_17 = "[<o)]";
    public static final String ee_18 = "[|-)]";
    public static final String ee_19 = "[*-)]";
    public static final String ee_20 = "[:-#]";
    public static final String ee_21 = "[:-*]";
    public static final String ee_22 = "[^o)]";
    public static final String ee_23 = "[8-)]";
    public static final String ee_24 = "[(|)]";
    public static final String ee_25 = "[(u)]";
    public static final String ee_26 = "[(S)]";
    public static final String ee_27 = "[(*)]";
    public static final String ee_28 = "[(#)]";
    public static final String ee_29 = "[(R)]";
    public static final String ee_30 = "[({)]";
    public static final String ee_31 = "[(})]";
    public static final String ee_32 = "[(k)]";
    public static final String ee_33 = "[(F)]";
    public static final String ee_34 = "[(W)]";
    public static final String ee_35 = "[(D)]";

    /** 表情代码 -> 图片名 */
    private static final Map<String, String> emoticons = new LinkedHashMap<>();

    static {
        // Array position sets each code's image name: codes[0] maps to "ee_1". Reordering the
        // array would pair codes with the wrong images.
        String[] codes = {ee_1, ee_2, ee_3, ee_4, ee_5, ee_6, ee_7, ee_8, ee_9, ee_10, ee_11, ee_12, ee_13, ee_14,
                ee_15, ee_16, ee_17, ee_18, ee_19, ee_20, ee_21, ee_22, ee_23, ee_24, ee_25, ee_26, ee_27, ee_28,
                ee_29, ee_30, ee_31, ee_32, ee_33, ee_34, ee_35};
        for (int i = 0; i < codes.length; i++) {
            emoticons.put(codes[i], "ee_" + (i + 1));
        }
    }

    /**
     * 图片名对应的 drawable id,没有这张图时为 0
     */
    public static int getDrawableId(Context context, String name) {
        // getIdentifier looks the name up at run time among this package's drawables.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * 把文字里的表情代码换成图片,例如 "hi[):]" 的后四个字显示为 ee_1
     */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        // Null text becomes an empty Spannable, so the result is never null.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text == null ? "" : text);
        String content = spannable.toString();
        for (Map.Entry<String, String> entry : emoticons.entrySet()) {
            int resId = getDrawableId(context, entry.getValue());
            if (resId == 0) {
                continue;
            }
            String code = entry.getKey();
            // Searches a plain String copy; its indexes match the spannable's because setSpan
            // changes no characters.
            int start = content.indexOf(code);
            while (start >= 0) {
                int end = start + code.length();
                // A range that already overlaps an image span is left alone, so where matches of
                // different codes overlap, only the first image placed stays.
                if (spannable.getSpans(start, end, ImageSpan.class).length == 0) {
                    spannable.setSpan(new ImageSpan(context, resId), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The search resumes at end, so matches of one code never overlap; "[:D][:D]" gets
                // spans at 0..4 and 4..8.
                start = content.indexOf(code, end);
            }
        }
        return spannable;
    }

    /**
     * 图片名对应的表情代码,例如 "ee_1" -> "[):]";不是表情时为 null
     */
    public static String getCode(String name) {
        // A linear search over the 35 entries, because the map is keyed by code, not by image
        // name.
        for (Map.Entry<String, String> entry : emoticons.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static boolean containsKey(String key) {
        // Checks codes such as "[:D]", not image names such as "ee_2".
        return emoticons.containsKey(key);
    }
}
