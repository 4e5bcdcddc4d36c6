/*
 * Shows a search screen with two lists: a suggestion list fed by the suggest request, and a list
 * of hot words plus saved history. Requests go through RequestManager with this fragment as the
 * callback, and each response arrives in updateUI, which branches on the request code. Both
 * adapters hold the fragment's own lists, so updateUI clears and refills those lists in place and
 * then notifies the adapter. searchKeyword and pull-to-refresh both resend params, so the suggest
 * request always carries the most recent words.
 */
package com.valvarel.kotlin.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valvarel.R
import com.valvarel.kotlin.activities.SearchActivity
import com.valvarel.kotlin.topic.SearchHistoryAdapter
import com.valvarel.kotlin.topic.SuggestAdapter
import com.valvarel.model.SearchFilter
import com.valvarel.model.SuggestResult
import com.valvarel.model.result.SearchParamVO
import com.valvarel.ui.base.BaseFragment
import com.valvarel.util.SearchHistoryDao
import com.valvarel.util.base.EasyMap
import com.valvarel.util.network.HostSet
import com.valvarel.util.network.RequestManager
import com.valvarel.view.DividerItemDecoration

class SearchHistoryFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request arguments for the suggest call, with type fixed at 2; searchKeyword adds or
     * overwrites "words" before each request.
     */
    private val params = EasyMap().apply {
        put("type", 2)
    }
    lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Rows for the history list as (view type, payload) pairs, ordered as section tag, hot words,
     * section tag, history entries, then a clear row.
     */
    private val items: ArrayList<Pair<Int, Any?>> = arrayListOf()
    private val suggestions = arrayListOf<String>()
    lateinit var listAdapter: SearchHistoryAdapter
    private val suggestAdapter = SuggestAdapter(suggestions)

    /**
     * Wires swipe-to-refresh to onRefresh and gives each RecyclerView its adapter, then starts the
     * hot-word request that fills the history list.
     */
    override fun mainCode(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_search_history, container, false)
        swipeRefresh = view?.findViewById<View>(R.id.search_history_swipe) as SwipeRefreshLayout
        swipeRefresh.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d)
        swipeRefresh.setOnRefreshListener(this)
        (view?.findViewById<View>(R.id.search_history_recycler) as RecyclerView).run {
            layoutManager = LinearLayoutManager(activity)
            addItemDecoration(DividerItemDecoration.Builder(activity)
                    .setTypeDivider(SuggestAdapter.itemType, R.drawable.div_grey)
                    .setBottomDividerRes(R.drawable.div_grey)
                    .build())
            adapter = suggestAdapter
        }
        with(view?.findViewById<View>(R.id.search_history_list) as RecyclerView) {
            layoutManager = LinearLayoutManager(activity)
            addItemDecoration(DividerItemDecoration.Builder(activity)
                    .setTypeDivider(SearchHistoryAdapter.historyType, R.drawable.div_message)
                    .build())
            // The adapter receives the fragment as well as the rows.
            listAdapter = SearchHistoryAdapter(items, this@SearchHistoryFragment)
            adapter = listAdapter
        }
        loadHotWords()
        return view
    }

    /**
     * Does nothing for null or empty text. Otherwise it trims the text and splits it on single
     * spaces, so "  red shoes " yields two filters, "red" and "shoes", each with type -1. The host
     * activity must be a SearchActivity, or the cast throws.
     */
    fun search(searchText: String?) {
        if (!TextUtils.isEmpty(searchText)) {
            val vo = SearchParamVO()
            vo.filter = arrayListOf()
            searchText?.trim()?.split(" ")?.apply {
                for (s in this) {
                    SearchFilter().apply {
                        type = -1
                        value = s
                    }.let {
                        vo.filter.add(it)
                    }
                }
            }
            (activity as SearchActivity).setSearchParam(vo)
        }
    }

    fun loadHotWords() {
        RequestManager.getInstance(activity).request(HostSet.FIND_HOT_WORD, EasyMap::class.java, this@SearchHistoryFragment, EasyMap.call())
    }

    /**
     * The indicator is set inside post so the change is queued on the view rather than applied at
     * once.
     */
    fun searchKeyword(key: String) {
        swipeRefresh.post {
            swipeRefresh.isRefreshing = true
        }
        params.put("words", key)
        onRefresh()
    }

    /**
     * Reloading hot words after clearing rebuilds the list, which leaves the history section
     * empty.
     */
    fun clearHistory() {
        SearchHistoryDao(activity).clearHistory()
        loadHotWords()
    }

    override fun onRefresh() {
        RequestManager.getInstance(activity).requestArgs(HostSet.SEARCH_SUGGEST, SuggestResult::class.java, this, params)
    }

    /**
     * Dispatches on the request code. Any other code is ignored.
     */
    override fun updateUI(data: Any?, code: Int, resultCode: Int) {
        if (code == HostSet.FIND_HOT_WORD.code) {
            // The hot-word block is added only when the request succeeded (resultCode 1) and
            // "terms" is present. The history header, entries and clear row are added on success
            // and on failure alike.
            items.clear()
            if (resultCode == 1 && data != null) {
                if ((data as EasyMap).getList("terms") != null) {
                    items.add(Pair(SearchHistoryAdapter.tagType, "热门搜索"))
                    items.add(Pair(SearchHistoryAdapter.hotType, data))
                }
            }
            items.add(Pair(SearchHistoryAdapter.tagType, "历史搜索"))
            val list = SearchHistoryDao(activity).history
            // Stored history is reversed before display, so the last stored entry appears first.
            for (s in list.reversed()) {
                items.add(Pair(SearchHistoryAdapter.historyType, s))
            }
            if (items.size > 0) {
                items.add(Pair(SearchHistoryAdapter.clearType, null))
            }
            listAdapter.notifyDataSetChanged()
        } else if (code == HostSet.SEARCH_SUGGEST.code) {
            suggestions.clear()
            // A failed or empty suggest response leaves the list empty.
            if (resultCode == 1 && data != null) {
                // Replaces the previous suggestions entirely with the new response list.
                suggestions.addAll((data as SuggestResult).list)
            }
            suggestAdapter.notifyDataSetChanged()

            // hide the refresh indicator after a short delay
            Handler().postDelayed({
                swipeRefresh.isRefreshing = false
            }, 300L)
        }
    }
}
