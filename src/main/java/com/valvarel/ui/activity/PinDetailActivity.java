package com.valvarel.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.ItemPic;
import com.valvarel.model.Post;
import com.valvarel.model.PostExtData;
import com.valvarel.model.result.GrouponResult;
import com.valvarel.model.result.UserAddressInfosResult;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.LoginPromptPopup;
import com.valvarel.view.ObservableScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 拼团详情页
 *
 */
public class PinDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{
	
	private int postId;
	private int userId;
	private SwipeRefreshLayout swipeRefresh;
	private ImageView firstPicView;
	private TextView orderCountView;
	private TextView titleView;
	private TextView desView;
	private TextView moreDesView;
	private TextView estimatePriceView;
	private TextView postagePriceView;
	private TextView referPriceView;
	private LinearLayout picsContainer;
	private TextView grouponPriceView;
	private TextView normalPriceView;
	private ObservableScrollView scrollView;
	private TextView endView;
	
	private GrouponResult grouponResult;
	
	ArrayList<String> picUrls = new ArrayList<String>();

	@Override
	protected void mainCode(Bundle saveInstanceState) {
		hideActionbar();
		setContentView(R.layout.activity_pin_detail);
		Intent intent= getIntent();
		if(intent != null && intent.hasExtra("post_id") && intent.hasExtra("user_id")){
			postId = intent.getIntExtra("post_id", 0);
			userId = intent.getIntExtra("user_id", 0);
		}else{
			showTips("请传入参数");
			finish();
		}
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
		swipeRefresh.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b,R.color.swipe_c, R.color.swipe_d);
		swipeRefresh.setOnRefreshListener(this);
		
		firstPicView = (ImageView) findViewById(R.id.image_first_pic);
		ViewGroup.LayoutParams layoutParams = firstPicView.getLayoutParams();
        layoutParams.width = DisplayUtil.getScreenSize(this).x;
        layoutParams.height = layoutParams.width;
        firstPicView.setLayoutParams(layoutParams);
		
		orderCountView = (TextView)findViewById(R.id.txt_order_count);
		titleView = (TextView)findViewById(R.id.txt_title);
		desView = (TextView)findViewById(R.id.txt_des);
		moreDesView = (TextView)findViewById(R.id.txt_more_des);
		moreDesView.setOnClickListener(this);
		estimatePriceView = (TextView)findViewById(R.id.txt_estimate_price);
		postagePriceView = (TextView)findViewById(R.id.txt_postage_price);
		referPriceView = (TextView)findViewById(R.id.txt_refer_price_shuoming);
		picsContainer = (LinearLayout) findViewById(R.id.ll_pics);
		
		grouponPriceView = (TextView)findViewById(R.id.txt_groupon_price);
		normalPriceView =  (TextView)findViewById(R.id.txt_normal_price);
		
		scrollView = (ObservableScrollView)findViewById(R.id.scrollContent);
		scrollView.setScrollViewListener(new ScrollChangeListener(this));//设置滚动监听
		
		findViewById(R.id.ll_groupon_submit).setOnClickListener(this);
		findViewById(R.id.ll_normal_submit).setOnClickListener(this);
		endView = (TextView)findViewById(R.id.txt_end);
		
		findViewById(R.id.image_back).setOnClickListener(this);
		
