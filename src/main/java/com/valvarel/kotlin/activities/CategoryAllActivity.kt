/*
 * Shows a brand index fragment under a title taken from the "title" extra, with a search button
 * that opens CategorySearchActivity.
 */
package com.valvarel.kotlin.activities

import android.os.Bundle
import android.view.View
import com.valvarel.R
import com.valvarel.kotlin.fragment.BrandIndexFragment
import com.valvarel.kotlin.util.findView
import com.valvarel.ui.base.BaseActivity

class CategoryAllActivity : BaseActivity() {
    override fun mainCode(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_category_all)
        val title = intent.getStringExtra("title")
        // When the passed title is the literal "热门品牌", "全部品牌" is shown instead; any other value is
        // shown as passed.
        setTitle(if ("热门品牌" == title) "全部品牌" else intent.getStringExtra("title"))

        val search = findView<View>(R.id.search)
        search.setOnClickListener { go(CategorySearchActivity::class.java) }

        supportFragmentManager.beginTransaction().replace(R.id.fragment, BrandIndexFragment.newInstance("品牌")).commit()
    }

    override fun updateUI(obj: Any?, action: Int, arg: Int) {

    }
}
