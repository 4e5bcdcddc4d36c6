/*
 * Lets the user set a price range, either by typing a minimum and a maximum or by tapping preset
 * ranges. The chosen bounds are written to the host FilterActivity as strings: keyword holds the
 * minimum and priceValue the maximum, both scaled by 100. The edit fields show unscaled values.
 * Stored values are divided by 100 on load, and typed values are multiplied by 100 in the text
 * watchers. Preset rows come from priceList in the intent's SearchResult, two per row. Tapping a
 * preset fills both fields, and the watchers then pass the values on. The clear button empties the
 * fields and drops filters of types 1 to 3.
 */
package com.valvarel.kotlin.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.valvarel.R
import com.valvarel.kotlin.activities.FilterActivity
import com.valvarel.model.Filter
import com.valvarel.model.result.SearchResult
import com.valvarel.ui.base.BaseFragment

class PriceFilterFragment : BaseFragment(), View.OnClickListener {
    lateinit var pContainer: LinearLayout
    lateinit var minPrice: EditText
    lateinit var maxPrice: EditText
    lateinit var fActivity: FilterActivity

    fun clearPrices() {
        minPrice.text.clear()
        maxPrice.text.clear()
    }

    /**
     * Pairs consecutive entries. With 5 entries, c runs from 1 to 5, and each odd c (indexes 0, 2,
     * 4) starts a pair with the entry at index c. The rows are therefore (0,1), (2,3) and
     * (4,null).
     */
    fun buildPriceRows() {
        val result = activity!!.intent
                .getParcelableExtra<SearchResult>(FilterActivity.listDataKey)!!
        var counter = 0
        val priceList = mutableListOf<Pair<Filter, Filter?>>()
        result.priceList?.forEach {
            val c = ++counter
            if ((c - 1) % 2 == 0) {
                val next = if (c < result.priceList.size) result.priceList[c] else null
                priceList.add(Pair(it, next))
            }
        }

        for (it: Pair<Filter, Filter?> in priceList) {
            val itemView = LayoutInflater
                    .from(activity).inflate(R.layout.view_filter_prices, null)
            val left = itemView.findViewById<View>(R.id.filter_price_left) as TextView
            left.setOnClickListener(this)

            val right = itemView.findViewById<View>(R.id.filter_price_right) as TextView
            right.setOnClickListener(this)

            // Bounds are shown divided by 100. A maximum of 0 or less is shown with the 以上 suffix
            // instead of an upper bound.
            val leftMin = it.first.value1 / 100
            val leftMax = it.first.value2 / 100
            // onClick reads this scaled pair back from the tag.
            left.tag = Pair(leftMin, leftMax)
            left.text = "¥$leftMin" + if (leftMax > 0) " ~ $leftMax" else "以上"

            val it2 = it.second
            if (it2 != null) {
                val rightMin = it2.value1 / 100
                val rightMax = it2.value2 / 100
                right.tag = Pair(rightMin, rightMax)
                right.text = "¥$rightMin" + if (rightMax > 0) " ~ $rightMax" else "以上"
            } else {
                // INVISIBLE rather than GONE, so the lone left cell keeps the same width as in the
                // other rows.
                right.visibility = View.INVISIBLE
            }
            pContainer.addView(itemView)
        }
    }

    override fun mainCode(inflater: LayoutInflater?, group: ViewGroup?, bundle: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_filter_price, group, false)
        fActivity = activity as FilterActivity

        pContainer = view?.findViewById<View>(R.id.filter_price_container) as LinearLayout
        minPrice = view?.findViewById<View>(R.id.filter_edit_left) as EditText
        // For example, a stored keyword of "5000" is shown as 50.
        if (!TextUtils.isEmpty(fActivity.keyword)) {
            minPrice.setText((fActivity.keyword.toInt() / 100).toString())
        }
        maxPrice = view?.findViewById<View>(R.id.filter_edit_right) as EditText
        if (!TextUtils.isEmpty(fActivity.priceValue)) {
            val priceValue = fActivity.priceValue
            // A negative value (the max watcher stores "-1" for an empty field) means there is no
            // maximum, so the field stays blank.
            val setText = if (priceValue.toInt() < 0) "" else (priceValue.toInt() / 100).toString()
            maxPrice.setText(setText)
        }
        val clear = view?.findViewById<View>(R.id.filter_price_clear) as TextView

        minPrice.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // For example, typing 50 stores "5000". If the typed minimum is above the current
            // maximum, the field is reset to "0". That setText runs this watcher again with "0",
            // which also stores "0".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                fActivity.keyword = if (TextUtils.isEmpty(s)) "" else {
                    val price = s.toString().toInt()
                    if (!TextUtils.isEmpty(maxPrice.text.toString()) &&
                            price > maxPrice.text.toString().toInt()) {
                        minPrice.setText("0")
                        "0"
                    } else (price * 100).toString()
                }
            }
        })

        maxPrice.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty maximum stores "-1", the no-upper-bound value that the load code checks
                // for.
                fActivity.priceValue = if (TextUtils.isEmpty(s)) "-1" else {
                    val price = s.toString().toInt()
                    (price * 100).toString()
                }
            }
        })

        clear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                maxPrice.text.clear()
                minPrice.text.clear()
                minPrice.requestFocus()

                // filter returns a new list, so removing items from superParams.filter inside
                // forEach does not change the list being looped over.
                fActivity.superParams.filter.filter { 0 < it.type && it.type < 4 }
                        .forEach { fActivity.superParams.filter.remove(it) }
                // The clear() calls above already ran the watchers, which set "" and "-1". These
                // lines run last, so both values end as "".
                fActivity.keyword = ""
                fActivity.priceValue = ""
            }
        })
        buildPriceRows()
        return view
    }

    override fun updateUI(obj: Any?, code: Int, position: Int) {
    }

    /**
     * The maximum is set before the minimum, so the minimum watcher compares against the new
     * maximum. With an old maximum of 100, tapping 200 ~ 500 sets 500 first, so 200 is not reset
     * to 0.
     */
    override fun onClick(v: View?) {
        val p = v?.tag as Pair<*, *>
        // A maximum of 0 or less clears the field, and its watcher then stores "-1".
        if (p.second.toString().toInt() <= 0) {
            maxPrice.text.clear()
        } else {
            maxPrice.setText(p.second.toString())
        }
        minPrice.setText(p.first.toString())
    }
}
