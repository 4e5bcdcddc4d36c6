/*
 * Shows a list of share entries that arrive in the launching intent and lets the user pick one to
 * share. mainCode copies the list from the "data" extra into shareItems and hands it to
 * HeaderRecyclerAdapter, which calls back into onItemBind for each row. onItemBind stores the row
 * position as the view tag and makes the activity the click listener. onClick reads that tag,
 * marks that one entry as selected and opens the ShareManager menu for it. updateUI refills the
 * same list when a FIND_SHARE_LIST response arrives.
 */
package com.valvarel.ui.purchase;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.model.ShareInfo;
import com.valvarel.model.result.ShareListResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.ShareManager;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.network.HostSet;
import com.valvarel.view.DividerItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ShareListActivity extends BaseActivity implements HeaderRecyclerAdapter.OnRecyclerItemBindListener {

    private HeaderRecyclerAdapter adapter;
    /**
     * This list is given to the adapter, and it is only cleared and refilled in place, each time
     * followed by notifyDataSetChanged.
     */
    private List<Object> shareItems = new ArrayList<>();
    private ShareManager shareHelper;

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object object, int position) {
        ShareInfo shareInfo = (ShareInfo) object;

        ImageLoader.getInstance().displayImage(shareInfo.getPicUrl(), holder.images.get(1), ViewUtils.defaultOptions);
        holder.texts.get(0).setText(shareInfo.getTitle());
        holder.images.get(0).setSelected(shareInfo.isSelected());

        // onClick gets the row's position back from this tag, so a row must be bound here before
        // it can be clicked.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(this);
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.view_common_recycler);
        setTitle("分享");
        shareHelper = new ShareManager(this);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.common_swipe);
        // This layout's swipe control is not used for refreshing here; the call makes sure no
        // refresh spinner shows.
        swipeRefreshLayout.setRefreshing(false);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.common_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration.Builder(this)
                        .setTopDividerRes(R.drawable.div_message)
                        .build()
        );

        // The launching intent must carry a ShareListResult under "data", as SubmitSuccessActivity
        // supplies it.
        ShareListResult result = getIntent().getParcelableExtra("data");
        shareItems.addAll(result.list);

        adapter = new HeaderRecyclerAdapter(shareItems,
                R.layout.item_share_list,
                new int[]{R.id.share_check, R.id.share_pic, R.id.share_title},
                this
        );
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // The loop keeps a single selection: tapping row 2 of four sets row 2 selected and clears
        // rows 0, 1 and 3.
        int tag = (int) view.getTag();
        for (int i = 0; i < shareItems.size(); i++) {
            ((ShareInfo) shareItems.get(i)).setSelected(tag == i);
        }

        adapter.notifyDataSetChanged();
        shareHelper.showShareMenu((ShareInfo) shareItems.get(tag), findViewById(R.id.common_swipe));
    }

    @Override
    public void updateUI(Object object, int requestCode, int resultCode) {
        // A resultCode of 1 replaces the whole list. Any other code shows the response object's
        // text as a tip.
        if (requestCode == HostSet.FIND_SHARE_LIST.getCode()) {
            if (resultCode == 1) {
                ShareListResult result = (ShareListResult) object;

                shareItems.clear();
                shareItems.addAll(result.list);
                adapter.notifyDataSetChanged();
            } else {
                showTips(object.toString());
            }
        }
    }

}
