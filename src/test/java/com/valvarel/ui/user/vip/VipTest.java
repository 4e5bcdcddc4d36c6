/*
 * Drives the VIP purchase and membership screens through Robolectric-built activities and the
 * simulated backend that AppTest supplies, checking both what the screens show and what the
 * backend recorded. plans() logs in a non-VIP user, walks from the assistant tab to the plan list
 * and waits until five plans have loaded; two tests start there. The tests read backend.data for
 * orders, user levels and amounts, and backend.log for which requests went out. In these runs,
 * paying by WeChat or Alipay ends in a failure toast and leaves the order unpaid.
 */
package com.valvarel.ui.user.vip;

import android.app.Dialog;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.model.event.EventVipPaySuccess;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.base.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class VipTest extends AppTest {

    /** The assistant tab's "open VIP" button, for the first (non-VIP) user. */
    private static VIPPayActivity plans() {
        login("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_assistant).performClick();
        idle(100);
        main.findViewById(R.id.chat_open_btn).performClick();
        VIPPayActivity plans = next(main, VIPPayActivity.class);
        ListView list = (ListView) plans.findViewById(R.id.vip_pay_list);
        // The adapter stays null until the plans arrive, so the null check must come before the
        // count of five is read.
        waitFor("plans", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        idle(100);
        return plans;
    }

    /** A plan paid by WeChat Pay or Alipay makes an unpaid order: the user stays non-VIP, here and at the backend. */
    @Test
    public void payStaysUnpaid() {
        VIPPayActivity plans = plans();
        assertTrue(texts(plans), texts(plans).contains("3个月会员"));
        ListView list = (ListView) plans.findViewById(R.id.vip_pay_list);
        // Clicks the third row's pay button; the test expects this plan's price of ￥49.90 to reach
        // the backend as total_fee 4990, the amount in hundredths.
        list.getChildAt(2).findViewById(R.id.vip_pay).performClick();
        VipPayTypeActivity pay = next(plans, VipPayTypeActivity.class);
        assertTrue(texts(pay), texts(pay).contains("￥49.90"));

        // Submitting before Alipay is chosen takes the WeChat path, which is why the WeChat toast
        // is awaited here.
        pay.findViewById(R.id.txt_submit).performClick();
        waitFor("WeChat answer", () -> "请安装微信客户端后再支付".equals(ShadowToast.getTextOfLatestToast()));
        // Index 0 is the order made by the WeChat attempt; the Alipay attempt adds a second one,
        // giving the count of 2 checked below.
        JsonObject order = backend.data.getAsJsonArray("address_butler_orders").get(0).getAsJsonObject();
        assertEquals("unpaid", order.get("status").getAsString());
        assertEquals(4990, order.getAsJsonObject("payment").get("total_fee").getAsInt());

        pay.findViewById(R.id.txt_alipay).performClick();
        pay.findViewById(R.id.txt_submit).performClick();
        waitFor("Alipay answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, backend.data.getAsJsonArray("address_butler_orders").size());
        assertFalse(pay.isFinishing());
        assertFalse(SharedPrefs.getUser(pay).isVip());
        assertEquals(1, backend.data.getAsJsonArray("users").get(0).getAsJsonObject().get("level").getAsInt());
    }

    /** A member's screen hears a paid membership: it says so, and two seconds on asks the backend for the membership anew. */
    @Test
    public void paySuccessRefreshesMembership() {
        login("13800000002");
        ActivityController<VIPActivity> screen = Robolectric.buildActivity(VIPActivity.class).setup();
        idle(100);
        EventBus.getDefault().post(new EventVipPaySuccess());
        // payDialog is a private field, so it is read by reflection.
        Dialog joined = ReflectionHelpers.getField(screen.get(), "payDialog");
        assertTrue(joined.isShowing());
        // Settling pending calls first makes the count taken next a baseline that a later
        // get_my_vip_info.json request must exceed.
        quiet();
        long asked = backend.log.stream().filter(l -> l.startsWith("get_my_vip_info.json")).count();
        // Advancing two seconds reaches the delayed membership refresh that the paid event
        // scheduled.
        idle(2000);
        waitFor("membership", () -> backend.log.stream().filter(l -> l.startsWith("get_my_vip_info.json")).count() > asked);
        assertFalse(joined.isShowing());
        screen.pause().stop().destroy();
    }

    /** The plans' footer opens a VIP feature page; the assistant's help opens the help page. */
    @Test
    public void featureAndHelpPages() {
        VIPPayActivity plans = plans();
        plans.findViewById(R.id.txt_pro2).performClick();
        VipSpecialActivity special = next(plans, VipSpecialActivity.class);
        assertTrue(texts(special), texts(special).contains("VIP会员专属管家特权"));

        // A fresh main screen is built because the help button sits on the assistant tab, not on
        // the plan list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_assistant).performClick();
        idle(100);
        main.findViewById(R.id.txt_help).performClick();
        next(main, VipHelpActivity.class);
    }
}
