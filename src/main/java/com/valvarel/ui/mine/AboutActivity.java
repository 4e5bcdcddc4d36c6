/*
 * Shows the about screen and appends a fixed version label to the text already in the
 * about_version view. It sends no requests, so updateUI has nothing to handle.
 */
package com.valvarel.ui.mine;

import android.os.Bundle;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;

/**
 * 关于我们页面 Activity
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_version)).append("v3.1.1-release");
    }

    @Override
    public void updateUI(Object result, int requestCode, int status) {

    }

}
