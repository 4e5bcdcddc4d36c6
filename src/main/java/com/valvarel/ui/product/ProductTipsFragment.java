/*
 * Shows pre-purchase tips and attention notes fetched from FIND_PRODUCT_TIPS with no parameters,
 * one inflated text row per string. A more button opens a fixed page in WebActivity.
 */
package com.valvarel.ui.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.result.FindProductTipsResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

public class ProductTipsFragment extends BaseFragment {
	
	private FindProductTipsResult tips;
	
	private LinearLayout buyBeforeLayout, buyAttentionLayout;
	
	private View moreView;

	@Override
	protected View mainCode(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_goods_detail_tip, null);
		buyBeforeLayout = (LinearLayout) view.findViewById(R.id.ll_before_buy);
		buyAttentionLayout = (LinearLayout) view.findViewById(R.id.ll_take_care);
		moreView = view.findViewById(R.id.image_more);
		moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				Intent intent = new Intent(getActivity(),
						WebActivity.class);
				// WebActivity receives the page address under the url extra.
				intent.putExtra("url", "https://m.store.example/event/haitaomianze/mianzeshengm.html");
				startActivity(intent);
			}
		});
		RequestManager.getInstance(mActivity).request(HostSet.FIND_PRODUCT_TIPS, FindProductTipsResult.class, this, EasyMap.call());
		return view;
	}

	@Override
	public void updateUI(Object result, int code, int status) {
		if (code == HostSet.FIND_PRODUCT_TIPS.getCode() && status == 1) {
			tips = (FindProductTipsResult) result;
			// Both lists are emptied first, so a repeated reply replaces the rows instead of
			// duplicating them; a failed reply leaves the existing rows as they are.
			buyBeforeLayout.removeAllViews();
			buyAttentionLayout.removeAllViews();
			for (String buyTip : tips.buyBeforeTips) {
				TextView textView = (TextView) mActivity.getLayoutInflater().inflate(R.layout.item_detail_tip, null);
				textView.setText(buyTip);
				buyBeforeLayout.addView(textView);
			}
			for (String attentionTip : tips.buyAttentionTips) {
				TextView textView = (TextView) mActivity.getLayoutInflater().inflate(R.layout.item_detail_tip, null);
				textView.setText(attentionTip);
				buyAttentionLayout.addView(textView);
			}
		}
	}

}
