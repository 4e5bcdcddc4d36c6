/*
 * Hosts a two-tab screen with an index tab for everyone, plus a "my" tab and a post button that
 * appear only when the stored share authority value is 2 or 3. mainCode parses that authority from
 * shared preferences and sets which views are visible. It then either reuses fragments restored
 * under the tags "index" and "my", or creates the index fragment: a WebFragment when the authority
 * supplies a discover URL, a ShareIndexFragment otherwise. Tab clicks update selectedTab, and
 * switchTab swaps the highlight and which fragment is shown; the my fragment is created the first
 * time its tab opens.
 */
package com.valvarel.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.kotlin.activities.PublishActivity;
import com.valvarel.model.Authority;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.WebFragment;
import com.valvarel.util.base.JsonUtils;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.view.LoginPromptPopup;

public class BuyShareListActivity extends BaseActivity {

    /**
     * Typed as BaseFragment because it holds either a WebFragment or a ShareIndexFragment.
     */
    private BaseFragment indexFragment;
    /**
     * Stays null until the my tab is first opened, unless the fragment manager restored it.
     */
    private MyBuyShareFragment myFragment;

    /**
     * 0 is the index tab and 1 the my tab; it is also the index into tabViews.
     */
    private int selectedTab = 0;
    private TextView[] tabViews = new TextView[2];

    /**
     * Null when nothing is stored or parsing yields null, which is treated the same as having no
     * share permission.
     */
    private Authority authority;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        hideActionbar();
        setContentView(R.layout.activity_buy_share);
        findViewById(R.id.image_back).setOnClickListener(this);
        tabViews[0] = (TextView) findViewById(R.id.txt_index);
        tabViews[0].setOnClickListener(this);
        // Starts selected to match selectedTab being 0.
        tabViews[0].setSelected(true);
        tabViews[1] = (TextView) findViewById(R.id.txt_my);
        // 判断权限
        String share = SharedPrefs.getShareAuthority(BuyShareListActivity.this);
        if (!TextUtils.isEmpty(share)) {
            authority = JsonUtils.fromJson(share, Authority.class);
        }
        // Only share values 2 and 3 unlock posting. Otherwise the post button and my tab are
        // hidden and get no click listeners, so onClick never sees them, and the index tab loses
        // its underline because there is no other tab to contrast with.
        if (authority == null || (authority.share != 2 && authority.share != 3)) {
            findViewById(R.id.image_post).setVisibility(View.GONE);
            tabViews[0].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            tabViews[1].setVisibility(View.GONE);
        } else {
            findViewById(R.id.image_post).setOnClickListener(this);
            tabViews[1].setOnClickListener(this);
        }
        // 加载fragment
        indexFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("index");
        myFragment = (MyBuyShareFragment) getSupportFragmentManager().findFragmentByTag("my");
        // A fragment found by tag means the activity was recreated and the fragment manager
        // already holds it; adding another would stack a duplicate.
        boolean restored = indexFragment != null;
        if (restored) {
            // selectedTab is back to 0 after recreation, so a restored my fragment is hidden to
            // keep the visible fragment in step with the tab state.
            if (myFragment != null) {
                getSupportFragmentManager().beginTransaction().hide(myFragment).show(indexFragment).commit();
            }
        } else if (authority != null && !TextUtils.isEmpty(authority.discoverTargetUrl)) {
            indexFragment = new WebFragment();
            Bundle data = new Bundle();
            data.putString("url", authority.discoverTargetUrl);
            indexFragment.setArguments(data);
        } else {
            indexFragment = new ShareIndexFragment();
        }
        // New fragments are added under the tag "index" so a later recreation finds them through
        // findFragmentByTag.
        if (!restored) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, indexFragment, "index").show(indexFragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used when opening PublishActivity; the list is refreshed only
        // while the my tab is the one on screen.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (selectedTab == 1) {
                myFragment.onPullRefresh();
            }
        }
    }

    @Override
    public void updateUI(Object obj, int requestCode, int what) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.txt_index:
                // Clicking the tab that is already active does nothing.
                if (selectedTab != 0) {
                    selectedTab = 0;
                    switchTab();
                }
                break;
            case R.id.txt_my:
                // The my tab needs a logged-in user; without one, a login prompt pops up at the
                // bottom of the fragment container instead.
                if (getCurrentUser() != null) {
                    if (selectedTab != 1) {
                        selectedTab = 1;
                        // Created once and added under the tag "my" before switchTab runs, so the
                        // show call has a fragment to show.
                        if (myFragment == null) {
                            myFragment = new MyBuyShareFragment();
                            getSupportFragmentManager().beginTransaction().add(R.id.fragment, myFragment, "my").commit();
                        }
                        switchTab();
                    }
                } else {
                    LoginPromptPopup popup = new LoginPromptPopup(this);
                    popup.showAtLocation((View) findViewById(R.id.fragment), Gravity.BOTTOM, 0, 0);
                }
                break;
            case R.id.image_post:
                if (getCurrentUser() != null) {
                    Intent intent = new Intent(this, PublishActivity.class);
                    startActivityForResult(intent, 1);
                } else {
                    LoginPromptPopup popup = new LoginPromptPopup(this);
                    popup.showAtLocation((View) findViewById(R.id.fragment), Gravity.BOTTOM, 0, 0);
                }
                break;
        }
    }

    /**
     * Highlights the selected tab with the underline drawable and clears the other. In one
     * transaction it hides the other fragment and shows the selected one, so both fragments must
     * already exist.
     */
    private void switchTab() {
        tabViews[selectedTab].setSelected(true);
        tabViews[selectedTab].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.tab_line);
        if (selectedTab == 0) {
            tabViews[1].setSelected(false);
            tabViews[1].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            getSupportFragmentManager().beginTransaction().hide(myFragment).show(indexFragment).commit();
        } else {
            tabViews[0].setSelected(false);
            tabViews[0].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            getSupportFragmentManager().beginTransaction().hide(indexFragment).show(myFragment).commit();
        }
    }

}
