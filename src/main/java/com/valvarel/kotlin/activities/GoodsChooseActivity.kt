/*
 * Shows three pager tabs of GoodsChooseFragment pages, built with indexes 0 to 2, with the tab
 * strip bound to the pager. The next button returns selectedGoods under "goods" with RESULT_OK,
 * while back finishes without a result.
 */
package com.valvarel.kotlin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.View
import com.valvarel.R
import com.valvarel.kotlin.fragment.GoodsChooseFragment
import com.valvarel.model.Product
import com.valvarel.ui.base.BaseActivity
import com.ogaclejapan.smarttablayout.SmartTabLayout

public class GoodsChooseActivity : BaseActivity() {

    val tabNames = arrayOf("购买记录", "购物车", "收藏")

    val tabFragments = arrayOf(
            GoodsChooseFragment.newInstance(0),
            GoodsChooseFragment.newInstance(1),
            GoodsChooseFragment.newInstance(2))
    /**
     * Whatever the list holds when next is pressed is returned; nothing in this class adds to it.
     */
    val selectedGoods = arrayListOf<Product>()

    override fun mainCode(paramBundle: Bundle?) {
        setContentView(R.layout.activity_goods_choose)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        findViewById<View>(R.id.back)?.setOnClickListener { finish() }
        findViewById<View>(R.id.next)?.setOnClickListener {
            val intent = Intent()
            intent.putExtra("goods", selectedGoods)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        val tab = findViewById<View>(R.id.goods_choose_tab) as SmartTabLayout
        val vp = findViewById<View>(R.id.pager) as ViewPager
        // A limit equal to the tab count keeps every page alive while swiping, so pages are not
        // rebuilt.
        vp.setOffscreenPageLimit(tabNames.size)
        vp.setAdapter(GoodsPagerAdapter(supportFragmentManager))
        tab.setViewPager(vp)
        vp.setCurrentItem(0)
    }

    override fun updateUI(data: Any?, status: Int, paramsInt: Int) {

    }

    /**
     * Serves the prebuilt fragments by position, and the page titles are what SmartTabLayout shows
     * as tab labels.
     */
    inner class GoodsPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getCount(): Int {
            return tabNames.size
        }

        override fun getItem(position: Int): Fragment {
            return tabFragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabNames[position]
        }
    }
}
