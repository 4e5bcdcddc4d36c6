/*
 * Renders the rows of an order from a list of EasyMap entries, each holding an int under "type"
 * and an object under "data". getItemViewType reads "type", with -1 as the fallback when the list
 * or entry is null. onCreateViewHolder maps that type to a goods row, a refund summary or a
 * follow-status row. onBindViewHolder then fetches "data" and fills the row only when the object
 * has the class that row expects. A null list gives zero rows.
 */
package com.valvarel.kotlin.topic

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valvarel.R
import com.valvarel.model.Follow
import com.valvarel.model.Goods
import com.valvarel.util.CommonUtils
import com.valvarel.util.ViewUtils
import com.valvarel.util.base.EasyMap
import com.nostra13.universalimageloader.core.ImageLoader

class OrderUndoAdapter(private val items: List<EasyMap>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    lateinit var context: Context

    override fun getItemViewType(position: Int): Int {
        return items?.get(position)?.getInt("type", -1) ?: -1
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * typeGoods gives the goods layout and typeRefund the refund layout; every other value,
     * including typeFollow (1) and the fallback -1, gives the follow layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context!!
        // The branches compare against the companion fields' current values, and typeFollow and
        // typeRefund are vars.
        when (viewType) {
            typeGoods -> {
                val mView = LayoutInflater.from(parent.context).inflate(R.layout.view_item_order_undo, parent, false)
                return GoodsItemHolder(mView)
            }
            typeRefund -> {
                val mView = LayoutInflater.from(parent.context).inflate(R.layout.item_refund_price, parent, false)
                return RefundHolder(mView)
            }
            else -> {
                val mView = LayoutInflater.from(parent.context).inflate(R.layout.item_order_undo_tag, parent, false)
                return FollowHolder(mView)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = items?.get(position)?.get("data")
        when (holder) {
            is GoodsItemHolder -> {
                // When the data is not Goods, the bind returns and the holder keeps whatever it
                // showed before.
                if (data !is Goods) return
                ImageLoader.getInstance().displayImage(data.picUrl, holder.pic, ViewUtils.defaultOptions)
                holder.title.text = data.title
                holder.subclassName.text = data.specName
                holder.perPrice.text = CommonUtils.formatPriceYuan(data.price)
                // The quantity is prefixed with "x", so a quantity of 3 shows "x3".
                holder.num.text = "x" + data.quantity
            }
            is FollowHolder -> {
                if (data !is Follow) return
                holder.time.text = CommonUtils.formatDate(data.createTime, "yyyy-MM-dd HH:mm")
                // Status codes 0, 1 and 2 map to fixed labels, and any other code gives an empty
                // label.
                val status = when (data.newStatus) {
                    0 -> "已取消"
                    1 -> "待退款"
                    2 -> "已退款"
                    else -> ""
                }
                // The label is wrapped in an HTML font tag so that it renders in a fixed color.
                holder.status.text = Html.fromHtml("<font color=\'#ff624a\'>" + status + "</font>")
            }
            is RefundHolder -> {
                // The refund summary also expects a Follow, so a Follow entry can reach either row
                // depending on its "type".
                if (data !is Follow) return
                holder.totalPrice.text = CommonUtils.formatPriceYuan(data.goodsTotalPrice)
                holder.govDelivery.text = CommonUtils.formatPriceYuan(data.officialPostage)
                holder.forwardDelivery.text = CommonUtils.formatPriceYuan(data.intPostage)
                holder.tax.text = CommonUtils.formatPriceYuan(data.taxFee)
                // The derate fee is shown with a leading minus sign, as a deduction from the
                // listed charges.
                holder.cashCoupon.text = "-" + CommonUtils.formatPriceYuan(data.derateFee)
            }
        }
    }

    inner class GoodsItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val pic = itemView.findViewById<View>(R.id.image_first_pic) as ImageView
        val title = itemView.findViewById<View>(R.id.txt_title) as TextView
        val subclassName = itemView.findViewById<View>(R.id.txt_subclass_name) as TextView
        val perPrice = itemView.findViewById<View>(R.id.txt_per_price) as TextView
        val num = itemView.findViewById<View>(R.id.txt_num) as TextView

    }

    inner class FollowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val time = itemView.findViewById<View>(R.id.follows_time) as TextView
        val status = itemView.findViewById<View>(R.id.follows_status) as TextView

    }

    inner class RefundHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val totalPrice = itemView.findViewById<View>(R.id.txt_good_total_price) as TextView
        val govDelivery = itemView.findViewById<View>(R.id.txt_gov_delivery) as TextView
        val forwardDelivery = itemView.findViewById<View>(R.id.txt_forward_delivery) as TextView
        val tax = itemView.findViewById<View>(R.id.txt_tax) as TextView
        val cashCoupon = itemView.findViewById<View>(R.id.txt_cash_coupon) as TextView

    }

    /**
     * typeFollow is not tested in onCreateViewHolder; rows of type 1 reach the follow layout
     * through its else branch.
     */
    companion object {
        val typeGoods = 0
        var typeFollow = 1
        var typeRefund = 2
    }

}
