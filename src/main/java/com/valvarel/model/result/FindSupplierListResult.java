/*
 * Holds a Gson-parsed supplier list whose JSON items each wrap a supplier under a "supplier" key.
 */
package com.valvarel.model.result;

import com.valvarel.model.Supplier;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FindSupplierListResult {
    @SerializedName("list")
    public List<WrapperSupplier> supplierList;

    /**
     * Callers unwrap each element's supplier field to get the supplier.
     */
    public class WrapperSupplier{
        @SerializedName("supplier")
        public Supplier supplier;
    }
}
