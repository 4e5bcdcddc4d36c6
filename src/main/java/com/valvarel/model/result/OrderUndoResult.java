/*
 * Maps a list of undo entries, each pairing a refund record, read into Follow, with its
 * goods_list.
 */
package com.valvarel.model.result;

import com.valvarel.model.Follow;
import com.valvarel.model.Goods;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderUndoResult {
	public List<OrderUndoItem> list;

	public class OrderUndoItem {
		public Follow refund;
		@SerializedName("goods_list")
		public List<Goods> goodsList;
	}
}
