/*
 * Runs the three ways into checkout (from the cart, from a product's buy-now button and from a
 * groupon post) and follows each to a kept order and its payment screen. Each path fills in the ID
 * card where it is asked for and ticks the checkbox before submitting. It then compares the total
 * shown with the new record appended to the backend's payment_orders, where total_fee is in cents.
 * The payment attempts that follow must leave the order unpaid. Shared cart and link helpers come
 * from CartTest, JumpTest and GrouponTest.
 */
package com.valvarel.ui.purchase;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.common.JumpTest;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.ui.product.GrouponDetailNewActivity;
import com.valvarel.ui.product.GrouponTest;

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
        // One unit of goods 301 only, so the total is that single goods with its postage.
        CartTest.inCart(1001, 30101, 301, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View cart = CartTest.cartTab(main);
        StickyListHeadersListView list = (StickyListHeadersListView) cart.findViewById(R.id.sticky_list);
        waitFor("cart", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        cart.findViewById(R.id.txt_select_all).performClick();
        TextView price = (TextView) cart.findViewById(R.id.txt_price);
        // As in the two-goods cart, 99.00 for the goods, 10.00 postage and 8.00 more make 117.00.
        waitFor("total", () -> price.getText().toString().contains("117.00"));
        cart.findViewById(R.id.txt_submit).performClick();
        SubmitOrderForCartsActivity submit = next(main, SubmitOrderForCartsActivity.class);
        waitFor("amounts", () -> texts(submit).contains("文三路 90 号"));
        ListView goods = (ListView) submit.findViewById(R.id.lv_list);
        // The first and last positions of the goods list are read as header and footer: the header
        // holds the ID card fields, the footer the checkbox.
        View header = goods.getAdapter().getView(0, null, goods);
        View footer = goods.getAdapter().getView(goods.getAdapter().getCount() - 1, null, goods);
        ((CheckBox) footer.findViewById(R.id.checkbox)).setChecked(true);

        submit.findViewById(R.id.txt_submit).performClick();
        // With the checkbox ticked but no ID card saved, submit only brings up a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        JsonArray orders = backend.data.getAsJsonArray("payment_orders");
        // The count before submit marks where a new order would land. After 500 ms it must be
        // unchanged, so no order was made without the ID.
        int before = orders.size();
        idle(500);
        assertEquals(before, orders.size());

        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) header.findViewById(R.id.edit_id)).setText("33010619900101123X");
        header.findViewById(R.id.txt_save_id).performClick();
        // The saved ID shows in the header's display field once it has been accepted.
        waitFor("id checked", () -> "33010619900101123X".contentEquals(((TextView) header.findViewById(R.id.txt_id)).getText()));
        submit.findViewById(R.id.txt_submit).performClick();
        waitFor("order", () -> orders.size() == before + 1);
        // New orders are appended, so the record at the old size is the one just made.
        JsonObject order = orders.get(before).getAsJsonObject();
        assertEquals("unpaid", order.get("status").getAsString());
        // 117.00 in cents: 117.00 × 100 = 11700.
        assertEquals(11700, order.get("total_fee").getAsInt());
        // The order keeps its address by backend id, 501 here.
        assertEquals(501, order.getAsJsonObject("address").get("id").getAsInt());

        waitFor("pay screen", () -> shadowOf(submit).peekNextStartedActivity() != null);
        ConfirmOrderActivity confirm = next(submit, ConfirmOrderActivity.class);
        waitFor("payment", () -> texts(confirm).contains("117.00"));
        confirm.findViewById(R.id.txt_alipay).performClick();
        confirm.findViewById(R.id.txt_submit).performClick();
        // The Alipay attempt ends in the failure toast, and the order object read from the backend
        // still says unpaid.
        waitFor("not paid", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("unpaid", order.get("status").getAsString());
    }

    /** A product bought now: the checkout's total has its supplier's postage (international too), and the order charges that total. */
    @Test
    public void buyNowChargesTheTotalShown() {
        // The app's own link for product 308 is built and then routed into GoodsActivity, as the
        // app would route it.
        String link = JumpTest.appLink("product", "/detail?id=308");
        login("13800000001");
        GoodsActivity goods = Robolectric.buildActivity(GoodsActivity.class, JumpTest.route(link)).setup().get();
        // productSpecs being set together with the weight label shows the product has loaded, so
        // the buy button acts on loaded data.
        waitFor("product", () -> goods.productSpecs != null && texts(goods).contains("商品重量"));
        goods.findViewById(R.id.txt_buy).performClick();
        SubmitOrderForCartsActivity submit = next(goods, SubmitOrderForCartsActivity.class);
        // The international postage line, shown with the goods weight, shows that the supplier's
        // postage is part of this total.
        waitFor("amounts", () -> texts(submit).contains("文三路 90 号") && texts(submit).contains("国际运费（商品重量80克)"));
        assertTrue(texts(submit), text(submit, R.id.txt_total_count_price).endsWith("¥57.00"));
        ListView list = (ListView) submit.findViewById(R.id.lv_list);
        View header = list.getAdapter().getView(0, null, list);
        ((CheckBox) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.checkbox)).setChecked(true);
        ((EditText) header.findViewById(R.id.edit_id)).setText("33010619900101123X");
        header.findViewById(R.id.txt_save_id).performClick();
        waitFor("id checked", () -> "33010619900101123X".contentEquals(((TextView) header.findViewById(R.id.txt_id)).getText()));
        JsonArray orders = backend.data.getAsJsonArray("payment_orders");
        int before = orders.size();
        submit.findViewById(R.id.txt_submit).performClick();
        waitFor("order", () -> orders.size() == before + 1);
        // The order charges the total shown: 57.00 × 100 = 5700 cents.
        assertEquals(5700, orders.get(before).getAsJsonObject().get("total_fee").getAsInt());
    }

    /**
     * Reads the text of the TextView with this id; used by the buy-now and groupon tests.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A groupon post bought alone: without the agreement it is refused, more than the per-person
     * limit is refused, and the order is kept unpaid at the total shown (goods with their international
     * postage, less the best voucher, plus the domestic postage by weight); neither WeChat Pay nor
     * CMB pay marks it paid.
     */
    @Test
    public void grouponPostCheckout() {
        String link = JumpTest.appLink("post", "/detail?post_id=202&user_id=3");
        login("13800000001");
        GrouponDetailNewActivity post = Robolectric.buildActivity(GrouponDetailNewActivity.class, JumpTest.route(link)).setup().get();
        waitFor("post", () -> texts(post).contains("保湿精华水"));
        // GrouponTest.clickable finds the follow button that answers a tap, which leads to the
        // single-buyer checkout SubmitOrderActivity.
        GrouponTest.clickable(post.getWindow().getDecorView(), R.id.btn_follow).performClick();
        SubmitOrderActivity submit = next(post, SubmitOrderActivity.class);
        // The best voucher is applied without a choice being made; waiting for it keeps the total
        // below from being read before it applies.
        waitFor("voucher", () -> "10.00元代金券".equals(text(submit, R.id.txt_cash_coupon)));
        // the address the post page kept, its postage by weight
        waitFor("postage", () -> "￥10.00".equals(text(submit, R.id.txt_transportation_expenses)));
        assertTrue(text(submit, R.id.txt_address).contains("文三路 90 号"));
        submit.findViewById(R.id.btn_submit).performClick();
        // Submit without the agreement ticked only shows the toast.
        assertEquals("需要确认选择购买协议哦", ShadowToast.getTextOfLatestToast());
        ((CheckBox) submit.findViewById(R.id.checkbox)).setChecked(true);
        View row = ((ViewGroup) submit.findViewById(R.id.ll_subclass)).getChildAt(0);
        // Two taps of plus push the count past the per-person limit that the next toast names; one
        // reduce then brings it back within it.
        row.findViewById(R.id.image_plus).performClick();
        row.findViewById(R.id.image_plus).performClick();
        submit.findViewById(R.id.btn_submit).performClick();
        assertEquals("该商品每人限购2件", ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.image_reduce).performClick();
        // 280.00 is the screen's total after the voucher and the domestic postage.
        waitFor("total", () -> "￥280.00".equals(text(submit, R.id.txt_total_price)));

        JsonArray orders = backend.data.getAsJsonArray("payment_orders");
        int before = orders.size();
        submit.findViewById(R.id.btn_submit).performClick();
        waitFor("order", () -> orders.size() == before + 1);
        JsonObject order = orders.get(before).getAsJsonObject();
        assertEquals("unpaid", order.get("status").getAsString());
        // 280.00 in cents is 28000.
        assertEquals(28000, order.get("total_fee").getAsInt());
        waitFor("pay screen", () -> shadowOf(submit).peekNextStartedActivity() != null);
        ConfirmOrderActivity confirm = next(submit, ConfirmOrderActivity.class);
        waitFor("payment", () -> texts(confirm).contains("280.00"));

        // WeChat is not installed: no prepay is asked for; CMB opens its pay page for the order
        confirm.findViewById(R.id.txt_wxpay).performClick();
        confirm.findViewById(R.id.txt_submit).performClick();
        waitFor("no WeChat", () -> "请安装微信客户端后再支付".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // ll_jcb selects CMB pay, whose page must open for this order's id.
        confirm.findViewById(R.id.ll_jcb).performClick();
        confirm.findViewById(R.id.txt_submit).performClick();
        waitFor("CMB page", () -> shadowOf(confirm).peekNextStartedActivity() != null);
        CmbActivity cmb = next(confirm, CmbActivity.class);
        assertEquals(order.get("id").getAsInt(), cmb.getIntent().getIntExtra("extra_order_id", 0));
        // Neither attempt marks the order paid.
        assertEquals("unpaid", order.get("status").getAsString());
    }
}
