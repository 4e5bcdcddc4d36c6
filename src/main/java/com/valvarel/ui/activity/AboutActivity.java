/*
 * Shows the about screen layout and appends a fixed version label to its version text view; it
 * handles no network results.
 */
package com.valvarel.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.valvarel.R;

public class AboutActivity extends BaseActivity {

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_version)).append("v1.2.3-release");
    }

    @Override
    public void updateUI(Object data, int what, int rel) {

    }
}
