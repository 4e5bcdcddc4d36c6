/*
 * A full-screen popup listing cash coupons in a RecyclerView, with a check mark on the coupon
 * whose id matches selectedCoupon. Tapping a row dismisses the popup and reports the coupon to
 * CouponSelectListener. Tapping the already chosen coupon reports null instead, which clears the
 * choice. The supplier and source TextView are handed back unchanged with each selection, so the
 * caller can tell which of its views opened the popup.
 */
package com.valvarel.view;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.Supplier;
import com.valvarel.model.result.GetDiscountInfoResult;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;

import java.util.List;

public class CouponRulesPopup extends PopupWindow implements View.OnClickListener, View.OnKeyListener{

	private Activity activity;

	private TextView titleView;

	private RecyclerView couponList;

	private List<GetDiscountInfoResult.CashCoupon> coupons;

	private Supplier supplier;

	private TextView sourceView;

	/**
	 * May be null, meaning no coupon is chosen; rows are compared to it by id, not by reference.
	 */
	private GetDiscountInfoResult.CashCoupon selectedCoupon;

	public CouponRulesPopup(Activity activity, List<GetDiscountInfoResult.CashCoupon> coupons, CouponSelectListener listener, Supplier supplier, TextView sourceView, GetDiscountInfoResult.CashCoupon selectedCoupon){
		this.activity = activity;
		this.coupons = coupons;
		this.supplier = supplier;
		this.listener = listener;
		this.sourceView = sourceView;
		this.selectedCoupon = selectedCoupon;

		View root = activity.getLayoutInflater().inflate(R.layout.view_popup_rules, null);
		titleView = (TextView) root.findViewById(R.id.txt_title);
		// Tapping the title is the popup's close action.
		titleView.setOnClickListener(this);
		couponList = (RecyclerView) root.findViewById(R.id.recycler_coupon);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setupList();
		setFocusable(true);
		setOutsideTouchable(true);
		root.setOnKeyListener(this);
		this.setBackgroundDrawable(activity.getResources().getDrawable(
				R.drawable.transparent));
	}

	/**
	 * When null, row taps do nothing, not even dismiss.
	 */
	private CouponSelectListener listener;

	public interface CouponSelectListener{
		void onCouponSelected(GetDiscountInfoResult.CashCoupon cashCoupon, Supplier supplier, TextView sourceView);
	}

	private void setupList(){
		couponList.setLayoutManager(new LinearLayoutManager(activity));
		couponList.setAdapter(new CouponAdapter());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.txt_title:
				dismiss();
				break;
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode){
			dismiss();
			return true;
		}
		return false;
	}

	private class CouponViewHolder extends RecyclerView.ViewHolder{

		public LinearLayout allLayout;

		public TextView valueView;

		public TextView typeView;

		public TextView contentView;

		public TextView endTimeView;

		public ImageView choosedIcon;

		public CouponViewHolder(View view){
			super(view);
			allLayout = (LinearLayout) view.findViewById(R.id.ll_all);
			// Each row is made the activity's screen width minus 15 dp wide, overriding the
			// inflated layout's width.
			allLayout.getLayoutParams().width = ViewUtils.getActivityScreenWidth(activity) - ViewUtils.dpToPx(activity, 15);
			valueView = (TextView) view.findViewById(R.id.txt_coupon_value);
			typeView = (TextView) view.findViewById(R.id.txt_coupon_type);
			contentView = (TextView) view.findViewById(R.id.txt_coupon_content);
			endTimeView = (TextView) view.findViewById(R.id.txt_end_time);
			choosedIcon = (ImageView) view.findViewById(R.id.image_choosed);
		}
	}

	private class CouponAdapter extends RecyclerView.Adapter<CouponViewHolder>{

		@Override
		public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new CouponViewHolder(activity.getLayoutInflater().inflate(R.layout.view_rule, null));
		}

		@Override
		public void onBindViewHolder(CouponViewHolder holder, int position) {
			final GetDiscountInfoResult.CashCoupon cashCoupon = coupons.get(position);
			holder.valueView.setText(CommonUtils.formatPriceYuan(cashCoupon.amount));
			holder.typeView.setText(cashCoupon.type);
			holder.contentView.setText(cashCoupon.description);
			holder.endTimeView.setText(cashCoupon.timeDescription);
			// Only the row whose id equals the current selection's id shows the check icon; every
			// other row hides it but keeps its space.
			if((selectedCoupon != null) && (selectedCoupon.id == cashCoupon.id)){
				holder.choosedIcon.setVisibility(View.VISIBLE);
			}else{
				holder.choosedIcon.setVisibility(View.INVISIBLE);
			}
			holder.allLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener != null){
						// Dismisses before calling back. The argument toggles: re-tapping the
						// selected coupon passes null, while any other row passes that row's
						// coupon.
						CouponRulesPopup.this.dismiss();
						listener.onCouponSelected((selectedCoupon != null) && (selectedCoupon.id == cashCoupon.id) ? null : cashCoupon, CouponRulesPopup.this.supplier, sourceView);
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			// Row count follows the list given to the constructor.
			return coupons.size();
		}
	}

}
