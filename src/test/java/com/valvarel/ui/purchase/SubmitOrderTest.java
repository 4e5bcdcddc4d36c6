package com.valvarel.ui.purchase;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SubmitOrderTest extends AppTest {

    /**
     * Cart → checkout: the ID card the customs need is asked for, then checked; the order is kept
     * unpaid with its amounts and address; paying by Alipay does not go through and it stays unpaid.
     */
    @Test
    public void checkoutAndPayUnpaid() {
        login("13800000001");
        CartTest.inCart(1001, 30101, 301, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View cart = CartTest.cartTab(main);
        StickyListHeadersListView list = (StickyListHeadersListView) cart.findViewById(R.id.sticky_list);
        waitFor("cart", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        cart.findViewById(R.id.txt_select_all).performClick();
        TextView price = (TextView) cart.findViewById(R.id.txt_price);
        waitFor("total", () -> price.getText().toString().contains("117.00"));
        cart.findViewById(R.id.txt_submit).performClick();
        SubmitOrderForCartsActivity submit = next(main, SubmitOrderForCartsActivity.class);
        waitFor("amounts", () -> texts(submit).contains("文三路 90 号"));
        ListView goods = (ListView) submit.findViewById(R.id.lv_list);
        View header = goods.getAdapter().getView(0, null, goods);
        View footer = goods.getAdapter().getView(goods.getAdapter().getCount() - 1, null, goods);
        ((CheckBox) footer.findViewById(R.id.checkbox)).setChecked(true);

        submit.findViewById(R.id.txt_submit).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        JsonArray orders = backend.data.getAsJsonArray("payment_orders");
        int before = orders.size();
        idle(500);
        assertEquals(before, orders.size());

        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) header.findViewById(R.id.edit_id)).setText("33010619900101123X");
        header.findViewById(R.id.txt_save_id).performClick();
        waitFor("id checked", () -> "33010619900101123X".contentEquals(((TextView) header.findViewById(R.id.txt_id)).getText()));
        submit.findViewById(R.id.txt_submit).performClick();
        waitFor("order", () -> orders.size() == before + 1);
        JsonObject order = orders.get(before).getAsJsonObject();
        assertEquals("unpaid", order.get("status").getAsString());
        assertEquals(11700, order.get("total_fee").getAsInt());
        assertEquals(501, order.getAsJsonObject("address").get("id").getAsInt());

        waitFor("pay screen", () -> shadowOf(submit).peekNextStartedActivity() != null);
        ConfirmOrderActivity confirm = next(submit, ConfirmOrderActivity.class);
        waitFor("payment", () -> texts(confirm).contains("117.00"));
        confirm.findViewById(R.id.txt_alipay).performClick();
        confirm.findViewById(R.id.txt_submit).performClick();
        waitFor("not paid", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("unpaid", order.get("status").getAsString());
    }
}
