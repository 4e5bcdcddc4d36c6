/*
 * Holds a page of products and its pager; the fields are unannotated, so if Gson reads them, the
 * JSON keys match the field names.
 */
package com.valvarel.model.result;

import com.valvarel.model.Pager;
import com.valvarel.model.Product;

import java.util.List;

public class GoodsChooseResult {
	public List<Product> list;
	public Pager pager;
}
