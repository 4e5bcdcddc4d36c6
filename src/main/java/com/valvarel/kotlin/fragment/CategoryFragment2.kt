/*
 * Loads the category tree from the server and shows one radio button for each top-level category.
 * When a button is checked, that category and its second and third levels are flattened into a
 * three-column grid. mainCode wires the grid to the shared flatCategories list and sends the
 * request. updateUI builds the buttons from the response. Checking a button calls rebuildList with
 * that button's index, which refills the list in place and notifies the adapter.
 */
package com.valvarel.kotlin.fragment

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.valvarel.R
import com.valvarel.kotlin.topic.CategoryAdapter
import com.valvarel.kotlin.util.dpToPx
import com.valvarel.model.Category
import com.valvarel.model.SearchFilter
import com.valvarel.model.result.SearchParamVO
import com.valvarel.ui.base.BaseFragment
import com.valvarel.util.base.EasyMap
import com.valvarel.util.network.HostSet
import com.valvarel.util.network.RequestManager

class CategoryFragment2 :BaseFragment(){

    lateinit var recycler: RecyclerView
    lateinit var adapter: CategoryAdapter
    private var rootView: View? = null
    private var categories: List<Category>? = null
    /**
     * The adapter is given this same list instance, so rebuildList must clear and refill it rather
     * than assign a new list, or the grid would not change.
     */
    private val flatCategories: ArrayList<Category> = arrayListOf()

    override fun mainCode(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater?.inflate(R.layout.fragment_slide_category, container, false)
        recycler = rootView?.findViewById<View>(R.id.slide_category_list) as RecyclerView
        val layoutManager = GridLayoutManager(activity, 3)
        recycler.layoutManager = layoutManager
        adapter = CategoryAdapter(flatCategories)
        recycler.adapter = adapter
        // Tag and head items take all 3 spans so they sit on a row of their own; every other item
        // takes 1 span, giving three per row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                var viewType = adapter.getItemViewType(position)
                // These item types fill the whole row
                if (viewType == CategoryAdapter.typeTag || viewType == CategoryAdapter.typeHead)
                    return layoutManager.spanCount
                return 1
            }
        }
        // updateUI acts only on a result with this request's FIND_ALL_CATEGORY code and tag 1.
        RequestManager.getInstance(activity)[HostSet.FIND_ALL_CATEGORY, Category::class.java, this, EasyMap.call().chainPut("type", 2)]

        return rootView
    }

    // Flattens the chosen top-level category and its sub-levels; each item gets the filters of its path
    private fun rebuildList(index: Int) {
        // The index is a radio button id, which equals the category's position in the stored list.
        // If categories is still null, nothing is rebuilt, but the grid still scrolls and
        // refreshes.
        val category: Category? = categories?.get(index)
        if (category != null) {
            flatCategories.clear()
            var param: SearchParamVO

            // Each item's filters repeat its whole path, all with type 0. For example, top A (id
            // 1) containing B (id 2) containing C (id 3) yields A, B, C with filters [A], [A,B]
            // and [A,B,C].
            param = SearchParamVO()
            param.filter = arrayListOf<SearchFilter>()
            param.filter.add(createFilter(0, category.name, category.id))
            category.setParam(param)
            flatCategories.add(category)

            for (c2 in category.list) {
                param = SearchParamVO()
                param.filter = arrayListOf<SearchFilter>()
                param.filter.add(createFilter(0, category.name, category.id))
                param.filter.add(createFilter(0, c2.name, c2.id))
                c2.setParam(param)
                flatCategories.add(c2)

                for (c3 in c2.list) {
                    param = SearchParamVO()
                    param.filter = arrayListOf<SearchFilter>()
                    param.filter.add(createFilter(0, category.name, category.id))
                    param.filter.add(createFilter(0, c2.name, c2.id))
                    param.filter.add(createFilter(0, c3.name, c3.id))
                    c3.setParam(param)
                    flatCategories.add(c3)
                }
            }
        }

        // Jumps back to the top so a newly chosen category starts at its first item.
        recycler.scrollToPosition(0)
        adapter.notifyDataSetChanged()
    }

    fun createFilter(type: Int, value: String, id: Int): SearchFilter {
        val filter = SearchFilter()
        filter.type = type
        filter.value = value
        filter.id = id
        return filter
    }

    override fun updateUI(obj: Any?, code: Int, tag: Int) {
        if (code == HostSet.FIND_ALL_CATEGORY.code && tag == 1) {
            if (obj is Category) {
                categories = obj.list
                val radioGroup = rootView?.findViewById<View>(R.id.category_list) as RadioGroup
                // Clears buttons from any earlier response so repeated responses do not add
                // duplicates.
                radioGroup.removeAllViews()
                // The checked id is the button's index, set further down.
                radioGroup.setOnCheckedChangeListener { radioGroup, i ->
                    rebuildList(i)
                }

                var i = 0
                for (c1 in obj.list) {
                    var button = RadioButton(activity)
                    // Each button is 100 by 50 dp, converted to pixels for this screen.
                    var layoutParams = LinearLayout.LayoutParams(activity!!.dpToPx(100), activity!!.dpToPx(50))
                    button.layoutParams = layoutParams
                    button.setButtonDrawable(R.drawable.bg_category_radio_style)
                    button.setBackgroundResource(R.drawable.bg_category_item)
                    button.gravity = Gravity.CENTER
                    button.setPadding(0, 0, activity!!.dpToPx(5), 0)
                    button.text = c1.name
                    button.setTextColor(resources.getColorStateList(R.drawable.bg_category_font))
                    // The id doubles as the index that rebuildList reads from categories.
                    button.id = i
                    radioGroup.addView(button)
                    // The listener is attached before this point, so checking the first button
                    // immediately shows category 0's list.
                    if (i == 0) button.isChecked = true
                    i++
                }
            }
        }
    }
}
