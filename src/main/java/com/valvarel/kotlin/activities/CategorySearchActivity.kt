/*
 * Hosts a SearchSuggestFragment below a search box and forwards the typed text to it. The text
 * watcher throttles input: the first edit opens a 500 ms window, and later edits only update
 * keyword. When the window closes, the latest trimmed keyword is searched if it is not empty.
 */
package com.valvarel.kotlin.activities

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.valvarel.R
import com.valvarel.kotlin.fragment.SearchSuggestFragment
import com.valvarel.ui.base.BaseActivity

class CategorySearchActivity : BaseActivity() {
    var keyword = ""
    /**
     * True while no delayed search is pending; it is cleared when one is scheduled and set again
     * when that search runs.
     */
    var isSearching = true
    val resultFragment = SearchSuggestFragment()

    private val searchWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            keyword = s.toString().trim()
            if (isSearching) {
                isSearching = false
                // For example, typing "a" and then "ab" 200 ms later gives one search for "ab" at
                // 500 ms; clearing the box before then gives none.
                Handler().postDelayed(Runnable {
                    isSearching = true
                    if (!TextUtils.isEmpty(keyword)) {
                        resultFragment.searchKeyword(keyword)
                    }
                }, 500)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    }

    override fun mainCode(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_category_search)
        supportFragmentManager.beginTransaction().replace(R.id.container, resultFragment).commit()
        val searchCancel = findViewById<View>(R.id.search_cancel)
        searchCancel?.setOnClickListener { finish() }

        val searchKey = findViewById<View>(R.id.search_key) as EditText
        searchKey.addTextChangedListener(searchWatcher)
    }

    override fun updateUI(obj: Any?, action: Int, arg: Int) {

    }
}
