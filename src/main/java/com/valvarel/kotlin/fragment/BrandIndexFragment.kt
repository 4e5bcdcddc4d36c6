/*
 * Shows an indexed brand list and, only when the "tag" argument is "品牌", a header with a column of
 * brand types beside a three-column grid of that type's hot brands. mainCode builds the views and
 * sends the FIND_BRANDS and FIND_HOT_BRANDS requests, and updateUI receives every response and
 * dispatches on its HostSet code. The type and brand adapters share result, brandList and
 * itemHeight. Tapping a type changes the selection and rebuilds brandList. A scroll listener
 * switches the search bar's background depending on whether the list sits at its very top.
 */
package com.valvarel.kotlin.fragment

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView
import com.valvarel.FineApplication
import com.valvarel.R
import com.valvarel.adapter.BrandIndexAdapter
import com.valvarel.kotlin.activities.SearchActivity
import com.valvarel.model.SearchFilter
import com.valvarel.model.result.FindHotBrandsResult
import com.valvarel.model.result.SearchParamVO
import com.valvarel.ui.base.BaseFragment
import com.valvarel.util.CommonUtils
import com.valvarel.util.ViewUtils
import com.valvarel.util.base.EasyMap
import com.valvarel.util.network.HostSet
import com.valvarel.util.network.RequestManager
import com.valvarel.view.IndexListView
import com.valvarel.view.LoginPromptPopup

class BrandIndexFragment : BaseFragment() {

    /**
     * Built over items; updateUI refills items and then notifies this adapter.
     */
    lateinit var adapter: BrandIndexAdapter

    /**
     * These four are assigned only in the "品牌" branch of mainCode, so reading them under any other
     * tag throws UninitializedPropertyAccessException.
     */
    lateinit var recyclerType: RecyclerView
    lateinit var recyclerBrand: RecyclerView
    lateinit var typeAdapter: TypeAdapter
    lateinit var brandAdapter: BrandAdapter

    lateinit var mListView: IndexListView
    lateinit var headView: View
    /**
     * Kept from mainCode so the inner adapters can inflate their rows in onCreateViewHolder.
     */
    lateinit var inflater: LayoutInflater

    lateinit var llSearch: View


    // Header height: 4/3 of the screen width minus 96dp
    private fun computeHeadHeight(): Int {
        // Integer math: with a 1080px screen and 96dp = 288px, (1080 - 288) * 4 / 3 = 1056.
        return (ViewUtils.getScreenWidth(FineApplication.instance) - ViewUtils.dpToPx(activity, 96f)) * 4 / 3
    }

    /**
     * Needs mainCode to have run first, because the popup is anchored to mListView; it returns
     * false after showing the popup when there is no user.
     */
    fun ensureLoggedIn(): Boolean {
        if (user == null) {
            val popup = LoginPromptPopup(activity)
            popup.showAtLocation(mListView, Gravity.BOTTOM, 0, 0)
            return false
        }
        return true
    }


    override fun mainCode(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        this.inflater = inflater
        val layout = inflater.inflate(R.layout.fragment_index, container, false)


        llSearch = layout.findViewById(R.id.ll_search)!!

        layout.findViewById<View>(R.id.discover_title)?.setOnClickListener { go(SearchActivity::class.java) }

        // The adapter receives the same tag that decides below whether the header exists.
        adapter = BrandIndexAdapter(this, items, arguments?.getString("tag"))

        mListView = layout.findViewById<View>(R.id.index_list) as IndexListView
        if ("品牌" == arguments?.getString("tag")) {
            headView = inflater.inflate(R.layout.item_hot_brands, mListView, false)
            val lp = headView.layoutParams
            // The header uses the same height that updateUI divides among the type rows, so the
            // rows fill the header.
            lp.height = computeHeadHeight()

            recyclerType = headView.findViewById<View>(R.id.recycler_type) as RecyclerView
            recyclerType.layoutManager = LinearLayoutManager(activity)
            typeAdapter = TypeAdapter()
            recyclerType.adapter = typeAdapter

            recyclerBrand = headView.findViewById<View>(R.id.recycler_brands) as RecyclerView
            recyclerBrand.layoutManager = GridLayoutManager(activity, 3)
            brandAdapter = BrandAdapter()
            recyclerBrand.adapter = brandAdapter
            // The header is added before setAdapter on the next lines.
            mListView.addHeaderView(headView)
        }
        mListView.setAdapter(adapter)
        mListView.setFastScrollEnabled(true)
        mListView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView?, i: Int) {

            }

