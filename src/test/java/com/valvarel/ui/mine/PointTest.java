/*
 * Tests the points screen opened from the Mine tab: daily sign-in, and trading points for a
 * coupon, each checked on screen and in the backend's stored data. score returns the first stored
 * score record, which the tests overwrite before acting so the starting balance is known. coupons
 * counts user 1001's coupons, so a successful exchange shows up as exactly one more. openPoints
 * waits until the Mine tab shows a points text, clicks it, then waits until the points screen has
 * its total view.
 */
package com.valvarel.ui.mine;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class PointTest extends AppTest {

    private static JsonObject score() {
        return backend.data.getAsJsonArray("mine_scores").get(0).getAsJsonObject();
    }

    private static int coupons() {
        int count = 0;
        // The loop walks every user's coupons and adds 1 only for user 1001.
        for (JsonElement coupon : backend.data.getAsJsonArray("mine_coupons")) {
            count += coupon.getAsJsonObject().get("user_id").getAsInt() == 1001 ? 1 : 0;
        }
        return count;
    }

    /** The points screen as the mine tab opens it, once the score has come. */
    private static PointActivity openPoints(MainActivity main) {
        TextView points = (TextView) main.findViewById(R.id.txt_point);
        // The text ends with the points unit only once the score has loaded; clicking earlier
        // would race that load.
        waitFor("points", () -> points.getText().toString().endsWith("积分"));
        points.performClick();
        PointActivity point = next(main, PointActivity.class);
        // The wait ends when findViewById finds the total view, which means the score info layout
        // exists.
        waitFor("score info", () -> point.findViewById(R.id.txt_total_point) != null);
        return point;
    }

    /** Sign-in adds the streak's points once; a second sign-in the same day is refused by the backend. */
    @Test
    public void signInOncePerDay() {
        login("13800000001");
        // The balance is set before the screens open, so the starting total is 120.
        score().addProperty("score", 120);
        MainActivity main = MineFragmentTest.openMine();
        PointActivity point = openPoints(main);
        TextView total = (TextView) point.findViewById(R.id.txt_total_point);
        assertEquals("120", total.getText().toString());
        point.findViewById(R.id.txt_sign_days).performClick();
        // The sign-in adds the streak's 15 points: 120 + 15 = 135, both on screen and in the
        // backend.
        waitFor("new total", () -> "135".equals(total.getText().toString()));
        assertEquals(135, score().get("score").getAsInt());
        assertEquals("+15", ((TextView) point.findViewById(R.id.txt_today_score)).getText().toString());
        assertEquals("已连续签到3天", ((TextView) point.findViewById(R.id.txt_sign_days)).getText().toString());

        // The Mine tab's sign-in mark also reaches the backend, which refuses a second sign-in on
        // the same day and leaves the balance at 135.
        main.findViewById(R.id.image_qiandao).performClick();
        waitFor("refusal", () -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(135, score().get("score").getAsInt());

        point.findViewById(R.id.txt_point_detail).performClick();
        PointDetailActivity detail = next(point, PointDetailActivity.class);
        waitFor("bills", () -> texts(detail).contains("+15 | 签到"));
        // The detail list starts with a summary row for the total and then has one row per bill of
        // user 1001, hence bills + 1.
        assertTrue(texts(detail), texts(detail).startsWith("135 | 135积分将于"));
        int bills = 0;
        for (JsonElement bill : backend.data.getAsJsonArray("mine_score_bills")) {
            bills += bill.getAsJsonObject().get("user_id").getAsInt() == 1001 ? 1 : 0;
        }
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.base_recycler);
        assertEquals(bills + 1, list.getAdapter().getItemCount());
    }

    /** Points buy a coupon; the backend refuses a short balance even when the screen's count is stale. */
    @Test
    public void exchangePointsForCoupon() {
        login("13800000001");
        PointActivity point = openPoints(MineFragmentTest.openMine());
        int before = coupons();
        // The balance is cut to 50 after the screen has loaded, so the screen still shows the old
        // total and only the backend's refusal stops the exchange.
        score().addProperty("score", 50);
        point.findViewById(R.id.txt_exchange).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        waitFor("refusal", () -> "积分不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, coupons());

        score().addProperty("score", 120);
        point.findViewById(R.id.txt_exchange).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        TextView total = (TextView) point.findViewById(R.id.txt_total_point);
        // 120 minus the coupon's cost leaves 20, so the coupon costs 100 points.
        waitFor("new total", () -> "20".equals(total.getText().toString()));
        assertEquals(before + 1, coupons());
        // After a successful exchange, the dialog's cancel button opens DiscountActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_cancel).performClick();
        next(point, DiscountActivity.class);

        point.findViewById(R.id.txt_exchange).performClick();
        // The toast is checked without waiting, so this refusal is made by the screen from its
        // shown total of 20.
        assertEquals("啊哦，积分不足", ShadowToast.getTextOfLatestToast());
    }
}
