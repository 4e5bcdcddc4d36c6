/*
 * Walks the user through three preference pages on one screen (gender, then age group, then
 * categories) and sends the choices to the server. The first page is part of the layout; the other
 * two come from ViewStubs that are inflated when the user drags the hint text more than 80 pixels
 * sideways. A GetUserPreferenceResult passed in the intent pre-selects earlier choices and makes
 * the skip buttons just close the screen. Choices are kept in the views' selected flags and in
 * selectedCategories, which onClick reads at submit time; replies to the two requests arrive in
 * updateUI.
 */
package com.valvarel.ui.mine;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.Category;
import com.valvarel.model.result.GetUserPreferenceResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * note 用户推荐设置
 */
public class UserReferSettingActivity extends BaseActivity {

    private RelativeLayout includeLayout;
    private TextView maleView;
    private TextView femaleView;
    private TextView swipeHintView;
    private View stubPage1;
    private TextView sevenView;
    private TextView eightView;
    private TextView nineView;
    private TextView swipeHintView2;
    private View stubPage2;
    private RecyclerView categoryList;

    /**
     * X position at ACTION_DOWN, shared by both swipe listeners and compared with the X position
     * at ACTION_UP.
     */
    private float touchStartX;

    /**
     * Full category list from the server; null until the reply arrives, and getItemCount treats
     * null as an empty list.
     */
    private List<Category> categories;
    /**
     * Categories the user has picked. Entries are objects taken from categories, so the adapter's
     * contains check can find them.
     */
    private List<Category> selectedCategories = new LinkedList<>();
    private CategoryAdapter categoryAdapter;
    /**
     * Earlier preferences from the "extra_data" intent extra; null when the screen is opened
     * without it, which changes the skip buttons and turns off all pre-selection.
     */
    private GetUserPreferenceResult preference;


