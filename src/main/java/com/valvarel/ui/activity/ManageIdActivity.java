/*
 * Lists the user's ID cards in a swipe-to-refresh RecyclerView and shows an empty layout when
 * there are none. mainCode builds the views and calls onRefresh, which sends FIND_USER_ID_INFO;
 * the response comes back through updateUI, which refills idCards, writes it to a cache file on
 * the SD card and refreshes the adapter. Row actions (set default, edit, delete and, when opened
 * with source 1, card click) are handed to listener objects built per row. A REMOVE_USER_ID_CARD
 * response and a RESULT_OK return from the add screen both end in another onRefresh.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.valvarel.R;
import com.valvarel.adapter.ItemAdapter;
import com.valvarel.model.IDNumber;
import com.valvarel.model.result.FindUserIDResult;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ManageIdActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener , ItemAdapter.ItemBinder{

    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView recycler;

    private LinearLayout emptyLayout;

    ItemAdapter adapter;

    /**
     * The list handed to ItemAdapter at construction; updateUI clears and refills this same object
     * rather than assigning a new one, then calls adapter.refresh().
     */
    List<Object> idCards = new ArrayList<Object>();

    private FindUserIDResult result;

    /**
     * Defaults to 2 and is overwritten only from the "source" intent extra; onBindItem checks only
     * for 1, which adds a click listener on the row's first view.
     */
    private int source = 2;
    private int iconSize;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        // 20dp in pixels, used as the bounds of the default-marker drawables in onBindItem.
        iconSize = DisplayUtil.dpToPx(this, 20.0F);
        setTitle("身份证信息管理");
        setRightText("添加").setOnClickListener(this);
        setContentView(R.layout.activity_manage_id);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("source"))
            source = intent.getIntExtra("source", 2);

        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.base_swipe);
        recycler = (RecyclerView) findViewById(R.id.base_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        swipeRefresh.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        swipeRefresh.setOnRefreshListener(this);
        // The id array lists the row views the adapter looks up; onBindItem then reaches them
        // through holder.texts, holder.images and holder.views by index, so reordering this array
        // changes which view each index means.
        adapter = new ItemAdapter(idCards, R.layout.item_id, new int[]{R.id.txt_id, R.id.image_id_zheng, R.id.image_id_fan, R.id.txt_default, R.id.txt_edit, R.id.txt_delete,R.id.ll_detail}, this);
        recycler.setAdapter(adapter);
        onRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12 is the request code used when starting BindingIdActivity from the right action-bar
        // text, so only a successful return from that screen reloads the list.
        if (requestCode == 12 && resultCode == RESULT_OK) {
            onRefresh();
        }
    }

    @Override
    public void onBindItem(ItemAdapter.ItemHolder holder, Object data, int pos) {
        // Reads the card from result.idNumberList at pos instead of from data, so result must
        // already be set; rows exist only after updateUI copied that same list into idCards.
        final IDNumber d = result.idNumberList.get(pos);
        if(source == 1){
            holder.views.get(0).setOnClickListener(new CardClickListener(this,d));
        }
        holder.texts.get(0).setText(d.idCardNum);
        ImageLoader.getInstance().displayImage(d.aPic, holder.images.get(0), DisplayUtil.imageOptions);
        ImageLoader.getInstance().displayImage(d.bPic, holder.images.get(1), DisplayUtil.imageOptions);
        if (d.isDefault == 1) {
            Drawable draw = getResources().getDrawable(R.drawable.common_body_choose_h);
            // setCompoundDrawables draws with the drawable's own bounds, so without setBounds the
            // icon would not get the iconSize square.
            draw.setBounds(0, 0, iconSize, iconSize);
            holder.texts.get(1).setCompoundDrawables(draw, null, null, null);
        } else {
            Drawable draw = getResources().getDrawable(R.drawable.edit_feeds_nomal);
            draw.setBounds(0, 0, iconSize, iconSize);
            holder.texts.get(1).setCompoundDrawables(draw, null, null, null);
        }
        holder.texts.get(1).setOnClickListener(new SetDefaultClickListener(this, d));
        holder.texts.get(2).setOnClickListener(new EditCardClickListener(ManageIdActivity.this, d));
        holder.texts.get(3).setOnClickListener(new DeleteCardClickListener(this, d));
    }


    @Override
    public void updateUI(Object obj, int flag, int status) {
        if (HostSet.FIND_USER_ID_INFO.getCode() == flag) {
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            if (1 == status) {
                result = (FindUserIDResult) obj;
                // An empty or missing list hides the swipe layout, shows emptyLayout and deletes
                // the cached file. A non-empty list is cached first; a failed write is only
                // printed, and the list is still shown.
                if (result.idNumberList == null || result.idNumberList.size() == 0) {
                    // no id cards
                    emptyLayout.setVisibility(View.VISIBLE);
                    swipeRefresh.setVisibility(View.GONE);
                    CacheUtil.deleteFile(new File(CacheUtil.getSdCardPath() + "/.com.first/id.cache"));

                } else {
                    idCards.clear();
                    idCards.addAll(result.idNumberList);
                    try {
                        CacheUtil.writeObject(idCards, CacheUtil.getSdCardPath() + "/.com.first/id.cache");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.refresh();
                    emptyLayout.setVisibility(View.GONE);
                    swipeRefresh.setVisibility(View.VISIBLE);
                }
            }
        }
        // Any non-1 status shows obj.toString() as the message; on success the list is reloaded so
        // the deleted card disappears.
        if(HostSet.REMOVE_USER_ID_CARD.getCode()==flag){
            dismissProgress();
            if (1 == status) {
                showTips("删除成功");
                onRefresh();
            }else{
                showTips(obj.toString());
            }

        }

    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.actionbar_right:
                startActivityForResult(new Intent(this, BindingIdActivity.class).putExtra("extra_resource_type", 4), 12);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        RequestSender.getInstance(this).request(HostSet.FIND_USER_ID_INFO, FindUserIDResult.class, this, new Object[]{new EasyMap()});
    }

}
