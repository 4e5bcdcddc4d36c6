/*
 * Drives the coupon list reached from the Mine tab, and the code-exchange screen, against the test
 * backend's data. openCoupons logs in, opens the Mine tab through MineFragmentTest.openMine,
 * clicks the voucher row and waits until the list text holds the activity coupon's title, so each
 * test starts from a loaded list. The link test checks the order of the shown texts and inspects
 * the Intent that the third row's link starts. The exchange test builds the exchange activity by
 * hand from the captured Intent, then hands that activity's result back to the coupon list so the
 * list reloads.
 */
package com.valvarel.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.kotlin.activities.SearchActivity;
import com.valvarel.model.result.SearchParamVO;
import com.valvarel.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class DiscountTest extends AppTest {

    private static DiscountActivity openCoupons() {
        login("13800000001");
        MainActivity main = MineFragmentTest.openMine();
        main.findViewById(R.id.mine_voucher).performClick();
        // The voucher click is what starts DiscountActivity, so next is asked for it only after
        // the click.
        DiscountActivity coupons = next(main, DiscountActivity.class);
        // Waiting on the activity coupon's title means the load has finished before any caller
        // reads the list or its rows.
        waitFor("coupons", () -> texts(coupons).contains("面膜节"));
        return coupons;
    }

    /** Coupons come usable first, the spinner stopped; an activity coupon's link starts the search for its activity. */
    @Test
    public void couponLinkStartsSearch() {
        DiscountActivity coupons = openCoupons();
        // Once the coupons are shown, the pull-to-refresh spinner must be stopped, which shows the
        // load ended its refreshing state.
        assertFalse(((SwipeRefreshLayout) coupons.findViewById(R.id.base_swipe)).isRefreshing());
        String shown = texts(coupons);
        // Usable coupons must come first: the ¥10 coupon's index has to be lower than the activity
        // title's, and the title's lower than ¥3's. The whole shown text is the failure message,
        // so a wrong order can be read directly from the report.
        assertTrue(shown, shown.indexOf("¥10") < shown.indexOf("面膜节") && shown.indexOf("面膜节") < shown.indexOf("¥3"));
        RecyclerView list = (RecyclerView) coupons.findViewById(R.id.base_recycler);
        // The row at adapter position 2 is taken as the activity coupon, and its ll_jump view
        // starts the search. findViewByPosition only finds rows that are laid out, which they are
        // once the list has loaded.
        list.getLayoutManager().findViewByPosition(2).findViewById(R.id.ll_jump).performClick();
        Intent search = shadowOf(coupons).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        SearchParamVO param = search.getParcelableExtra("key");
        // SearchActivity receives the search filter under "key", with type -1 and the activity id
        // text as its value.
        assertEquals(-1, param.filter.get(0).type);
        assertEquals("活动id:9", param.filter.get(0).value);
    }

    /** A code gives its coupon once: empty, unknown and used codes are refused. */
    @Test
    public void exchangeCode() {
        DiscountActivity coupons = openCoupons();
        coupons.findViewById(R.id.ll_discount_header).performClick();
        // The header click starts the exchange screen for a result; the request is kept so its
        // Intent can be handed to receiveResult later.
        ShadowActivity.IntentForResult started = shadowOf(coupons).getNextStartedActivityForResult();
        // Robolectric does not launch started activities, so the exchange screen is built from the
        // captured Intent and set up here.
        DiscountExchangeActivity exchange = Robolectric.buildActivity(DiscountExchangeActivity.class, started.intent).setup().get();
        TextView code = (TextView) exchange.findViewById(R.id.edit_code);
        // A single space counts as empty. Its toast is asserted right after the click without
        // waiting, so this refusal is made by the screen itself.
        code.setText(" ");
        exchange.findViewById(R.id.txt_submit).performClick();
        assertEquals("请输入邀请码或兑换码", ShadowToast.getTextOfLatestToast());
        code.setText("NOPE");
        exchange.findViewById(R.id.txt_submit).performClick();
        // Unknown and used codes are refused by the backend, so their toasts come later and are
        // waited for.
        waitFor("unknown", () -> "兑换码不存在".equals(ShadowToast.getTextOfLatestToast()));
        code.setText("USED10");
        exchange.findViewById(R.id.txt_submit).performClick();
        waitFor("used", () -> "兑换码已被使用".equals(ShadowToast.getTextOfLatestToast()));

        code.setText("WELCOME20");
        exchange.findViewById(R.id.txt_submit).performClick();
        // A valid code finishes the exchange screen with RESULT_OK, and the backend records user
        // 1001 in the code's used_by field.
        waitFor("exchanged", exchange::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(exchange).getResultCode());
        assertEquals(1001, backend.data.getAsJsonArray("mine_coupon_codes").get(0).getAsJsonObject().get("used_by").getAsInt());
        // The coupon list reloads only when it receives the result, so the exchange screen's
        // result Intent is delivered by hand; idle then lets the reload run.
        shadowOf(coupons).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(exchange).getResultIntent());
        idle(100);
        String shown = texts(coupons);
        // The new ¥20 coupon must be shown, and it must sort before the ¥10 coupon.
        assertTrue(shown, shown.indexOf("¥20") >= 0 && shown.indexOf("¥20") < shown.indexOf("¥10"));
    }
}
