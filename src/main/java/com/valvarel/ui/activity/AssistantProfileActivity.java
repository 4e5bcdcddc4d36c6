/*
 * Profile screen for one shopping assistant, with two tabs for specialties and description.
 * mainCode reads the assistant id from the intent, finds the views, and sends
 * GET_ASSISTANT_PROFILE with a progress dialog. updateUI hands a successful reply to showProfile,
 * which fills the header, builds a fresh specialty adapter and shows the current tab. tabIndex,
 * set by the two tab labels, decides which panel switchTab shows.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.model.ShoppingSpecialty;
import com.valvarel.model.result.GetAssistantProfileResult;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人资料
 */
public class AssistantProfileActivity extends BaseActivity implements ItemAdapter.ItemBinder {

    /**
     * Intent extra key under which callers pass the assistant id.
     */
    public static String idKey = "id";

    //布局
    private ImageView headImage;
    private TextView positionView, locationView, goodAtTab, desTab, desView, nickNameView;
    private View leftIndicator, rightIndicator;
    private RecyclerView goodAtList;

    //适配器
    private com.valvarel.adapter.ItemAdapter adapter;

    //页签
    private int tabIndex = 0;

    //擅长
    private List<Object> specialties = new ArrayList<Object>();

    /**
     * Stays 0 when the intent has no id extra, and 0 is then sent as the request id.
     */
    private int assistantId;

    /**
     * One TextView per row, item_name, which bindItem reads back as textViews index 0.
     */
    private int[] itemIds = {R.id.item_name};

    /**
     * 获取买手资料
     */
    private void loadProfile() {
        showProgress(-1);
        EasyMap map = new EasyMap();
        map.put("id", assistantId);
        // The reply comes back through updateUI with what set to the code of
        // GET_ASSISTANT_PROFILE.
        RequestSender.getInstance(this).send(HostSet.GET_ASSISTANT_PROFILE, GetAssistantProfileResult.class, this, new Object[]{map});
    }

    /**
     * A null result does nothing. An empty position or location hides that line, the specialty
     * list is reduced to names, and a new adapter is set on each call.
     */
    private void showProfile(GetAssistantProfileResult result) {
        if (result != null) {
            ImageLoader.getInstance().displayImage(result.assistant.headPic, headImage, DisplayUtil.displayOptions);
            nickNameView.setText(result.assistant.nickName);
            if (TextUtils.isEmpty(result.assistant.position)) {
                positionView.setVisibility(View.GONE);
            } else {
                positionView.setText(result.assistant.position);
            }
            if (TextUtils.isEmpty(result.assistant.location)) {
                locationView.setVisibility(View.GONE);
            } else {
                locationView.setText(result.assistant.location);
            }
            desView.setText(result.assistant.introduce);
            specialties.clear();
            for (ShoppingSpecialty shoppingProject : result.shoppingSpecialtyList) {
                specialties.add(shoppingProject.name);
            }
            adapter = new com.valvarel.adapter.ItemAdapter(specialties, R.layout.item_good_item, itemIds, this);
            goodAtList.setAdapter(adapter);
            // Called here so the visible panel matches tabIndex once the data has arrived.
            switchTab();
        }
    }

    private void initViews() {
        findViewById(R.id.image_close).setOnClickListener(this);

        goodAtList = (RecyclerView) findViewById(R.id.list_good_at);
        goodAtList.setLayoutManager(new LinearLayoutManager(this));

        headImage = (ImageView) findViewById(R.id.image_head);

        nickNameView = (TextView) findViewById(R.id.txt_name);
        positionView = (TextView) findViewById(R.id.txt_degree);
        locationView = (TextView) findViewById(R.id.txt_address);
        goodAtTab = (TextView) findViewById(R.id.txt_bar_good_at);
        goodAtTab.setOnClickListener(this);
        desTab = (TextView) findViewById(R.id.txt_bar_des);
        desTab.setOnClickListener(this);
        desView = (TextView) findViewById(R.id.txt_des);
        leftIndicator = findViewById(R.id.view_left);
        rightIndicator = findViewById(R.id.view_right);
    }

    /**
     * Index 0 shows the specialties list with the left indicator and index 1 the description with
     * the right one; any other value changes nothing.
     */
    private void switchTab() {
        switch (tabIndex) {
            case 0:
                leftIndicator.setVisibility(View.VISIBLE);
                rightIndicator.setVisibility(View.INVISIBLE);
                goodAtList.setVisibility(View.VISIBLE);
                desView.setVisibility(View.GONE);
                break;
            case 1:
                leftIndicator.setVisibility(View.INVISIBLE);
                rightIndicator.setVisibility(View.VISIBLE);
                goodAtList.setVisibility(View.GONE);
                desView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void bindItem(ItemAdapter.ItemHolder holder, Object o, int i) {
        // The item is read from specialties by index; each entry is a name String added in
        // showProfile.
        holder.textViews.get(0).setText((String) specialties.get(i));
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_assistant_profile);
        if (actionbar != null) actionbar.c();
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(idKey)) {
            assistantId = intent.getIntExtra(idKey, 0);
        }
        // Must run before loadProfile, because showProfile writes into the views looked up here.
        initViews();
        loadProfile();
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first; then the close button finishes the screen, and each tab label
        // sets tabIndex before redrawing.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.image_close:
                finish();
                break;
            case R.id.txt_bar_good_at:
                tabIndex = 0;
                switchTab();
                break;
            case R.id.txt_bar_des:
                tabIndex = 1;
                switchTab();
                break;
        }
    }

    @Override
    public void updateUI(Object data, int what, int rel) {
        if (HostSet.GET_ASSISTANT_PROFILE.getCode() == what) {
            dismissProgress();
            if (rel == 1) {
                // data is a GetAssistantProfileResult on success and an error message String
                // otherwise.
                showProfile((GetAssistantProfileResult) data);
            } else {
                showTips((String) data);
            }
        }
    }
}
