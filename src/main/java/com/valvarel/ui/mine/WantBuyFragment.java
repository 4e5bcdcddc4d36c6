/*
 * Screen for adding a product link to the "want to buy" list. The banner and website images are
 * sized from the screen width, and submitting a non-empty trimmed link sends a CREATE_URLS
 * request. A successful reply posts EventWantBuy(0) on the EventBus, and failures show the server
 * message.
 */
package com.valvarel.ui.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.event.EventWantBuy;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 想购清单
 * */
public class WantBuyFragment extends BaseFragment implements OnClickListener{
	
	private TextView submitButton;
	private EditText urlInput;
	
	@Override
	protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_want_buy_empty, null);
		int width = ViewUtils.getActivityScreenWidth(mActivity);
		View imageBanner = view.findViewById(R.id.image_banner);
		imageBanner.getLayoutParams().width = width;
		// Keeps a 563:270 ratio, with the multiplication done first so integer division loses
		// little, e.g. a width of 1080 gives 1080*270/563 = 517.
		imageBanner.getLayoutParams().height = width*270/563;
		View imagWeb = view.findViewById(R.id.image_website);
		// The website image is 40 dp narrower than the screen, with a 505:171 ratio, e.g. 960 px
		// wide gives 960*171/505 = 325.
		int webWidth = width - ViewUtils.dpToPx(mActivity, 40.0F);
		imagWeb.getLayoutParams().width = webWidth;
		imagWeb.getLayoutParams().height = webWidth*171/505;
		urlInput = (EditText) view.findViewById(R.id.edit_url);
		submitButton = (TextView) view.findViewById(R.id.txt_submit);
		submitButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_submit) {//加入的单子里面
			String url = urlInput.getText().toString().trim();
			// Blank or whitespace-only input shows a tip and sends nothing.
			if (TextUtils.isEmpty(url)) {
				showTips("请输入海外网站商品链接");
				return;
			}
			List<String> urls = new ArrayList<String>();
			urls.add(url);
			RequestManager.getInstance(mActivity).request(HostSet.CREATE_URLS, EasyMap.class, this, url);
		}
	}

	@Override
	public void updateUI(Object returnObj, int action, int resultCode) {
		if (action == HostSet.CREATE_URLS.getCode()) {
			if (resultCode == 1) {
				showTips("成功");
				// Other screens subscribed to EventWantBuy are told a link was added.
				EventBus.getDefault().post(new EventWantBuy(0));
			} else {
				showTips(returnObj.toString());
			}
		}
	}

}
