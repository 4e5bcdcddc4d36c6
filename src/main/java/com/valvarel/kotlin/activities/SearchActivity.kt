/*
 * Runs a two-mode product search screen: an input mode with the text field and a
 * history/suggestion fragment, and a result mode with keyword chips, a filter button and a result
 * fragment. Typed or submitted text becomes a SearchParamVO, and setSearchParam is the single
 * entry that stores it, refreshes the chips and filter button, switches to result mode and starts
 * the search. Chip taps, the filter screen's result and the intent extra all feed back through
 * setSearchParam. setSearchMode toggles both fragments and the keyboard, and all of it assumes
 * mainCode has bound the lateinit views first.
 */
package com.valvarel.kotlin.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valvarel.R
import com.valvarel.kotlin.fragment.SearchHistoryFragment
import com.valvarel.kotlin.fragment.SearchResultFragment
import com.valvarel.model.SearchFilter
import com.valvarel.model.result.SearchParamVO
import com.valvarel.model.result.SearchResult
import com.valvarel.ui.base.BaseActivity
import com.valvarel.ui.common.JumpActivity
import com.valvarel.util.AppConfig
import com.valvarel.util.SearchHistoryDao

class SearchActivity : BaseActivity() {

    /**
     * Current query; null means no search has run yet, which makes cancel close the screen instead
     * of returning to results.
     */
    private var searchParam: SearchParamVO? = null
    /**
     * Last result handed in through setSearchResult; the filter button needs it before it can open
     * FilterActivity.
     */
    private var searchResult: SearchResult? = null
    private val suggestFragment = SearchHistoryFragment()
    private val resultFragment = SearchResultFragment()
    var searchText = ""
    /**
     * Throttle gate shared by the watcher and its delayed task; while false, further edits only
     * update searchText.
     */
    private var textChangeEnabled = true

    lateinit var keywords: View
    lateinit var back: View
    lateinit var searchKey: EditText
    lateinit var cancel: View
    lateinit var filter: View

