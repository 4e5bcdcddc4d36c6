/*
 * Lists categories in a RecyclerView, picks one of three row layouts from each category's level,
 * and turns a row tap into a category search. onBindViewHolder stores the category name and id as
 * a Pair in the row's tag. onClick reads that pair back and builds a SearchParamVO with a single
 * default-type filter before calling CommonUtils.startSearchActivity. The context is captured in
 * onCreateViewHolder and is needed both by ItemViewHolder's sizing and by onClick.
 */
package com.valvarel.kotlin.topic

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valvarel.R
import com.valvarel.kotlin.activities.SearchActivity
import com.valvarel.kotlin.util.dpToPx
import com.valvarel.model.Category
import com.valvarel.model.SearchFilter
import com.valvarel.model.result.SearchParamVO
import com.valvarel.util.CommonUtils
import com.valvarel.util.ViewUtils
import com.nostra13.universalimageloader.core.ImageLoader

class CategoryAdapter(private val categories: List<Category>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    var context: Context? = null
        private set

    override fun getItemCount(): Int {
        return categories?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        // A null category gives -1, which onCreateViewHolder treats like any other unmatched level
        // and so inflates the tag layout.
        return categories?.get(position)?.level ?: -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder
        // Assigned before any holder is built, because ItemViewHolder's init reads context with
        // non-null assertions.
        context = parent.context
        if (i == TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_slide_category, parent, false)
            viewHolder = ItemViewHolder(view)
        } else if (i == typeHead) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_slide_category_head, parent, false)
            viewHolder = HeadViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_slide_category_tag, parent, false)
            viewHolder = TagViewHolder(parent, view)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val category = categories?.get(position)

        if (holder is ItemViewHolder) {
            holder.title.text = category?.name
            if (!TextUtils.isEmpty(category?.picUrl)) {
                ImageLoader.getInstance().displayImage(category?.picUrl, holder.pic, ViewUtils.defaultOptions)
            }
        } else {
            if (holder is HeadViewHolder) {
                holder.title.text = "进入" + category?.name + "频道"
            } else {
                (holder.itemView as TextView).text = category?.name
            }
        }
        // onClick casts both parts of this pair, so the category name and id must be non-null for
        // a tap to work.
        holder.itemView.tag = Pair<String?, Int?>(category?.name, category?.id)
        holder.itemView.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        val (name, categoryId) = (v?.tag as Pair<*, *>)
        val vo = SearchParamVO()
        vo.filter = ArrayList<SearchFilter>()
        val filter = SearchFilter()
        filter.type = SearchActivity.TYPE_DEFAULT
        filter.value = name as String
        filter.id = categoryId as Int
        vo.filter.add(filter)
        // The label joins the id and the name with an underscore; for example, id 12 and name
        // Shoes give "12_Shoes".
        CommonUtils.startSearchActivity(context, vo, "PageSearchCategory", categoryId.toString() + "_" + name)
    }

    inner class HeadViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<View>(R.id.title) as TextView
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView
        val pic: ImageView

        init {
            title = itemView.findViewById<View>(R.id.slide_category_title) as TextView
            pic = itemView.findViewById<View>(R.id.slide_category_pic) as ImageView

            // 图片高度为(屏幕宽度 - 126dp)的三分之一
            val params = pic.layoutParams
            // If the screen is 1080 px wide and dpToPx(126) returns 378, the image is (1080 - 378)
            // / 3 = 234 px tall.
            params.height = (context?.resources?.displayMetrics?.widthPixels!! - context!!.dpToPx(126)) / 3
            pic.layoutParams = params
        }
    }

    class TagViewHolder(private val parent: ViewGroup, itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    companion object {

        /**
         * Level values matched in onCreateViewHolder: 1 selects the head layout, 3 the item
         * layout, and every other level the tag layout.
         */
        val typeHead = 1
        val typeTag = 2
        private val TYPE_ITEM = 3
    }
}
