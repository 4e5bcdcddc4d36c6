package com.valvarel.ui.activity;

import android.os.Bundle;

import com.valvarel.R;
import com.valvarel.kotlin.fragment.OrderDetailFragment;

public class OrderDetailActivity extends BaseActivity{

	@Override
	protected void mainCode(Bundle saveInstanceState) {
		setTitle("订单详情");
		setContentView(R.layout.view_fragment);
		OrderDetailFragment odf = new OrderDetailFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment, odf).commit();
	}

	@Override
	public void updateUI(Object result, int code, int resultCode) {
		
	}
	
}