    lateinit var keyContainer: LinearLayout

    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            searchText = editable.toString().trim()
            if (suggestFragment.isVisible) {
                val swipeRefresh = suggestFragment.swipeRefresh
                swipeRefresh.visibility = if (searchText.isEmpty()) View.GONE else View.VISIBLE
                if (isTextChangeEnabled()) {
                    // Only the first edit in each 500 ms window posts a lookup. The posted task
                    // reads searchText when it fires, so typing "a", "ab", "abc" within the window
                    // sends only "abc".
                    textChangeEnabled = false
                    // throttle keyword suggestions while typing
                    Handler().postDelayed({
                        textChangeEnabled = true
                        if (!TextUtils.isEmpty(searchText)) {
                            suggestFragment.searchKeyword(searchText)
                        }
                    }, 500)
                }
            }
        }

        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
    }


    /**
     * The tag holds the chip's filter position in the param's list, set in refreshKeywords. Passing the same param object back
     * rebuilds the chips and runs the search again.
     */
    private val filterClickListener = View.OnClickListener { view ->
        searchParam?.filter?.removeAt(view.tag as Int)
        setSearchParam(getSearchParam())
    }

    /**
     * True shows result mode and false shows input mode. Fragments are swapped, and the keyboard
     * hidden or shown, only when the target fragment is hidden, so repeated calls in the same mode
     * do nothing beyond setting view visibility.
     */
    private fun setSearchMode(mode: Boolean) {
        if (mode) {
            back.visibility = View.VISIBLE
            filter.visibility = View.VISIBLE
            keywords.visibility = View.VISIBLE
            cancel.visibility = View.GONE
            searchKey.visibility = View.GONE

            if (resultFragment.isHidden) {
                supportFragmentManager.beginTransaction().hide(suggestFragment).show(resultFragment).commitAllowingStateLoss()
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(searchKey.windowToken, 0)
            }
        } else {
            back.visibility = View.GONE
            filter.visibility = View.GONE
            keywords.visibility = View.GONE
            cancel.visibility = View.VISIBLE
            searchKey.visibility = View.VISIBLE

            if (suggestFragment.isHidden) {
                // Focus has to land on the field before showSoftInput below, which acts on the
                // focused view.
                searchKey.requestFocus()
                val swipeRefresh = suggestFragment.swipeRefresh
                swipeRefresh.visibility = View.GONE
                supportFragmentManager.beginTransaction().hide(resultFragment).show(suggestFragment).commitAllowingStateLoss()
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(searchKey, 0)
            }
        }
    }

    /**
     * With an active query, cancel restores its text and chips and goes back to the results,
     * discarding whatever was typed. Without one, the activity finishes.
     */
    private fun handleCancel(){
        if(searchParam != null){
            refreshKeywords()
            setSearchMode(true)
        }else{
            finish()
        }
    }

    fun getSearchParam(): SearchParamVO? {
        return searchParam
    }

    /**
     * A null argument is ignored, which lets onActivityResult pass an absent extra straight
     * through. The search request is issued last, after the UI already reflects the new param.
     */
    fun setSearchParam(searchParamVO: SearchParamVO?) {
        if(searchParamVO != null){
            searchParam = searchParamVO
            updateFilterState()
            refreshKeywords()

            if (suggestFragment.isVisible) {
                setSearchMode(true)
            }

            resultFragment.search(searchParamVO)
        }
    }

    fun setSearchResult(result: SearchResult?) {
        searchResult = result
    }

    fun isTextChangeEnabled(): Boolean {
        return textChangeEnabled
    }

    fun setTextChangeEnabled(textChangeEnabled: Boolean) {
        this.textChangeEnabled = textChangeEnabled
    }

    fun getSuggestFragment(): SearchHistoryFragment {
        return suggestFragment
    }

    /**
     * Each space-separated word becomes one filter of type -1 (TYPE_NONE), so "red shoes" yields
     * two filters, "red" and "shoes". The key field is left unset.
     */
    fun buildSearchParam(key:String):SearchParamVO{
        val vo = SearchParamVO()
        vo.filter = java.util.ArrayList();
        for (str in key.trim().split(" ")) {
            val filter = SearchFilter();
            filter.type = -1;
            filter.value = str;
            vo.filter.add(filter);
        }

        return vo;
    }

    /**
     * The filter button is marked selected only when some filter has a type other than none, price
     * or default, such as keyword, brand or category. Queries from buildSearchParam therefore
     * leave it unselected.
     */
    fun updateFilterState() {
        var clickable = false

        searchParam?.let {
            var filters: List<SearchFilter> = it.filter ?: return@let

            filters = filters.filter { it.type != TYPE_NONE && it.type != TYPE_PRICE && it.type != TYPE_DEFAULT }
            clickable = filters.isNotEmpty()
        }

        filter.isSelected = clickable
    }

    /**
     * Category filters get no chip. Each chip's tag is the filter's index in the full list, so for
     * [keyword A, category B, brand C] the chips are A (tag 0) and C (tag 2), and a tap removes
     * the right entry.
     */
    fun refreshKeywords() {
        searchParam?.let {
            searchKey.setText(searchParam?.key)
        }
        // Chips are always rebuilt from scratch, so an absent param or filter list leaves the
        // container empty.
        keyContainer.removeAllViews()

        searchParam?.let { it ->
            val filters = it.filter?.filter { it.type != TYPE_CATEGORY } ?: return@let

            for (filter in filters) {
                val view = layoutInflater.inflate(R.layout.view_search_keywords, null) as TextView
                view.text = filter.value
                view.tag = it.filter.indexOf(filter)
                view.setOnClickListener(filterClickListener)

                keyContainer.addView(view)
            }
        }
    }

    override fun mainCode(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_search)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        keyContainer = findViewById<View>(R.id.search_keywords_container) as LinearLayout
        keyContainer.setOnClickListener(this)

        keywords = findViewById(R.id.search_keywords)!!

        back = findViewById<View>(R.id.search_back) as ImageView
        back.setOnClickListener(this)

        searchKey = findViewById<View>(R.id.search_key) as EditText

        // Fallback hint, replaced when the app config supplies a non-empty display key.
        var hint = "搜索你想要的商品"
        if (AppConfig.config != null && AppConfig.config.defaultSearchTerm != null
                && !TextUtils.isEmpty(AppConfig.config.defaultSearchTerm.displayKey)) {
            hint = AppConfig.config.defaultSearchTerm.displayKey
        }
        searchKey.hint = hint

        cancel = findViewById<View>(R.id.search_cancel) as TextView
        cancel.setOnClickListener(this)

        filter = findViewById(R.id.search_filter)!!
        filter.setOnClickListener(this)

        // Handles the keyboard search action or Enter. Non-empty text is saved to history and
        // searched. Empty text opens the default term's target URL if one exists, otherwise it
        // searches the default term's real key. Either key action is consumed even when nothing
        // happens.
        searchKey.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER)) {
                val key = textView.text.toString().trim()
                if (!TextUtils.isEmpty(key)) {
                    SearchHistoryDao(this@SearchActivity).addHistory(key)
                    setSearchParam(buildSearchParam(key))
                } else if(AppConfig.config != null
                        && AppConfig.config.defaultSearchTerm != null
                        && !TextUtils.isEmpty(AppConfig.config.defaultSearchTerm.targetUrl)){
                    val intent = Intent(this@SearchActivity, JumpActivity::class.java)
                            .putExtra(JumpActivity.TARGET_KEY,
                                    AppConfig.config.defaultSearchTerm.targetUrl)
                    go(intent)
                }else if(AppConfig.config != null
                        && AppConfig.config.defaultSearchTerm != null
                        && !TextUtils.isEmpty(AppConfig.config.defaultSearchTerm.realKey)){
                    SearchHistoryDao(this@SearchActivity).addHistory(AppConfig.config.defaultSearchTerm.realKey)
                    setSearchParam(buildSearchParam(AppConfig.config.defaultSearchTerm.realKey))
                }
                true
            } else {
                false
            }
        }
        searchKey.addTextChangedListener(textWatcher)

        // Both fragments are attached hidden, and the delayed mode switch below chooses which one
        // to show.
        supportFragmentManager.beginTransaction()
                .add(R.id.search_container, suggestFragment)
                .add(R.id.search_container, resultFragment)
                .hide(suggestFragment)
                .hide(resultFragment)
                .commit()

        // intent search param delay
        val intentParam = intent.getParcelableExtra<SearchParamVO>("key")
        // After 200 ms, input mode is shown without an intent param and result mode with one, and
        // that param is then searched.
        Handler().postDelayed({
            setSearchMode(intentParam != null)
            if (intentParam != null) {
                setSearchParam(intentParam)
            }
        }, 200)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 0 matches the FilterActivity launch in onClick, and result code 1 carries
        // the edited params under "r_params".
        if (requestCode == 0 && resultCode == 1) {
            val filter = data?.getParcelableExtra<SearchParamVO>("r_params")
            setSearchParam(filter)
        }
    }

    override fun updateUI(what: Any?, arg1: Int, arg2: Int) {

    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.search_cancel -> handleCancel()
            R.id.search_back -> finish()
            R.id.search_filter -> {
                val param = searchParam
                val result = searchResult
                // FilterActivity opens only after a result has arrived and the current query has
                // at least one filter.
                if (result!= null && param != null && param.filter.size > 0) {
                    try {
                        startActivityForResult(
                                Intent(this, FilterActivity::class.java)
                                        .putExtra(FilterActivity.listDataKey, result)
                                        .putExtra(FilterActivity.paramsKey, param),
                                0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Tapping the chip area returns to input mode with the cursor at the end of the
            // restored text and reloads hot words.
            R.id.search_keywords_container -> {
                setSearchMode(false)
                Selection.setSelection(searchKey.text as Spannable, searchKey.text.length)
                suggestFragment.loadHotWords()
            }
        }
    }

    companion object {
        /**
         * Filter type codes compared against SearchFilter.type. TYPE_NONE (-1) is the type
         * buildSearchParam assigns to typed words.
         */
        @JvmField val TYPE_DEFAULT = 0
        @JvmField val TYPE_KEYWORD = 1
        @JvmField val TYPE_BRAND = 2
        @JvmField val TYPE_CATEGORY = 3
        @JvmField val TYPE_PRICE = 4
        @JvmField val TYPE_NONE = -1
        @JvmField var KEY = "key"
    }
}
