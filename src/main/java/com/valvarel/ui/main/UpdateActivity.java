/*
 * Decides from the config passed in the intent whether the app must update, may update or needs no
 * prompt. onCreate binds the views and calls checkUpdate. checkUpdate compares the current version
 * with the minimum and latest versions through compareVersion and closes the activity when no
 * prompt is due. The last published version prompted is stored in preferences, so an optional
 * update is offered once per version, while a forced one is shown on every check. When an update
 * is forced, back is blocked and the confirm button posts EventLoginFinish after opening the
 * download link.
 */
package com.valvarel.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.event.EventLoginFinish;
import com.valvarel.model.result.InitResult;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends Activity implements View.OnClickListener {
    private TextView contentView;
    private TextView positiveButton;
    private TextView negativeButton;

    private boolean hasOptionalUpdate = false;
    private boolean forceUpdate = false;
    private boolean isBeta = false;
    private InitResult.Config config;

    /**
     * Drops any _beta suffix, then needs exactly three dot-separated parts in each version and
     * compares them numerically from major to patch. Example: "3.1.10" against "3.1.9" returns 1.
     * "3.1" against anything returns 0, so malformed versions never trigger an update.
     */
    public int compareVersion(String version1, String version2) {
        int i = version1.indexOf("_beta");
        String version1Tmp = i > -1 ? version1.substring(0, i) : version1;

        int j = version2.indexOf("_beta");
        String version2Tmp = j > -1 ? version2.substring(0, j) : version2;

        String[] vals1 = version1Tmp.split("\\.");
        String[] vals2 = version2Tmp.split("\\.");

        //如果版本号不是3级就直接认为输入有误，不做比较
        if (vals1.length != 3 || vals2.length != 3) {
            return 0;
        }
        if (Integer.valueOf(vals1[0]) > Integer.valueOf(vals2[0])) {
            return 1;
        } else if (Integer.valueOf(vals1[0]) < Integer.valueOf(vals2[0])) {
            return -1;
        } else if (Integer.valueOf(vals1[1]) > Integer.valueOf(vals2[1])) {
            return 1;
        } else if (Integer.valueOf(vals1[1]) < Integer.valueOf(vals2[1])) {
            return -1;
        } else if (Integer.valueOf(vals1[2]) > Integer.valueOf(vals2[2])) {
            return 1;
        } else if (Integer.valueOf(vals1[2]) < Integer.valueOf(vals2[2])) {
            return -1;
        } else {
            return 0;
        }
    }

    public void checkUpdate() {
        if(config==null){
            finish();
            return;
        }
        // The beta branch below replaces these with the beta fields and drops the suffix from the
        // current version.
        String publishVersion = config.a_latest_ver;
        String minVersion = config.a_min_ver;
        hasOptionalUpdate = false;
        forceUpdate = false;
        String currentVersion = "3.1.1";
        if ("3.1.1".contains("_beta")) {
            isBeta = true;
            publishVersion = config.a_latest_ver_beta;
            minVersion = config.a_min_ver_beta;

            int i = "3.1.1".indexOf("_beta");
            if (i > -1)
                currentVersion = "3.1.1".substring(0, i);
        } else {
            isBeta = false;
        }

        //强制更新
        if (compareVersion(currentVersion, minVersion) < 0) {
            forceUpdate = true;
        } else if (compareVersion(currentVersion, publishVersion) < 0) {
            //有新版本
            hasOptionalUpdate = true;
        }

        //没有更新，或者已经弹出过更新提示
        if (!forceUpdate && !hasOptionalUpdate || (hasOptionalUpdate && compareVersion(publishVersion, getLastNewVersion()) == 0)) {
            finish();
            return;
        }
        // Saved before the dialog is filled, so the same optional version is not offered again
        // even if the user cancels.
        saveLastVersion(publishVersion);

        try {
            // updateDes must be JSON with description plus must_update, or yes and no. A missing
            // key throws here and the activity closes with no prompt.
            JSONObject jsonObject = new JSONObject(config.updateDes);
            contentView.setText(jsonObject.getString("description"));
            if (forceUpdate) {
                positiveButton.setText(jsonObject.getString("must_update"));
                negativeButton.setVisibility(View.GONE);
            } else {
                positiveButton.setText(jsonObject.getString("yes"));
                negativeButton.setText(jsonObject.getString("no"));
            }
            positiveButton.setOnClickListener(this);
            negativeButton.setOnClickListener(this);
        } catch (JSONException e) {
            finish();
            return;
        }

    }

    public void saveLastVersion(String version) {
        SharedPreferences sharedPreferences = getSharedPreferences("last_version", Context.MODE_PRIVATE); //私有数据
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("last_new_version", version);
        editor.commit();
    }

    /**
     * Returns the stored version, or the current version when nothing is stored or the stored one
     * is older. Example: stored "3.1.0" with current "3.1.1" returns "3.1.1".
     */
    public String getLastNewVersion() {
        String currentVersion = "3.1.1";
        try {
            if ("3.1.1".contains("_beta")) {
                int i = "3.1.1".indexOf("_beta");
                if (i > -1)
                    currentVersion = "3.1.1".substring(0, i);
            }
            SharedPreferences sharedPreferences = getSharedPreferences("last_version", Context.MODE_PRIVATE); //私有数据
            if (sharedPreferences == null) {
                return currentVersion;
            }
            String lastNewVersion = sharedPreferences.getString("last_new_version", "");
            if (lastNewVersion.equalsIgnoreCase("")) {
                return currentVersion;
            }
            if (this.compareVersion(lastNewVersion, currentVersion) < 0) {
                return currentVersion;
            }
            return lastNewVersion;
        } catch (Exception e) {
            e.printStackTrace();
            return currentVersion;
        }
    }


    @Override
    public void onBackPressed() {
        //强制更新时，屏蔽back键
        if (!forceUpdate)
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_positive:
                // Beta builds download from the beta link.
                String downloadUrl = config.a_download;
                if (isBeta) {
                    downloadUrl = config.a_download_beta;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                intent.putExtra("com.android.browser.application_id",
                        getPackageName());
                startActivity(intent);
                if(forceUpdate){
                    //点击确认之后，广播结束事件
                    EventBus.getDefault().post(new EventLoginFinish());
                }
                //继续执行，关闭当前页面
            case R.id.txt_native:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        contentView = (TextView) findViewById(R.id.txt_update_content);
        positiveButton = (TextView) findViewById(R.id.txt_positive);
        negativeButton = (TextView) findViewById(R.id.txt_native);
        // A missing extra leaves config null, and checkUpdate then finishes at once.
        config = (InitResult.Config) getIntent().getSerializableExtra("config");
        checkUpdate();
    }
}
