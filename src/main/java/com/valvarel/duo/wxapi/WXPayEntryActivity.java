/*
 * Receives WeChat pay results and routes the user by order details echoed back in the response's
 * extra data. onCreate and onNewIntent pass the current intent to the WeChat API, which calls back
 * into onResp. A success either upgrades the cached user or opens a groupon, ID-binding or
 * submit-success screen. A failure shows a toast and, for non-VIP items, returns to MainActivity.
 */
package com.valvarel.duo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.valvarel.model.User;
import com.valvarel.model.event.EventVipPaySuccess;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.mine.BindingIdActivity;
import com.valvarel.ui.purchase.MyGrouponDetailActivity;
import com.valvarel.ui.purchase.SubmitSuccessActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.JsonUtils;
import com.valvarel.util.base.SharedPrefs;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import de.greenrobot.event.EventBus;

/**
 * 微信支付回调页面
 */
/**
 * 微信支付前端回调
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest callback when this activity instance is
        // reused.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq paramBaseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {

        // Only pay responses are handled; any other response type leaves the activity open.
        if ((resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)) {
            // Zero is WeChat's success code; cancels and every error go to the else branch.
            if (resp.errCode == 0) {
                Bundle bundle = new Bundle();
                resp.toBundle(bundle);
                String extra = bundle.getString("_wxapi_payresp_extdata");
                // An empty extra skips routing; the finish call after the branches still closes
                // the activity.
                if(!TextUtils.isEmpty(extra)){
                	
					try {
						EasyMap map = JsonUtils.toEasyMapShallow(extra);
						
						// A missing item_type reads as 1, which falls through to the last else and
						// opens BindingIdActivity or SubmitSuccessActivity depending on
						// is_need_id.
						int itemType = map.getInt("item_type",1);
						String orderId = map.getString("order_id");
						boolean isNeedId = map.getBoolean("is_need_id");
						int totalFee = map.getInt("total_fee",0);
						// 3: VIP
						if(3==itemType){
							//支付成功
							EventBus.getDefault().post(new EventVipPaySuccess());
							// The cached user is set to level 2 and the assistant welcome flag is
							// cleared, then the user is saved back; no screen is opened for this
							// type.
							User user = SharedPrefs.getUser(this);
							user.setLevel(2);
							SharedPrefs.setAssistantWelcomeShown(this, false);
							SharedPrefs.saveUser(this, user);
						}else{
							Intent intent = null;
							// 4: 团购
							if (4==itemType){
								// Integer.valueOf throws NumberFormatException on a null or
								// non-numeric order_id; the catch below swallows it, so no screen
								// opens.
								intent = new Intent(this,MyGrouponDetailActivity.class).
										putExtra("extra_order_id", Integer.valueOf(orderId))
										.putExtra("extra_show_finish", true);
							}else{
								if (isNeedId){
									intent = new Intent(this, BindingIdActivity.class)
											.putExtra("extra_order_id",Integer.valueOf(orderId))
											.putExtra("extra_resource_type",2)
											.putExtra("extra_fee", totalFee);
								}else{
									intent = new Intent(this,SubmitSuccessActivity.class)
											.putExtra(SubmitSuccessActivity.EXTRA_ORDER_ID,Integer.valueOf(orderId))
											.putExtra(SubmitSuccessActivity.EXTRA_ORDER_PRICE,totalFee);
								}
							}
							startActivity(intent);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            } else {
	            Bundle bundle = new Bundle();
	            resp.toBundle(bundle);
	            String extra = bundle.getString("_wxapi_payresp_extdata");
	            if(TextUtils.isEmpty(extra)){
	            	finish();
	            	return;
	            }
                try {
					// Both branches show a toast; only items other than type 3, including the
					// default 1, also go to MainActivity.
					EasyMap map = JsonUtils.toEasyMapShallow(extra);
					int itemType = map.getInt("item_type",1);
					if(3==itemType){
						Toast.makeText(this,"支付失败",Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(this,"支付失败",Toast.LENGTH_SHORT).show();
						startActivity(new Intent(this,MainActivity.class));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Throwable e) {
					// Throwables that are not Exceptions finish the activity before they
					// propagate.
					finish();
					throw e;
				}
            }
            finish();
        }
    }
}
