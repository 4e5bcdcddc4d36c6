/*
 * Holds a Gson-parsed assistant profile: the assistant object under "user" plus the shopping
 * specialties under "shopping_specialtys".
 */
package com.valvarel.model.result;

import com.valvarel.model.Assistant;
import com.valvarel.model.ShoppingSpecialty;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetAssistantProfileResult {
    @SerializedName("user")
    public Assistant assistant;

    @SerializedName("shopping_specialtys")
    public List<ShoppingSpecialty> shoppingSpecialtyList;
}
