/*
 * Shows a list of packages as swipeable pages, one DeliveryInfoFragment per package, with a tab
 * strip above them. mainCode reads the list from the "content" argument and wires the pager to the
 * tabs. It then decides what is visible: an empty view when there are no packages, the pager alone
 * for a single package, and tabs plus pager otherwise. The page opened first is the first package
 * marked as selected.
 */
package com.valvarel.ui.purchase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvarel.R;
import com.valvarel.model.result.FindLogisticssResult;
import com.valvarel.ui.base.BaseFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.List;

/**
 * 按包裹分页显示物流信息
 */
public class DeliveryPhaseFragment extends BaseFragment {
    private SmartTabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * May be null when the argument is missing; both the adapter and the visibility checks below
     * allow for that.
     */
    private List<FindLogisticssResult.Package> packages;
    private DeliveryPagerAdapter pagerAdapter;

    private View emptyView;

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delivery_phase, null);
        emptyView = view.findViewById(R.id.ll_nothing);
        tabLayout = (SmartTabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        Bundle bundle = getArguments();
        packages = (List<FindLogisticssResult.Package>) bundle.get("content");
        // Uses the child fragment manager because the pages are nested inside this fragment.
        pagerAdapter = new DeliveryPagerAdapter(getChildFragmentManager(), packages);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        if (packages == null || packages.size() == 0) {
            tabLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // A single package needs no tab strip, so only the pager stays visible.
            if (packages.size() == 1) {
                tabLayout.setVisibility(View.GONE);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
            }
            // Opens the first package whose selected equals 1 and stops there; if none is marked,
            // the pager stays on page 0.
            for (int i = 0; i < packages.size(); i++) {
                if (packages.get(i).selected == 1) {
                    viewPager.setCurrentItem(i);
                    break;
                }
            }
        }
        return view;
    }

    @Override
    public void updateUI(Object object, int requestCode, int errorCode) {

    }


    public class DeliveryPagerAdapter extends FragmentPagerAdapter {
        List<FindLogisticssResult.Package> packages;

        public DeliveryPagerAdapter(FragmentManager fm, List<FindLogisticssResult.Package> packages) {
            super(fm);
            this.packages = packages;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages, so the adapter can be attached before the empty
            // check runs.
            return packages == null ? 0 : packages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its own package through the "package" argument, which
            // DeliveryInfoFragment reads in mainCode.
            DeliveryInfoFragment deliveryInfoFragment = new DeliveryInfoFragment();
            Bundle bundle = new Bundle();
            FindLogisticssResult.Package pak = packages.get(position);
            bundle.putSerializable("package", pak);
            deliveryInfoFragment.setArguments(bundle);
            return deliveryInfoFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles count from 1, so position 0 shows "包裹1".
            return "包裹" + (position + 1);
        }
    }
}
