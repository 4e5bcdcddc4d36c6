/*
 * Opens my groupon detail the way a WeChat Pay callback would: the test builds the payment result
 * itself and hands it to WXPayEntryActivity. With item type 4, the answer leads to
 * MyGrouponDetailActivity. Its goods and price are checked, then its invite menu is used to share,
 * which the backend records as a count.
 */
package com.valvarel.ui.purchase;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayResp;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.duo.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h12000dp")
public class MyGrouponDetailTest extends AppTest {

    /** A paid group order (the test's own WeChat answer) opens my groupon: its goods and price. */
    @Test
    public void grouponAfterPay() {
        login("13800000001");
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        // errCode 0 is success in the WeChat SDK. extData carries the item type, the order id as a
        // string and is_need_id, which tell the entry screen where to go.
        resp.errCode = 0;
        resp.extData = "{\"item_type\":4,\"order_id\":\"9006\",\"is_need_id\":false}";
        pay.onResp(resp);
        MyGrouponDetailActivity groupon = next(pay, MyGrouponDetailActivity.class);
        FollowsTest.settle("groupon", () -> texts(groupon).contains("深海鱼油90粒 三人团"));
        assertTrue(texts(groupon), texts(groupon).contains("149.00"));

        // invite friends: the WeChat timeline share is counted (code 1017), then handed to WeChat
        groupon.findViewById(R.id.txt_join).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The menu's items are read by position: the first is checked to be the WeChat timeline
        // share before it is tapped.
        android.view.ViewGroup items = menu.getContentView().findViewById(R.id.ll_menu);
        assertEquals(groupon.getString(R.string.share_to_weixin), ((TextView) items.getChildAt(0)).getText().toString());
        items.getChildAt(0).performClick();
        // The counting request lands in the backend's pvcs array, so its code appearing there
        // shows the share was recorded.
        waitFor("share counted", () -> backend.data.getAsJsonArray("pvcs").toString().contains("\"code\":1017"));
    }
}
