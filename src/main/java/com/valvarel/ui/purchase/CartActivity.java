/*
 * Hosts the shopping cart screen by placing one ShoppingCartFragment in main_container, or reusing
 * one already there; tapping the txt_guang view opens MainActivity, and each resume asks the
 * fragment to show its back button.
 */
package com.valvarel.ui.purchase;

import android.os.Bundle;
import android.view.View;

import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.main.MainActivity;

public class CartActivity extends BaseActivity {
    ShoppingCartFragment mCartFragment;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        hideActionbar();
        setContentView(R.layout.activity_cart);

        mCartFragment = (ShoppingCartFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        // A fragment restored into main_container is reused, so a recreated activity keeps a
        // single instance.
        if (mCartFragment == null) {
            mCartFragment = new ShoppingCartFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, mCartFragment).show(mCartFragment).commit();
        }
    }

    @Override
    public void updateUI(Object data, int requestHostId, int statusCode) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_guang) {
            // Only the txt_guang view is handled here; clicks from any other view that reach this
            // listener do nothing.
            go(MainActivity.class);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This relies on mainCode having already assigned mCartFragment, either the restored
        // instance or the newly added one.
        mCartFragment.showBackButton();
    }
}
