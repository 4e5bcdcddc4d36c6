/*
 * Shows the user's saved preference: categories in a three-column grid, plus gender and age-group
 * labels, filled from a GET_USER_PREFERENCE reply. The extra_type value picks the mode. With 2,
 * the default, the action bar is hidden and a submit button opens MainActivity. Any other value
 * shows a title and an edit icon that opens UserReferSettingActivity with the current preference.
 * If the reply has no categories, the screen goes straight to the settings screen and finishes.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.model.Category;
import com.valvarel.model.result.GetUserPreferenceResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import java.util.ArrayList;
import java.util.List;

public class UserReferResultActivity extends BaseActivity implements HeaderRecyclerAdapter.OnRecyclerItemBindListener {

    private RecyclerView recyclerView;
    private HeaderRecyclerAdapter adapter;

    private TextView genderText;
    private TextView yearText;

    /**
     * Defaults to 2 when the intent has no extra_type.
     */
    private int refType;
    private GetUserPreferenceResult preference;
    /**
     * The adapter is given this same list. It is filled from the reply, followed by
     * notifyDataSetChanged.
     */
    private List<Object> categories = new ArrayList<>();

    /**
     * The item is read from categories by position and cast to Category, and the data argument is
     * not used.
     */
    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object data, int position) {
        Category category = (Category) categories.get(position);
        holder.texts.get(0).setText(category.getName());
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        refType = getIntent().getIntExtra("extra_type", 2);

        if (refType == 2) {
            hideActionbar();
        } else {
            setTitle("个人偏好");
        }

        setContentView(R.layout.activity_user_refer_result);

        // Dismissed in updateUI for this request, on success and on failure.
        showProgress(-1);

        RequestManager.getInstance(this).post(HostSet.GET_USER_PREFERENCE, GetUserPreferenceResult.class, this, EasyMap.call());

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        int[] bindIds = new int[]{
                R.id.txt_name
        };
        adapter = new HeaderRecyclerAdapter(categories, R.layout.item_refer_result, bindIds, this);
        recyclerView.setAdapter(adapter);

        if (refType == 2) {
            findViewById(R.id.txt_submit).setOnClickListener(this);
        } else {
            // Outside mode 2 the submit button is removed and the edit icon takes its place.
            findViewById(R.id.txt_submit).setVisibility(View.GONE);
            findViewById(R.id.image_edits).setVisibility(View.VISIBLE);
            findViewById(R.id.image_edits).setOnClickListener(this);
        }

        genderText = (TextView) findViewById(R.id.txt_gender);
        yearText = (TextView) findViewById(R.id.txt_year);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_submit: {
                go(MainActivity.class);
                break;
            }
            case R.id.image_edits: {
                Intent intent = new Intent(this, UserReferSettingActivity.class);
                // preference stays null until a successful reply has been handled.
                intent.putExtra("extra_data", preference);
                go(intent);
                // finish makes the settings screen replace this one rather than stack on it.
                finish();
                break;
            }
        }
    }

    @Override
    public void updateUI(Object result, int requestCode, int actionCode) {
        if (HostSet.GET_USER_PREFERENCE.getCode() == requestCode) {
            dismissProgress();

            if (actionCode == 1) {
                preference = (GetUserPreferenceResult) result;
                // A null or empty category list sends the user to the settings screen instead of
                // showing an empty result.
                if (preference.categoryList != null && preference.categoryList.size() > 0 ) {
                    categories.addAll(preference.categoryList);
                    adapter.notifyDataSetChanged();

                    // Gender 1 and 2 each have their own label, and any other value shows the
                    // third label.
                    if(preference.gender == 1 ){
                        genderText.setText("男士");
                    }
                    else if(preference.gender == 2){
                        genderText.setText("女士");
                    }
                    else{
                        genderText.setText("其他");
                    }

                    // Age groups 1 to 3 each map to a label, and any other value hides yearText.
                    if(preference.ageGroup == 1){
                        yearText.setText("70后");
                    }
                    else if(preference.ageGroup == 2){
                        yearText.setText("80后");
                    }
                    else if(preference.ageGroup == 3){
                        yearText.setText("90后");
                    }
                    else{
                        yearText.setVisibility(View.GONE);
                    }

                } else {
                    go(UserReferSettingActivity.class);
                    finish();
                }
            } else {
                showTips(result.toString());
            }
        }
    }
}
