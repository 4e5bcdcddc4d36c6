/*
 * Gson result with one boolean read from key check_result.
 */
package com.valvarel.model.result;

import com.google.gson.annotations.SerializedName;

public class CheckIdCardNumResult {

    @SerializedName(value = "check_result")
    public boolean checkResult;//检测身份证，true:正确，false:无效身份证
}
