/*
 * Shows order search results by hosting a FollowsFragment whose arguments carry the keyword under
 * "key".
 */
package com.valvarel.ui.purchase;

import android.os.Bundle;

import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.base.BaseFragment;

/**
 * 跟进搜索结果页面
 */

public class FollowsSearchResultActivity extends BaseActivity {

    private String keyword;

    BaseFragment resultFragment;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("搜索结果");
        setContentView(R.layout.activity_follows_search_result);

        // Set by FollowsActivity's search field; it is null if the extra is missing, and it is
        // passed on unchecked.
        keyword = getIntent().getStringExtra("extra_key");
        Bundle args = new Bundle();
        args.putString("key",keyword);

        if (savedInstanceState == null) {
            resultFragment = new FollowsFragment();
            resultFragment.setArguments(args);
            // Added on first creation only; a recreated activity reuses the fragment that the
            // manager restored into the container (below).
            getSupportFragmentManager().beginTransaction().add(R.id.fragment,resultFragment).commitAllowingStateLoss();
        } else {
            // On recreation the fragment comes back with its original arguments, so the keyword
            // read above is not applied to it again.
            resultFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        }
    }


    @Override
    public void updateUI(Object data, int requestHostId, int statusCode) {

    }
}
