/*
 * Shows the user's stored ID cards, each with its number and front and back images. Cards are
 * loaded from the server on start, on each pull, after a deletion succeeds, and when an add or
 * edit screen returns with request code 12. Each row gets handlers to make the card the default,
 * edit it or delete it. When source is 1, tapping the row returns the card to the caller. Making a
 * card the default changes the local flags at once and saves the cache without waiting for the
 * server. Deleting asks for confirmation, shows progress and reloads the list when the server
 * succeeds.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.model.IDNumber;
import com.valvarel.model.result.FindUserIDResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.FileUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ManageIdActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener {

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        // 20dp converted to pixels; it sets the bounds of the icon drawn beside the default label.
        iconSize = ViewUtils.dpToPx(this, 20.0F);
        setTitle("身份证信息管理");
        setRightText("添加").setOnClickListener(this);
        setContentView(R.layout.activity_manage_id);
        Intent intent = getIntent();
        // Only a value of 1 changes behaviour: it enables the pick-and-return tap in onItemBind.
        if (intent != null && intent.hasExtra("source")) {
            source = intent.getIntExtra("source", 2);
        }
        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.base_swipe);
        recyclerView = (RecyclerView) findViewById(R.id.base_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        refreshLayout.setOnRefreshListener(this);
        // onItemBind reads texts 0 to 3, images 0 and 1, and others 0 from the holder. These view
        // ids and that indexing must stay in step.
        adapter = new HeaderRecyclerAdapter(idNumbers, R.layout.item_id, new int[]{R.id.txt_id, R.id.image_id_zheng,
                R.id.image_id_fan, R.id.txt_default, R.id.txt_edit, R.id.txt_delete, R.id.ll_detail}, this);
        recyclerView.setAdapter(adapter);
        // The first load runs without turning on the swipe spinner.
        onRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12 is the request code used for both the add launch and the edit launch of
        // BindingIdActivity.
        if (requestCode == 12 && resultCode == RESULT_OK) {
            onRefresh();
        }
    }

    /**
     * Holds the last successful fetch. onItemBind takes rows from here by index, not from
     * idNumbers.
     */
    private FindUserIDResult idResult;

    private LinearLayout emptyLayout;

    private int iconSize;

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object data, int index) {
        // This works because, after a non-empty fetch, idNumbers and this list are filled from the
        // same source in the same order.
        final IDNumber idNumber = idResult.idNumberList.get(index);
        if (source == 1) {
            holder.others.get(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent back = new Intent();
                    back.putExtra("id_number", idNumber);
                    setResult(RESULT_OK, back);
                    finish();
                }
            });
        }
        holder.texts.get(0).setText(idNumber.idCardNum);
        ImageLoader.getInstance().displayImage(idNumber.aPic, holder.images.get(0), ViewUtils.defaultOptions);
        ImageLoader.getInstance().displayImage(idNumber.bPic, holder.images.get(1), ViewUtils.defaultOptions);
        // An isDefault of 1 shows the checked icon, and any other value shows the unchecked one.
        // setCompoundDrawables does not size drawables, so the bounds must be set to iconSize
        // first.
        Drawable drawable = idNumber.isDefault == 1 ? getResources().getDrawable(R.drawable.common_body_choose_h) : getResources().getDrawable(R.drawable.edit_feeds_nomal);
        drawable.setBounds(0, 0, iconSize, iconSize);
        holder.texts.get(1).setCompoundDrawables(drawable, null, null, null);
        holder.texts.get(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the card that is already the default does nothing. Otherwise the default
                // flag is cleared on every card and set on this one, then the request is sent.
                // updateUI matches only the fetch and remove action codes, so this response is not
                // handled and the local change stands.
                if (idNumber.isDefault == 1) {
                    return;
                }
                for (Object i : idNumbers) {
                    ((IDNumber) i).isDefault = 0;
                }
                idNumber.isDefault = 1;
                EasyMap easyMap = EasyMap.call().chainPut("id", idNumber.id);
                RequestManager.getInstance(ManageIdActivity.this).request(HostSet.SET_DEFAULT_USER_ID_CARD, EasyMap.class, ManageIdActivity.this, easyMap);
                saveIdCache();
                adapter.notifyDataSetChanged();
            }
        });
        holder.texts.get(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing passes the card number and resource type 3; adding from the action bar
                // passes type 4. Both use request code 12, so a successful return reloads the
                // list.
                Intent intent = new Intent(ManageIdActivity.this, BindingIdActivity.class).putExtra("extra_id_number", idNumber.idCardNum).putExtra("extra_resource_type", 3);
                startActivityForResult(intent, 12);
            }
        });
        holder.texts.get(3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TextAlertDialog dialog = new TextAlertDialog(ManageIdActivity.this);
                dialog.build().setContent("确定要删除该身份证信息吗?").setSureText("确定");
                // The delete request is sent only from the dialog's confirm button. The progress
                // indicator shown here is dismissed in updateUI when the remove response arrives.
                dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.getDialog().dismiss();
                        showProgress(-1);
                        EasyMap easyMap = EasyMap.call().chainPut("id", idNumber.id);
                        RequestManager.getInstance(ManageIdActivity.this).request(HostSet.REMOVE_USER_ID_CARD, EasyMap.class, ManageIdActivity.this, easyMap);
                    }
                });
                dialog.show();
            }
        });
    }

    private void saveIdCache() {
        try {
            // A failed cache write is only logged, so a default change or fetch still completes.
            FileUtils.writeObjectToFile(idNumbers, getFilesDir() + "/.com.first/id.cache");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int now = v.getId();
        // Only the right action bar text is acted on here.
        if(now==R.id.actionbar_right){
            startActivityForResult(new Intent(this, BindingIdActivity.class).putExtra("extra_resource_type", 4), 12);
        }
    }

    /**
     * Typed as Object to suit HeaderRecyclerAdapter, so the default handler casts each element
     * back to IDNumber.
     */
    private List<Object> idNumbers = new ArrayList<>();

    @Override
    public void onRefresh() {
        EasyMap easyMap = new EasyMap();
        RequestManager.getInstance(this).request(HostSet.FIND_USER_ID_INFO, FindUserIDResult.class, this, easyMap);
    }


    private SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;

    private HeaderRecyclerAdapter adapter;

    @Override
    public void updateUI(Object result, int actionCode, int success) {
        // The spinner is stopped only for fetch responses, not for remove responses.
        if (HostSet.FIND_USER_ID_INFO.getCode() == actionCode) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            if (1 == success) {
                idResult = (FindUserIDResult) result;
                // A null or empty list shows the empty layout, hides the list and deletes the
                // cached file.
                if (idResult.idNumberList == null || idResult.idNumberList.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                    FileUtils.deleteFileOrThrow(new File(getFilesDir() + "/.com.first/id.cache"));
                } else {
                    // The cache is saved before the adapter is told, so the file matches what is
                    // about to be shown.
                    idNumbers.clear();
                    idNumbers.addAll(idResult.idNumberList);
                    saveIdCache();
                    adapter.notifyDataSetChanged();
                    emptyLayout.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        if (HostSet.REMOVE_USER_ID_CARD.getCode() == actionCode) {
            dismissProgress();
            // On success the list is fetched again to drop the removed card. On failure the
            // result's text is shown as the message.
            if (1 == success) {
                showTips("删除成功");
                onRefresh();
            } else {
                showTips(result.toString());
            }
        }
    }

    /**
     * Defaults to 2, and nothing in this class checks for any value other than 1.
     */
    private int source = 2; // 1 点击条目后返回所选身份证

}
