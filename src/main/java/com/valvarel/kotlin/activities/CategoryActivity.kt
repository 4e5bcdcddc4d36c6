/*
 * Shows a toolbar with back and search actions above a tabbed pager whose pages come from
 * CategoryPagerAdapter. mainCode inflates the layout, wires the buttons and attaches the adapter.
 * It then binds the SmartTabLayout to the pager, so the tab strip reads its titles from that
 * adapter. Tab titles and tab fragments live in two parallel arrays that the adapter reads at the
 * same position.
 */
package com.valvarel.kotlin.activities

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import com.valvarel.R
import com.valvarel.kotlin.fragment.CategoryFragment2
import com.valvarel.ui.base.BaseActivity
import com.ogaclejapan.smarttablayout.SmartTabLayout

class CategoryActivity : BaseActivity() {
    private var selectedIndex: Int = 0

    // 标签标题
    internal val tabTitles = arrayOf<String>("分类")

    /**
     * Must stay the same length as tabTitles, because getCount counts tabTitles while getItem
     * indexes this array with the same position.
     */
    internal val tabFragments = arrayOf<CategoryFragment2>(CategoryFragment2())

    override fun updateUI(obj: Any?, action: Int, arg: Int) {

    }

    override fun mainCode(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_category)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val back = findViewById<View>(R.id.back)
        back?.setOnClickListener { finish() }

        val search = findViewById<View>(R.id.search)
        search?.setOnClickListener {
            go(SearchActivity::class.java)
        }
        // 初始化viewpager
        val tabLayout = findViewById<View>(R.id.category_tab) as SmartTabLayout
        val viewPager = findViewById<View>(R.id.category_pager) as ViewPager
        // The caller may pass the starting page as the "index" extra; without it the first tab is
        // shown.
        selectedIndex = intent.getIntExtra("index", 0)
        // The limit equals the page count, so every page is kept alive while off screen.
        viewPager.offscreenPageLimit = tabTitles.size
        viewPager.adapter = CategoryPagerAdapter(supportFragmentManager)
        //初始化tabLayout
        tabLayout.setViewPager(viewPager)
        //设置默认的选中item
        viewPager.currentItem = selectedIndex
    }

    inner class CategoryPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return tabTitles.size
        }

        override fun getItem(position: Int): Fragment {
            // Hands back the instance already held in tabFragments rather than building a new
            // fragment.
            return tabFragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabTitles[position]
        }
    }
}
