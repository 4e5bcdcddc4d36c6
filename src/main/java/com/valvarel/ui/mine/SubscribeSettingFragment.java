/*
 * Lets the user pick which categories, sent with type 16, they subscribe to. The current settings
 * are loaded into a tag flow layout. Each tap flips a category's status in the in-memory list, and
 * submit sends every category with its status. The submit listener is attached only after the
 * first successful load, so nothing can be submitted before data exists. A successful save returns
 * RESULT_OK and finishes the host activity.
 */
package com.valvarel.ui.mine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.CategoryStatus;
import com.valvarel.model.result.MySubscribeSettingResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.FlowAdapter;
import com.valvarel.view.FlowLayout;
import com.valvarel.view.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

public class SubscribeSettingFragment extends BaseFragment implements OnClickListener{
	/**
	 * Replaced by the server's list on each successful load. The tap listener reads and changes
	 * this field.
	 */
	private List<CategoryStatus> categories = new ArrayList<CategoryStatus>();
	private TagFlowLayout tagLayout;
	private FlowAdapter<CategoryStatus> adapter;
	private View submitButton;
	private void loadSettings(){
		// The same type value, 16, is sent on save, so the load and the save refer to the same set
		// of settings.
		EasyMap params = EasyMap.call().chainPut("type", 16);
		RequestManager.getInstance(getActivity()).request(HostSet.MY_SUBSCRIBE_SETTING, MySubscribeSettingResult.class, SubscribeSettingFragment.this, params);
	}
	@Override
	protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_subscribe_setting, null);
		tagLayout = (TagFlowLayout) view.findViewById(R.id.tag_flow_layout);
		loadSettings();
		submitButton = view.findViewById(R.id.txt_submit);	
		return view;
	}
	@Override
	public void onClick(View v) {
		// One map is sent per category, changed or not, e.g. two categories give two entries each
		// holding type, value and status.
		if (v.getId() == R.id.txt_submit) {//保存
			showProgress(-1);
			List<EasyMap> params = new ArrayList<EasyMap>();
			for (CategoryStatus category : categories) {
				params.add(EasyMap.call().chainPut("type", 16).chainPut("value", category.id).chainPut("status", category.status));
			}
			RequestManager.getInstance(getActivity()).request(HostSet.SAVE_SUBSCRIBE_SETTING, EasyMap.class, SubscribeSettingFragment.this, params);
		}		
	}
	@Override
	public void updateUI(Object returnObj, int action, int resultCode) {
		if (action == HostSet.MY_SUBSCRIBE_SETTING.getCode()) {
			if (resultCode == 1) {
				MySubscribeSettingResult result = (MySubscribeSettingResult)returnObj;
				categories = result.categoryStatusList;
				// The adapter and the tap listener are created once; a later successful load only
				// calls notifyDataChanged.
				if (adapter == null) {
					adapter = new FlowAdapter<CategoryStatus>(categories) {
						@Override
						public View getView(FlowLayout parent, int position,
								CategoryStatus t) {
							View view = getActivity().getLayoutInflater().inflate(R.layout.subscirbe_prefer_item, null);
							((TextView)view.findViewById(R.id.txt_name)).setText(t.name);
							ImageView select = (ImageView) view.findViewById(R.id.image_select);
							// Status 0 shows as unselected and any other value as selected.
							select.setSelected(t.status == 0 ? false : true);
							return view;
						}
					};
					tagLayout.setAdapter(adapter);
					tagLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
						@Override
						public boolean onTagClick(View view, int position, FlowLayout parent) {
							// Toggles between 0 and 1 in both the model and the item's icon, so
							// the list sent on submit matches what is shown.
							CategoryStatus category = categories.get(position);
							ImageView select = (ImageView) parent.getChildAt(position).findViewById(R.id.image_select);
							if (category.status == 0) {//原来没选
								category.status = 1;
								select.setSelected(true);
							} else {
								category.status = 0;
								select.setSelected(false);
							}
							return false;
						}
					});
					submitButton.setOnClickListener(this);
				} else {
					adapter.notifyDataChanged();
				}
				
			} else {
				showTips(returnObj.toString());
			}
		}
		
		if (action == HostSet.SAVE_SUBSCRIBE_SETTING.getCode()) {
			dismissProgress();
			if (resultCode == 1) {
				showTips("已保存设置");
				// The host activity gets RESULT_OK and closes only after a successful save.
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			} else {
				showTips(returnObj.toString());
			}
		}
	}
}
