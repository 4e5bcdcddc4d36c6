/*
 * Hosts two tabs over the product result from its arguments: an info child fragment added at once,
 * and a tips child fragment created only the first time its tab is chosen. The children live in
 * the child fragment manager under the tags info and tips. They are switched by hiding one and
 * showing the other, so each keeps its state. After recreation, mainCode finds the existing
 * children by tag and restores the tab from whether tips is hidden.
 */
package com.valvarel.ui.product;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.result.GetProductResult;
import com.valvarel.ui.base.BaseFragment;

public class ProductDetailContentFragment extends BaseFragment implements View.OnClickListener {
	
	private GetProductResult result;
	
	/**
	 * Index 0 is the info tab and index 1 the tips tab, matching tabIndex.
	 */
	private TextView[] tabViews = new TextView[2];

	private int tabIndex = 0;
	
	private ProductInfoFragment productInfoFragment;
	private ProductTipsFragment tipsFragment;
	
	/**
	 * Marks tabViews[tabIndex] selected with the underline drawable and clears the other tab. It
	 * then hides the other child and shows the chosen one in one transaction. Both children must
	 * exist; this holds because tabIndex only becomes 1 after tips is created.
	 */
	private void switchTab() {
		tabViews[tabIndex].setSelected(true);
		tabViews[tabIndex].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.goods_detail_tab_line);
		BaseFragment showingFragment = null;
		FragmentTransaction tx = null;
		if (tabIndex == 0) {
			tabViews[1].setSelected(false);
			tabViews[1].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tx = getChildFragmentManager().beginTransaction().hide(tipsFragment);
			showingFragment = productInfoFragment;
		} else {
			tabViews[0].setSelected(false);
			tabViews[0].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			tx = getChildFragmentManager().beginTransaction().hide(productInfoFragment);
			showingFragment = tipsFragment;
		}
		tx.show(showingFragment).commit();
	}

	@Override
	protected View mainCode(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		result = (GetProductResult) getArguments().getSerializable("result");
		View view = inflater.inflate(R.layout.fragment_goods_detail_content, null);
		tabViews[0] = (TextView) view.findViewById(R.id.txt_pic);
		tabViews[0].setOnClickListener(this);
		tabViews[1] = (TextView) view.findViewById(R.id.txt_tips);
		tabViews[1].setOnClickListener(this);
		Bundle bundle = new Bundle();
		bundle.putSerializable("result", result);
		productInfoFragment = (ProductInfoFragment) getChildFragmentManager().findFragmentByTag("info");
		tipsFragment = (ProductTipsFragment) getChildFragmentManager().findFragmentByTag("tips");
		tabIndex = 0;
		if (productInfoFragment == null) {
			productInfoFragment = new ProductInfoFragment();
			productInfoFragment.setArguments(bundle);
			getChildFragmentManager().beginTransaction().add(R.id.fragment_content, productInfoFragment, "info").show(productInfoFragment).commit();
		}
		// When tips is null, only info exists and it is already shown, so no switch is needed.
		if (tipsFragment != null) {
			tabIndex = tipsFragment.isHidden() ? 0 : 1;
			switchTab();
		}
		return view;
	}

	@Override
	public void updateUI(Object result, int code, int status) {
		
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.txt_pic) {			
			// Tapping the current tab returns without starting a transaction.
			if (tabIndex == 0) {
				return;
			}
			tabIndex = 0;
		} else if (id == R.id.txt_tips) {
			if (tabIndex == 1) {
				return;
			}
			tabIndex = 1;
			if (tipsFragment == null) {
				tipsFragment = new ProductTipsFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("result", result);
				tipsFragment.setArguments(bundle);
				// Added without being hidden; the switchTab call below then hides info and shows
				// tips.
				getChildFragmentManager().beginTransaction().add(R.id.fragment_content, tipsFragment, "tips").commit();
			}
		} else {
			return;
		}
		
		switchTab();
	}

}
