/*
 * Hosts an OrderDetailFragment in the container of the view_fragment layout under the order-detail
 * title; the activity sends no requests itself, so updateUI does nothing.
 */
package com.valvarel.ui.purchase;

import android.os.Bundle;

import com.valvarel.R;
import com.valvarel.kotlin.fragment.OrderDetailFragment;
import com.valvarel.ui.base.BaseActivity;

public class OrderDetailActivity extends BaseActivity {
    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("订单详情");
        setContentView(R.layout.view_fragment);

        OrderDetailFragment fragment = new OrderDetailFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();

    }

    @Override
    public void updateUI(Object data, int requestCode, int resultCode) {

    }
}
