/*
 * Shows a pickable list of products in which null entries in the shared, caller-owned list render
 * as a loading row. addLoading and removeLoading change that list in place and notify the
 * RecyclerView, so the caller's list and the adapter stay in step. The fragment holds the
 * selection state: each bind reads it back for the row, and each click toggles the row's marker
 * and reports the new state to the fragment.
 */
package com.valvarel.kotlin.topic

import android.content.Context
import android.graphics.Paint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valvarel.R
import com.valvarel.kotlin.fragment.GoodsChooseFragment
import com.valvarel.model.Product
import com.valvarel.util.CommonUtils
import com.valvarel.util.ViewUtils
import com.nostra13.universalimageloader.core.ImageLoader

// A null entry in data stands for the loading footer.
class GoodsChooseAdapter(fragment: GoodsChooseFragment, private val data: MutableList<Product?>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    lateinit var context: Context
    /**
     * View type for the loading row; product rows use 0, so only these two types exist.
     */
    private val loadingType = 1
    val fragment = fragment

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Chooses the row layout from the entry itself: a null entry gives loadingType and anything
     * else gives 0.
     */
    override fun getItemViewType(position: Int): Int {
        return when(data[position]){
            null ->{
                loadingType
            }
            else ->{
                0
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Captured on every create, so it is set before any bind, since binds only receive holders
        // made here.
        context = parent.context
        return when(viewType){
            loadingType -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.view_load_default, parent, false)
                LoadingHolder(parent, view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_goods_choose, parent, false)
                GoodsHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val product = data[position]
        when(holder){
            is GoodsHolder ->{
                // A GoodsHolder is only made for view type 0, so its product is non-null here.
                ImageLoader.getInstance().displayImage(product?.firstPic, holder.pic, ViewUtils.defaultOptions)
                holder.title.text = product?.name
                // A null price falls back to 0 before formatting.
                holder.price.text = CommonUtils.formatPriceYuan(product?.price ?: 0)
                // Elvis binds tighter than ">", so this reads (originalPrice ?: 0) > 0; for
                // example, null or 0 hides the original price and 1999 shows it struck through.
                if (product?.originalPrice ?: 0 > 0) {
                    holder.oPrice.visibility = View.VISIBLE
                    holder.oPrice.text = CommonUtils.formatPriceYuan(product?.originalPrice ?: 0)
                }
                else{
                    holder.oPrice.visibility = View.GONE
                }
                // Read from the fragment on every bind, so a recycled row never keeps the marker
                // of the product it showed before.
                holder.select.isSelected = product != null && fragment.isGoodsSelected(product)
                // A new listener on each bind captures the holder and the product now bound to it.
                holder.itemView.setOnClickListener(ItemSelectListener(holder, this@GoodsChooseAdapter, product))
            }
        }
    }

    fun addLoading() {
        // Inserting at data.size appends, so the notified index itemCount - 1 is the new footer;
        // for example, 10 products give a footer at index 10.
        data.add(data.size, null)
        notifyItemInserted(itemCount - 1)
    }

    fun removeLoading() {
        // Only the first null is removed; with no footer, indexOf gives -1 and nothing changes or
        // is notified.
        val i = data.indexOf(null)
        if (i > -1) {
            data.removeAt(i)
            notifyItemRemoved(i)
        }

    }

    fun hasLoading(): Boolean{
        // True only when a null sits at index 1 or later; a footer at index 0, which is the only
        // entry in an empty list, gives false.
        return data.indexOf(null) > 0
    }

    class LoadingHolder(group: ViewGroup, view: View) : RecyclerView.ViewHolder(view)

    /**
     * Looks up its views once per holder, so binds only set their contents.
     */
    inner class GoodsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val pic = itemView.findViewById<View>(R.id.goods_pic) as ImageView
        val title = itemView.findViewById<View>(R.id.goods_title) as TextView
        val price = itemView.findViewById<View>(R.id.goods_price) as TextView
        val oPrice = itemView.findViewById<View>(R.id.goods_original_price) as TextView
        val select = itemView.findViewById<View>(R.id.goods_select) as ImageView

        init {
            // Assigning flags replaces every existing paint flag, including anti-aliasing, so the
            // next line sets it back.
            oPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
            oPrice.paint.isAntiAlias = true
        }
    }

    class ItemSelectListener(private val holder: GoodsHolder, private val adapter: GoodsChooseAdapter, private val product: Product?) : View.OnClickListener{
        override fun onClick(view: View?) {
            // The view is toggled and the fragment is told the new state; a bind reads it back
            // from the fragment.
            holder.select.isSelected = !holder.select.isSelected
            // The !! throws if product is null; this listener is only attached during GoodsHolder
            // binds, where the product is non-null.
            adapter.fragment.setGoodsSelected(product!!, holder.select.isSelected)
        }

    }

}
