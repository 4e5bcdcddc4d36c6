/*
 * Gson model holding a font color and a background color, both as raw strings.
 */
package com.valvarel.model.home;

import com.google.gson.annotations.SerializedName;

public class IndexCss {

    @SerializedName(value = "font_color")
    public String fontColor;

    @SerializedName(value = "background_color")
    public String bgColor;
}
