/*
 * Shows a fixed help page: it sets the title and layout, sends no requests, so updateUI does
 * nothing.
 */
package com.valvarel.ui.activity;

import android.os.Bundle;

import com.valvarel.R;

public class VipHelpActivity extends BaseActivity {


    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("帮助中心");
        setContentView(R.layout.activity_vip_help);
    }

    @Override
    public void updateUI(Object data, int method, int state) {

    }
}
