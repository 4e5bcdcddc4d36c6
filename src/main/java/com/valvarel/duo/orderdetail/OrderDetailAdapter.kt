/*
 * Binds the rows of an order detail list from EasyMap items. Each item's integer "type" picks one
 * of six row layouts, and its "data" value is a Follow order, a Goods line or a ServiceUser; some
 * rows also read their own keys. getItemViewType reads "type", onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder checks the holder's class and the data's type before
 * filling views. It also wires clicks that open other activities through the host fragment's
 * activity. One confirmation dialog is built at construction and shared by every buttons row;
 * confirming it passes the order id back to the host.
 */
package com.valvarel.duo.orderdetail

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.valvarel.R
import com.valvarel.kotlin.activities.OrderUndoActivity
import com.valvarel.kotlin.fragment.OrderDetailFragment
import com.valvarel.model.Follow
import com.valvarel.model.Goods
import com.valvarel.model.ServiceUser
import com.valvarel.model.result.FindLogisticssResult
import com.valvarel.ui.common.WebActivity
import com.valvarel.ui.message.ChatActivity
import com.valvarel.ui.product.GoodsActivity
import com.valvarel.ui.product.GrouponDetailNewActivity
import com.valvarel.ui.purchase.DeliveryInfoActivity
import com.valvarel.util.CommonUtils
import com.valvarel.util.ViewUtils
import com.valvarel.util.base.EasyMap
import com.valvarel.util.base.TextAlertDialog
import com.valvarel.view.PriceDialog
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * Both host and items may be null. A null list yields zero rows, and a null host leaves activity
 * null, which most click handlers check before starting an activity.
 */
