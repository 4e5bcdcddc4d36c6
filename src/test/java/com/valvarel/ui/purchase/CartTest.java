/*
 * Drives the cart tab of the main screen against the test backend. Rows are seeded straight into
 * the backend's carts array, and the tab is opened by tapping it. The tests then check the rows,
 * the sale tip and the total, edit-mode count changes and deletion, and the logged-out empty
 * state. inCart and cartTab are shared with the checkout tests, which build on the same seeded
 * cart. Each test logs in (or, for the logged-out case, does not) and seeds rows before it builds
 * MainActivity, so the tab loads what was seeded.
 */
package com.valvarel.ui.purchase;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class CartTest extends AppTest {

    /** Puts goods into the user's cart at the backend, as adding to the cart does. */
    static void inCart(int userId, int goodsId, int productId, int num) {
        // The row is appended straight to the backend's carts array, so it must be in place before
        // the cart screen asks for the cart. The user id has to match the login: the tests pair
        // the first login with 1001 and the second with 1002.
        JsonObject row = new JsonObject();
        row.addProperty("user_id", userId);
        row.addProperty("goods_id", goodsId);
        row.addProperty("product_id", productId);
        row.addProperty("num", num);
        row.addProperty("create_time", "2026-12-10T10:00:00");
        backend.data.getAsJsonArray("carts").add(row);
    }

    /** The cart tab of the main screen. */
    static View cartTab(MainActivity main) {
        main.findViewById(R.id.tab_cart).performClick();
        // Letting time pass after the tab tap gives the cart fragment its view before the search
        // below.
        idle(100);
        // The first ShoppingCartFragment found is returned; reaching the end of the list means the
        // tab never attached one.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ShoppingCartFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no cart tab");
    }

    /** The cart tab: goods by supplier with their sale tips, select all and the backend's total, settle leads to checkout. */
    @Test
    public void cartTotalAndSettle() {
        login("13800000001");
        inCart(1001, 30101, 301, 1);
        inCart(1001, 30201, 302, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View cart = cartTab(main);
        StickyListHeadersListView list = (StickyListHeadersListView) cart.findViewById(R.id.sticky_list);
        // Two seeded rows give two adapter items, so a count of 2 shows the cart has loaded from
        // the backend.
        waitFor("cart", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertTrue(texts(main), texts(main).contains("玻尿酸保湿面膜10片"));
        // the sale rule that holds for 301 is told on its row
        waitFor("sale tip", () -> texts(main).contains("¥99.00 | 满2件8折"));

        cart.findViewById(R.id.txt_select_all).performClick();
        TextView price = (TextView) cart.findViewById(R.id.txt_price);
        // 99.00 + 2 × 129.00, official postage 10.00 (under 199 at supplier 1), 8.00 / 500 g subsidised
        waitFor("total", () -> price.getText().toString().contains("375.00"));
        cart.findViewById(R.id.txt_submit).performClick();
        SubmitOrderForCartsActivity submit = next(main, SubmitOrderForCartsActivity.class);
        // An extra_origin of 1 is what checkout receives when it is entered from the cart.
        assertEquals(1, submit.getIntent().getIntExtra("extra_origin", 0));
    }

    /** Edit mode: + on a goods and done keep the count, delete takes the checked goods out; an empty cart offers to go shopping. */
    @Test
    public void editDeleteAndEmpty() {
        login("13800000002");
        inCart(1002, 30701, 307, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View cart = cartTab(main);
        StickyListHeadersListView list = (StickyListHeadersListView) cart.findViewById(R.id.sticky_list);
        waitFor("cart", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        cart.findViewById(R.id.txt_control).performClick();
        // A fresh row view from the adapter for item 0; with edit mode on, its plus acts on that
        // goods.
        list.getAdapter().getView(0, null, list.getWrappedList()).findViewById(R.id.image_plus).performClick();
        // The second tap on the control leaves edit mode, and that is when the raised count (1 + 1
        // = 2) reaches the backend.
        cart.findViewById(R.id.txt_control).performClick();
        waitFor("count kept", () -> backend.data.getAsJsonArray("carts").toString().contains("\"goods_id\":30701,\"product_id\":307,\"num\":2"));

        // The list is waited on again because leaving edit mode reloads it.
        waitFor("cart again", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        cart.findViewById(R.id.txt_control).performClick();
        cart.findViewById(R.id.txt_select_all).performClick();
        // select all checks the supplier too, so a tap on its header unchecks its goods
        list.getAdapter().getHeaderView(0, null, list).findViewById(R.id.check).performClick();
        // In edit mode, with goods checked, the submit button reads the delete label instead of
        // settle.
        assertEquals("删除", ((TextView) cart.findViewById(R.id.txt_submit)).getText().toString());
        // A second select all checks everything again, so the delete below takes the only goods.
        cart.findViewById(R.id.txt_select_all).performClick();
        cart.findViewById(R.id.txt_submit).performClick();
        waitFor("deleted", () -> !backend.data.getAsJsonArray("carts").toString().contains("30701"));
        // Once the last row is gone, the empty panel takes the list's place.
        waitFor("empty state", () -> cart.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        cart.findViewById(R.id.txt_guang).performClick();
        next(main, MainActivity.class);
    }

    /** Logged out, the cart tab shows the empty cart and takes its loading dialog down. */
    @Test
    public void loggedOutCart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View cart = cartTab(main);
        // With no login the empty panel shows at once, with no wait for the backend.
        assertEquals(View.VISIBLE, cart.findViewById(R.id.ll_empty).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
