/*
 * Shows search-result topic rows in a RecyclerView: a product card, a subscribe row, or a loading
 * footer, picked from each item's showType, with a null list entry standing for the footer. The
 * list is shared with the caller and changed in place by the loading-item methods, which also send
 * the matching insert and remove notifications. Product cards open GoodsActivity on tap after
 * sending a request to HostSet.CREATE_PVC built from the fragment's search params. Subscribe rows
 * toggle their button, write the new state back into the item and send a create or cancel request.
 */
package com.valvarel.kotlin.topic

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.valvarel.R
import com.valvarel.kotlin.fragment.SearchResultFragment
import com.valvarel.model.TopicItem
import com.valvarel.ui.product.GoodsActivity
import com.valvarel.util.CommonUtils
import com.valvarel.util.ViewUtils
import com.valvarel.util.base.EasyMap
import com.valvarel.util.base.JsonUtils
import com.valvarel.util.network.HostSet
import com.valvarel.util.network.RequestManager
import com.nostra13.universalimageloader.core.ImageLoader

class TopicAdapter(val fragment: SearchResultFragment, private val items: MutableList<TopicItem?>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A null entry maps to VIEW_TYPE_EMPTY (-1); any other entry must have a non-null showType, or
     * the !! throws.
     */
    override fun getItemViewType(position: Int): Int {
        if (items[position] == null) return VIEW_TYPE_EMPTY
        return items[position]!!.showType!!
    }

    /**
     * Any view type other than 0 or 1, including -1, falls to the else branch and gets a
     * LoadingHolder, which onBindViewHolder leaves unbound.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_TOPIC_NEW -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_topic_new, parent, false)
                TopicNewHolder(view)
            }
            VIEW_TYPE_SUBSCRIBE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_subscribe, parent, false)
                SubscribeHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_load_default, parent, false)
                LoadingHolder(parent, view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is TopicNewHolder -> {
                ImageLoader.getInstance().displayImage(item?.indexPic, holder.picture, ViewUtils.defaultOptions)
                // Both prices must be non-null on a product item; a missing one throws here before
                // anything is bound.
                val curPrice = item?.price!!
                val originPrice = item?.originalPrice!!
                val percent = CommonUtils.getRatioPercent(curPrice, originPrice)
                // The title prefix is chosen in order: a non-empty featuresList puts its first
                // entry in front; otherwise a percent from 1 to 8 puts the percent in front;
                // otherwise the name stands alone. Html.fromHtml renders the font tag as coloured
                // text.
                val title = if (!CommonUtils.isListEmpty(item?.featuresList))
                    "<font color='#ff624a'>${item!!.featuresList[0]} | </font>${item.name}"
                else if (percent > 0 && percent <= 8)
                    "<font color='#ff624a'>${percent}折 | </font>${item?.name}"
                else
                    item?.name
                holder.title.text = Html.fromHtml(title)
                holder.price.text = CommonUtils.formatPriceYuan(curPrice)
                // The struck-through original price shows only when it is above zero.
                if (originPrice > 0) {
                    holder.originalPrice.visibility = View.VISIBLE
                    holder.originalPrice.text = CommonUtils.formatPriceYuan(originPrice)
                } else {
                    holder.originalPrice.visibility = View.GONE
                }
                holder.source.text = item?.source
                // onClick reads this map, so the id and position must be set on every bind, or a
                // recycled view would report another row.
                holder.itemView.tag = EasyMap().chainPut("id", item?.id)
                        .chainPut("position", position)
                holder.overlay.visibility = if (item?.status == 2) View.VISIBLE else View.GONE
                if (!TextUtils.isEmpty(item?.discountTip)) {
                    holder.activityTag.visibility = View.VISIBLE
                    holder.activityTag.text = item?.discountTip
                } else {
                    holder.activityTag.visibility = View.GONE
                }
            }
            is SubscribeHolder -> {
                ImageLoader.getInstance().displayImage(item?.picUrl, holder.picture, ViewUtils.defaultOptions)
                holder.title.text = item?.name
                holder.desc.visibility = View.GONE
                setSubscribedStyle(holder.action, item != null && item.subscribe == 1)
                // The listener is set again on each bind, so it always captures the item of the
                // current position.
                holder.action.setOnClickListener { v ->
                    if (!fragment.ensureLoggedIn()) return@setOnClickListener
                    val tv = v as TextView
                    // The style is flipped first, so isSelected already holds the new state when
                    // the branch below reads it.
                    setSubscribedStyle(tv, !tv.isSelected)
                    val param = arrayListOf(
                            EasyMap().chainPut("type", 14)
                                    .chainPut("value", item?.id)
                    )
                    if (tv.isSelected) {
                        // The new state is written into the item so that rebinding the row shows
                        // the same button state.
                        item?.subscribe = 1
                        // The fragment is passed as the third argument to both requests, which
                        // carry the same one-entry param list.
                        RequestManager.getInstance(fragment.activity).request(
                                HostSet.CREATE_SUBSCRIBE,
                                EasyMap::class.java,
                                fragment,
                                param
                        )
                    } else {
                        item?.subscribe = 0
                        RequestManager.getInstance(fragment.activity).request(
                                HostSet.CANCEL_SUBSCRIBE,
                                EasyMap::class.java,
                                fragment,
                                param
                        )
                    }
                }
            }
        }
    }

    fun addLoadingItem() {
        // A null at the end of the list is the loading placeholder that getItemViewType maps to
        // VIEW_TYPE_EMPTY.
        items.add(items.size, null)
        // itemCount is read after the add, so the inserted index is one less.
        notifyItemInserted(itemCount - 1)
    }

    fun removeLoadingItem() {
        // Only the first null is removed; the method does nothing when no null is present.
        val location = items.indexOf(null)
        if (location > -1) {
            items.removeAt(location)
            notifyItemRemoved(location)
        }
    }

    fun hasLoadingItem(): Boolean {
        // True only when the first null sits at an index above zero, so a list whose first entry
        // is null gives false.
        return items.indexOf(null) > 0
    }

    inner class TopicNewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val picture: ImageView = itemView.findViewById<View>(R.id.topic_new_picture) as ImageView
        val overlay: ImageView = itemView.findViewById<View>(R.id.topic_new_over) as ImageView
        val title: TextView = itemView.findViewById<View>(R.id.topic_new_title) as TextView
        val price: TextView = itemView.findViewById<View>(R.id.topic_new_price) as TextView
        val originalPrice: TextView = itemView.findViewById<View>(R.id.topic_new_price_x) as TextView
        val source: TextView = itemView.findViewById<View>(R.id.topic_new_source) as TextView
        val activityTag: TextView = itemView.findViewById<View>(R.id.txt_activity) as TextView
        private var itemWidth: Int = 0
        private var itemHeight: Int = 0

        init {
            val layoutParams = picture.layoutParams as RelativeLayout.LayoutParams
            // Half of the screen width left after three 8dp gaps and 20dp more. With widthPixels
            // 1080, dpToPx(8f) returning 24 and dpToPx(20f) returning 60, this is (1080 - 72 - 60)
            // / 2 = 474.
            layoutParams.width = (fragment.resources.displayMetrics.widthPixels - ViewUtils.dpToPx(fragment.activity, 8f) * 3 - ViewUtils.dpToPx(fragment.activity, 20f)) / 2
            // The height copies the width, so the picture is square.
            layoutParams.height = layoutParams.width
            picture.layoutParams = layoutParams
            itemWidth = layoutParams.width
            itemHeight = layoutParams.height
            // Assigning the flags replaces every earlier paint flag with strike-through, so
            // anti-aliasing is turned back on in the next step.
            originalPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
            originalPrice.paint.isAntiAlias = true
            // In this file, only product cards register the adapter as click listener, so onClick
            // always gets a tag set in onBindViewHolder.
            itemView.setOnClickListener(this@TopicAdapter)
        }
    }

    inner class SubscribeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val picture: ImageView = itemView.findViewById<View>(R.id.subscribe_picture) as ImageView
        val title: TextView = itemView.findViewById<View>(R.id.subscribe_title) as TextView
        val desc: TextView = itemView.findViewById<View>(R.id.subscribe_desc) as TextView
        val action: TextView = itemView.findViewById<View>(R.id.subscribe_action) as TextView
    }

    /**
     * Builds pvcBiz from the fragment params: query words, categories, sort order, and the product
     * id and position from the tapped row. It is sent as JSON with code 1018 before GoodsActivity
     * starts.
     */
    override fun onClick(v: View) {
        val tag = v.tag as EasyMap
        val pvcBiz = EasyMap()

        // The keyword is split on single spaces, so "red shoes" becomes ["red", "shoes"].
        val key = fragment.params?.getString("o_key")?.trim()?.split(" ")
        pvcBiz.chainPut("query", key)
        val filter = fragment.params?.getList("filter")
        val categoryList = arrayListOf<String>()
        // Only filter entries of type 0 or 4 add to the category list, and each value is cast to a
        // list of strings.
        filter
                ?.filter { it.getInt("type", 0) == 0 || it.getInt("type", 0) == 4 }
                ?.forEach {
                    when (it.getInt("type", 0)) {
                        0 -> categoryList.addAll(it.get("value") as MutableList<String>)
                        4 -> categoryList.addAll(it.get("value") as MutableList<String>)
                    }
                }
        pvcBiz.chainPut("category", categoryList)
        pvcBiz.chainPut("sort", fragment.params?.getInt("order", 0))
        pvcBiz.chainPut("product_id", tag.getInt("id", 0))
        pvcBiz.chainPut("position", tag.getInt("position", 0))

        // 上报pvc
        RequestManager.getInstance(fragment.activity).request(
                HostSet.CREATE_PVC,
                EasyMap::class.java,
                fragment,
                EasyMap().chainPut("code", 1018)
                        .chainPut("biz_json", JsonUtils.mapToJson(pvcBiz))
        )
        // Without an "extra_refer" extra in the host activity's intent, the referrer defaults to
        // "PageSearchKeyword".
        val refer = fragment.activity?.intent?.getStringExtra("extra_refer") ?: "PageSearchKeyword"
        // Keywords from the host intent win; otherwise they come from the same split of "o_key" as
        // the query above.
        val extraKey = fragment.activity?.intent?.getStringArrayListExtra("extra_key")
                ?: ArrayList(fragment.params?.getString("o_key")?.trim()?.split(" "))
        // A single keyword gets an empty second entry, so ["shoes"] becomes ["shoes", ""]; longer
        // lists pass unchanged.
        val sources = ArrayList<String>().apply {
            this.addAll(extraKey)
            if (size == 1) {
                add("")
            }
        }
        fragment.startActivity(
                Intent(fragment.activity, GoodsActivity::class.java)
                        .putExtra("extra_goods_id", tag.getInt("id", 0))
                        .putExtra("extra_refer", refer)
                        .putStringArrayListExtra("extra_key", extraKey)
                        .putStringArrayListExtra("extra_source_tag", sources)
        )
    }

    class LoadingHolder(parent: ViewGroup, itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * isSelected stores the subscribed state, and the click handler reads it back from the view.
     */
    private fun setSubscribedStyle(view: TextView, subscribed: Boolean) {
        view.isSelected = subscribed
        if (subscribed) {
            view.text = "取消订阅"
            view.setCompoundDrawables(null, null, null, null)
        } else {
            view.text = "订阅"
            val l = ContextCompat.getDrawable(fragment.activity as Context, R.drawable.pinpai_dingyue)
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to the
            // minimum size first.
            l?.setBounds(0, 0, l.minimumWidth, l.minimumHeight)
            view.setCompoundDrawables(l, null, null, null)
        }
    }

    companion object {
        private val VIEW_TYPE_TOPIC_NEW = 0
        private var VIEW_TYPE_SUBSCRIBE = 1
        private var VIEW_TYPE_EMPTY = -1

        /**
         * Returns the value that getItemViewType must see in showType for a row to use
         * SubscribeHolder.
         */
        fun getSubscribeViewType(): Int {
            return VIEW_TYPE_SUBSCRIBE
        }
    }

}
