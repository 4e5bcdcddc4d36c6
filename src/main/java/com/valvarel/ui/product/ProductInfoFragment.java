/*
 * Shows the info tab of a product. A ListView carries a header with the source link, recommender
 * and description, and its adapter lists pictures plus recommended topics. mainCode requests the
 * recommendation data, and that reply builds the header and adapter in bindRecommend. Scrolling to
 * the end of the list then fetches more topics, 12 per page, which updateUI appends. The product
 * itself comes from the serialized result argument.
 */
package com.valvarel.ui.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.GoodsDetailAdapter;
import com.valvarel.model.TopicItem;
import com.valvarel.model.result.FindRecommendProductsResult;
import com.valvarel.model.result.GetProductResult;
import com.valvarel.model.result.TopicListResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 产品信息页面
 */
public class ProductInfoFragment extends BaseFragment implements
        View.OnClickListener {

    private GetProductResult result;

    private GoodsDetailAdapter adapter;

    private ListView listView;

    private View picView;

    private CircleImageView recommendHeadView;

    private TextView recommendNameView, goodsInfoView,recommendReasonView, goodsInfoCnView,
            translationView;

    private LinearLayout recommendLayout;
    
    private TextView sourceLinkView;

    /**
     * Holds GetProductResult.Pic items, typed as Object for the adapter.
     */
    private List<Object> picList = new ArrayList<Object>();

    /**
     * Grows page by page; its size is the start_row for the next page.
     */
    private List<TopicItem> topicList = new ArrayList<TopicItem>();

    private ArrayList<String> picUrls = new ArrayList<String>();

    /**
     * Set when a page request is sent and cleared only when a non-empty page arrives, so an empty
     * or failed page stops further requests.
     */
    private boolean loadingMore = false;

    private int startRow = 0;

    /**
     * Requests one page of 12 recommended topics starting at startRow.
     */
    private void loadRecommendProducts() {
        EasyMap params = EasyMap.call();
        params.chainPut("product_id", result.product.id)
                .chainPut("start_row", startRow).chainPut("page_size", 12);
        RequestManager.getInstance(getActivity()).request(HostSet.RECOMMEND_PRODUCTS,
                TopicListResult.class, this, params);
    }

    /*
     * 动态绑定 图文 页面的 组件
     */
    private void bindHeaderViews(View view, View headerView) {

        sourceLinkView = (TextView) headerView.findViewById(R.id.txt_source_link);
        goodsInfoView = (TextView) headerView.findViewById(R.id.txt_goods_info);
        goodsInfoCnView = (TextView) headerView.findViewById(R.id.txt_goods_info_cn);
        translationView  = (TextView) headerView.findViewById(R.id.txt_translation);
        recommendLayout = (LinearLayout) headerView.findViewById(R.id.ll_recommend);
        recommendHeadView = (CircleImageView) headerView.findViewById(R.id.detail_head);
        recommendNameView = (TextView) headerView.findViewById(R.id.detail_nickname);
        recommendReasonView = (TextView) headerView.findViewById(R.id.txt_recommend_des);
        listView = (ListView) view.findViewById(R.id.lv_list);
        // Added here, before bindRecommend calls setAdapter.
        listView.addHeaderView(headerView);
    }

    /**
     * The parameter is the recommendation reply, or null on failure, and is only passed to the
     * adapter. Every header field comes from this.result, the product read from the arguments.
     */
    private void bindRecommend(FindRecommendProductsResult result) {
        
        
        //绑定源链接
        if (!TextUtils.isEmpty(this.result.product.url)) {
            sourceLinkView.setOnClickListener(this);
        } else {
            sourceLinkView.setVisibility(View.GONE);
        }
        
        //绑定推荐人信息
        if (this.result.recommend != null) {
            recommendLayout.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(
                    this.result.recommend.headPic,
                    recommendHeadView, ViewUtils.defaultOptions);
            recommendNameView
                    .setText(this.result.recommend.name + " 推荐");
            recommendReasonView
                    .setText(this.result.recommend.reason);
        } else {
            recommendLayout.setVisibility(View.GONE);
        }

        // 商品描述信息
        if (this.result.supplier.getType() == 2) { //描述信息用 descriptionCn
            goodsInfoView.setVisibility(View.GONE);
            translationView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(
                    this.result.product.descriptionCn
                    )) {
                goodsInfoCnView.setVisibility(View.VISIBLE);
                goodsInfoCnView.setText(
                        this.result.product.descriptionCn);
            } else {
                goodsInfoCnView.setVisibility(View.GONE);
            }
        } else {
            // For other suppliers there are four cases: neither text, both, Chinese only, or
            // original only.
            if (TextUtils.isEmpty(this.result.product.descriptionCn) && 
            		TextUtils.isEmpty(
                    this.result.product.description)) { //没有描述
                goodsInfoView.setVisibility(View.GONE);
                goodsInfoCnView.setVisibility(View.GONE);
                translationView.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(
                    this.result.product.descriptionCn) && !TextUtils
                    .isEmpty(
                            this.result.product.description)) { //中英文都有
                goodsInfoCnView.setText(
                        this.result.product.descriptionCn);
                goodsInfoView.setText(
                        this.result.product.description);
                // With both texts, the Chinese one shows, the original starts hidden, and the
                // translation label toggles it in onClick.
                goodsInfoView.setVisibility(View.GONE);
                translationView.setOnClickListener(this);
            } else if (!TextUtils.isEmpty(
                    this.result.product.descriptionCn)) { //只有中文
            		goodsInfoCnView.setVisibility(View.VISIBLE);
                    goodsInfoCnView.setText(
                            this.result.product.descriptionCn);
                    goodsInfoView.setVisibility(View.GONE);
                    translationView.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(
                    this.result.product.description)) { //只有英文
            	
                goodsInfoView.setVisibility(View.VISIBLE);
                goodsInfoView.setText(
                        this.result.product.description);
                goodsInfoCnView.setVisibility(View.GONE);
                translationView.setVisibility(View.GONE);
            }
        }

        // picUrls follows the same order as in the activity: the first picture, then each list
        // picture.
        picList.clear();
        
        picList.addAll(this.result.picList);
        picUrls.clear();
        picUrls.add(this.result.product.firstPic);
        for (GetProductResult.Pic pic: this.result.picList) {
            picUrls.add(pic.picUrl);
        }
        adapter = new GoodsDetailAdapter(getActivity(),
                this.result.product.id, picList, topicList, picUrls, result);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Fires when the last item is visible. For example, with 12 topics loaded, the
                // next request uses start_row 12.
                if (firstVisibleItem + visibleItemCount >= totalItemCount
                        && !loadingMore) {
                    loadingMore = true;
                    startRow = topicList.size();
                    loadRecommendProducts();
                }
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        result = (GetProductResult) getArguments().getSerializable(
                "result");
        picView = inflater.inflate(R.layout.view_goods_detail_pic, null);
        View headerView = inflater.inflate(R.layout.goods_content_list_header, null);
        bindHeaderViews(picView, headerView);

        // 图文-推荐人推荐
        EasyMap params = EasyMap.call();
        params.chainPut("product_id", result.product.id)
                .chainPut("start_row", 0).chainPut("page_size", 12);
        RequestManager.getInstance(mActivity).request(
                HostSet.FIND_PRODUCT_RECOMMEND_PRODUCTS,
                FindRecommendProductsResult.class, this, params);
        return picView;
    }

    @Override
    public void updateUI(Object result, int code, int status) {

        // SEARCH replies are appended the same way as recommended-product pages.
        if (HostSet.RECOMMEND_PRODUCTS.getCode() == code
                || HostSet.SEARCH.getCode() == code) {
            if (status == 1) {
                TopicListResult listResult = (TopicListResult) result;
                // An empty page leaves loadingMore set, which ends paging.
                if (listResult.getList().size() > 0) {
                    loadingMore = false;
                    topicList.addAll(listResult.getList());
                    adapter.notifyDataSetChanged();
                }
            }
        }

        if (code == HostSet.FIND_PRODUCT_RECOMMEND_PRODUCTS.getCode()) {
            // A failed reply still builds the header, with null passed to the adapter.
            bindRecommend(status == 1 ? (FindRecommendProductsResult) result : null);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.txt_source_link) {
            go(new Intent(mActivity, JumpActivity.class).putExtra(
                    JumpActivity.TARGET_KEY,
                    result.product.url));
        } else if (id == R.id.txt_translation) {
            // Hides or shows the original text and swaps the label and arrow to match.
            if (goodsInfoView.isShown()) {
                goodsInfoView.setVisibility(View.GONE);
                translationView.setText("查看原文");
                translationView.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.drawable.gouwuche_xia, 0);
            } else {
                goodsInfoView.setVisibility(View.VISIBLE);
                translationView.setText("显示翻译");
                translationView.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.drawable.gouwuche_shang, 0);
            }
        }
    }
}
