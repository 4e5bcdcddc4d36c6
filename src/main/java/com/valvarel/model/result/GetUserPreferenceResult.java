/*
 * Holds Gson-parsed user preferences: the chosen categories plus age group and gender codes, both
 * 0 when absent.
 */
package com.valvarel.model.result;

import com.valvarel.model.Category;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GetUserPreferenceResult implements Serializable {

    /**
     * Fixed, so serialized instances stay readable for as long as it is unchanged.
     */
    private static final long serialVersionUID = 1420763533236220618L;

    @SerializedName("list")
    public List<Category> categoryList;

    @SerializedName("age_group")
    public int ageGroup;

    @SerializedName("gender")
    public int gender;
}
