/*
 * Shows the static help layout under a title; it sends no requests, so updateUI does nothing.
 */
package com.valvarel.ui.user.vip;

import android.os.Bundle;

import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;

public class VipHelpActivity extends BaseActivity {

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		setTitle("帮助中心");
		setContentView(R.layout.activity_vip_help);
	}

	@Override
	public void updateUI(Object obj, int requestCode, int errCode) {
	}

}
