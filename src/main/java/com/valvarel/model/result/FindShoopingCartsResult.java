/*
 * Holds the Gson-parsed cart response, pairing the cart items under "list" with the current user's
 * level.
 */
package com.valvarel.model.result;

import com.valvarel.model.CartItem;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FindShoopingCartsResult implements Serializable {

    private static final long serialVersionUID = 1420763533536240618L;
    @SerializedName("list")
    public List<CartItem> cartItemList;

    @SerializedName("current_user")
    public CurrentUser currentUser;

    /**
     * Non-static, so serializing it also writes the enclosing result it references.
     */
    public class CurrentUser implements Serializable {

        @SerializedName("level")
        public int level;

    }
}
