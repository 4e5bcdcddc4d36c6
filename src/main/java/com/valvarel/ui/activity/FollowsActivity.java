/*
 * Shows the user's orders in four tabs that filter by order status, each tab backed by an
 * OrderListFragment. mainCode reads the starting tab from the intent, creates the fragments and
 * calls setupViewPager, which attaches the pager and tab strip and opens that tab. updateUI fills
 * a count badge on the first tab from an order-count response. onActivityResult reloads the
 * visible tab when a child screen returns RESULT_OK.
 */
package com.valvarel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.ui.fragment.OrderListFragment;
import com.valvarel.util.ResultCode;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class FollowsActivity extends BaseActivity {
    public SmartTabLayout tabLayout;
    private ViewPager viewPager;
    OrderListFragment[] fragments;
    /**
     * Each title's index matches the status code at the same index in statuses and the fragment at
     * that index in fragments.
     */
    private final String[] titles = new String[]{"待付款", "进行中", "已完成", "全部订单"};
    /**
     * Status codes given to each tab's fragment; -1 goes with the all-orders tab.
     */
    final int[] statuses = new int[]{1, 2, 4, -1};
    /**
     * Taken from the "extra_index" intent extra, and 0 when that extra is absent.
     */
    private int initialIndex = 0;

    public class FollowsPagerAdapter extends FragmentStatePagerAdapter {

        public FollowsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragments made in mainCode, so they must exist before the adapter is
            // attached.
            return fragments[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    private void setupViewPager() {
        tabLayout = (SmartTabLayout) findViewById(R.id.follows_tab);
        viewPager = (ViewPager) findViewById(R.id.follows_pager);
        // A limit of 4 keeps every tab's fragment alive.
        viewPager.setOffscreenPageLimit(statuses.length);
        viewPager.setAdapter(new FollowsPagerAdapter(getSupportFragmentManager()));
        tabLayout.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new OrderPageChangeListener(this));

        // ViewPager reports no page selection when asked to show the page it is already on, so tab
        // 0 has its status set directly here. Other indexes change page on the next line.
        if (initialIndex == 0) {
            fragments[initialIndex].setOrderStatus(statuses[initialIndex]);
        }
        viewPager.setCurrentItem(initialIndex);
    }

    public void requestOrderCount() {
        RequestSender.with(this).send(HostSet.FIND_MY_ORDERS_COUNT, EasyMap.class, this, new Object[]{EasyMap.call()});
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_follows);
        setTitle("我的订单");
        Intent i = getIntent();
        if(null != i){
            initialIndex = i.getIntExtra("extra_index",0);
        }
        fragments = new OrderListFragment[titles.length];
        // Built before setupViewPager because the adapter and the status call there both read this
        // array.
        for (int i1 = 0; i1 < titles.length; i1++) {
            fragments[i1] = new OrderListFragment();
        }
        setupViewPager();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any request code counts here. Only the fragment on screen is reloaded, by setting its
        // status again.
        if (resultCode == Activity.RESULT_OK) {
            fragments[viewPager.getCurrentItem()].setOrderStatus(statuses[viewPager.getCurrentItem()]);
        }
    }

    @Override
    public void updateUI(Object obj, int requestCode, int resultCode) {
        if (requestCode == HostSet.FIND_MY_ORDERS_COUNT.getCode()) {
            if (resultCode == ResultCode.SUCCESS) {
                EasyMap result = (EasyMap) obj;
                // The counts sit under a nested "count" map, and a missing key reads as 0.
                result = result.getMap("count");
                int counts[] = new int[titles.length];
                counts[0] = result.getInt("wait_pay_count", 0);
                counts[1] = result.getInt("under_way_count", 0);
                counts[2] = result.getInt("finish_count", 0);
                counts[3] = result.getInt("total_count", 0);
                for (int i = 0; i < titles.length; i++) {
                    // getTabAt needs the tabs that setViewPager created in setupViewPager.
                    TextView textView = (TextView) tabLayout.getTabAt(i).findViewById(R.id.follows_tab_unread);
                    // Only the first tab shows a badge. For example, a wait_pay_count of 3 shows
                    // "3" on it, while a finish_count of 5 stays hidden.
                    if (counts[i] > 0 && i == 0) {
                        textView.setText(String.valueOf(counts[i]));
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
