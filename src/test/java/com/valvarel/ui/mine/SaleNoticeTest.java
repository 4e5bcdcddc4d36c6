/*
 * Tests price reminders from the Mine tab: the list, changing one reminder's expected price
 * through the add screen, and a delete from a row. Each change is checked against the backend's
 * stored reminders, which reminds returns. The add screen's result is routed back to the list by
 * hand so the list reloads.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SaleNoticeTest extends AppTest {

    private static JsonArray reminds() {
        return backend.data.getAsJsonArray("address_price_reminds");
    }

    /**
     * Mine → price reminders: the list; a new expected price through the add screen (one above the
     * current price is refused); a swipe delete that the backend keeps.
     */
    @Test
    public void editAndDeleteReminders() {
        login("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mine).performClick();
        idle(100);
        main.findViewById(R.id.ll_sale).performClick();
        SaleNoticeListActivity list = next(main, SaleNoticeListActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        // Two reminders load asynchronously; the idle that follows lets the ListView create the
        // row views that getChildAt reads.
        waitFor("reminders", () -> rows.getAdapter().getCount() == 2);
        idle(100);
        assertTrue(texts(list), texts(list).contains("订阅价 ¥80.00"));

        rows.getChildAt(0).findViewById(R.id.txt_expect_price).performClick();
        Intent intent = shadowOf(list).peekNextStartedActivity();
        SaleNoticeAddActivity add = next(list, SaleNoticeAddActivity.class);
        TextView price = (TextView) add.findViewById(R.id.edit_hope_price);
        // The stored 80.00 subscription price is shown in the field as 80.0.
        assertEquals("80.0", price.getText().toString());
        price.setText("100");
        add.findViewById(R.id.txt_submit).performClick();
        // 100 is above the current price, so the screen refuses it at once, with a toast that
        // needs no wait.
        assertEquals("期望价格不能高于当前价格", ShadowToast.getTextOfLatestToast());
        price.setText("75.5");
        add.findViewById(R.id.txt_submit).performClick();
        waitFor("saved", add::isFinishing);
        JsonObject remind = reminds().get(0).getAsJsonObject();
        // The price is stored in hundredths: 75.5 × 100 = 7550, and the list shows it as ¥75.50.
        assertEquals(7550, remind.get("expect_price").getAsInt());
        assertEquals(3, remind.get("notify_type").getAsInt());
        shadowOf(list).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor("reloaded", () -> texts(list).contains("订阅价 ¥75.50"));

        ArrayList<View> found = new ArrayList<>();
        // The second row's delete button is found by its text rather than by an id.
        rows.getChildAt(1).findViewsWithText(found, "删除", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        waitFor("deleted", () -> reminds().size() == 1);
        // The backend keeps one reminder, and the list drops to one row.
        assertEquals(1, rows.getAdapter().getCount());
    }
}
