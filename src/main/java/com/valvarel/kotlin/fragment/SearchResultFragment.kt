/*
 * Shows paged search results in a two-column grid, with four sort buttons and a horizontal strip
 * of recommended filter chips. search() builds the request map from the activity's SearchParamVO
 * and asks for the first page. Sort clicks and scrolling to the end reuse that stored map through
 * requestSearch(), changing only order or start_row. updateUI takes both the search response and a
 * follow-up sale-activity lookup for each loaded page, whose reply fills discountTip on matching
 * items. mainCode must run before search() or any sort click, since both use sortButtons and the
 * views it binds.
 */
package com.valvarel.kotlin.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.valvarel.R
import com.valvarel.adapter.LoadMoreScrollListener
import com.valvarel.kotlin.activities.SearchActivity
import com.valvarel.kotlin.topic.TopicAdapter
import com.valvarel.model.Filter
import com.valvarel.model.Pager
import com.valvarel.model.SearchFilter
import com.valvarel.model.TopicItem
import com.valvarel.model.result.FindProductSaleActivityResult
import com.valvarel.model.result.SearchParamVO
import com.valvarel.model.result.SearchResult
import com.valvarel.ui.base.BaseFragment
import com.valvarel.util.CommonUtils
import com.valvarel.util.base.EasyMap
import com.valvarel.util.network.HostSet
import com.valvarel.util.network.RequestManager
import com.valvarel.util.network.ResponseHandler
import com.valvarel.view.LoginPromptPopup
import com.valvarel.view.SpacingItemDecoration

class SearchResultFragment : BaseFragment(), View.OnClickListener {
    /**
     * Offset of the last requested page; it moves forward by pageSize on load-more and moves back
     * when that page fails.
     */
    private var startRow: Int = 0
    /**
     * Item count reported by the server pager; load-more stops once startRow + pageSize reaches
     * it.
     */
    private var total: Int = 0
    /**
     * Null until search() runs, so requestSearch() does nothing before the first search.
     */
    var params: EasyMap? = null
        private set

    /**
     * Order value sent to the server, read from the active sort button's Pair tag.
     */
    private var order: Int = 0
    private var sortIndex: Int = 0
    private val pageSize = 30

    private val sortButtons = ArrayList<RadioButton>()
    /**
     * The same list is handed to TopicAdapter, so changing it and then calling
     * notifyDataSetChanged redraws the grid.
     */
    private val topicItems = ArrayList<TopicItem?>()

    lateinit var banner: HorizontalScrollView
    lateinit var recycler: RecyclerView
    lateinit var adapter: TopicAdapter
    lateinit var nothing: View
    lateinit var layoutParam: View
    lateinit var param: TextView

    /**
     * Reports the tapped chip to COUNT_SEARCH_RECOMMEND, then appends the chip's SearchFilter to
     * the activity's search params and pushes them back with setSearchParam.
     */
    private val itemClickListener = View.OnClickListener { v ->
        val activity = (getActivity() as SearchActivity)
        val vo = activity.getSearchParam()
        RequestManager.getInstance(getActivity()).request(HostSet.COUNT_SEARCH_RECOMMEND, EasyMap::class.java, this@SearchResultFragment, EasyMap().chainPut("key", vo?.key).chainPut("backstage_category_id", (v.tag as SearchFilter?)?.id))
        vo?.filter?.add(v.tag as SearchFilter?)
        activity.setSearchParam(vo)
    }



    /**
     * Clicking the active button again toggles its isSelected, which picks first or second from
     * its tag. For sort3 (2,3), a first click gives order 3, a second gives 2 and a third gives 3
     * again. Tags whose two values match never change order.
     */
    private fun selectSort(v: View?, current: Int) {
        var filter: Pair<Int, Int>? = null
        filter = v?.tag as Pair<Int, Int>
        val size = sortButtons.size
        for (i in 0..size-1) {
            if (current != i) {
                sortButtons[i].isChecked = false
                sortButtons[i].isSelected = false
            }
        }

        if (current == sortIndex) {
            sortButtons[current].isSelected = !sortButtons[current].isSelected
        }
        sortIndex = current

        order = if (sortButtons[sortIndex].isSelected) filter?.first!! else filter?.second!!
        // Sorting restarts from the first page; requestSearch writes the new start_row and order
        // into params.
        startRow = 0

        requestSearch()
    }


    /**
     * The banner's first child must be a LinearLayout. A null list only clears the chips. Each
     * chip carries a type-4 SearchFilter built from its Filter, which itemClickListener reads.
     */
    private fun renderBanner(filters: List<Filter>?) {
        val container = banner.getChildAt(0) as LinearLayout
        container.removeAllViews()
        if (filters != null) {
            for (filter in filters) {
                val text = LayoutInflater.from(getActivity()).inflate(R.layout.view_search_banner, null) as TextView
                text.text = filter.name
                val filterID = SearchFilter()
                filterID.id = filter.id.toInt()
                filterID.type = 4
                filterID.value = filter.name
                text.tag = filterID
                text.setOnClickListener(itemClickListener)
                container.addView(text)
            }
        }
    }


