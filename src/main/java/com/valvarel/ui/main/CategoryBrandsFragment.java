/*
 * Shows the current user's subscribed brands in a swipe-to-refresh list. Each load requests
 * MY_SUBSCRIBE_BRANDS; updateUI takes only the first category in the reply, storing its name as
 * the header title and its children in brands, and builds the adapter on the first successful
 * load. onItemBind binds each row: the picture and the other tappable view open a brand search,
 * and the subscribe label's tag carries the row's map. onClick uses that tag to send a create or
 * cancel request and flips the row's flag and label at once.
 */
package com.valvarel.ui.main;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.HeaderRecyclerAdapter;
import com.valvarel.kotlin.activities.CategoryAllActivity;
import com.valvarel.model.SearchFilter;
import com.valvarel.model.result.SearchParamVO;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的品牌
 */
public class CategoryBrandsFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, HeaderRecyclerAdapter.OnRecyclerItemBindListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private HeaderRecyclerAdapter adapter;
    private String title;
    private List<Object> brands = new ArrayList<>();

    /**
     * A selected view means subscribed: it shows the cancel text with no icon. Otherwise it shows
     * the subscribe text with an icon on the left. The bounds must be set by hand because
     * setCompoundDrawables draws nothing for a drawable without bounds.
     */
    private void setSubscribeState(TextView tv, boolean selected) {
        tv.setSelected(selected);
        if (selected) {
            tv.setText("取消订阅");
            tv.setCompoundDrawables(null, null, null, null);
        } else {
            tv.setText("订阅");
            Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.pinpai_dingyue);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tv.setCompoundDrawables(drawable, null, null, null);
        }
    }

    @Override
    public void onItemBind(HeaderRecyclerAdapter.ItemHolder holder, Object data, int position) {
        // Only the first row shows the category title. The else branch is needed because holders
        // are recycled, so a title made visible at position 0 would otherwise reappear lower down.
        if (position == 0) {
            holder.texts.get(0).setVisibility(View.VISIBLE);
            holder.texts.get(0).setText(title);
        } else {
            holder.texts.get(0).setVisibility(View.GONE);
        }
        // Reads the row from brands by position rather than from data, so brands must stay in step
        // with the adapter's list.
        final EasyMap item = (EasyMap) brands.get(position);
        String picUrl = item.getString("pic_url");
        // Clearing the bitmap on an empty URL keeps a recycled holder from still showing the
        // previous brand's picture.
        if (TextUtils.isEmpty(picUrl)) {
            holder.images.get(0).setImageBitmap(null);
        } else {
            ImageLoader.getInstance().displayImage(picUrl, holder.images.get(0), ViewUtils.defaultOptions);
        }
        // Opens a search filtered by this brand (type -1, value = name, id defaulting to 0). The
        // referral key joins id and name, so id 12 with name "A" gives "12_A".
        holder.images.get(0).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SearchParamVO searchParamVO = new SearchParamVO();
                        SearchFilter searchFilter = new SearchFilter();
                        searchParamVO.filter = new ArrayList<>();
                        searchFilter.type = -1;
                        searchFilter.value = item.getString("name");
                        searchFilter.id = item.getInt("id", 0);
                        searchParamVO.filter.add(searchFilter);
                        CommonUtils.startSearchActivity(getActivity(), searchParamVO, "PageSearchBrand",
                                searchFilter.id + "_" + searchFilter.value);
                    }
                }
        );
        // Same brand search as the picture tap, attached to the row's other tappable view.
        holder.others.get(0).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SearchParamVO searchParamVO = new SearchParamVO();
                        SearchFilter searchFilter = new SearchFilter();
                        searchParamVO.filter = new ArrayList<>();
                        searchFilter.type = -1;
                        searchFilter.value = item.getString("name");
                        searchFilter.id = item.getInt("id", 0);
                        searchParamVO.filter.add(searchFilter);
                        CommonUtils.startSearchActivity(getActivity(), searchParamVO, "PageSearchBrand",
                                searchFilter.id + "_" + searchFilter.value);
                    }
                }
        );
        holder.texts.get(1).setText(item.getString("name"));
        // A missing "subscribe" value defaults to 1, so a row without the flag is shown as
        // subscribed.
        setSubscribeState(holder.texts.get(2), item.getInt("subscribe", 1) == 1);
        // The tag hands the row's own map to onClick, which both reads and updates its "subscribe"
        // flag.
        holder.texts.get(2).setTag(item);
        holder.texts.get(2).setOnClickListener(this);
    }

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_list, null);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.base_swipe);
        recyclerView = (RecyclerView) view.findViewById(R.id.base_recycler);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Starts the first load straight away; the swipe spinner is not shown for it, so updateUI
        // only stops it when it is already refreshing.
        onRefresh();

        view.findViewById(R.id.image_more).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // image_more opens the full brand list; any other view reaching here is taken to be a
        // subscribe label whose tag is an EasyMap.
        if (view.getId() == R.id.image_more) {
            go(new Intent(getActivity(), CategoryAllActivity.class).putExtra("title", "全部品牌"));
        } else {
            final EasyMap item = (EasyMap) view.getTag();

            ArrayList searchFilters = new ArrayList();
            // The request body is a list holding one filter of type 1 whose value is the brand id
            // (0 if absent).
            EasyMap searchFilter = EasyMap.call().chainPut("type", 1).chainPut("value", item.getInt("id", 0));
            searchFilters.add(searchFilter);

            // A flag of 0 sends a create request and anything else sends a cancel request,
            // matching the default of 1 used when binding. The flag and the label change before
            // any reply arrives, and updateUI does not handle either request's code.
            if (item.getInt("subscribe", 1) == 0) {
                RequestManager.getInstance(getActivity()).request(HostSet.CREATE_SUBSCRIBE, EasyMap.class, this, searchFilters);
                // Writing the new flag into the shared map keeps the state when the row is rebound
                // after scrolling.
                item.put("subscribe", 1);
                setSubscribeState((TextView) view, true);
            } else {
                RequestManager.getInstance(getActivity()).request(HostSet.CANCEL_SUBSCRIBE, EasyMap.class, this, searchFilters);
                item.put("subscribe", 0);
                setSubscribeState((TextView) view, false);
            }
        }
    }

    @Override
    public void onRefresh() {
        RequestManager.getInstance(getActivity()).request(HostSet.MY_SUBSCRIBE_BRANDS, EasyMap.class, this, EasyMap.call());
    }

    @Override
    public void updateUI(Object data, int requestCode, int errorCode) {
        // Only the brand-list request is handled; replies to the subscribe requests fall through.
        if (requestCode == HostSet.MY_SUBSCRIBE_BRANDS.getCode()) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // An errorCode of 1 is the success path; any other code shows the returned data as a
            // message.
            if (errorCode == 1) {
                List<EasyMap> categories = ((EasyMap) data).getList("list");
                // An empty or missing category list leaves the previous brands and title on
                // screen.
                if (categories != null && categories.size() > 0) {
                    EasyMap item = categories.get(0);
                    title = item.getString("name");

                    // Cleared and refilled in place, so an existing adapter only needs
                    // notifyDataSetChanged.
                    brands.clear();
                    for (EasyMap sub : item.getList("list")) {
                        brands.add(sub);
                    }
                    if (adapter == null) {
                        // onItemBind reads texts 0–2, images 0 and others 0 from the holder built
                        // with these ids.
                        adapter = new HeaderRecyclerAdapter(brands, R.layout.view_item_index,
                                new int[]{R.id.index_tag, R.id.index_name, R.id.index_subscribe, R.id.index_pic, R.id.index_normal}, this);
                        recyclerView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                showTips(data.toString());
            }
        }
    }
}
