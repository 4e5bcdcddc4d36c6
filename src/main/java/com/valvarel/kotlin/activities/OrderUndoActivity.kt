/*
 * Shows refund details for one order. mainCode sends a FIND_REFUND request with the order id from
 * the "id" extra, which defaults to 0. updateUI is called back with the response and flattens each
 * refund into typed rows for OrderUndoAdapter.
 */
package com.valvarel.kotlin.activities

import android.os.Bundle
import android.view.View
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.valvarel.R
import com.valvarel.kotlin.topic.OrderUndoAdapter
import com.valvarel.model.result.OrderUndoResult
import com.valvarel.ui.base.BaseActivity
import com.valvarel.util.base.EasyMap
import com.valvarel.util.network.HostSet
import com.valvarel.util.network.RequestManager

public class OrderUndoActivity : BaseActivity() {

    lateinit var adapter: OrderUndoAdapter
    /**
     * Each entry holds a row "type" and its "data"; the list is handed to the adapter in mainCode.
     */
    private val items = arrayListOf<EasyMap>()

    override fun mainCode(paramBundle: Bundle?) {
        setContentView(R.layout.activity_order_undo)
        setTitle("退款详情")
        val listView = findViewById<View>(R.id.undo_list) as RecyclerView
        listView.layoutManager = LinearLayoutManager(this)
        adapter = OrderUndoAdapter(items)
        listView.adapter = adapter
        RequestManager.getInstance(this).sendRequest<OrderUndoResult>(HostSet.FIND_REFUND, OrderUndoResult::class.java, this, EasyMap.call().chainPut("post_order_id", intent.getIntExtra("id", 0)))
    }

    /**
     * Here the second parameter carries the request code and the third the success flag.
     */
    override fun updateUI(data: Any?, code: Int, status: Int) {
        if (code == HostSet.FIND_REFUND.code) {
            if (status == 1 && data is OrderUndoResult) {
                // each refund: a header row, its goods rows, then a footer row
                for (undoItem in data.list) {
                    // The header and footer rows carry the same refund object; only their type
                    // differs.
                    items.add(EasyMap().chainPut("type", OrderUndoAdapter.typeFollow).chainPut("data", undoItem.refund))
                    for (goods in undoItem.goodsList) {
                        items.add(EasyMap().chainPut("type", OrderUndoAdapter.typeGoods).chainPut("data", goods))
                    }
                    items.add(EasyMap().chainPut("type", OrderUndoAdapter.typeRefund).chainPut("data", undoItem.refund))
                }
                adapter.notifyDataSetChanged()
            } else {
                // On failure or an unexpected data type, the data's text is shown as a tip.
                showTips(data.toString())
            }
        }
    }
}