    private fun requestSearch() {
        if (params != null) {
            // The map is changed in place, so key, filter and source from search() carry over to
            // every later page and sort.
            params?.chainPut("start_row", startRow)?.chainPut("order", order)
            RequestManager.getInstance(getActivity()).request(HostSet.SEARCH_ON_FILTER, SearchResult::class.java, this as ResponseHandler.UiCallback,params)
        }
    }


    /**
     * order 0 matches sort1's (0,0) tag, the button checked here.
     */
    private fun resetSort() {
        for (btn in sortButtons) {
            btn.isChecked = false
            btn.isSelected = false
        }
        sortButtons[0].isChecked = true
        sortIndex = 0
        order = 0
    }

    /**
     * Groups the VO's filters by type into one map per type, each holding a value list. Type 3
     * adds its value and other types add their id. For example (1,id 5), (1,id 7) and (3,"x") give
     * [{type 1, ["5","7"]}, {type 3, ["x"]}]. Types below 0 are dropped.
     */
    fun search(vo : SearchParamVO?) {
        startRow = 0
        resetSort()
        val filters = ArrayList<EasyMap>()
        val fs = vo?.filter?.filter { it.type > -1 }

        if ((fs?.size ?: -1) > 0 && fs != null) {
            for (obj in fs) {
                var f = filters.firstOrNull { it.getInt("type", -1) == obj.type }
                if (f == null) {
                    val value = ArrayList<String>()
                    f = EasyMap().chainPut("type", obj.type).chainPut("value", value)
                    filters.add(f)
                }
                // This finds the same map as f, either the one found earlier or the one just
                // added.
                val v: MutableList<String> = (filters.firstOrNull { it.getInt("type", -1) == obj.type }?.get("value") as MutableList<String>)
                v.add(if (obj.type == 3) obj.value else obj.id.toString())
            }
        }

        // extra_refer maps to source 1 to 3. Any other value, or no extra at all, leaves refer at
        // 0.
        var refer = 0
        // This throws if the fragment is not attached to an activity.
        val from = getActivity()!!.intent.getStringExtra("extra_refer")
        when (from) {
            "PageSearchCategory" -> refer = 1
            "PageSearchBrand" -> refer = 2
            "PageSearchSupplier" -> refer = 3
            else -> 0
        }


        // params is replaced on every search. paramKey is sent as key and the raw key as o_key.
        params = EasyMap.callListParam(startRow, pageSize).chainPut("key", vo?.paramKey).chainPut("order", order).chainPut("filter", filters).chainPut("o_key", vo?.key).chainPut("source", refer)


        showProgress(-1)
        RequestManager.getInstance(getActivity()).request(HostSet.SEARCH_ON_FILTER, SearchResult::class.java, this as ResponseHandler.UiCallback ,params)
    }


    /**
     * Returns false and shows a login popup at the bottom of recycler when there is no user, so
     * mainCode must have run.
     */
    fun ensureLoggedIn(): Boolean {
        if (getUser() == null) {
            val popup = LoginPromptPopup(getActivity())
            popup.showAtLocation(recycler, Gravity.BOTTOM, 0, 0)
            return false
        }
        return true
    }

    override fun onClick(v: View?) {
        var index = 0
        // The indices must match the order in which mainCode adds the buttons to sortButtons. Any
        // other view id is ignored.
        when (v?.getId()) {
            R.id.search_sort1 -> index = 0
            R.id.search_sort2 -> index = 1
            R.id.search_sort3 -> index = 2
            R.id.search_sort4 -> index = 3
            else -> return
        }
        selectSort(v, index)
    }

