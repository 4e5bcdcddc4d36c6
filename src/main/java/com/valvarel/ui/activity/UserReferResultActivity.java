/*
 * Shows the user's saved preference. On start it requests the stored preference, then fills a
 * three-column grid with its categories and labels the gender and age group. If the server returns
 * no categories, it hands off to UserReferSettingActivity instead. The extra_type extra picks the
 * mode: 2, which is also the default, hides the action bar and shows a submit button that opens
 * MainActivity. Any other value titles the page and shows an edit icon that reopens the setting
 * screen with the loaded preference.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.model.Category;
import com.valvarel.model.result.GetUserPreferenceResult;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;

import java.util.ArrayList;
import java.util.List;

public class UserReferResultActivity extends BaseActivity implements ItemAdapter.ItemBinder {

	private GetUserPreferenceResult preference;
	private RecyclerView recyclerView;
	private ItemAdapter adapter;
	/**
	 * This list is handed to the adapter, and updateUI appends to it before notifying, without
	 * clearing it first.
	 */
	private List<Object> categories = new ArrayList<>();
	private TextView genderText;
	private TextView yearText;
	private int pageType;

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		pageType = getIntent().getIntExtra("extra_type", 2);
		if (pageType == 2) {
			hideActionbar();
		} else {
			setTitle("个人偏好");
		}
		setContentView(R.layout.activity_user_refer_result);
		// The progress indicator stays up until updateUI receives the GET_USER_PREFERENCE
		// callback, whatever its state.
		showProgress(-1);
		RequestSender.with(this).request(HostSet.GET_USER_PREFERENCE, GetUserPreferenceResult.class, this,
				new Object[] { EasyMap.call() });
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
		adapter = new ItemAdapter(categories, R.layout.item_refer_result, new int[] { R.id.txt_name }, this);
		recyclerView.setAdapter(adapter);
		if (pageType == 2) {
			findViewById(R.id.txt_submit).setOnClickListener(this);
		} else {
			findViewById(R.id.txt_submit).setVisibility(View.GONE);
			findViewById(R.id.image_edits).setVisibility(View.VISIBLE);
			findViewById(R.id.image_edits).setOnClickListener(this);
		}
		genderText = (TextView) findViewById(R.id.txt_gender);
		yearText = (TextView) findViewById(R.id.txt_year);
	}

	@Override
	public void updateUI(Object data, int callbackCode, int state) {
		if (callbackCode == HostSet.GET_USER_PREFERENCE.getCode()) {
			dismissProgress();
			if (state == 1) {
				preference = (GetUserPreferenceResult) data;
				// A null or empty category list means nothing has been stored yet, so the user is
				// sent to set a preference and this screen closes.
				if (preference.categoryList != null && preference.categoryList.size() > 0) {
					categories.addAll(preference.categoryList);
					adapter.notifyDataSetChanged();
					if (preference.gender == 1) {
						genderText.setText("男士");
					} else if (preference.gender == 2) {
						genderText.setText("女士");
					} else {
						genderText.setText("其他");
					}
					// Only age groups 1 to 3 have labels; any other value hides the year text
					// instead of showing a fallback.
					if (preference.ageGroup == 1) {
						yearText.setText("70后");
					} else if (preference.ageGroup == 2) {
						yearText.setText("80后");
					} else if (preference.ageGroup == 3) {
						yearText.setText("90后");
					} else {
						yearText.setVisibility(View.GONE);
					}
				} else {
					go(UserReferSettingActivity.class);
					finish();
				}
			} else {
				showTips(data.toString());
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txt_submit:
			go(MainActivity.class);
			break;
		case R.id.image_edits:
			// preference is null until the request succeeds, so a tap before then passes a null
			// extra and the setting screen starts without preselections.
			go(new Intent(this, UserReferSettingActivity.class).putExtra("extra_data", preference));
			finish();
			break;
		}
	}

	@Override
	public void bindCategory(ItemAdapter.ItemHolder holder, Object data, int position) {
		// Entries are the Category objects copied from preference.categoryList; only the name goes
		// into the single text view configured (txt_name).
		Category category = (Category) categories.get(position);
		holder.texts.get(0).setText(category.getName());
	}
}
