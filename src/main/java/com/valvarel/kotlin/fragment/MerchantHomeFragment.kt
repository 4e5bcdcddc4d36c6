/*
 * Hosts two tabbed pages, a merchant list and a brand index, in a ViewPager driven by a
 * SmartTabLayout strip. titles and fragments are parallel arrays indexed by page position, so both
 * must change together.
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
import com.valvarel.ui.base.BaseFragment
import com.valvarel.ui.main.MerchantFragment
import com.ogaclejapan.smarttablayout.SmartTabLayout

class MerchantHomeFragment : BaseFragment() {

    val titles = arrayOf("商家", "品牌")

    /**
     * Both pages are created once with this fragment and returned by getItem, so the pager reuses
     * the same instances.
     */
    val fragments = arrayOf<BaseFragment>(MerchantFragment(), BrandIndexFragment.newInstance("品牌"))

    override fun mainCode(inflater: LayoutInflater, container: ViewGroup, bundle: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_home_merchant, container, false)
        val tabLayout = root.findViewById<View>(R.id.category_tab) as SmartTabLayout
        val viewPager = root.findViewById<View>(R.id.category_pager) as ViewPager
        viewPager.run {
            // Keeps every page alive off screen, because the limit equals the page count.
            offscreenPageLimit = titles.size
            adapter = HomePagerAdapter(childFragmentManager)
        }
        // Called after the adapter is set so the strip can build its tabs from the adapter's
        // titles.
        tabLayout.setViewPager(viewPager)
        viewPager.currentItem = 0
        return root
    }

    override fun updateUI(obj: Any?, requestCode: Int, resultCode: Int) {

    }

    inner class HomePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int = titles.size

        override fun getPageTitle(position: Int): CharSequence = titles[position]

        override fun getItem(position: Int): Fragment = fragments[position]
    }

}
