/*
 * Shows one assistant's profile. It reads the id from the intent, requests GET_ASSISTANT_PROFILE,
 * and on success fills the header views and the list of specialty names. Two tab labels switch
 * between that list and the introduction text. tabIndex is shared by onClick and updateTabs, and
 * showProfile applies it again after binding the data.
 */
package com.valvarel.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.model.ShoppingSpecialty;
import com.valvarel.model.result.GetAssistantProfileResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AssistantProfileActivity extends BaseActivity implements HeaderRecyclerAdapter.OnRecyclerItemBindListener {
    /**
     * Intent extra that holds the assistant id; if it is absent the id stays 0 and is still
     * requested.
     */
    public static String EXTRA_ID = "id";

    private RecyclerView goodAtList;
    private ImageView headImage;
    private TextView nameText;
    private TextView degreeText;
    private TextView addressText;

    private TextView goodAtTab;
    private TextView desTab;
    private TextView desText;
    private View leftIndicator;
    private View rightIndicator;

    private HeaderRecyclerAdapter goodAtAdapter;

    private int assistantId;
    /**
     * 0 shows the specialty list and 1 the description; any other value leaves the views as they
     * are.
     */
    private int tabIndex = 0;
    /**
     * Holds only specialty name strings, which onItemBind casts back.
     */
    private List<Object> goodAtItems = new ArrayList<Object>();
    /**
     * The single text view id given to HeaderRecyclerAdapter; onItemBind fills texts at index 0.
     */
    private int[] itemIds = {R.id.item_name};

    private void loadProfile() {
        // The progress shown here is dismissed in updateUI on success and on failure alike.
        showProgress(-1);
        EasyMap map = new EasyMap();
        map.put("id", assistantId);
        RequestManager.getInstance(this).
                request(HostSet.GET_ASSISTANT_PROFILE, GetAssistantProfileResult.class, this, map);
    }

    private void showProfile(GetAssistantProfileResult result) {
        if (result != null) {
            ImageLoader.getInstance().displayImage(result.assistant.headPic, headImage, ViewUtils.defaultOptions);
            nameText.setText(result.assistant.nickName);
            // An empty position or location hides its row instead of showing blank text.
            if (TextUtils.isEmpty(result.assistant.position)) {
                degreeText.setVisibility(View.GONE);
            } else {
                degreeText.setText(result.assistant.position);
            }
            if (TextUtils.isEmpty(result.assistant.location)) {
                addressText.setVisibility(View.GONE);
            } else {
                addressText.setText(result.assistant.location);
            }
            desText.setText(result.assistant.introduce);

            // Cleared before refilling so a repeated load does not duplicate names; a new adapter
            // is built each time.
            goodAtItems.clear();
            for (ShoppingSpecialty spt : result.shoppingSpecialtyList) {
                goodAtItems.add(spt.name);
            }
            goodAtAdapter = new HeaderRecyclerAdapter(goodAtItems, R.layout.item_good_item, itemIds, this);
            goodAtList.setAdapter(goodAtAdapter);
            // Reapplies the current tab so the newly bound list or text has the correct
            // visibility.
            updateTabs();
        }
    }

    private void initViews() {
        findViewById(R.id.image_close).setOnClickListener(this);

        goodAtList = (RecyclerView) findViewById(R.id.list_good_at);
        goodAtList.setLayoutManager(new LinearLayoutManager(this));

        headImage = (ImageView) findViewById(R.id.image_head);
        nameText = (TextView) findViewById(R.id.txt_name);
        degreeText = (TextView) findViewById(R.id.txt_degree);
        addressText = (TextView) findViewById(R.id.txt_address);

        goodAtTab = (TextView) findViewById(R.id.txt_bar_good_at);
        goodAtTab.setOnClickListener(this);
        desTab = (TextView) findViewById(R.id.txt_bar_des);
        desTab.setOnClickListener(this);
        desText = (TextView) findViewById(R.id.txt_des);

        leftIndicator = findViewById(R.id.view_left);
        rightIndicator = findViewById(R.id.view_right);
    }

    private void updateTabs() {
        switch (tabIndex) {
            case 0:
                leftIndicator.setVisibility(View.VISIBLE);
                rightIndicator.setVisibility(View.INVISIBLE);
                goodAtList.setVisibility(View.VISIBLE);
                desText.setVisibility(View.GONE);
                break;
            case 1:
                leftIndicator.setVisibility(View.INVISIBLE);
                rightIndicator.setVisibility(View.VISIBLE);
                goodAtList.setVisibility(View.GONE);
                desText.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder item, Object data, int position) {
        // Reads the name from goodAtItems by position instead of using the data argument.
        item.texts.get(0).setText((String) goodAtItems.get(position));
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_assistant_profile);
        // The action bar is hidden; this layout closes through its own image_close view.
        if(actionbar != null) {
            actionbar.hide();
        }
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(EXTRA_ID)) {
            assistantId = intent.getIntExtra(EXTRA_ID, 0);
        }
        initViews();
        loadProfile();
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, then the tabs and close are handled here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.txt_bar_good_at:
                tabIndex = 0;
                updateTabs();
                break;
            case R.id.txt_bar_des:
                tabIndex = 1;
                updateTabs();
                break;
            case R.id.image_close:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void updateUI(Object o, int code, int state) {
        if (code == HostSet.GET_ASSISTANT_PROFILE.getCode()) {
            dismissProgress();
            if (state == 1) {
                showProfile((GetAssistantProfileResult) o);
            } else {
                // A failed reply is expected to carry a message string.
                showTips((String)o);
            }
        }
    }
}
