/*
 * Hosts a tab strip over a ViewPager whose single page, titled "分类", is a CategoryFragment2. It
 * hides the back button, and the search view opens SearchActivity. Network responses are ignored.
 */
package com.valvarel.kotlin.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valvarel.R
import com.valvarel.kotlin.activities.SearchActivity
import com.valvarel.ui.base.BaseFragment
import com.ogaclejapan.smarttablayout.SmartTabLayout

class CategoryFragment : BaseFragment() {

    override fun mainCode(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.activity_category, container, false)
        val back = view.findViewById<View>(R.id.back)
        if (back != null) {
            back.visibility = View.GONE
        }

        val searchTv: View? = view.findViewById(R.id.search)
        searchTv?.setOnClickListener { go(SearchActivity::class.java) }

        val tab: SmartTabLayout = view.findViewById<View>(R.id.category_tab) as SmartTabLayout
        val pager: ViewPager = view.findViewById<View>(R.id.category_pager) as ViewPager

        // With a single title this limit keeps every page alive.
        pager.offscreenPageLimit = titles.size
        // titles and pages are property initializers, so they are already set when mainCode runs
        // even though they are declared below it.
        pager.adapter = CategoryPagerAdapter(childFragmentManager)

        // The tab strip builds its tabs from the pager's adapter, so the adapter is set first.
        tab.setViewPager(pager)
        pager.currentItem = 0
        return view
    }

    override fun updateUI(o: Any?, requestCode: Int, responseState: Int) {

    }

    /**
     * titles and pages must stay the same length, because getCount uses titles and getItem indexes
     * pages.
     */
    val titles = arrayOf("分类")
    /**
     * Each page is created once per CategoryFragment, and getItem returns that same instance every
     * time.
     */
    val pages = arrayOf(CategoryFragment2())

    inner class CategoryPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            return titles.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        override fun getItem(position: Int): Fragment {
            return pages[position]
        }
    }
}
