/*
 * Shows the logistics for an order, with one pager page per package. onRefresh requests the
 * logistics by waybill id and order id. updateUI builds a fresh PackagePagerAdapter from the
 * reply's package list and shows a notice when not everything has shipped. It hides the tabs when
 * there is at most one package and opens the package the server marked selected.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.result.FindLogisticssResult;
import com.valvarel.ui.fragment.PackageFragment;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.List;

public class DeliveryInfoActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener {
    private int                 waybillId;
    private int                 orderId;
    private TextView            msgView;
    private SmartTabLayout      tabLayout;
    private ViewPager           pager;
    private PackagePagerAdapter pagerAdapter;
    
    @Override
    protected void mainCode(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Without an intent, both ids stay 0 and are sent as 0.
        if (intent != null) {
            waybillId = intent.getIntExtra("req_id", 0);
            orderId = intent.getIntExtra("l_id", 0);
        }
        setTitle("物流信息");
        setContentView(R.layout.activity_delivery_info);
        msgView = (TextView) findViewById(R.id.msg);
        tabLayout = (SmartTabLayout) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        // The single load happens at start; every reply builds the pages anew.
        onRefresh();
    }
    
    @Override
    public void onRefresh() {
        EasyMap map = EasyMap.call().chainPut("waybill_id", waybillId)
                .chainPut("id", orderId);
        RequestSender.getInstance(this).send(HostSet.FIND_LOGISTICSS_FOR_ORDER,
                FindLogisticssResult.class, this, map);
    }
    
    /**
     * Each page is a new PackageFragment that receives its package through the serializable
     * "package" argument. A null list yields zero pages.
     */
    public class PackagePagerAdapter extends FragmentPagerAdapter {
        List<FindLogisticssResult.Package> packages;
        
        public PackagePagerAdapter(FragmentManager fm, List<FindLogisticssResult.Package> packages) {
            super(fm);
            this.packages = packages;
        }
        
        @Override
        public int getCount() {
            return packages == null ? 0 : packages.size();
        }
        
        @Override
        public Fragment getItem(int position) {
            PackageFragment packageFragment = new PackageFragment();
            Bundle args = new Bundle();
            // The pager asks only for positions below getCount, so packages is non-null and
            // position is in range here.
            args.putSerializable("package", packages.get(position));
            packageFragment.setArguments(args);
            return packageFragment;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles count from 1; for example, position 0 becomes 包裹1.
            return "包裹" + (position + 1);
        }
    }
    
    @Override
    public void updateUI(Object data, int tag, int code) {
        
        if (tag == HostSet.FIND_LOGISTICSS_FOR_ORDER.getCode()) {
            if (code == 1) {
                FindLogisticssResult result = (FindLogisticssResult) data;
                
                // bindStatus 2 and 3 show the not-all-shipped notice. Status 1 and any other value
                // hide it.
                switch (result.bindStatus) {
                    case 2:
                    case 3:
                        msgView.setText("您的商品还未全部发货，请耐心等待～");
                        msgView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                    default:
                        msgView.setVisibility(View.GONE);
                        break;
                }
                
                // A new adapter replaces the previous one on every reply, and the tab strip is
                // re-bound to the pager after setAdapter.
                pagerAdapter = new PackagePagerAdapter(
                        getSupportFragmentManager(), result.packageList);
                pager.setAdapter(pagerAdapter);
                tabLayout.setViewPager(pager);
                // Tabs are hidden for a null list or a single package. An empty list still leaves
                // them visible.
                if (result.packageList == null
                        || result.packageList.size() == 1) {
                    tabLayout.setVisibility(View.GONE);
                }
                else {
                    tabLayout.setVisibility(View.VISIBLE);
                }
                
                // Jumps to the first package with selected == 1. If none is marked, the pager
                // stays on the first page, where setAdapter left it.
                for (int i = 0; result.packageList != null && i < result.packageList.size(); i++) {
                    if (result.packageList.get(i).selected == 1) {
                        pager.setCurrentItem(i);
                        break;
                    }
                }
                
            }
            else {
                showTips(data.toString());
            }
        }
        
    }
}
