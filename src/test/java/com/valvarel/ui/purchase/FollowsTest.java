/*
 * Tests the my-orders screen and provides helpers the other order tests reuse. status reads an
 * order's state from the backend, and settle waits while advancing time in small steps. clickable
 * finds a tappable view by id in a tree full of rows, and list picks the order list of the visible
 * pager page. A test logs in and reaches FollowsActivity from the mine tab (openMine, then a tap)
 * or directly. It passes the screen through opened to be sure the first tab loaded without the
 * error toast, then acts on rows found by clickable. Results are checked both on screen and in the
 * backend's payment_orders array.
 */
package com.valvarel.ui.purchase;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h12000dp")
public class FollowsTest extends AppTest {

    /** The status of the user's payment order at the backend, or null once it is gone. */
    public static String status(int id) {
        // A linear scan of payment_orders by id: the first record with a matching id gives the
        // status. No match yields null, which the delete test reads as the order being gone.
        for (JsonElement element : backend.data.getAsJsonArray("payment_orders")) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject().get("status").getAsString();
            }
        }
        return null;
    }

    /** Waits for the condition while time passes, so that the screen lays out its pages and lists. */
    public static void settle(String what, java.util.function.BooleanSupplier condition) {
        // One longer idle comes first, and every check is then preceded by 20 more. This keeps
        // layout and posted work moving between checks instead of testing the condition on a
        // frozen screen.
        idle(100);
        waitFor(what, () -> {
            idle(20);
            return condition.getAsBoolean();
        });
    }

    /** The shown view with this id that answers a tap (rows of several kinds share ids), or null. */
    public static View clickable(View root, int id) {
        // An invisible view hides its whole subtree: none of its children are searched.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A view with a matching id but no click listener is passed over, and the search goes on
        // into its children. Rows of several kinds share ids, and only the active one answers
        // taps.
        if (root.getId() == id && root.hasOnClickListeners()) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            // The search is depth-first in child order, so the first match in layout order wins,
            // e.g. the topmost order row's button.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = clickable(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** MainActivity with its "mine" tab shown. */
    static MainActivity openMine() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mine).performClick();
        idle(100);
        return main;
    }

    /** My orders, opened: the tab on screen loads its orders with no pull and no error toast. */
    public static FollowsActivity opened(FollowsActivity follows) {
        settle("tab loaded", () -> list(follows).getAdapter() != null);
        // The check fails only when some toast has been shown and the latest one is the data-error
        // message.
        assertFalse(ShadowToast.shownToastCount() > 0 && "数据异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        return follows;
    }

    /** The order list of the tab on screen. */
    public static RecyclerView list(FollowsActivity follows) {
        ViewPager pager = (ViewPager) follows.findViewById(R.id.follows_pager);
        // Child 0 is the fallback when no page's left edge matches the scroll position.
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge sits at the pager's scroll offset is the one on screen; if
            // several matched, the last would win.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                page = pager.getChildAt(i);
            }
        }
        return (RecyclerView) page.findViewById(R.id.follows_recycler);
    }

    /** Mine → all orders: the user's orders newest first; cancel the unpaid one, then delete it. */
    @Test
    public void allOrdersCancelAndDelete() {
        login("13800000001");
        MainActivity main = openMine();
        main.findViewById(R.id.ll_order_all).performClick();
        FollowsActivity follows = opened(next(main, FollowsActivity.class));
        settle("orders", () -> texts(follows).contains("维生素C泡腾片"));
        String shown = texts(follows);
        // Newest first is checked by position in the gathered screen text: the first goods name
        // must appear before the second.
        assertTrue(shown, shown.indexOf("玻尿酸保湿面膜10片") < shown.indexOf("复合维生素60粒"));
        assertFalse(shown, shown.contains("丝绒口红01"));

        // The first cancel button in layout order belongs to the unpaid order 9001, as the status
        // check below confirms.
        clickable(list(follows), R.id.follows_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        // Both sides must agree: the backend shows 9001 cancelled, and no row in the list still
        // offers pay.
        settle("cancel", () -> "cancelled".equals(status(9001)) && clickable(list(follows), R.id.follows_pay) == null);

        clickable(list(follows), R.id.follows_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        // Deleting removes the record from the backend entirely, so status returns null. Order
        // 9004, already cancelled, is left as it was.
        settle("delete", () -> status(9001) == null);
        assertTrue("cancelled".equals(status(9004)));
    }

    /** The unpaid badge counts the unpaid orders; the unpaid tab: pay opens the payment screen for that order. */
    @Test
    public void unpaidTabPay() {
        login("13800000002");
        MainActivity main = openMine();
        TextView badge = main.findViewById(R.id.txt_unread);
        // The badge must be visible and read exactly 1, for the second user's single unpaid order.
        waitFor("unpaid badge", () -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));
        main.findViewById(R.id.rl_unpay).performClick();
        FollowsActivity follows = opened(next(main, FollowsActivity.class));
        settle("orders", () -> clickable(list(follows), R.id.follows_pay) != null);

        clickable(list(follows), R.id.follows_pay).performClick();
        ConfirmOrderActivity confirm = next(follows, ConfirmOrderActivity.class);
        assertEquals(9005, confirm.getIntent().getIntExtra("extra_id", 0));
        // a product order pays as item type 5
        assertEquals(5, confirm.getIntent().getIntExtra("extra_item_type", 0));
    }

    /** A paid product order of two goods: share opens the share list; a tapped row is chosen and its share menu opens. */
    @Test
    public void paidOrderShareList() {
        login("13800000001");
        MainActivity main = openMine();
        main.findViewById(R.id.ll_order_all).performClick();
        FollowsActivity follows = opened(next(main, FollowsActivity.class));
        settle("orders", () -> clickable(list(follows), R.id.follows_share) != null);
        View share = clickable(list(follows), R.id.follows_share);
        for (JsonElement element : backend.data.getAsJsonArray("payment_orders")) {
            JsonObject record = element.getAsJsonObject();
            // The share button's tag holds the order id. The matching backend record gets a copy
            // of its first item under a new name before the tap, so the share list loads two
            // goods.
            if (record.get("id").getAsInt() == (Integer) share.getTag()) {
                // deepCopy keeps the added item separate from the first, so renaming it leaves the
                // first untouched.
                JsonObject second = record.getAsJsonArray("items").get(0).getAsJsonObject().deepCopy();
                second.addProperty("name", "第二件商品");
                record.getAsJsonArray("items").add(second);
            }
        }
        share.performClick();
        // The share list opens only after a request, so the test waits until an activity start is
        // queued.
        waitFor("share list", () -> shadowOf(follows).peekNextStartedActivity() != null);
        ShareListActivity list = next(follows, ShareListActivity.class);
        idle(100);
        assertTrue(texts(list), texts(list).contains("第二件商品"));
        RecyclerView rows = list.findViewById(R.id.common_recycler);
        // The second row (index 1) is the added goods; tapping it selects its check mark and opens
        // the share popup.
        rows.getChildAt(1).performClick();
        idle(100);
        assertTrue(rows.getChildAt(1).findViewById(R.id.share_check).isSelected());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /** Searching with an empty box is refused; a key opens the results, which hold only the matching orders. */
    @Test
    public void searchOrders() {
        login("13800000001");
        MainActivity main = openMine();
        main.findViewById(R.id.ll_order_all).performClick();
        FollowsActivity follows = opened(next(main, FollowsActivity.class));
        follows.findViewById(R.id.search).performClick();
        android.widget.EditText edit = (android.widget.EditText) follows.findViewById(R.id.edit_value);
        // Searching with the box empty starts nothing, which the null next activity shows.
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertEquals(null, shadowOf(follows).getNextStartedActivity());

        edit.setText("面膜");
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        FollowsSearchResultActivity result = next(follows, FollowsSearchResultActivity.class);
        settle("results", () -> texts(result).contains("睡眠面膜80g"));
        // The results keep only orders matching the key, so another order's goods must not appear.
        assertFalse(texts(result), texts(result).contains("复合维生素60粒"));
    }
}
