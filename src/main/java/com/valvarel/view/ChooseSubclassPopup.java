/*
 * A full-screen popup where the user picks one subclass of a groupon post, sets a quantity and
 * adds it to a per-subclass basket, then opens SubmitOrderActivity with that basket. The
 * constructor builds one tag view per subclass and preselects the first one in stock.
 * refreshSubclassInfo then shows that subclass's price and picture. The plus and reduce buttons
 * change the count field, and submit adds that count to countArray after stock and per-person
 * limit checks. The cart icon sends countArray, the groupon and itemType to the order screen. A
 * handler advances the caller's clock each second so the submit button can open once beginTime
 * arrives.
 */
package com.valvarel.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valvarel.R;
import com.valvarel.model.PostSubClass;
import com.valvarel.model.result.GrouponResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.purchase.SubmitOrderActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChooseSubclassPopup extends PopupWindow implements View.OnClickListener, View.OnKeyListener {

	BaseActivity activity;

	GrouponResult groupon;


	ImageView firstPicView;

	/**
	 * Null only when no subclass has stock null or above zero, including an empty list;
	 * refreshSubclassInfo then disables plus, reduce and submit.
	 */
	private PostSubClass selectedSubclass;

	TextView perPriceView;


	TextView selectedSubclassView;

	private ImageView plusButton;

	private ImageView reduceButton;

	private EditText countEdit;

	private ImageView cartIcon;

	private TextView totalCountView;

	private Button submitButton;

	private PostSubClassLayout subclassLayout;

	/**
	 * Overlay copy of the product picture that playAddAnimation moves toward the cart, so
	 * firstPicView itself stays in place.
	 */
	ImageView firstPicAnimView;

	/**
	 * Milliseconds supplied by the caller and advanced by 1000 on each handler tick; it is
	 * compared against the parsed beginTime rather than the device clock.
	 */
	private long currentTime;

	/**
	 * One slot per entry of groupon.postSubClassList, in the same order, holding the quantity
	 * already added for that subclass; getTotalCount sums it and it is passed as is to
	 * SubmitOrderActivity.
	 */
	private int[] countArray;

	/**
	 * Not read here except to forward it to SubmitOrderActivity as param_item_type.
	 */
	private int itemType;

	ImageView vipIcon;


	/**
	 * Ticks the clock once a second so a post with a future beginTime enables its submit button
	 * without reopening the popup. Each tick re-arms itself while the popup shows and beginTime
	 * still lies ahead of the clock.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Advances the caller-supplied clock by the tick interval instead of reading the
			// system time.
			ChooseSubclassPopup.this.currentTime += 1000;
			refreshSubmitButton();
			// refreshSubmitButton can enable the button once beginTime passes even when nothing is
			// selectable, so this turns it off again.
			if(selectedSubclass == null){
				submitButton.setEnabled(false);
			}
			if(isShowing() && CommonUtils.parseTimestamp(groupon.post.beginTime) > ChooseSubclassPopup.this.currentTime){
				sendEmptyMessageDelayed(1, 1000);
			}
		}
	};



	public ChooseSubclassPopup(BaseActivity activity, GrouponResult groupon, int itemType, long currentTime){
		this.activity = activity;
		this.groupon = groupon;
		this.itemType = itemType;
		this.currentTime = currentTime;
		// Sized once from the subclass list, so buildSubclassViews and the submit handler can
		// index it with the subclass's list position.
		countArray = new int[groupon.postSubClassList.size()];
		View root = LayoutInflater.from(activity).inflate(R.layout.view_choose_subclass, null);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		root.findViewById(R.id.image_close).setOnClickListener(this);
		firstPicView = (ImageView) root.findViewById(R.id.image_first_pic);
		firstPicAnimView = (ImageView) root.findViewById(R.id.image_first_pic_animation);
		ImageLoader.getInstance().displayImage(groupon.post.firstPic, firstPicView, ViewUtils.defaultOptions);
		ImageLoader.getInstance().displayImage(groupon.post.firstPic, firstPicAnimView, ViewUtils.defaultOptions);
		perPriceView = (TextView) root.findViewById(R.id.txt_per_price);
		selectedSubclassView = (TextView) root.findViewById(R.id.txt_selected_subclass);
		plusButton = (ImageView) root.findViewById(R.id.image_plus);
		plusButton.setOnClickListener(this);
		reduceButton = (ImageView) root.findViewById(R.id.image_reduce);
		reduceButton.setOnClickListener(this);
		countEdit = (EditText) root.findViewById(R.id.edit_count);
		// Editing by keyboard is blocked, so the text only changes through setText calls with
		// whole numbers, which is what the plus, reduce and submit parsing expects.
		countEdit.setEnabled(false);
		countEdit.setText("1");
		countEdit.setSelection("1".length());

		cartIcon = (ImageView) root.findViewById(R.id.image_lan);
		cartIcon.setOnClickListener(this);
		totalCountView = (TextView) root.findViewById(R.id.txt_total_count);

		submitButton = (Button) root.findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(this);
        vipIcon = (ImageView) root.findViewById(R.id.image_is_vip);
		// Ticks are armed only for status 1; any other status keeps the button disabled whatever
		// the time is.
		refreshSubmitButton();
		if(groupon.post.status == 1){
			handler.sendEmptyMessageDelayed(1, 1000);
		}
		subclassLayout = (PostSubClassLayout) root.findViewById(R.id.subclass_layout);
		// Must run before refreshSubclassInfo, which reads the selectedSubclass chosen here and,
		// when none is in stock, overrides the enable set by refreshSubmitButton.
		buildSubclassViews();
		refreshSubclassInfo();

		// Focusable plus a background drawable let the popup receive the back key through onKey
		// and be closed by touches outside it.
		setFocusable(true);
		setOutsideTouchable(true);
		root.setOnKeyListener(this);
		this.setBackgroundDrawable(activity.getResources().getDrawable(
				R.drawable.transparent));

	}

	/**
	 * Applies the rules in order and stops at the first that fails: status not 1 disables the
	 * button with no label change; a future beginTime shows the upcoming label; an onlyNew post is
	 * blocked for a user with orders; an onlyVip post is blocked unless userLevel is 2. For
	 * example, beginTime 5 s after currentTime stays blocked until the fifth tick. Only when all
	 * rules pass is the button enabled.
	 */
	private void refreshSubmitButton(){
		if(groupon.post.status != 1){
			submitButton.setEnabled(false);
			return;
		}
		if(CommonUtils.parseTimestamp(groupon.post.beginTime) > currentTime){
			submitButton.setEnabled(false);
			submitButton.setBackgroundColor(activity.getResources().getColor(R.color.div_grey));
			submitButton.setText("即将开启");
			return;
		}
		if(groupon.post.postAuthorityAttr != null && groupon.post.postAuthorityAttr.onlyNew == 1 && groupon.userOrderCount > 0){
			submitButton.setEnabled(false);
			submitButton.setBackgroundColor(activity.getResources().getColor(R.color.div_grey));
			submitButton.setText("新用户专享");
			return;
		}
		if((groupon.post.postAuthorityAttr != null) && (groupon.post.postAuthorityAttr.onlyVip == 1) && groupon.userLevel != 2){
			submitButton.setEnabled(false);
			submitButton.setBackgroundColor(activity.getResources().getColor(R.color.div_grey));
			submitButton.setText("VIP专享");
			return;
		}

		submitButton.setEnabled(true);
	}

	private void refreshSubclassInfo(){
		if(selectedSubclass != null){
			// Shown price is the subclass price plus international postage. For a VIP (userLevel
			// 2) with a positive vipPrice, that price replaces the base price. Example: price 100,
			// vipPrice 80, postage 20 gives 100 for a VIP and 120 for others.
			int price = selectedSubclass.price + groupon.post.postExtData.internationalPostage;
			if(groupon.userLevel == 2 && selectedSubclass.vipPrice != null && selectedSubclass.vipPrice > 0){
				price = selectedSubclass.vipPrice + groupon.post.postExtData.internationalPostage;
				vipIcon.setVisibility(View.VISIBLE);
			}else{
				vipIcon.setVisibility(View.GONE);
			}
			perPriceView.setText("￥" + CommonUtils.formatPrice(price));
			selectedSubclassView.setText(selectedSubclass.name);
			ImageLoader.getInstance().displayImage(selectedSubclass.picUrl, firstPicView, ViewUtils.defaultOptions);
			ImageLoader.getInstance().displayImage(selectedSubclass.picUrl, firstPicAnimView, ViewUtils.defaultOptions);
		}else{
			plusButton.setEnabled(false);
			reduceButton.setEnabled(false);
			submitButton.setEnabled(false);
		}
	}

	/**
	 * Adds one TextView per subclass in list order, so child index i always matches
	 * postSubClassList index i; both the click handler and the preselect loop depend on that.
	 */
	private void buildSubclassViews(){
		subclassLayout.removeAllViews();
		for(PostSubClass psc : groupon.postSubClassList){
			LayoutInflater layoutInflater = LayoutInflater.from(activity);
			TextView subclassView = (TextView) layoutInflater.inflate(R.layout.item_subclass, null);
			subclassView.setText(psc.name);
			// A stock of exactly 0 greys the tag and gives it no click listener; null stock is
			// treated as available.
			if((psc.stock != null) && (psc.stock == 0)){
				subclassView.setTextColor(activity.getResources().getColor(R.color.text_empty));
				subclassView.setBackgroundColor(activity.getResources().getColor(R.color.finish_bg));
			}else{
				subclassView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Highlights the tapped tag, resets every other tag, and finds the chosen
						// subclass by matching the child index to the list index. The count resets
						// to 1 only when the selection actually changes.
						v.setSelected(true);
						((TextView)v).setTextColor(activity.getResources().getColor(R.color.text_red));
						for(int i = 0; i < subclassLayout.getChildCount(); i++){
							if(subclassLayout.getChildAt(i) != v){
								TextView otherView = (TextView) subclassLayout.getChildAt(i);
								otherView.setSelected(false);
								otherView.setTextColor(activity.getResources().getColor(R.color.main_text_black));
							}else{
								if(selectedSubclass != groupon.postSubClassList.get(i)){
									selectedSubclass = groupon.postSubClassList.get(i);
									countEdit.setText("1");
								}
							}
						}
						refreshSubclassInfo();
					}
				});
			}
			subclassLayout.addView(subclassView);
		}
		// Preselects the first subclass whose stock is null or positive; if none qualifies,
		// selectedSubclass stays null.
		for(int i = 0; i < groupon.postSubClassList.size(); i++){
			if((groupon.postSubClassList.get(i).stock == null) || (groupon.postSubClassList.get(i).stock > 0)){
				TextView subclassView = (TextView) subclassLayout.getChildAt(i);
				subclassView.setSelected(true);
				subclassView.setTextColor(activity.getResources().getColor(R.color.text_red));
				selectedSubclass = groupon.postSubClassList.get(i);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image_close:
				dismiss();
				break;
			case R.id.image_plus:
				// Any parse failure is ignored, leaving the count unchanged.
				try {
					int count = Integer.valueOf(countEdit.getText().toString().trim());
					count++;
					countEdit.setText(count + "");
					countEdit.setSelection(countEdit.getText().toString().length());
				} catch (Exception e) {

				}
				break;
			case R.id.image_reduce:
				try {
					int count = Integer.valueOf(countEdit.getText().toString().trim());
					// The count never drops below 1.
					if (count > 1) {
						count--;
						countEdit.setText(count + "");
						countEdit.setSelection(countEdit.getText().toString().length());
					}
				}catch (Exception e){

				}
				break;
			case R.id.image_lan:
				// Checks the whole basket against the per-person limit when limitedNum is
				// positive, then refuses an empty basket, and only then dismisses and opens the
				// order screen.
				if((groupon.post.limitedNum > 0)
						&& (getTotalCount() > groupon.post.limitedNum)){
					Toast.makeText(activity, "该商品每人限购" + groupon.post.limitedNum + "件", Toast.LENGTH_SHORT).show();
					return;

				}
				if(getTotalCount() == 0){
					Toast.makeText(activity, "购物篮空空如也,请添加商品", Toast.LENGTH_SHORT).show();
					return;
				}

				dismiss();
				Intent intent = new Intent(activity, SubmitOrderActivity.class);
				intent.putExtra("param_count_array", countArray);
				intent.putExtra("param_groupon_detail", groupon);
				intent.putExtra("param_item_type", itemType);
				activity.startActivity(intent);


				break;
			case R.id.btn_submit:
				// Parsed without trim or catch; the field only ever holds the integers set by this
				// class.
				int purchaseCount = Integer.valueOf(countEdit.getText().toString());
				// Stock is checked against what is already in the basket for this subclass plus
				// the new count. Example: stock 5, 3 already added, count 3 gives 6 > 5, so it is
				// rejected with a toast. Null stock skips this check entirely.
				if((selectedSubclass.stock != null) && (countArray[groupon.postSubClassList.indexOf(selectedSubclass)] + purchaseCount
						> selectedSubclass.stock)){
					Toast.makeText(activity, selectedSubclass.name+"当前库存只剩" + selectedSubclass.stock + "件,请重新选择数量", Toast.LENGTH_SHORT).show();
					return;
				}
				// A limitedNum of 0 or less means no per-person limit.
				if(groupon.post.limitedNum > 0
						&& (getTotalCount() + purchaseCount > groupon.post.limitedNum)){
					Toast.makeText(activity,"该商品每人限购" + groupon.post.limitedNum + "件", Toast.LENGTH_SHORT).show();
					return;
				}
				int index = groupon.postSubClassList.indexOf(selectedSubclass);
				if(index >= 0 && index < countArray.length){
					countArray[index] += purchaseCount;
				}
				playAddAnimation();
				updateCartBadge();
				break;
		}
	}

	private int getTotalCount(){
		int count = 0;
		for(int i : countArray){
			count += i;
		}
		return count;
	}

	private void updateCartBadge(){
		// Shows the summed count and the highlighted cart image while the basket is non-empty;
		// otherwise it hides the count and shows the plain image.
		int count = getTotalCount();
		if(count > 0){
			totalCountView.setVisibility(View.VISIBLE);
			totalCountView.setText(count + "");
			cartIcon.setImageResource(R.drawable.spe_gouwulan_h);
		}else{
			totalCountView.setVisibility(View.INVISIBLE);
			cartIcon.setImageResource(R.drawable.spe_gouwulan_n);
		}
	}

	private void playAddAnimation(){

		// Runs for one second on the overlay picture: it fades to 0.3 alpha, spins 360° every 100
		// ms for the whole run, and shrinks to zero size.
		AnimationSet animationSet = new AnimationSet(activity, null);
		animationSet.setDuration(1000);

		AlphaAnimation aa = new AlphaAnimation( 1.0f, 0.3f);
		animationSet.addAnimation(aa);
		aa.setDuration(1000);

		RotateAnimation ra = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(100);
		ra.setRepeatCount(-1);
		animationSet.addAnimation(ra);

		ScaleAnimation sa = new ScaleAnimation(1.0f, 0,1.0f, 0, 0.5f, 0.5f);
		sa.setDuration(1000);
		animationSet.addAnimation(sa);

		int[] locCart = new int[2];
		int[] locProduct = new int[2];
		cartIcon.getLocationOnScreen(locCart);
		firstPicView.getLocationOnScreen(locProduct);

		//平移动画
		int deltaY = locCart[1] - locProduct[1] + cartIcon.getWidth() / 2;
		TranslateAnimation animTranslate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, cartIcon.getWidth() / 2, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.ABSOLUTE, deltaY);
		animTranslate.setDuration(1000);
		animationSet.addAnimation(animTranslate);
		firstPicAnimView.startAnimation(animationSet);

	}

	/**
	 * Pending ticks are cleared when a listener is set, not when the popup is dismissed; after a
	 * dismiss the next tick does not re-arm.
	 */
	@Override
	public void setOnDismissListener(OnDismissListener onDismissListener) {
		super.setOnDismissListener(onDismissListener);
		handler.removeMessages(1);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// The back key closes the popup and consumes the event; other keys pass through.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			dismiss();
			return true;
		}
		return false;
	}
}