            // The first child's top is 0 only when the first row (the header, if present) is at
            // index 0 and fully scrolled up; every other position falls through to white.
            override fun onScroll(absListView: AbsListView?, firstVisibleItem: Int, i1: Int, i2: Int) {
                if (firstVisibleItem == 0) {
                    val view = mListView.getChildAt(0)
                    if (view != null) {
                        if (view.top == 0) {
                            llSearch.setBackgroundResource(R.color.mine_line)
                            return
                        }
                    }
                }
                llSearch.setBackgroundResource(R.color.white)
            }
        })

        // Responses come back through updateUI; the FIND_BRANDS value 1 here is the same value
        // params later resends.
        RequestManager.getInstance(activity).request(HostSet.FIND_BRANDS, EasyMap::class.java, this, 1)
        RequestManager.getInstance(activity).request(HostSet.FIND_HOT_BRANDS, FindHotBrandsResult::class.java, this, 99)
        return layout
    }

    /**
     * Pixel height of each type row, replaced once FIND_HOT_BRANDS succeeds.
     */
    var itemHeight = 80

    /**
     * The last successful FIND_HOT_BRANDS response, or null; both header adapters read it on every
     * bind.
     */
    var result: FindHotBrandsResult? = null
    private val items = ArrayList<EasyMap>()
    /**
     * The brands of the currently selected type, rebuilt on each hot-brand response and on each
     * type tap.
     */
    val brandList = ArrayList<FindHotBrandsResult.HotBrand>()

    inner class TypeViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById<View>(R.id.txt_name) as TextView
    }

    inner class BrandAdapter : RecyclerView.Adapter<BrandViewHolder>() {

        override fun getItemCount(): Int {
            return brandList.size
        }

        override fun onBindViewHolder(holder: BrandViewHolder, position: Int) {
            val brand = brandList[position]
            ViewUtils.displayImage(brand.picUrl, holder?.picView)
            // A tap builds a one-filter search of type -1 for this brand; the last argument joins
            // id and name, so id 12 and name "A" give "12_A".
            holder?.view?.setOnClickListener {
                val vo = SearchParamVO()
                val filter = SearchFilter()
                vo.filter = ArrayList<SearchFilter>()
                filter.type = -1
                filter.value = brand.name
                filter.id = brand.id
                vo.filter.add(filter)
                CommonUtils.startSearchActivity(activity, vo, "PageSearchBrand", filter.id.toString() + "_" + filter.value)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandViewHolder {
            val itemView = inflater.inflate(R.layout.item_merchant_brand, parent, false)
            return BrandViewHolder(itemView)
        }

    }

    inner class BrandViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val picView: ImageView = view.findViewById<View>(R.id.image_pic) as ImageView

    }

    inner class TypeAdapter : RecyclerView.Adapter<TypeViewHolder>() {

        override fun getItemCount(): Int {
            // Reports no rows until a response with a type list has arrived.
            return if (result == null || result!!.brandsTypeList == null) 0 else result!!.brandsTypeList!!.size
        }

        override fun onBindViewHolder(holder: TypeViewHolder, position: Int) {

            val item = if (result == null || result!!.brandsTypeList == null) null else result!!.brandsTypeList!![position]
            // Every row takes the itemHeight computed in updateUI.
            holder?.nameView?.layoutParams?.height = itemHeight

            holder?.nameView?.text = item?.name
            holder?.nameView?.isSelected = null != item && item.isSelected
            holder?.view?.setOnClickListener {
                // Tapping the already selected type does nothing, so the grid is not rebuilt.
                if (item != null && item.isSelected) {
                    return@setOnClickListener
                }
                if (result != null && result!!.brandsTypeList != null) {
                    // Clearing every flag before setting the tapped one keeps at most one type
                    // selected.
                    result!!.brandsTypeList!!.forEach {
                        it.isSelected = false
                    }

                }
                if (item != null) {
                    item.isSelected = true
                }
                brandList.clear()
                if (result != null && result!!.brandsTypeList != null) {
                    // Refills the grid from the tapped position, skipping null brands.
                    result!!.brandsTypeList!![position]?.hotBrandList?.forEach {
                        if (it != null)
                            brandList.add(it)
                    }
                }
                typeAdapter.notifyDataSetChanged()
                brandAdapter.notifyDataSetChanged()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeViewHolder {
            val itemView = inflater.inflate(R.layout.item_type, parent, false)
            return TypeViewHolder(itemView)
        }
    }

    /**
     * has_pic for the reload after a subscribe change, the value the first load sends.
     */
    var params = 1

    override fun updateUI(o: Any?, code: Int, status: Int) {
        // Flattens groups into items. For example, [{name:"A", list:[b1, b2]}] becomes a name row
        // {name:"A", type:2}, then b1 and b2, each marked type 1.
        if (code == HostSet.FIND_SUPPLIERS.code || code == HostSet.FIND_BRANDS.code) {
            dismissProgress()
            if (status == 1 && o is EasyMap) {
                items.clear()
                val list = o.getList("list")
                for (map in list) {
                    items.add(EasyMap().chainPut("name", map.getString("name")).chainPut("type", 2))
                    val sublist = map.getList("list")
                    for (subMap in sublist) {
                        items.add(subMap.chainPut("type", 1))
                    }
                }
                adapter.notifyDataSetChanged()
            } else {
                // Kotlin turns a null o into the text "null" here.
                showTips(o.toString())
            }
        }

        // After a successful subscribe change the brand list is requested again and progress stays
        // shown until that response dismisses it at the top of this method; on failure progress is
        // dismissed here.
        if (code == HostSet.CREATE_SUBSCRIBE.code || code == HostSet.CANCEL_SUBSCRIBE.code) {
            if (status == 1) {
                RequestManager.getInstance(activity).request(HostSet.FIND_BRANDS, EasyMap::class.java, this, params)
            } else {
                dismissProgress()
            }
        }

        // This branch touches typeAdapter and brandAdapter. Those exist only under the "品牌" tag,
        // so although FIND_HOT_BRANDS is requested for every tag, it is handled only under that tag.
        if (code == HostSet.FIND_HOT_BRANDS.code && status == 1 && "品牌" == arguments?.getString("tag")) {
            // A null response leaves result null, so both adapters show nothing.
            result = o as FindHotBrandsResult?
            val height = computeHeadHeight()
            // The row count falls back to 8 when the list is missing or empty.
            val types = if (result == null || result!!.brandsTypeList == null || result!!.brandsTypeList!!.isEmpty()) 8 else result!!.brandsTypeList!!.size
            // The fallback keeps the divisor above zero; with a 1056px header and 8 types each row
            // is 132px.
            itemHeight = height / types

            // The first type, if any, is preselected and brandList is refilled with its brands.
            result?.brandsTypeList?.firstOrNull()?.isSelected = true
            brandList.clear()
            result?.brandsTypeList?.firstOrNull()?.hotBrandList?.forEach {
                brandList.add(it)
            }
            // Both adapters are redrawn because selection, itemHeight and brandList all changed.
            typeAdapter.notifyDataSetChanged()
            brandAdapter.notifyDataSetChanged()
        }

    }

    companion object {

        @JvmStatic
        fun newInstance(tag: String): BrandIndexFragment {
            // The tag stored here is read back from arguments to choose between header and no
            // header.
            val instance: BrandIndexFragment = BrandIndexFragment()
            val bundle = Bundle()
            bundle.putString("tag", tag)
            instance.arguments = bundle
            return instance
        }
    }


}
