/*
 * Collects a user's preference (gender, age group and categories) and saves it. When started with
 * an extra_data preference it runs in edit mode: the gender toggles are preselected, skipping just
 * finishes, and categories matching the preference by id are preselected once the category list
 * arrives. Without that extra it is the registration flow, where skipping logs an analytics event
 * and opens MainActivity. Submitting builds the request from the toggles, the age options and
 * selectedCategories. A successful save opens UserReferResultActivity and closes this screen.
 */
package com.valvarel.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.Category;
import com.valvarel.model.result.GetUserPreferenceResult;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class UserReferSettingActivity extends BaseActivity {

	/**
	 * Ticked categories. updateUI adds the instances held in categories rather than the
	 * preference's copies, so the contains check in bind matches them regardless of how Category
	 * defines equality.
	 */
	List<Category> selectedCategories = new LinkedList<Category>();
	GetUserPreferenceResult preference;
	TextView optionNine;
	TextView optionEight;
	TextView optionSeven;
	RecyclerView categoryList;
	RelativeLayout headerLayout;
	View topView;
	View bottomView;
	float spacing;
	private TextView maleText;
	private TextView femaleText;
	TextView nextHint;
	private TextView swipeHint;
	private List<Category> categories;
	private CategoryAdapter categoryAdapter;

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		hideActionbar();
		setContentView(R.layout.activity_user_refer_setting);
		if (getIntent().hasExtra("extra_data")) {
			preference = (GetUserPreferenceResult) getIntent().getSerializableExtra("extra_data");
		}
		// 第1个页面控件
		findViewById(R.id.txt_skip0).setOnClickListener(this);
		headerLayout = (RelativeLayout) findViewById(R.id.include0);
		maleText = (TextView) findViewById(R.id.txt_male);
		maleText.setOnClickListener(this);
		femaleText = (TextView) findViewById(R.id.txt_female);
		femaleText.setOnClickListener(this);
		swipeHint = (TextView) findViewById(R.id.txt_swipe0);
		if (preference != null) {
			if (preference.gender == 1) {
				maleText.setSelected(true);
			} else if (preference.gender == 2) {
				femaleText.setSelected(true);
			} else {
				maleText.setSelected(true);
				femaleText.setSelected(true);
			}
			// In edit mode a gender is already selected, so the swipe hint shows at once;
			// otherwise updateSwipeHint reveals it after the first pick.
			swipeHint.setVisibility(View.VISIBLE);
		}
		swipeHint.setOnTouchListener(new SwipeTouchListener(this));
	}

	/**
	 * The hint is visible while at least one gender is toggled on; INVISIBLE rather than GONE
	 * keeps its space in the layout.
	 */
	private void updateSwipeHint() {
		if (maleText.isSelected() || femaleText.isSelected()) {
			swipeHint.setVisibility(View.VISIBLE);
		} else {
			swipeHint.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txt_skip0:
			if (preference != null) {
				finish();
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("action", "skip0");
				MobclickAgent.onEvent(this, "RegisterPreference", map);
				go(MainActivity.class);
			}
			break;
		case R.id.txt_male:
			// The two gender toggles are independent, so both can be on at the same time.
			maleText.setSelected(!maleText.isSelected());
			updateSwipeHint();
			break;
		case R.id.txt_female:
			femaleText.setSelected(!femaleText.isSelected());
			updateSwipeHint();
			break;
		case R.id.txt_skip1:
			if (preference != null) {
				finish();
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("action", "skip1");
				MobclickAgent.onEvent(this, "RegisterPreference", map);
				go(MainActivity.class);
			}
			break;
		case R.id.txt_seven:
			selectOption(optionSeven);
			break;
		case R.id.txt_eight:
			selectOption(optionEight);
			break;
		case R.id.txt_nine:
			selectOption(optionNine);
			break;
		case R.id.txt_submit2:
			// The analytics event is logged before validation, so a submit rejected for having no
			// categories is still counted.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("action", "submit");
			MobclickAgent.onEvent(this, "RegisterPreference", map);

			EasyMap prefs = EasyMap.call();
			// Gender is encoded as: only female gives 2, only male gives 1, and both or neither
			// gives 3. For example, with male and female both selected the request carries 3.
			prefs.put("gender", (femaleText.isSelected() && !maleText.isSelected()) ? 2
					: (!femaleText.isSelected() && maleText.isSelected() ? 1 : 3));
			// The initial 2 is always overwritten. optionSeven gives 1, optionEight gives 2, and
			// optionNine or no choice at all gives 3.
			int group = 2;
			if (optionSeven.isSelected()) {
				group = 1;
			} else if (optionEight.isSelected()) {
				group = 2;
			} else {
				group = 3;
			}
			prefs.put("age_group", group);
			List<Integer> categoryIds = new ArrayList<Integer>();
			for (Category category : selectedCategories) {
				categoryIds.add(category.getId());
			}
			// Validation stops here without a request; gender and age group are never checked.
			if (categoryIds.size() == 0) {
				showTips("至少选择一个类目");
				return;
			}
			prefs.put("categorys", categoryIds);
			showProgress(-1);
			RequestSender.with(this).request(HostSet.SAVE_USER_PREFERENCE, EasyMap.class, this,
					new Object[] { prefs });
			break;
		}
	}

	/**
	 * Makes the three age options act as a radio group: all are cleared, then one is selected, and
	 * the next-step hint appears.
	 */
	private void selectOption(TextView option) {
		optionSeven.setSelected(false);
		optionEight.setSelected(false);
		optionNine.setSelected(false);
		option.setSelected(true);
		nextHint.setVisibility(View.VISIBLE);
	}

	@Override
	public void updateUI(Object data, int callbackCode, int state) {
		if (callbackCode == HostSet.FIND_CATEGORYS_BY_TYPE.getCode()) {
			if (state == 1) {
				// The server list replaces categories. The nested loop matches preference
				// categories by id and takes the first hit; ids missing from the server list are
				// ignored.
				categories = ((Category) data).getList();
				if (preference != null && preference.categoryList != null && preference.categoryList.size() > 0) {
					for (Category category : preference.categoryList) {
						for (Category c : categories) {
							if (category.getId() == c.getId()) {
								selectedCategories.add(c);
								break;
							}
						}
					}
				}
				// The adapter exists only after the list arrives; getItemCount also guards against
				// a null list.
				categoryList.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
				categoryAdapter = new CategoryAdapter();
				categoryList.setAdapter(categoryAdapter);
			} else {
				// If the categories fail to load, the whole flow is abandoned for MainActivity.
				go(MainActivity.class);
				finish();
			}
		}
		// This is a separate if rather than an else branch, so each response is checked against
		// both request codes.
		if (callbackCode == HostSet.SAVE_USER_PREFERENCE.getCode()) {
			dismissProgress();
			if (state == 1) {
				go(UserReferResultActivity.class);
				finish();
			} else {
				showTips(data.toString());
			}
		}
	}

	/**
	 * Sizes the picture and the selection overlay as equal squares, each a third of the screen
	 * width minus 10dp. For example, a 1080px screen at density 3 gives 360 - 30 = 330px.
	 */
	public class CategoryHolder extends RecyclerView.ViewHolder {

		public ImageView picture;
		public ImageView selectMark;
		public RelativeLayout container;

		public CategoryHolder(View view) {
			super(view);
			picture = (ImageView) view.findViewById(R.id.image_pic);
			selectMark = (ImageView) view.findViewById(R.id.image_select);
			container = (RelativeLayout) view.findViewById(R.id.rl_all);
			int width = DisplayUtil.getScreenWidth(UserReferSettingActivity.this) / 3
					- DisplayUtil.dpToPx(UserReferSettingActivity.this, 10.0F);
			selectMark.getLayoutParams().height = width;
			selectMark.getLayoutParams().width = width;
			picture.getLayoutParams().height = width;
			picture.getLayoutParams().width = width;
		}
	}

	public class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {

		@Override
		public int getItemCount() {
			return categories == null ? 0 : categories.size();
		}

		@Override
		public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(CategoryHolder holder, int position) {
			bind(holder, position);
		}

		public void bind(CategoryHolder holder, int position) {
			final Category category = categories.get(position);
			ImageLoader.getInstance().displayImage(category.getPicUrl(), holder.picture, DisplayUtil.displayOptions);
			// The overlay reflects membership in selectedCategories at bind time, so a rebind
			// redraws the current selection state.
			if (selectedCategories.contains(category)) {
				holder.selectMark.setVisibility(View.VISIBLE);
			} else {
				holder.selectMark.setVisibility(View.INVISIBLE);
			}
			// A new listener is created on every bind, carrying the adapter, the category and the
			// holder.
			holder.container.setOnClickListener(new CategoryClickListener(this, category, holder));
		}

		public CategoryHolder createHolder(ViewGroup parent, int type) {
			View view = getLayoutInflater().inflate(R.layout.item_refer_category, null);
			return new CategoryHolder(view);
		}
	}
}
