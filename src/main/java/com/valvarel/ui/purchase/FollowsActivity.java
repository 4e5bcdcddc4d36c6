/*
 * Lists the user's orders in four tabs (pending payment, in progress, completed, all). Each tab is
 * a FollowsFragment in a ViewPager, and selecting a tab calls setStatusFilter with the status code
 * at the same index. The search icon switches the header into a keyword field, and submitting a
 * non-empty keyword opens FollowsSearchResultActivity. A separate count request puts a badge on
 * the first tab only. A RESULT_OK from a started activity reloads the current tab by reapplying
 * its filter.
 */
package com.valvarel.ui.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class FollowsActivity extends BaseActivity {

    private EditText keywordEdit;
    private ImageView searchButton;
    private TextView cancelView, titleView;

    private final String[] tabTitles = new String[]{"待付款", "进行中", "已完成", "全部订单"};
    /**
     * Parallel to tabTitles by index: "已完成" at index 2 uses status 4, and -1 marks the all-orders
     * tab.
     */
    private final int[] tabStatuses = new int[]{1, 2, 4, -1};

    public SmartTabLayout tabLayout;
    private FollowsFragment[] fragments;

    private ViewPager viewPager;
    /**
     * The tab opened first, taken from "extra_index" and defaulting to 0; it must be between 0 and
     * 3 because it indexes fragments and tabStatuses.
     */
    private int initialIndex = 0;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        hideActionbar();
        setContentView(R.layout.activity_follows);

        Intent intent = getIntent();
        if (intent != null) {
            initialIndex = intent.getIntExtra("extra_index", 0);
        }
        // One fragment per tab is created up front and handed out by the adapter; the adapter records
        // the instance it actually attaches, so every filter and refresh call reaches the one on screen.
        fragments = new FollowsFragment[tabTitles.length];
        for (int i = 0; i < tabTitles.length; ++i)
            fragments[i] = new FollowsFragment();

        //初始化view
        initViews();
    }

    private void initViews() {
        cancelView = (TextView) findViewById(R.id.txt_cancel);
        cancelView.setOnClickListener(this);
        keywordEdit = (EditText) findViewById(R.id.edit_value);
        titleView = (TextView) findViewById(R.id.title);
        findViewById(R.id.back).setOnClickListener(this);
        searchButton = (ImageView) findViewById(R.id.search);
        searchButton.setOnClickListener(this);
        tabLayout = (SmartTabLayout) findViewById(R.id.follows_tab);
        viewPager = (ViewPager) findViewById(R.id.follows_pager);
        // The limit equals the page count, so the pager keeps every tab's fragment alive and a
        // filtered tab is not torn down when the user moves away.
        viewPager.setOffscreenPageLimit(tabStatuses.length);
        viewPager.setAdapter(new OrdersPagerAdapter(getSupportFragmentManager()));
        tabLayout.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each selection reapplies the filter, so revisiting a tab reloads it with the
                // same status code.
                fragments[position].setStatusFilter(tabStatuses[position]);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // 如果是待付款页面，直接刷新一下数据
        // 其他页面在onPageSelected里面刷新
        if (initialIndex == 0)
            fragments[initialIndex].setStatusFilter(tabStatuses[initialIndex]);
        // For index 0, setCurrentItem on the page that is already current does not fire
        // onPageSelected, which is why the filter is applied by hand just above.
        viewPager.setCurrentItem(initialIndex);

        keywordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The keyword is trimmed; an empty or whitespace-only entry shows a tip and
                    // does not start a search.
                    String key = v.getText().toString().trim();
                    if (TextUtils.isEmpty(key)) {
                        showTips("请输入商品名称或订单号");
                    } else {
                        Intent intent = new Intent(FollowsActivity.this, FollowsSearchResultActivity.class);
                        intent.putExtra("extra_key", key);
                        go(intent);
                        // After the results screen is launched, the header drops back to title
                        // mode and the keyboard is hidden.
                        searchMode = 0;
                        updateSearchMode();
                    }
                    return true;
                }
                return false;
            }
        });
        // The first call, with searchMode 0, hides the keyword field and the cancel text until the
        // search icon is tapped.
        updateSearchMode();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // The current pager position picks both the fragment and its status code, so only the
            // visible tab reloads.
            fragments[viewPager.getCurrentItem()].setStatusFilter(tabStatuses[viewPager.getCurrentItem()]);
        }
    }

    /**
     * 0 shows the title and search icon; 1 shows the keyword field, the cancel text and the
     * keyboard.
     */
    private int searchMode = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.search:
                searchMode = 1;
                updateSearchMode();
                break;
            case R.id.txt_cancel:
                searchMode = 0;
                updateSearchMode();
                break;
        }
    }

    private void updateSearchMode() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (searchMode == 1) {
            // The field is cleared each time search opens, so an earlier keyword is not kept.
            keywordEdit.setText("");
            keywordEdit.setVisibility(View.VISIBLE);
            keywordEdit.requestFocus();
            imm.showSoftInput(keywordEdit, InputMethodManager.SHOW_FORCED);
            cancelView.setVisibility(View.VISIBLE);

            titleView.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
        } else {
            imm.hideSoftInputFromWindow(keywordEdit.getWindowToken(), 0);
            keywordEdit.setVisibility(View.GONE);
            cancelView.setVisibility(View.GONE);

            titleView.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends an empty parameter map; the reply is handled by the FIND_MY_ORDERS_COUNT branch of
     * updateUI.
     */
    public void loadOrderCounts() {
        EasyMap map = EasyMap.call();
        RequestManager.getInstance(this).request(HostSet.FIND_MY_ORDERS_COUNT, EasyMap.class, this, map);
    }

    @Override
    public void updateUI(Object data, int requestHostId, int statusCode) {
        if (requestHostId == HostSet.FIND_MY_ORDERS_COUNT.getCode()) {
            if (statusCode == 1) {
                EasyMap orderCounts = ((EasyMap) data).getMap("count");
                // The array follows tab order. Only index 0 can get a badge: with wait_pay_count
                // 3, the first tab shows "3", while the other tabs' badges stay hidden whatever
                // their counts.
                int[] ds = new int[4];
                ds[0] = orderCounts.getInt("wait_pay_count", 0);
                ds[1] = orderCounts.getInt("under_way_count", 0);
                ds[2] = orderCounts.getInt("finish_count", 0);
                ds[3] = orderCounts.getInt("total_count", 0);
                for (int i = 0; i < tabTitles.length; i++) {
                    // Expects each tab view to contain a follows_tab_unread TextView.
                    TextView unreadView = (TextView) tabLayout.getTabAt(i).findViewById(R.id.follows_tab_unread);
                    if (ds[i] > 0 && i==0) {
                        unreadView.setText(String.valueOf(ds[i]));
                        unreadView.setVisibility(View.VISIBLE);
                    } else {
                        unreadView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }


    /**
     * Serves the prebuilt fragments by position and records whichever instance the manager
     * actually attaches.
     */
    public class OrdersPagerAdapter extends FragmentStatePagerAdapter {

        public OrdersPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // When the manager restores a saved fragment, the instance it returns can differ from
            // the one getItem would give; storing it keeps later setStatusFilter calls aimed at
            // the attached fragment.
            FollowsFragment fragment = (FollowsFragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

}
