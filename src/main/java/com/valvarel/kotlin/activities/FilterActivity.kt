/*
 * Hosts a filter screen that edits the SearchParamVO passed in under paramsKey and hands it back.
 * mainCode reads the parameters and copies their type-3 filter values into keyword and priceValue.
 * It then builds one radio button per title, and checking a button swaps the matching prebuilt
 * fragment into the list container. Reset strips type 1 to 3 filters and clears the fragment on
 * screen. Confirm writes keyword and price back as type-3 filters and returns the parameters under
 * "r_params" with result code 1.
 */
package com.valvarel.kotlin.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import com.valvarel.R
import com.valvarel.kotlin.util.dpToPx
import com.valvarel.kotlin.fragment.BrandFilterFragment
import com.valvarel.kotlin.fragment.PriceFilterFragment
import com.valvarel.model.SearchFilter
import com.valvarel.model.result.SearchParamVO
import com.valvarel.ui.base.BaseActivity
import com.valvarel.ui.base.BaseFragment

class FilterActivity : BaseActivity() {

    /**
     * The order of these labels must match tabFragments, because each button's position becomes
     * its id and its fragment index.
     */
    private val filterTitles = arrayOf("品牌", "网站", "价格")

    /**
     * Stays -1 until a tab is checked; checking the first button in setupFilterTabs fires the
     * group listener and sets it to 0.
     */
    var selectedIndex: Int = -1

    var keyword = ""

    /**
     * Built once with the activity, so switching tabs reuses the same fragment instances; the
     * first two are BrandFilterFragment told apart only by their flag argument.
     */
    val tabFragments: Array<BaseFragment> = arrayOf(createFragment(1), createFragment(2), PriceFilterFragment())

    private fun createFragment(flag: Int): BrandFilterFragment {
        val fragment = BrandFilterFragment()
        val bundle = Bundle()
        bundle.putInt("flag", flag)
        fragment.arguments = bundle
        return fragment
    }

    fun setupFilterTabs() {
        val group = findViewById<View>(R.id.filter_slide) as RadioGroup
        // Clearing first keeps a repeated call from adding a second set of buttons.
        group.removeAllViews()
        group.setOnCheckedChangeListener {
            radioGroup, i ->
            selectedIndex = i
            supportFragmentManager.beginTransaction().replace(R.id.filter_list, tabFragments[i]).commit()
        }
        var tmp: Int = 0
        for (tab in filterTitles) {
            val btn = RadioButton(this)
            btn.layoutParams = LinearLayout.LayoutParams(dpToPx(75),
                    dpToPx(50))
            btn.setButtonDrawable(R.drawable.bg_category_radio_style)
            btn.setBackground(ContextCompat.getDrawable(this,
                    R.drawable.bg_category_item))
            btn.gravity = Gravity.CENTER
            btn.setPadding(0, 0, dpToPx(5), 0)

            btn.text = tab
            btn.setTextColor(resources.getColorStateList(R.drawable.bg_category_font))
            // the button id is the index into tabFragments
            btn.id = tmp
            group.addView(btn)
            if (tmp == 0) {
                btn.isChecked = true
            }
            tmp = tmp.plus(1)
        }
    }

    lateinit var superParams: SearchParamVO

    override fun mainCode(paramBundle: Bundle?) {
        setContentView(R.layout.activity_filter)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        findViewById<View>(R.id.close)?.setOnClickListener(this)
        findViewById<View>(R.id.reset)?.setOnClickListener(this)
        findViewById<View>(R.id.index_button)?.setOnClickListener(this)

        // The !! throws if the caller attached no parameters, and the lateinit field must be set
        // here before onClick reads it.
        superParams = intent.getParcelableExtra<SearchParamVO>(FilterActivity.paramsKey)!!
        with(superParams) {
            val tmpFilery = filter.filter {
                it.type == 3
            }
            // the first type-3 filter goes to keyword, any later one to priceValue
            for ((index, value) in tmpFilery.withIndex()) {
                if (index == 0) {
                    keyword = value.value
                } else {
                    priceValue = value.value
                }
            }
        }
        setupFilterTabs()
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.close -> finish()
            R.id.reset -> {
                // Matches are collected into a separate list before removal, so the filter list is
                // not changed while it is being iterated.
                val temp = superParams.filter.filter {
                    filter ->
                    filter.type in 1..3
                }
                for (tmp in temp) {
                    superParams.filter.remove(tmp)
                }
                keyword = ""
                priceValue = ""
                // Only the fragment of the current tab is told to clear itself.
                val filter = tabFragments[selectedIndex]
                if (filter is BrandFilterFragment) {
                    filter.loadItems()
                } else if (filter is PriceFilterFragment) {
                    filter.clearPrices()
                }
            }
            R.id.index_button -> {
                // With an empty keyword no type-3 filters are rewritten, and the parameters go
                // back with only the changes made by reset.
                if (!TextUtils.isEmpty(keyword)) {
                    var tmp = superParams.filter.filter {
                        filter ->
                        filter.type == 3
                    }
                    for (value in tmp) {
                        superParams.filter.remove(value)
                    }
                    // Keyword is added before price, so a later mainCode reads them back in the
                    // same order: priceValue "200" is sent as "200", while "" or "0" becomes "-1".
                    val newFilter = SearchFilter()
                    newFilter.value = keyword
                    newFilter.type = 3
                    val priceFilter = SearchFilter()
                    // an empty or non-positive value is sent as "-1"
                    priceFilter.value = if (!TextUtils.isEmpty(priceValue) && Integer.parseInt(priceValue) > 0) priceValue else "-1"
                    priceFilter.type = 3
                    superParams.filter.add(newFilter)
                    superParams.filter.add(priceFilter)
                }
                val intent = Intent().putExtra("r_params", superParams)
                // Result code 1 marks a confirmed filter; close finishes without setting a result.
                setResult(1, intent)
                finish()
            }
            else -> {
            }
        }
    }

    var priceValue: String = ""

    override fun updateUI(data: Any?, status: Int, paramsInt: Int) {

    }

    public companion object {
        val listDataKey = "list_data"

        val paramsKey = "params"
    }
}
