/*
 * Follows a refunded order from the done-orders list through its detail to the refund detail
 * screen, using helpers from OrderDetailTest and FollowsTest. It checks the product name, the
 * refunded status and the amount. The very tall screen lets long screens lay out fully.
 */
package com.valvarel.kotlin.activities;

import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.purchase.OrderDetailActivity;
import com.valvarel.ui.purchase.OrderDetailTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h12000dp")
public class OrderUndoTest extends AppTest {

    /** Done orders → a refunded order's detail → refund detail: the refunded goods and the refund's status. */
    @Test
    public void refundDetail() {
        login("13800000001");
        // Opens the detail of the order that holds this product, taken from the list that
        // OrderDetailTest.follows builds.
        OrderDetailActivity detail = OrderDetailTest.detail(OrderDetailTest.follows(2), "睡眠面膜80g");
        assertTrue(texts(detail), texts(detail).contains("已退款"));
        // The refund button is found by its id.
        com.valvarel.ui.purchase.FollowsTest.clickable(detail.getWindow().getDecorView(), R.id.order_detail_btn_refund).performClick();
        OrderUndoActivity undo = next(detail, OrderUndoActivity.class);
        // Waits under the label "refund" until the amount 129.00 shows, because the refund detail
        // is loaded from the backend.
        com.valvarel.ui.purchase.FollowsTest.settle("refund", () -> texts(undo).contains("129.00"));
        assertTrue(texts(undo), texts(undo).contains("睡眠面膜80g") && texts(undo).contains("已退款"));
    }
}
