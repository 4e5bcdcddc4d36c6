/*
 * Shows the search page as a mixed list in which each Pair in items carries a view type as first
 * and that row's payload as second. History rows show a String and search it on click, hot rows
 * turn an EasyMap's terms into a tag cloud, tag rows show the payload's text, and every other type
 * becomes a clear row. Clicks are routed back to the SearchHistoryFragment passed as callback,
 * which does the searching and clearing. The companion exposes the type values so callers can
 * build matching pairs.
 */
package com.valvarel.kotlin.topic

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valvarel.R
import com.valvarel.kotlin.fragment.SearchHistoryFragment
import com.valvarel.util.SearchHistoryDao
import com.valvarel.util.base.EasyMap
import me.next.tagview.TagCloudView

class SearchHistoryAdapter(private val items: List<Pair<Int, Any?>>, val callback: SearchHistoryFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].first
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == HOT_TYPE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history_hot, parent, false)
            holder = HotTagViewHolder(view)
        } else if (viewType == TAG_TYPE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history_tag, parent, false)
            holder = TagViewHolder(view)
        } else if (viewType == HISTORY_TYPE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_search_history, parent, false)
            holder = HistoryViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_search_clear, parent, false)
            holder = object : RecyclerView.ViewHolder(view) {}
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position].second
        if (holder is HistoryViewHolder) {
            // A history payload that is not a String leaves the row unbound.
            if (item !is String) {
                return
            }
            holder.historyText.text = item
            holder.itemView.setOnClickListener {
                callback.search(item)
            }
        } else if (holder is TagViewHolder){
            (holder.itemView as TextView).text = item.toString()
        } else if (holder is HotTagViewHolder) {
            if (item !is EasyMap) {
                return
            }
            val list = arrayListOf<String>()
            // Terms are copied in order, so the tag index from a click maps straight into list:
            // tapping the third tag searches list[2].
            for (each in item.getList("terms")) {
                list.add(each.getString("name"))
            }
            holder.hotTags.setTags(list)
            holder.hotTags.setOnTagClickListener(object : TagCloudView.OnTagClickListener {
                override fun onTagClick(index: Int) {
                    // A hot tag tap is recorded in history before the search runs, through a new
                    // SearchHistoryDao built on the fragment's activity.
                    SearchHistoryDao(callback.activity).addHistory(list[index])
                    callback.search(list[index])
                }
            })
        } else {
            // Clear row
            holder.itemView.setOnClickListener {
                // Rows reach this branch only through the catch-all layout above, so every one of
                // them clears the history on click.
                callback.clearHistory()
            }
        }
    }

    inner class HotTagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val hotTags = itemView.findViewById<View>(R.id.hot_tag) as TagCloudView
    }

    inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val historyText = itemView.findViewById<View>(R.id.search_history_text) as TextView
    }

    /**
     * Its itemView is cast to TextView when bound, so the root of item_history_tag must be a
     * TextView.
     */
    inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        private val HISTORY_TYPE = 0
        private var CLEAR_TYPE = 1
        private var HOT_TYPE = 2
        private var TAG_TYPE = 3

        /**
         * Read-only accessors over the private constants, for building the item pairs outside the
         * adapter.
         */
        val historyType : Int
            get() = HISTORY_TYPE
        val clearType : Int
            get() = CLEAR_TYPE
        val hotType : Int
            get() = HOT_TYPE
        val tagType : Int
            get() = TAG_TYPE
    }
}
