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

        // The keyword is passed to FollowsFragment under the "key" argument.
        keyword = getIntent().getStringExtra("extra_key");
        Bundle args = new Bundle();
        args.putString("key",keyword);

        resultFragment = new FollowsFragment();
        resultFragment.setArguments(args);
        // Allows state loss, so this add still goes through if state has already been saved,
        // though it may not survive restoration.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment,resultFragment).commitAllowingStateLoss();
    }


    @Override
    public void updateUI(Object data, int requestHostId, int statusCode) {

    }
}
