/*
 * Hosts a CartFragment in main_container with the action bar hidden, and has the fragment reload
 * the cart on every resume.
 */
package com.valvarel.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.valvarel.R;
import com.valvarel.ui.fragment.CartFragment;

public class CartActivity extends BaseActivity {

	CartFragment fragment;
	
	@Override
	protected void mainCode(Bundle savedInstanceState) {
		hideActionbar();
		setContentView(R.layout.activity_cart);
		
		// Reuses a fragment restored by the fragment manager after recreation, so a second copy is
		// never added.
		fragment = (CartFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
		if (fragment == null) {
			fragment = new CartFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment).show(fragment).commit();
		}
	}

	@Override
	public void updateUI(Object dataSource, int tag, int flag) {}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_guang:
			go(MainActivity.class);
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		fragment.loadData();
	}
	
}
