/*
 * Tests the order detail screen and provides the helpers that reach it: follows opens my orders on
 * a chosen tab, and detail taps the row with a given goods title and returns the opened detail.
 * Both wait through FollowsTest.settle, so data loaded after layout is in place before a test
 * acts. The tests confirm receipt on a shipped order and pay an unpaid one, checking both the
 * screen and the backend record.
 */
package com.valvarel.ui.purchase;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h12000dp")
public class OrderDetailTest extends AppTest {

    /** My orders on a tab, as the mine tab opens it (0 unpaid, 1 in progress, 2 done, 3 all). */
    public static FollowsActivity follows(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowsActivity.class).putExtra("extra_index", index);
        // Passing through opened makes sure the chosen tab has loaded its orders before any row is
        // looked for.
        return FollowsTest.opened(Robolectric.buildActivity(FollowsActivity.class, intent).setup().get());
    }

    /** The order detail of the goods row with this title, opened from the order list. */
    public static OrderDetailActivity detail(FollowsActivity follows, String title) {
        FollowsTest.settle("orders", () -> texts(follows).contains(title));
        RecyclerView list = FollowsTest.list(follows);
        // Every laid-out row whose content text equals the title is tapped, not just the first;
        // next then takes the activity that the tap started.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = (TextView) list.getChildAt(i).findViewById(R.id.follows_content);
            if (content != null && title.equals(content.getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        OrderDetailActivity detail = next(follows, OrderDetailActivity.class);
        FollowsTest.settle("detail", () -> texts(detail).contains(title));
        return detail;
    }

    /** A shipped order: confirm receipt gives points and makes the order received at the backend. */
    @Test
    public void confirmReceipt() {
        login("13800000001");
        OrderDetailActivity detail = detail(follows(1), "复合维生素60粒");
        assertTrue(texts(detail), texts(detail).contains("待收货"));
        FollowsTest.clickable(detail.getWindow().getDecorView(), R.id.order_detail_btn_ensure).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        // Order 9002 turning received at the backend shows the confirm request went through.
        FollowsTest.settle("receipt", () -> "received".equals(FollowsTest.status(9002)));
        FollowsTest.settle("points", () -> texts(detail).contains("领取积分成功"));
        // After the reward, the points panel shows the user's score, here 89.
        assertEquals("89", ((TextView) detail.findViewById(R.id.txt_today_score)).getText().toString());
        // the phone turned before the reward panel closes (5 s later): the old page is destroyed
        detail.recreate();
        // recreate destroys this page while the reward panel's close is still pending. Idling 6000
        // ms, past its 5 s delay, lets that close run against the destroyed page, and the test
        // passes if nothing throws.
        idle(6000);
    }

    /** An unpaid order: the pay bar leads to the payment screen with the order's id; nothing to track yet. */
    @Test
    public void payFromDetail() {
        login("13800000001");
        OrderDetailActivity detail = detail(follows(0), "玻尿酸保湿面膜10片");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_bottom).getVisibility());
        FollowsTest.clickable(detail.getWindow().getDecorView(), R.id.order_detail_btn_logistics).performClick();
        // An unpaid order has no logistics yet, so the button shows a toast instead of opening a
        // screen.
        assertEquals("暂无物流信息", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.btn_submit).performClick();
        ConfirmOrderActivity confirm = next(detail, ConfirmOrderActivity.class);
        // The payment screen receives the order's id: 9001, this user's unpaid order.
        assertEquals(9001, confirm.getIntent().getIntExtra("extra_id", 0));
    }
}
