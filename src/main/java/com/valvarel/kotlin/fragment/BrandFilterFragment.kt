/*
 * Builds an indexed list of brand or supplier entries from the SearchResult in the host
 * FilterActivity's intent, and keeps the activity's shared superParams.filter list in step with
 * the entries the user marks. mainCode reads the "flag" argument (1 for brands, 2 for suppliers),
 * creates the adapter over the shared items list, binds the list view and then fills it through
 * loadItems. toggleFilter expects an entry whose "mark" value has already been updated, and adds
 * or removes the matching SearchFilter.
 */
package com.valvarel.kotlin.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valvarel.R
import com.valvarel.adapter.MarkIndexAdapter
import com.valvarel.kotlin.activities.FilterActivity
import com.valvarel.model.SearchFilter
import com.valvarel.model.result.SearchResult
import com.valvarel.ui.base.BaseFragment
import com.valvarel.util.base.EasyMap
import com.valvarel.view.IndexListView

class BrandFilterFragment : BaseFragment() {
    lateinit var fActivity: FilterActivity
    lateinit var adapter: MarkIndexAdapter
    private val items = arrayListOf<EasyMap>()
    private var flag = -1

    /**
     * Rebuilds items as a flat list: one header row (type 2) per group, then one row (type 1) per
     * member, marked when a matching filter already exists. Any flag other than 1 or 2 leaves the
     * list empty.
     */
    fun loadItems() {
        val params = activity!!.intent
                .getParcelableExtra<SearchResult>(FilterActivity.listDataKey)!!
        val urls = when (flag) {
            1 -> params.brandList
            2 -> params.supplierList
            else -> null
        }

        items.clear()
        urls?.forEach {
            items.add(EasyMap().chainPut("name", it.name).chainPut("type", 2))
            it.list.forEach {
                // Filters match on id and text joined together, so id 12 with name "Nike" matches
                // the key "12Nike".
                val filter = fActivity.superParams.filter.find { filter ->
                    filter.id.toString() + filter.value == it.id.toString() + it.name }
                items.add(EasyMap().chainPut("type", 1).chainPut("name", it.name)
                        .chainPut("id", it.id).chainPut("pic_url", it.picUrl).chainPut("mark", filter != null))
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Makes the shared filter list follow the entry's "mark" value. When marked, it adds a filter
     * of type flag only if none matches, so no duplicates are created. When unmarked, it removes
     * the matching filter if one is present.
     */
    fun toggleFilter(map: EasyMap) {
        val filter = fActivity.superParams.filter.find {
            filter ->
            filter.id.toString() + filter.value == map.get("id").toString() + map.get("name") }

        if (map.getBoolean("mark", false)) {
            if (filter == null) {
                val searchFilter = SearchFilter()
                searchFilter.value = map.getString("name")
                searchFilter.type = flag
                // An entry without an "id" gets id 0.
                searchFilter.id = map.getInt("id", 0)
                fActivity.superParams.filter.add(searchFilter)
            }
        } else {
            if (filter != null) {
                fActivity.superParams.filter.remove(filter)
            }
        }
    }

    override fun mainCode(inflater: LayoutInflater?, container: ViewGroup, bundle: Bundle?): View {
        val view = inflater?.inflate(R.layout.fragment_index, container, false)
        flag = arguments?.getInt("flag", -1) ?: -1
        adapter = MarkIndexAdapter(this, items, flag)
        val listView = view?.findViewById<View>(R.id.index_list) as IndexListView
        listView.adapter = adapter
        listView.isFastScrollEnabled = true
        // This must be set before loadItems, which reads superParams through fActivity.
        fActivity = activity as FilterActivity

        loadItems()
        return view
    }

    override fun updateUI(any: Any?, code: Int, position: Int) {

    }
}