class OrderDetailAdapter(val host: OrderDetailFragment?, private val items: List<EasyMap>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val activity = host?.activity
    /**
     * Built once and reused by every buttons row. Its sure button listener is replaced on each
     * receipt click, so confirming acts on the order of the row tapped last.
     */
    val dialog: TextAlertDialog = TextAlertDialog(activity).build()

    /**
     * The dialog's texts are set once here; binding only swaps the sure button's listener.
     */
    init {
        dialog.contentView.setText("是否确认收货?")
        dialog.cancelView.setText("否")
        dialog.sureView.setVisibility(View.VISIBLE)
        dialog.sureView.setText("是")
    }

    override fun getItemCount(): Int {
        // A null item list is treated as empty.
        return items?.size ?: 0
    }

    /**
     * Returns the item's "type" value, or -1 when the key is absent; -1 matches no constant and
     * falls to the foot layout in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val map = items?.get(position)
        return (map?.getInt("type", -1))!!
    }

    /**
     * Maps the view type to a layout; for example, type 0 gives a SubclassViewHolder. footType (4)
     * has no branch of its own, so it and any unmatched value reach the final else and get the
     * foot layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var res: RecyclerView.ViewHolder
        if (viewType == typeHead) {
            res = HeadViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order_detail_head, parent, false))
        } else if (viewType == typeTag) {
            res = TagViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order_detail_tag, parent, false))
        } else if (viewType == typeSubclass) {
            res = SubclassViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_order_detail_subclass, parent, false))
        } else if (viewType == typeButtons) {
            res = ButtonsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order_detail_buttons, parent, false))
        } else if (viewType == typePrice) {
            res = PriceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order_detail_price, parent, false))
        } else {
            res = FootViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_order_detail_foot, parent, false))
        }
        return res
    }

    /**
     * Each branch returns early when "data" is not the type that row needs, leaving whatever the
     * holder showed before in place.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items?.get(position)
        val dataObj = item?.get("data")
        if (holder is HeadViewHolder) {
            if (dataObj !is Follow) return
            // Receiver name and phone are separated by three spaces.
            holder.nameView.setText(dataObj.address.receiver + "   " + dataObj.address.receiverPhone)
            // isEmpty treats a missing id number like an empty one and hides the view. The
            // explicit VISIBLE in the else restores it on a reused holder.
            if (TextUtils.isEmpty(dataObj?.idNumber?.idCardNum)) {
                holder.idView.setVisibility(View.GONE)
            } else {
                holder.idView.setText(dataObj?.idNumber?.idCardNum)
                holder.idView.setVisibility(View.VISIBLE)
            }
            // Address parts are joined with no separator, in the order province, city, district,
            // street address.
            holder.addressView.setText(dataObj.address.province + dataObj.address.city + dataObj.address.district + dataObj.address.address)

        } else if (holder is TagViewHolder) {
            // The flag image URL and source text come from the item map itself, not from "data".
            ImageLoader.getInstance().displayImage(item?.getString("flag"), holder.flagView, ViewUtils.defaultOptions)
            holder.sourceView.setText(item?.getString("source"))
            if (dataObj is Follow) {
                holder.codeView.setText("订单编号：${dataObj.paymentNo}")
                // Order status 0 shows the status text alone. Any other value appends
                // refundStatusText directly after it, with no space.
                holder.statusView.setText(if (dataObj.orderStatus == 0) dataObj.status else (dataObj.status + dataObj.refundStatusText))
            }


            // The "logistics" entry decides this part. A Logisticss shows its description and
            // creation time, and the button opens DeliveryInfoActivity. No entry shows a
            // placeholder message, hides the time, and makes the button only show a toast.
            val logistics = item?.get("logistics")
            if (logistics != null) {
                if (logistics is FindLogisticssResult.Logisticss) {
                    holder.messageView.setText(logistics.des)
                    holder.timeView.setVisibility(View.VISIBLE)
                    holder.timeView.setText(CommonUtils.formatDate(logistics.createTime, "yyyy-MM-dd HH:mm:ss"))
                    holder.btnView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            if (activity != null)
                                // The request id is the item's "id" key, defaulting to 0 when
                                // absent.
                                activity?.startActivity(Intent(activity, DeliveryInfoActivity::class.java).putExtra("req_id", item?.getInt("id", 0)!!))
                        }
                    })
                }
            } else {
                holder.messageView.setText("暂无物流信息")
                holder.timeView.setVisibility(View.GONE)
                holder.btnView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Toast.makeText(activity, "暂无物流信息", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        } else if (holder is SubclassViewHolder) {
            if (dataObj !is Goods) return
            val goods = dataObj
            // Picture, title, spec name, unit price in yuan and an "x"-prefixed quantity fill the
            // goods line.
            ImageLoader.getInstance().displayImage(goods.picUrl, holder.picView, ViewUtils.defaultOptions)
            holder.titleView.setText(goods.title)
            holder.subclassNameView.setText(goods.specName)
            holder.perPriceView.setText(CommonUtils.formatPriceYuan(goods.price))
            holder.numView.setText("x" + goods.quantity)
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (activity == null) return
                    val intent = Intent()
                    // objectType 6 opens the groupon page keyed by objectId with user_id 0. Every
                    // other type opens the goods page with objectId, the chosen goodsId and the
                    // referring page name.
                    if (goods.objectType == 6) {
                        intent.setClass(activity!!, GrouponDetailNewActivity::class.java)
                                .putExtra("post_id", goods.objectId)
                                .putExtra("user_id", 0)
                    } else {
                        intent.setClass(activity!!, GoodsActivity::class.java)
                                .putExtra("extra_goods_id", goods.objectId)
                                .putExtra("extra_select_goods", goods.goodsId)
                                .putExtra("extra_refer", "PageOrderDetail")
                    }
                    if (activity != null) {
                        activity?.startActivity(intent);
                    }
                }
            })
        } else if (holder is ButtonsViewHolder) {
            if (dataObj !is Follow) return
            val follow = dataObj
            // payTaxType 2 is the only value that shows the tax view. Both branches set
            // visibility, so a reused holder does not keep the previous row's state.
            if (dataObj?.payTaxType == 2) {
                holder.taxView.setVisibility(View.VISIBLE)
            } else {
                holder.taxView.setVisibility(View.GONE)
            }

            // Hidden first and shown again only for orderStatus 3 below, so a reused holder starts
            // without the receipt button.
            holder.ensureView.setVisibility(View.GONE)
            // Any positive refundStatus shows the refund entry, which opens OrderUndoActivity with
            // the order id.
            if (follow.refundStatus > 0) {
                holder.refundView.setVisibility(View.VISIBLE)
                holder.refundView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (activity != null) {
                            val intent = Intent(activity, OrderUndoActivity::class.java)
                                    .putExtra("id", follow.id)
                            activity?.startActivity(intent)
                        }
                    }
                })
            } else {
                holder.refundView.setVisibility(View.GONE)
            }

            // PriceDialog receives the fees in this order: goodsTotalPrice, officialPostage,
            // intPostage, taxFee, serviceFee, derateFee. The Int values are copied into the array
            // now, at bind time.
            val prices = intArrayOf(follow.goodsTotalPrice,
                    follow.officialPostage,
                    follow.intPostage,
                    follow.taxFee,
                    follow.serviceFee,
                    follow.derateFee)
            holder.priceView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    PriceDialog.create(activity, prices).show()
                }
            })

            // The same "logistics" key as in the tag row decides whether this button opens
            // DeliveryInfoActivity or only shows a toast.
            if (item?.get("logistics") == null) {
                holder.logisticsView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Toast.makeText(activity, "暂无物流信息", Toast.LENGTH_SHORT).show()
                    }
                })

            } else {
                holder.logisticsView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (activity != null)
                            activity?.startActivity(Intent(activity, DeliveryInfoActivity::class.java).putExtra("req_id", item?.getInt("id", 0)!!))
                    }
                })
            }
            // Only orderStatus 3 reveals the receipt button.
            if (dataObj?.orderStatus == 3) {
                holder.ensureView.setVisibility(View.VISIBLE)
                // Asks for confirmation, then lets the host confirm receipt of the order
                holder.ensureView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.show()
                        // Setting the listener on every show ties the shared dialog to this row's
                        // follow.id at the moment it opens.
                        dialog.sureView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.dismiss()
                                host?.requestPointReward(follow.id)
                            }
                        })
                    }
                })
            }

        } else if (holder is PriceViewHolder) {
            if (dataObj !is Follow) return
            // Opens a fixed tax notice page in WebActivity.
            holder.taxNameView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (activity != null)
                        activity?.startActivity(Intent(activity, WebActivity::class.java).putExtra("url", "https://m.shop.example/event/tax-notice.html"))
                }
            })
            // Each fee is formatted with formatPriceYuan; derateFee is shown with a leading minus
            // as a deduction.
            holder.goodsTotalPriceView.setText(CommonUtils.formatPriceYuan(dataObj.goodsTotalPrice))
            holder.govDeliveryView.setText(CommonUtils.formatPriceYuan(dataObj.officialPostage))
            holder.forwardDeliveryView.setText(CommonUtils.formatPriceYuan(dataObj.intPostage))
            holder.taxView.setText(CommonUtils.formatPriceYuan(dataObj.taxFee))
            holder.serviceView.setText(CommonUtils.formatPriceYuan(dataObj.serviceFee))
            holder.cashCouponView.setText("-" + CommonUtils.formatPriceYuan(dataObj.derateFee))
            // The label sits in a black font tag parsed by Html.fromHtml. A null note leaves the
            // label with nothing after it.
            holder.memoView.setText(Html.fromHtml("<font color='#000'>备注：</font>" + (dataObj?.note
                    ?: "")))
            // The total uses formatPrice rather than formatPriceYuan, with a literal ¥ and the
            // bold value built into the markup.
            holder.totalPriceView.setText(Html.fromHtml("<font color='#000'>合计：</font>¥<b>" + CommonUtils.formatPrice(dataObj.totalPrice) + "</b>"))
        } else if (holder is FootViewHolder) {
            // Same tax notice link as the price row.
            holder.taxNameView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (activity != null)
                        activity?.startActivity(Intent(activity, WebActivity::class.java).putExtra("url", "https://m.shop.example/event/tax-notice.html"))
                }
            })
            // The order time comes from "time1", formatted with the shared date pattern.
            holder.foot1View.setText("下单时间：${CommonUtils.formatDate(item?.getString("time1"), "yyyy-MM-dd HH:mm:ss")}")
            // The payment time line is hidden when "time2" is missing or empty and shown again
            // otherwise, so reused holders stay consistent.
            if (TextUtils.isEmpty(item?.getString("time2"))) {
                holder.foot2View.setVisibility(View.GONE)
            } else {
                holder.foot2View.setVisibility(View.VISIBLE)
                holder.foot2View.setText("付款时间：${CommonUtils.formatDate(item?.getString("time2"), "yyyy-MM-dd HH:mm:ss")}")
            }

            // The contact link is wired only when "data" is a ServiceUser. The chat opens with the
            // order number from "sid", queue "shouhou", the user's picture, userId as chat name,
            // the nickname, and "pid" as goods id (default -1).
            if (dataObj is ServiceUser) {
                holder.foot3View.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (activity != null)
                            activity?.startActivity(Intent(activity, ChatActivity::class.java)
                                    .putExtra("goods_no", "订单编号：${item?.getString("sid")}")
                                    .putExtra("queueName", "shouhou")
                                    .putExtra("head", dataObj.headPic)
                                    .putExtra("chatName", dataObj.userId.toString())
                                    .putExtra("nickName", dataObj.nickname)
                                    .putExtra("goods_id", item?.getInt("pid", -1)!!))
                    }
                })
            }
            // A Follow under "refund" reveals the refund area and fills it like the price row, but
            // without service fee or memo and with a different total label. Any other value hides
            // the area.
            val refundObj = item?.get("refund")
            if (refundObj is Follow) {
                holder.refundAreaView.setVisibility(View.VISIBLE)
                holder.goodsTotalPriceView.setText(CommonUtils.formatPriceYuan(refundObj.goodsTotalPrice))
                holder.govDeliveryView.setText(CommonUtils.formatPriceYuan(refundObj.officialPostage))
                holder.forwardDeliveryView.setText(CommonUtils.formatPriceYuan(refundObj.intPostage))
                holder.taxView.setText(CommonUtils.formatPriceYuan(refundObj.taxFee))
                holder.cashCouponView.setText("-" + CommonUtils.formatPriceYuan(refundObj.derateFee))
                holder.totalPriceView.setText(Html.fromHtml("<font color='#000'>退款合计：</font>¥<b>" + CommonUtils.formatPrice(refundObj.totalPrice) + "</b>"))
            } else {
                holder.refundAreaView.setVisibility(View.GONE)
            }


        }
    }


    /**
     * Row type constants shared by getItemViewType, onCreateViewHolder and whatever builds the
     * item maps.
     */
    companion object ViewTypes {

        /**
         * Each item's "type" must equal one of these values for the intended layout to be
         * inflated.
         */
        private val typeSubclass: Int = 0
        private var typeHead: Int = 1
        private var typeTag: Int = 2
        private var typeButtons: Int = 3
        private var typeFoot: Int = 4
        private var typePrice: Int = 5

        /**
         * Read-only accessors that expose the private constants outside the class.
         */
        val subclassType: Int
            get() = ViewTypes.typeSubclass
        val headType: Int
            get() = ViewTypes.typeHead
        val tagType: Int
            get() = ViewTypes.typeTag
        val buttonsType: Int
            get() = ViewTypes.typeButtons
        val footType: Int
            get() = ViewTypes.typeFoot
        val priceType: Int
            get() = ViewTypes.typePrice
    }

    /**
     * Like every holder here, it looks up its views once at creation, so binding only sets text,
     * visibility and listeners.
     */
    inner class HeadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById<View>(R.id.order_detail_head_name) as TextView
        val idView: TextView = itemView.findViewById<View>(R.id.order_detail_head_id) as TextView
        val addressView: TextView = itemView.findViewById<View>(R.id.order_detail_head_adress) as TextView
    }

    inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val statusView: TextView = itemView.findViewById<View>(R.id.order_detail_tag_status) as TextView
        val sourceView: TextView = itemView.findViewById<View>(R.id.order_detail_tag_source) as TextView
        val codeView: TextView = itemView.findViewById<View>(R.id.order_detail_tag_code) as TextView
        val messageView: TextView = itemView.findViewById<View>(R.id.order_detail_tag_message) as TextView
        val timeView: TextView = itemView.findViewById<View>(R.id.order_detail_tag_time) as TextView
        val flagView: ImageView = itemView.findViewById<View>(R.id.order_detail_tag_flag) as ImageView
        /**
         * Kept as a plain View, since it is only given a click listener.
         */
        val btnView = itemView.findViewById<View>(R.id.order_detail_tag_btn) as View
    }

    inner class SubclassViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val picView: ImageView = itemView.findViewById<View>(R.id.image_first_pic) as ImageView
        val titleView: TextView = itemView.findViewById<View>(R.id.txt_title) as TextView
        val subclassNameView: TextView = itemView.findViewById<View>(R.id.txt_subclass_name) as TextView
        val perPriceView: TextView = itemView.findViewById<View>(R.id.txt_per_price) as TextView
        val numView: TextView = itemView.findViewById<View>(R.id.txt_num) as TextView
    }

    inner class ButtonsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val taxView: TextView = itemView.findViewById<View>(R.id.order_detail_btn_tax) as TextView
        val priceView: TextView = itemView.findViewById<View>(R.id.order_detail_btn_price) as TextView
        val logisticsView: TextView = itemView.findViewById<View>(R.id.order_detail_btn_logistics) as TextView
        val refundView: TextView = itemView.findViewById<View>(R.id.order_detail_btn_refund) as TextView
        val ensureView: TextView = itemView.findViewById<View>(R.id.order_detail_btn_ensure) as TextView
    }

    /**
     * Holds the fee breakdown, memo, total and tax notice link for the price row.
     */
    inner class PriceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val goodsTotalPriceView: TextView = itemView.findViewById<View>(R.id.txt_good_total_price) as TextView
        val govDeliveryView: TextView = itemView.findViewById<View>(R.id.txt_gov_delivery) as TextView
        val forwardDeliveryView: TextView = itemView.findViewById<View>(R.id.txt_forward_delivery) as TextView
        val taxView: TextView = itemView.findViewById<View>(R.id.txt_tax) as TextView
        val serviceView: TextView = itemView.findViewById<View>(R.id.txt_service) as TextView
        val cashCouponView: TextView = itemView.findViewById<View>(R.id.txt_cash_coupon) as TextView
        val memoView: TextView = itemView.findViewById<View>(R.id.txt_memo) as TextView
        val totalPriceView: TextView = itemView.findViewById<View>(R.id.txt_total_price) as TextView
        val taxNameView: TextView = itemView.findViewById<View>(R.id.txt_tax_name) as TextView

    }

    /**
     * Its refund figures use the same view ids as the price row, under the refund_area container
     * that is shown or hidden as a whole.
     */
    inner class FootViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val foot1View: TextView = itemView.findViewById<View>(R.id.order_detail_foot_t1) as TextView
        val foot2View: TextView = itemView.findViewById<View>(R.id.order_detail_foot_t2) as TextView
        val foot3View: TextView = itemView.findViewById<View>(R.id.order_detail_foot_t3) as TextView

        val taxNameView: TextView = itemView.findViewById<View>(R.id.txt_tax_name) as TextView
        val goodsTotalPriceView: TextView = itemView.findViewById<View>(R.id.txt_good_total_price) as TextView
        val govDeliveryView: TextView = itemView.findViewById<View>(R.id.txt_gov_delivery) as TextView
        val forwardDeliveryView: TextView = itemView.findViewById<View>(R.id.txt_forward_delivery) as TextView
        val taxView: TextView = itemView.findViewById<View>(R.id.txt_tax) as TextView
        val cashCouponView: TextView = itemView.findViewById<View>(R.id.txt_cash_coupon) as TextView
        val totalPriceView: TextView = itemView.findViewById<View>(R.id.txt_total_price) as TextView
        val refundAreaView = itemView.findViewById<View>(R.id.refund_area) as View

    }
}
