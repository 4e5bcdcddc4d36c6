/*
 * Shows a list of keyword strings, one row per string, all with a single layout. Tapping a row
 * builds a SearchParamVO whose filter list holds just that keyword and starts SearchActivity with
 * it as an extra under SearchActivity.KEY. The context is captured when holders are created and is
 * used later by the click handlers.
 */
package com.valvarel.kotlin.topic

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valvarel.R
import com.valvarel.kotlin.activities.SearchActivity
import com.valvarel.model.SearchFilter
import com.valvarel.model.result.SearchParamVO

class SuggestAdapter(private val data: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    lateinit var context: Context

    /**
     * Every position reports the same type, so onCreateViewHolder never checks viewType.
     */
    override fun getItemViewType(position: Int ): Int {
        return itemType
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The click handler's startActivity uses this context, and it is set before any bind.
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_search_history, parent, false)
        return HistoryHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val keyword = data[position]
        when(holder){
            is HistoryHolder -> {
                holder.textView.text = keyword
                // The listener is reset on each bind, so a recycled row searches for the keyword
                // it shows now, not the one it showed before.
                holder.itemView.setOnClickListener {
                    val vo = SearchParamVO()
                    val filter = SearchFilter()
                    // -1 marks a plain keyword filter
                    filter.type = -1
                    filter.value = keyword
                    // The filter list holds only this filter, so the search is driven by just the
                    // tapped keyword.
                    vo.filter = arrayListOf(filter)
                    context.startActivity(Intent(context, SearchActivity::class.java).putExtra(SearchActivity.KEY, vo))
                }
            }
        }
    }

    inner class HistoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val textView = itemView.findViewById<View>(R.id.search_history_text) as TextView
    }

    companion object {
        val itemType = 0
    }

}