    override fun mainCode(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater?.inflate(R.layout.fragment_search_result, container, false)
        banner = v?.findViewById<View>(R.id.search_banner) as HorizontalScrollView
        recycler = v?.findViewById<View>(R.id.search_result_list) as RecyclerView
        nothing = v?.findViewById<View>(R.id.search_nothing) as View
        layoutParam = v?.findViewById<View>(R.id.ll_param) as View
        layoutParam.visibility = View.GONE
        param = v?.findViewById<View>(R.id.txt_param_tip) as TextView

        val sort1 = v?.findViewById<View>(R.id.search_sort1) as RadioButton
        val sort2 = v?.findViewById<View>(R.id.search_sort2) as RadioButton
        val sort3 = v?.findViewById<View>(R.id.search_sort3) as RadioButton
        val sort4 = v?.findViewById<View>(R.id.search_sort4) as RadioButton
        // The list order here sets the indices that onClick and selectSort use.
        sortButtons.add(sort1)
        sortButtons.add(sort2)
        sortButtons.add(sort3)
        sortButtons.add(sort4)
        // each tag holds the order value for the (selected, unselected) state
        sort1.tag = Pair(0, 0)
        sort2.tag = Pair(1, 1)
        sort3.tag = Pair(2, 3)
        sort4.tag = Pair(4, 4)
        for (btn in sortButtons) {
            btn.setOnClickListener(this)
        }

        var layoutManager = GridLayoutManager(getActivity(), 2)
        recycler.setLayoutManager(layoutManager)
        recycler.addItemDecoration(SpacingItemDecoration(getActivity(), 8.0f))
        adapter = TopicAdapter(this, topicItems)
        recycler.setAdapter(adapter)
        // This listener drives paging. It only advances startRow and asks for the next page.
        recycler.addOnScrollListener(object : LoadMoreScrollListener() {
            override fun onLoadMore(current_page: Int) {
                // The loading-item check stops duplicate requests while a page is pending. With
                // total 75, startRow goes 0 to 30 to 60, and then 90 < 75 fails, so the page at 60
                // is the last.
                if (adapter.hasLoadingItem() === false && startRow + pageSize < total) {
                    startRow = startRow + pageSize
                    adapter.addLoadingItem()
                    val h = Handler()
                    // The request is posted 200 ms later on a Handler created on the thread that
                    // runs onLoadMore.
                    h.postDelayed({ requestSearch() }, 200)

                }
            }
        })



        return v
    }



    override fun updateUI(result: Any?, requestCode: Int, errorCode: Int) {
        dismissProgress()
        if (requestCode == HostSet.SEARCH_ON_FILTER.code) {
            // errorCode 1 is treated as success; every other value takes the failure branch.
            if (errorCode == 1) {
                var searchResult = result as SearchResult
                total = (searchResult.pager as Pager).total
                if (total === 0) {
                    recycler.visibility = View.GONE
                    nothing.visibility = View.VISIBLE
                } else {
                    recycler.visibility = View.VISIBLE
                    nothing.visibility = View.GONE
                }

                // startRow 0 means a new search or a new sort, so the list is rebuilt instead of
                // appended.
                if (startRow === 0) {
                    topicItems.clear()
                    renderBanner(searchResult.recommendList)

                    val activity = getActivity() as? SearchActivity
                    if (activity != null)
                        activity.setSearchResult(result)

                    // The brand entry goes first in the list, with the subscribe view type.
                    if (searchResult.brand != null) {
                        searchResult.brand!!.setShowType(TopicAdapter.getSubscribeViewType())
                        topicItems.add(searchResult.brand!!)
                    }

                    // Joins the suggested keys with "、" between them, for example ["a","b"]
                    // becomes "a、b", and shows them in the tip row. An empty list hides that row.
                    if (!CommonUtils.isListEmpty(searchResult.searchKeyList)) {
                        var recommend = ""
                        var i = 0
                        for (r in searchResult.searchKeyList) {
                            recommend += r
                            if (i !== searchResult.searchKeyList.size - 1) recommend += "、"
                            i++
                        }
                        layoutParam.visibility = View.VISIBLE
                        param.text = String.format("没有找到相关商品,为您推荐:\n\"%s\"的搜索结果", recommend)
                    } else
                        layoutParam.visibility = View.GONE

                } else {
                    adapter.removeLoadingItem()
                }
                // list is force-unwrapped, so a response without a list throws here.
                topicItems.addAll(searchResult.list!!)
                adapter.notifyDataSetChanged()
                var productIds = ArrayList<Int>()
                for (item in searchResult.list!!) {
                    productIds.add(item.id)
                }
                // Only this page's product ids are sent, so the sale lookup covers the items just
                // added.
                RequestManager.getInstance(mActivity).request(HostSet.FIND_PRODUCT_SALE_ACTIVITY, FindProductSaleActivityResult::class.java, this as ResponseHandler.UiCallback, productIds)
            } else {
                // Removing the loading item and stepping startRow back lets the next scroll ask
                // for the same page again. A first-page failure only shows the tip.
                if (startRow > 0) {
                    adapter.removeLoadingItem()
                    adapter.notifyDataSetChanged()
                    startRow = startRow - pageSize
                }
                showTips(result.toString())
            }
        }

        if (requestCode == HostSet.FIND_PRODUCT_SALE_ACTIVITY.code) {
            if (errorCode == 1) {
                var result = result as FindProductSaleActivityResult
                // For each activity entry, the first grid item with the same id takes the
                // discountTip of that entry's first sale. The break means only the first matching
                // item is updated.
                for(item in result.productSaleActivityList) {
                    // An activity entry with an empty sale list is skipped. Later entries are
                    // still applied when they have sales.
                    if(CommonUtils.isListEmpty(item.productSaleList)) continue
                    for(product in topicItems) {
                        if(product?.id == item.id) {
                            product.discountTip = item.productSaleList.get(0).discountTip
                            break
                        }
                    }
                }
                adapter.notifyDataSetChanged()
            }

        }
    }
}