		loadAddressInfos();
		
	}
	
	private void loadAddressInfos(){
		loadGroupon();
		try {
			if(null == CacheUtil.readObject(CacheUtil.getRootDir()+"/.com.first/address.cache")){
				if(getCurrentUser() != null){
					EasyMap params = new EasyMap();
					RequestSender.getInstance(this).sendRequest(
							HostSet.FIND_USER_ADDRESS_INFOS, UserAddressInfosResult.class, this, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	private void renderItemPics(List<ItemPic> itemPics){
		if(itemPics.size() == 0)
			findViewById(R.id.ll_all_detail).setVisibility(View.GONE);
		else
			findViewById(R.id.ll_all_detail).setVisibility(View.VISIBLE);
		picsContainer.removeAllViews();
		for(int i=0; i<itemPics.size(); i++){
			ItemPic itemPic = itemPics.get(i);
			View v = LayoutInflater.from(this).inflate(R.layout.view_groupon_detail_item, null);
			ImageView imageItem = (ImageView)v.findViewById(R.id.image_item);
			imageItem.setTag(i+1);
			imageItem.setOnClickListener(new ItemPicClickListener(this));
			TextView txtItemDes = (TextView)v.findViewById(R.id.txt_item_des);
			if(TextUtils.isEmpty(itemPic.description))
				txtItemDes.setVisibility(View.GONE);
			else
				txtItemDes.setText(itemPic.description);
			ImageLoader.getInstance().loadImage(itemPic.picUrl,DisplayUtil.imageOptions, new ItemPicLoadListener(this,imageItem));
			picsContainer.addView(v);
		}
	}
	
	
	
	private void loadGroupon(){
		showProgress(-1);
		EasyMap params = new EasyMap();
		params.put("id", postId);
		params.put("user_id", userId);
		
		if(UserManager.getLoginUser(this) != null)
			RequestSender.getInstance(this).sendRequest(
				HostSet.GET_GROUPON, GrouponResult.class, this, params);
		else
			RequestSender.getInstance(this).sendRequest(
					HostSet.GET_GROUPON_DETAIL, GrouponResult.class, this, params);
	}
	
	private void bindGrouponDetail(){
		if(grouponResult != null){
			Post post = grouponResult.post;
			picUrls.clear();
			picUrls.add(post.firstPic);
			for(ItemPic itemPic : grouponResult.post.itemPics){
				picUrls.add(itemPic.picUrl);
			}
			ImageLoader.getInstance().displayImage(post.firstPic,
	                firstPicView,DisplayUtil.imageOptions);
			firstPicView.setOnClickListener(new FirstPicClickListener(this));
			orderCountView.setText("已拼"+String.valueOf(post.orderCount)+"件");
			titleView.setText(post.title);
			desView.setText(post.description);
			
			PostExtData ped = post.postExtData;
			estimatePriceView.setText("￥"+PriceFormatter.format(ped.estimatePrice));
			postagePriceView.setText("￥"+PriceFormatter.format(ped.internationalPostage));
			if (ped.referPrice > 0) {
				String strPrice = "￥"
						+ PriceFormatter.format(ped.referPrice);
				referPriceView.setText(strPrice);
			} else {
				referPriceView.setText("国内无售");
			}
			
			grouponPriceView.setText("￥"+PriceFormatter.format(ped.grouponPrice+ped.internationalPostage)+"/件");
			normalPriceView.setText("￥"+PriceFormatter.format(ped.estimatePrice+ped.internationalPostage) +"/件");

			renderItemPics(grouponResult.post.itemPics);
			
			if(grouponResult.post.status == 2 || grouponResult.post.status == 3){
				showEndedState();
			}
		}
	}
	
	private void showEndedState(){
		findViewById(R.id.pf_submit).setVisibility(View.GONE);
		endView.setVisibility(View.VISIBLE);
		endView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v){
		super.onClick(v);
		Intent intent;
		switch(v.getId()){
		case R.id.image_back:
			finish();
			break;
		case R.id.ll_groupon_submit:
			if(UserManager.getLoginUser(this) == null){
				new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
			}else{
				intent = new Intent(this,SubmitOrderActivity.class);
				int[] array = new int[1];
				array[0] = 1;
				intent.putExtra("param_count_array", array);
				intent.putExtra("param_groupon_detail", grouponResult);
				intent.putExtra("param_item_type", 4);
				startActivity(intent);
			}
			break;
		case R.id.ll_normal_submit:
			if(UserManager.getLoginUser(this) == null){
				new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
			}else{
				intent = new Intent(this,SubmitOrderActivity.class);
				int[] array = new int[1];
				array[0] = 1;
				intent.putExtra("param_count_array", array);
				intent.putExtra("param_groupon_detail", grouponResult);
				intent.putExtra("param_item_type", 1);
				startActivity(intent);
			}
			break;
		case R.id.txt_end:
			finish();
			break;
			default:
				break;
		}
	}

	@Override
	public void onRefresh() {
		loadAddressInfos();
	}

	@Override
	public void updateUI(Object result, int code, int resultCode) {
		if(HostSet.FIND_USER_ADDRESS_INFOS.getCode() == code){
			if(resultCode == 1){
				UserAddressInfosResult wrapResult = (UserAddressInfosResult) result;
				try {
					CacheUtil.writeObject(wrapResult.list, CacheUtil.getRootDir()+"/.com.first/address.cache");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(HostSet.GET_GROUPON.getCode() == code || HostSet.GET_GROUPON_DETAIL.getCode() == code){
			dismissProgress();
			if(swipeRefresh.isRefreshing())
				swipeRefresh.setRefreshing(false);
			if(1 == resultCode){
				grouponResult = (GrouponResult) result;
				bindGrouponDetail();
			}else{
				showTips(result.toString());
			}
		}
	}
	
	
}
