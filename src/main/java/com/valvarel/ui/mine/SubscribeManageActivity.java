/*
 * Hosts two tabs that swap CategoryBrandsFragment and SubscribeSettingFragment in the same
 * container. It uses hide and show rather than replace, so both fragments stay added. After
 * recreation the fragments are found by tag and reused. Each tab's selected state marks the
 * current tab and blocks repeated transactions.
 */
package com.valvarel.ui.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.main.CategoryBrandsFragment;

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

        manageTab.setSelected(true);

        // These tags must match the ones used in the add calls below, or the lookup after
        // recreation finds nothing.
        categoryFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("CategoryListFragment");
        settingFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("SubscribeSettingFragment");

        // Unless both fragments are found by tag, fresh instances of both are created and added,
        // with the settings fragment hidden.
        if (categoryFragment == null || settingFragment == null) {
            categoryFragment = new CategoryBrandsFragment();
            settingFragment = new SubscribeSettingFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_content, categoryFragment, "CategoryListFragment")
                    .add(R.id.frame_content, settingFragment, "SubscribeSettingFragment")
                    .hide(settingFragment)
                    .commit();
        } else {
            // Restored fragments are reset to the manage tab, matching manageTab.setSelected(true)
            // above.
            getSupportFragmentManager().beginTransaction()
                    .hide(settingFragment)
                    .show(categoryFragment)
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_manage: {
                // A tap on the tab that is already selected returns without a transaction.
                if (manageTab.isSelected()) {
                    return;
                } else {
                    manageTab.setSelected(true);
                    settingTab.setSelected(false);

                    getSupportFragmentManager().beginTransaction()
                            .hide(settingFragment)
                            .show(categoryFragment)
                            .commit();
                }
                break;
            }
            case R.id.txt_setting: {
                if (settingTab.isSelected()) {
                    return;
                } else {
                    manageTab.setSelected(false);
                    settingTab.setSelected(true);

                    getSupportFragmentManager().beginTransaction()
                            .hide(categoryFragment)
                            .show(settingFragment)
                            .commit();
                }
                break;
            }
        }
    }

    /**
     * This screen sends no requests, so there is nothing to handle.
     */
    @Override
    public void updateUI(Object result, int requestCode, int actionCode) {

    }
}