    /**
     * note 所需控件初始化
     */
    @Override
    protected void mainCode(Bundle savedInstanceState) {

        hideActionbar();
        setContentView(R.layout.activity_user_refer_setting);

        if(getIntent().hasExtra("extra_data")){
            preference = (GetUserPreferenceResult)getIntent().getSerializableExtra("extra_data");
        }

        findViewById(R.id.txt_skip0).setOnClickListener(this);

        includeLayout = (RelativeLayout) findViewById(R.id.include0);
        maleView = (TextView) findViewById(R.id.txt_male);
        maleView.setOnClickListener(this);
        femaleView = (TextView) findViewById(R.id.txt_female);
        femaleView.setOnClickListener(this);
        swipeHintView = (TextView) findViewById(R.id.txt_swipe0);

        // gender 1 selects male and 2 selects female; any other value selects both. The swipe hint
        // is shown because a gender is already chosen.
        if(preference != null){
            if(preference.gender == 1) maleView.setSelected(true);
            else if(preference.gender == 2) femaleView.setSelected(true);
            else {
                // 其他值表示两者都选
                maleView.setSelected(true);
                femaleView.setSelected(true);
            }

            swipeHintView.setVisibility(View.VISIBLE);
        }

        // Sideways drag on the page-1 hint moves to the age page; the direction does not matter.
        swipeHintView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getX();
                        break;

                    case MotionEvent.ACTION_UP:
                        // x轴移动 八十像素以上 跳转
                        if (Math.abs(event.getX() - touchStartX) > 80) {

                            includeLayout.setVisibility(View.GONE);

                            ViewStub stub = (ViewStub) findViewById(R.id.view_stub1);
                            // Inflating swaps the stub for its layout, so page-2 views only exist
                            // after this point and sevenView/eightView/nineView stay null until
                            // then.
                            stubPage1 = stub.inflate();
                            //这个inflate方法只执行一次
                            //设置inflate的布局中的某个控件
                            stubPage1.findViewById(R.id.txt_skip1).setOnClickListener(UserReferSettingActivity.this);
                            sevenView = (TextView) stubPage1.findViewById(R.id.txt_seven);
                            sevenView.setOnClickListener(UserReferSettingActivity.this);
                            eightView = (TextView) stubPage1.findViewById(R.id.txt_eight);
                            eightView.setOnClickListener(UserReferSettingActivity.this);
                            nineView = (TextView) stubPage1.findViewById(R.id.txt_nine);
                            nineView.setOnClickListener(UserReferSettingActivity.this);
                            swipeHintView2 = (TextView) stubPage1.findViewById(R.id.txt_swipe1);

                            // Pre-selects the age view and shows the next hint only when ageGroup
                            // is 1, 2 or 3; with any other value the user must tap an age first.
                            if(preference != null){
                                if(preference.ageGroup == 1){
                                    swipeHintView2.setVisibility(View.VISIBLE);
                                    sevenView.setSelected(true);
                                }
                                else if(preference.ageGroup == 2){
                                    swipeHintView2.setVisibility(View.VISIBLE);
                                    eightView.setSelected(true);
                                }else if(preference.ageGroup == 3){
                                    swipeHintView2.setVisibility(View.VISIBLE);
                                    nineView.setSelected(true);
                                }
                            }

                            // The same drag gesture on the age-page hint moves on to the category
                            // page.
                            swipeHintView2.setOnTouchListener(new View.OnTouchListener() {

                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {

                                        case MotionEvent.ACTION_DOWN:
                                            touchStartX = event.getX();
                                            break;

                                        case MotionEvent.ACTION_UP:
                                            // x轴移动 八十像素以上 跳转
                                            if (Math.abs(event.getX() - touchStartX) > 80) {

                                                stubPage1.setVisibility(View.GONE);

                                                ViewStub stub = (ViewStub) findViewById(R.id.view_stub2);
                                                stubPage2 = stub.inflate();
                                                //这个inflate方法只执行一次
                                                //设置inflate的布局中的某个控件
                                                stubPage2.findViewById(R.id.txt_submit2).setOnClickListener(UserReferSettingActivity.this);
                                                categoryList = (RecyclerView) stubPage2.findViewById(R.id.recycler2);

                                                // Three-column vertical staggered grid for the
                                                // category tiles.
                                                categoryList.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));

                                                // Asks for categories with type 2 and level 1; the
                                                // reply goes to updateUI under
                                                // FIND_CATEGORYS_BY_TYPE.
                                                EasyMap em = EasyMap.call()
                                                        .chainPut("type", 2)
                                                        .chainPut("level", 1);
                                                RequestManager.getInstance(UserReferSettingActivity.this)
                                                        .request(HostSet.FIND_CATEGORYS_BY_TYPE, Category.class, UserReferSettingActivity.this, em);
                                            }
                                            break;
                                    }

                                    // Returning false lets the view's own touch handling run as
                                    // well.
                                    return false;
                                }
                            });
                        }
                        break;
                }
                return false;
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Holds the analytics attributes for the skip and submit events; created fresh in each
        // case that uses it.
        HashMap<String, String> map;
        switch (v.getId()) {
            case R.id.txt_male:
                // Male and female toggle independently, so both can be on at once.
                maleView.setSelected(!maleView.isSelected());
                updateSwipeHintVisibility();
                break;
            case R.id.txt_female:
                femaleView.setSelected(!femaleView.isSelected());
                updateSwipeHintVisibility();
                break;
            case R.id.txt_seven:
                selectAgeView(sevenView);
                break;
            case R.id.txt_eight:
                selectAgeView(eightView);
                break;
            case R.id.txt_nine:
                selectAgeView(nineView);
                break;
            // With a preference extra this only closes the screen; otherwise it logs a skip0
            // analytics event and opens MainActivity.
            case R.id.txt_skip0:
                if(preference != null){
                    finish();
                }else{
                    map = new HashMap<>();
                    map.put("action", "skip0");
                    MobclickAgent.onEvent(this, "RegisterPreference", map);
                    go(MainActivity.class);
                }
                break;
            case R.id.txt_skip1:
                if(preference != null){
                    finish();
                }else{
                    map = new HashMap<>();
                    map.put("action", "skip1");
                    MobclickAgent.onEvent(this, "RegisterPreference", map);
                    go(MainActivity.class);
                }

                break;
            case R.id.txt_submit2:

                // The submit event is logged before the category check, so it is counted even when
                // submission stops below.
                map = new HashMap<>();
                map.put("action", "submit");
                MobclickAgent.onEvent(this, "RegisterPreference", map);

                EasyMap em = EasyMap.call();
                // Female only gives 2 and male only gives 1; both or neither gives 3. For example,
                // female selected and male not selected sends 2.
                em.put("gender", (femaleView.isSelected() && !maleView.isSelected()) ? 2 : (!femaleView.isSelected() && maleView.isSelected()) ? 1 : 3);
                // Defaults to 3, so nine selected or no age selected both send 3; seven sends 1
                // and eight sends 2.
                int ageGroup = 3;
                if (sevenView.isSelected()) ageGroup = 1;
                else if (eightView.isSelected()) ageGroup = 2;
                em.put("age_group", ageGroup);

                ArrayList<Integer> categorys = new ArrayList<>();
                for (Category category : selectedCategories) {
                    categorys.add(category.getId());
                }
                // Stops without a request when no category was picked.
                if (categorys.size() == 0) {
                    showTips("至少选择一个类目");
                    return;
                }
                em.put("categorys", categorys);
                showProgress(-1);
                RequestManager.getInstance(this)
                        .request(HostSet.SAVE_USER_PREFERENCE, EasyMap.class, this, em);
                break;
            default:
                break;
        }
    }

    @Override
    public void updateUI(Object data, int what, int flag) {
        // Category reply: flag 1 fills the grid; any other flag leaves the flow for MainActivity.
        if (what == HostSet.FIND_CATEGORYS_BY_TYPE.getCode()) {
            if (flag == 1) {
                categories = ((Category) data).getList();
                if(preference != null && preference.categoryList != null && preference.categoryList.size() > 0){

                    // Pre-selection matches the earlier choices to the loaded list by id and adds
                    // the loaded object, not the copy from the preference. The inner loop stops at
                    // the first id match; ids not in the loaded list are ignored.
                    for(Category selectedCategory : preference.categoryList){
                        for(Category category : categories){
                            if(selectedCategory.getId() == category.getId()){
                                selectedCategories.add(category);
                                break;
                            }
                        }
                    }
                }
                categoryList.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
                categoryAdapter = new CategoryAdapter();
                categoryList.setAdapter(categoryAdapter);
            } else {
                go(MainActivity.class);
                finish();
            }
        }

        // Save reply: flag 1 moves on to UserReferResultActivity; any other flag shows the data's
        // text as a message.
        if (what == HostSet.SAVE_USER_PREFERENCE.getCode()) {
            dismissProgress();
            if (flag == 1) {
                go(UserReferResultActivity.class);
                finish();
            } else {
                showTips(data.toString());
            }
        }
    }

    /**
     * Grid adapter over categories. It reads and changes the activity's selectedCategories
     * directly.
     */
    public class CategoryAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCategory((CategoryHolder) holder, position);
        }


        @Override
        public int getItemCount() {
            return categories == null ? 0 : categories.size();
        }

        /**
         * The tick overlay starts from membership in selectedCategories. A click updates both the
         * set and the tick in place, without notifying the adapter.
         */
        public void bindCategory(final CategoryHolder holder, int position) {
            final Category category = categories.get(position);
            ImageLoader.getInstance().displayImage(category.getPicUrl(), holder.pictureView, ViewUtils.defaultOptions);
            holder.selectView.setVisibility(selectedCategories.contains(category) ? View.VISIBLE : View.INVISIBLE);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedCategories.contains(category)){
                        selectedCategories.remove(category);
                        holder.selectView.setVisibility(View.INVISIBLE);
                    }else{
                        selectedCategories.add(category);
                        holder.selectView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        public CategoryHolder createItemHolder(ViewGroup parent, int viewType) {
            // Inflates without a parent; the tile size is then set by CategoryHolder.
            View convertView = getLayoutInflater().inflate(R.layout.item_refer_category, null);
            CategoryHolder holder = new CategoryHolder(convertView);
            return holder;
        }
    }

    public class CategoryHolder extends RecyclerView.ViewHolder {

        public ImageView pictureView;
        public ImageView selectView;
        public RelativeLayout container;
        public CategoryHolder(View convertView) {
            super(convertView);
            pictureView = (ImageView) convertView.findViewById(R.id.image_pic);
            selectView = (ImageView) convertView.findViewById(R.id.image_select);
            container = (RelativeLayout) convertView.findViewById(R.id.rl_all);
            // 每行三个，边长为屏幕宽度的三分之一减去间距
            int space = ViewUtils.getActivityScreenWidth(UserReferSettingActivity.this) / 3 - ViewUtils.dpToPx(UserReferSettingActivity.this, 10.0F);
            selectView.getLayoutParams().height = space;
            selectView.getLayoutParams().width = space;

            pictureView.getLayoutParams().height = space;
            pictureView.getLayoutParams().width = space;
        }
    }

    /**
     * The hint is visible while at least one gender is selected, so the user cannot swipe on with
     * none.
     */
    private void updateSwipeHintVisibility() {
        swipeHintView.setVisibility(maleView.isSelected() || femaleView.isSelected() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Works like radio buttons: clears all three ages, selects the tapped one and reveals the hint
     * for the next page.
     */
    private void selectAgeView(TextView view) {
        sevenView.setSelected(false);
        eightView.setSelected(false);
        nineView.setSelected(false);
        view.setSelected(true);
        swipeHintView2.setVisibility(View.VISIBLE);
    }

}
