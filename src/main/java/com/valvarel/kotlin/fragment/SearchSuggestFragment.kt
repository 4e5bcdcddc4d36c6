/*
 * Shows search suggestions for a keyword in a pull-to-refresh list. searchKeyword stores the words
 * in the shared params map, which always carries type 1, then calls onRefresh. onRefresh sends a
 * SEARCH_SUGGEST request through RequestManager with this fragment as the callback, and updateUI
 * then replaces the suggestions and stops the spinner. mainCode must run before searchKeyword
 * because swipe is lateinit. A manual pull sends the last stored words again.
 */
package com.valvarel.kotlin.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valvarel.R
import com.valvarel.kotlin.topic.SuggestAdapter
import com.valvarel.model.SuggestResult
import com.valvarel.ui.base.BaseFragment
import com.valvarel.util.base.EasyMap
import com.valvarel.util.network.HostSet
import com.valvarel.util.network.RequestManager
import com.valvarel.view.DividerItemDecoration

class SearchSuggestFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    lateinit var swipe: SwipeRefreshLayout
    private val params = EasyMap().apply { put("type", 1) }
    private val suggestions = arrayListOf<String>()
    /**
     * The adapter shares the suggestions list, so updateUI changes that list in place and notifies
     * the adapter instead of replacing it.
     */
    private val adapter = SuggestAdapter(suggestions)

    override fun mainCode(inflater: LayoutInflater?, group: ViewGroup?, bundle: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_category_search, group, false)

        swipe = view?.findViewById<View>(R.id.category_search_swipe) as SwipeRefreshLayout
        swipe.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d)
        swipe.setOnRefreshListener(this)

        val recyclerView = view?.findViewById<View>(R.id.category_search_recycler) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(DividerItemDecoration.Builder(activity)
                .setTypeDivider(SuggestAdapter.itemType, R.drawable.div_grey)
                .setBottomDividerRes(R.drawable.div_grey)
                .build())
        recyclerView.setAdapter(adapter)

        return view
    }

    override fun onRefresh() {
        RequestManager.getInstance(activity)
                .request(HostSet.SEARCH_SUGGEST, SuggestResult::class.java, this, params)
    }

    override fun updateUI(obj: Any?, code: Int, position: Int) {
        // Responses with any other code are ignored.
        if (code == HostSet.SEARCH_SUGGEST.code) {
            suggestions.clear()
            suggestions.addAll((obj as SuggestResult).list)
            adapter.notifyDataSetChanged()

            // The spinner is turned off 300 ms after the list is updated, not right away.
            Handler().postDelayed({swipe.isRefreshing = false}, 300)
        }
    }

    fun searchKeyword(key: String) {
        // post queues the change on the view's message queue instead of applying it directly.
        swipe.post { swipe.isRefreshing = true }
        this.params.put("words", key)
        onRefresh()
    }
}
