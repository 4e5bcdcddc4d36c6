/*
 * Shows a pull-to-refresh, paged list of goods for one source and lets each item be marked as
 * chosen. loadData sends the current offset, page size and source index through RequestManager,
 * and the reply arrives in updateUI, which replaces the list when the offset is 0 and appends
 * otherwise. Scrolling near the end advances the offset and shows a loading row, and a failed page
 * rolls the offset back. The chosen items live in the hosting GoodsChooseActivity, so this
 * fragment must be attached to that activity.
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
import com.valvarel.adapter.LoadMoreScrollListener
import com.valvarel.kotlin.activities.GoodsChooseActivity
import com.valvarel.kotlin.topic.GoodsChooseAdapter
import com.valvarel.model.Product
import com.valvarel.model.result.GoodsChooseResult
import com.valvarel.ui.base.BaseFragment
import com.valvarel.util.base.EasyMap
import com.valvarel.util.network.HostSet
import com.valvarel.util.network.RequestManager

class GoodsChooseFragment : BaseFragment() {

    val goods = ArrayList<Product?>()

    /**
     * Offset of the first item requested, not a page number; it moves in steps of pageSize.
     */
    var page = 0

    /**
     * Item count from the last successful reply; only updateUI writes it, and it limits load-more.
     */
    var total = 0
        private set

    val pageSize = 20

    /**
     * Sent as the source parameter; -1 when the arguments lack the key, 0 when there are no
     * arguments at all.
     */
    val index: Int by lazy { arguments?.getInt("index", -1) ?: 0 }

    val adapter: GoodsChooseAdapter by lazy { GoodsChooseAdapter(this, goods) }

    lateinit var swipe: SwipeRefreshLayout

    lateinit var nothing: View

    /**
     * 加载更多
     */
    private val scrollListener = object : LoadMoreScrollListener() {
        override fun onLoadMore(currentPage: Int) {
            // The hasLoading check stops a second request while one is pending. With total 45,
            // offsets 0→20 (20<45) and 20→40 (40<45) load, then 60 is not below 45, so loading
            // stops.
            if (!adapter.hasLoading() && page + pageSize < total) {
                page += pageSize
                adapter.addLoading()
                Handler().postDelayed({
                    loadData()
                }, 200)
            }
        }
    }

    companion object {
        fun newInstance(index: Int): GoodsChooseFragment {
            val fragment = GoodsChooseFragment()
            val bundle = Bundle()
            bundle.putInt("index", index)
            fragment.arguments = bundle
            return fragment
        }
    }

    fun setGoodsSelected(goods: Product, selected: Boolean) {
        // The cast fails if the host is any other activity.
        val list = (activity as GoodsChooseActivity).selectedGoods
        if (selected) {
            list.add(goods)
        } else {
            list.remove(goods)
        }
    }

    fun isGoodsSelected(goods: Product) = (activity as GoodsChooseActivity).selectedGoods.contains(goods)

    fun loadData() {
        RequestManager.getInstance(activity).request(HostSet.FIND_MY_GOODS,
                GoodsChooseResult::class.java, this,
                EasyMap.callListParam(page, pageSize).chainPut("source", index) as Any)
    }

    override fun mainCode(inflater: LayoutInflater?, container: ViewGroup?, bundle: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_goods_choose, container, false)
        nothing = view?.findViewById<View>(R.id.nothing) as View
        val refreshView = view?.findViewById<View>(R.id.common_swipe) as SwipeRefreshLayout
        refreshView.run {
            setColorSchemeResources(R.color.swipe_a,
                    R.color.swipe_b,
                    R.color.swipe_c,
                    R.color.swipe_d)
            // Pull-to-refresh resets the offset to 0 so the list is replaced.
            setOnRefreshListener {
                page = 0
                loadData()
            }
        }
        swipe = refreshView
        val recyclerView = view?.findViewById<View>(R.id.common_recycler) as RecyclerView
        recyclerView.run {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@GoodsChooseFragment.adapter
            addOnScrollListener(scrollListener)
        }
        loadData()
        return view
    }

    override fun updateUI(obj: Any?, requestCode: Int, resultCode: Int) {
        if (resultCode == 1 && obj is GoodsChooseResult) {
            val result = obj
            total = result.pager.total
            nothing.visibility = if (total == 0) View.VISIBLE else View.GONE
            if (page == 0) {
                goods.clear()
            } else {
                // On later pages, the loading row added by the scroll listener is removed before
                // the new items are appended.
                adapter.removeLoading()
            }
            goods.addAll(result.list)
            adapter.notifyDataSetChanged()
        } else {
            if (page != 0 && adapter.hasLoading()) {
                adapter.removeLoading()
                // Undo the offset advance so the next scroll retries the same page.
                page -= pageSize
            }
            showTips(obj.toString())
        }
        // Runs on both paths so the refresh spinner does not stay on.
        swipe.isRefreshing = false
    }
}
