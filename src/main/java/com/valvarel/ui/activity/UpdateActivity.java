/*
 * Decides from the InitResult.Config in its intent whether the app needs a forced update, an
 * optional update or none, and finishes at once when nothing is to be shown. onCreate looks up the
 * views, then checkUpdate compares the current version with the minimum and latest versions and
 * fills the texts from the config's JSON description. The last offered version is stored in the
 * last_version preferences, so an optional update is offered once. Forced updates block the back
 * key and hide the decline button.
 */
package com.valvarel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.event.EventLoginFinish;
import com.valvarel.model.result.InitResult;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends Activity implements View.OnClickListener {

	private boolean       mustUpdate;		// 升级
	private boolean       forceUpdate;		// 强制升级
	private boolean       isBeta;			// 是否是内测
	private InitResult.Config       config;
	private TextView      contentView, positiveView, negativeView;


	/**
	 * Compares dotted versions part by part as integers after removing any _beta suffix: 1.10.0
	 * against 1.9.2 returns 1 because 10 > 9. Names without exactly three parts compare as equal
	 * (0), and a non-numeric part makes Integer.valueOf throw NumberFormatException.
	 */
	public int compareVersion(String versionName1, String versionName2) {

		int index = versionName1.indexOf("_beta");
		if (index > -1) {
			versionName1 = versionName1.substring(0, index);
		}
		index = versionName2.indexOf("_beta");
		if (index > -1) {
			versionName2 = versionName2.substring(0, index);
		}

		String[] arrName1 = versionName1.split("\\.");
		String[] arrName2 = versionName2.split("\\.");

		if (arrName1.length == 3 && arrName2.length == 3) {
			if (Integer.valueOf(arrName1[0]) > Integer.valueOf(arrName2[0])) {
				return 1;
			} else if (Integer.valueOf(arrName1[0]) < Integer.valueOf(arrName2[0])) {
				return -1;
			} else {

				if (Integer.valueOf(arrName1[1]) > Integer.valueOf(arrName2[1])) {
					return 1;
				} else if (Integer.valueOf(arrName1[1]) < Integer.valueOf(arrName2[1])) {
					return -1;
				} else {

					if (Integer.valueOf(arrName1[2]) > Integer.valueOf(arrName2[2])) {
						return 1;
					} else if (Integer.valueOf(arrName1[2]) < Integer.valueOf(arrName2[2])) {
						return -1;
					} else {
						return 0;
					}
				}
			}

		}
		return 0;
	}

	public void checkUpdate() {

		if (config == null) {
			finish();
			return;
		}
		String online = config.a_latest_ver;
		String min = config.a_min_ver;
		mustUpdate = false;
		forceUpdate = false;
		String cur = "1.2.3";
		// A beta build uses the beta thresholds here and, in onClick, the beta download URL.
		if ("1.2.3".contains("_beta")) {
			isBeta = true;
			online = config.a_latest_ver_beta;
			min = config.a_min_ver_beta;
			int index = "1.2.3".indexOf("_beta");
			if (index > -1) {
				cur = "1.2.3".substring(0, index);
			}
		} else {
			isBeta = false;
		}

		// 检测是否强制更新
		if (compareVersion(cur, min) < 0) {
			forceUpdate = true;
			mustUpdate = false;
		} else if (compareVersion(cur, online) < 0) {
			forceUpdate = false;
			mustUpdate = true;
		} else {

			mustUpdate = false;
			forceUpdate = false;
		}

		if (mustUpdate || forceUpdate) {
			// getLatestKnownVersion returns the larger of the current and the stored version, so
			// an optional update already saved by an earlier showing is skipped.
			if (mustUpdate && compareVersion(online, getLatestKnownVersion()) == 0) {
				/* 忽略更新版本，仅显示强制更新 */
				finish();
				return;
			} else {

				// Saved before the dialog is filled, so the next launch treats this version as
				// already offered.
				saveLastVersion(online);

				// updateDes must be JSON with description plus must_update, or yes and no; a
				// missing key finishes the screen without a dialog.
				try {
					JSONObject jsonobject = new JSONObject(config.updateDes);
					contentView.setText(jsonobject.getString("description"));
					if (forceUpdate) {
						positiveView.setText(jsonobject.getString("must_update"));
						negativeView.setVisibility(View.GONE);
					} else {
						positiveView.setText(jsonobject.getString("yes"));
						negativeView.setText(jsonobject.getString("no"));
					}
					positiveView.setOnClickListener(this);
					negativeView.setOnClickListener(this);
				} catch (JSONException e) {
					finish();
					return;
				}
			}
		} else { // 无更新
			finish();
			return;
		}
	}

	/**
	 * Stores the offered version under last_new_version with a synchronous commit.
	 */
	public void saveLastVersion(String strVersion) {
		SharedPreferences shareLastVersion = getSharedPreferences("last_version", MODE_PRIVATE);
		SharedPreferences.Editor editLastVersion = shareLastVersion.edit();
		editLastVersion.putString("last_new_version", strVersion);
		editLastVersion.commit();
	}

	public String getLatestKnownVersion() {

		String curVersion = "0.0.0";
		try {
			curVersion = "1.2.3";
			int index = "1.2.3".indexOf("_beta");
			if (index > -1) {
				curVersion = "1.2.3".substring(0, index);
			} else {
				curVersion = "1.2.3";
			}

			SharedPreferences sharedPrefs = getSharedPreferences("last_version", MODE_PRIVATE);
			if (sharedPrefs != null) {
				String strVersion = sharedPrefs.getString("last_new_version", "");
				if (!strVersion.equalsIgnoreCase("")) {
					if (compareVersion(strVersion, curVersion) >= 0) {
						curVersion = strVersion;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return curVersion;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored during a forced update, leaving the download button as the only way out.
		if (!forceUpdate) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_positive:
			String url = config.a_download;
			if (isBeta) {
				url = config.a_download_beta;
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			startActivity(browserIntent);
			// For a forced update, an EventLoginFinish is passed to the default EventBus before
			// this screen closes.
			if (forceUpdate) {
				EventBus.getDefault().c(new EventLoginFinish());
			}
			finish();
			break;
		case R.id.txt_native:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		contentView = ((TextView) findViewById(R.id.txt_update_content));
		positiveView = ((TextView) findViewById(R.id.txt_positive));
		negativeView = ((TextView) findViewById(R.id.txt_native));
		// The views are looked up before checkUpdate because it writes into them; a missing config
		// finishes the screen immediately.
		config = (InitResult.Config) getIntent().getSerializableExtra("config");
		checkUpdate();
	}
}
