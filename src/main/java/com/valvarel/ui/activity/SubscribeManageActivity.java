/*
 * Switches between a category fragment and a subscription-settings fragment inside frame_content,
 * using two tab labels. Both fragments are added once under fixed tags, and one is always hidden.
 * After recreation they are found again by tag instead of being added twice. The selected state of
 * the tab TextViews records which fragment is showing.
 */
package com.valvarel.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.ui.fragment.BaseFragment;
import com.valvarel.ui.fragment.CategoryFragment;
import com.valvarel.ui.fragment.SubscribeSettingFragment;

public class SubscribeManageActivity extends BaseActivity {
    private TextView manageTab;
    private TextView settingTab;
    private BaseFragment categoryFragment;
    private BaseFragment settingFragment;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("订阅管理");
        setContentView(R.layout.activity_subscribe_manage);
        manageTab = (TextView) findViewById(R.id.txt_manage);
        manageTab.setOnClickListener(this);
        settingTab = (TextView) findViewById(R.id.txt_setting);
        settingTab.setOnClickListener(this);

        // The manage tab starts selected to match the transactions below, which show the category
        // fragment both on first start and after recreation.
        manageTab.setSelected(true);

        if (savedInstanceState != null) {
            categoryFragment = (BaseFragment) getSupportFragmentManager()
                    .findFragmentByTag("CategoryListFragment");
            settingFragment = (BaseFragment) getSupportFragmentManager()
                    .findFragmentByTag("SubscribeSettingFragment");
        }
        // When either tag lookup finds nothing, including on first start, both fragments are
        // created and added afresh.
        if (categoryFragment != null && settingFragment != null) {
            // Fragments restored by the fragment manager are reused, showing the manage tab.
            getSupportFragmentManager().beginTransaction()
                    .hide(settingFragment)
                    .show(categoryFragment)
                    .commit();
            return;
        }

        categoryFragment = new CategoryFragment();
        settingFragment = new SubscribeSettingFragment();
        // These tags must match the ones used in findFragmentByTag for recreation to find the
        // fragments.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_content, categoryFragment,
                        "CategoryListFragment")
                .add(R.id.frame_content, settingFragment,
                        "SubscribeSettingFragment")
                .hide(settingFragment)
                .commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_manage: {
                // Tapping the tab that is already selected skips the transaction.
                if (!manageTab.isSelected()) {
                    manageTab.setSelected(true);
                    settingTab.setSelected(false);
                    getSupportFragmentManager().beginTransaction()
                            .hide(settingFragment)
                            .show(categoryFragment)
                            .commit();
                }
            }
            break;
            case R.id.txt_setting: {
                if (!settingTab.isSelected()) {
                    manageTab.setSelected(false);
                    settingTab.setSelected(true);
                    getSupportFragmentManager().beginTransaction()
                            .hide(categoryFragment)
                            .show(settingFragment)
                            .commit();
                }
            }
            break;
        }
    }

    /**
     * This activity sends no requests, so there is no result to handle.
     */
    @Override
    public void updateUI(Object result, int requestCode, int resultCode) {

    }
}
