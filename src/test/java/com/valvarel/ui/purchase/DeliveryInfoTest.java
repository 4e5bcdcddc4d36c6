/*
 * Follows a shipped order from the in-progress tab into its detail, then on to the logistics
 * screen, using the order helpers of OrderDetailTest and FollowsTest. The detail shows the latest
 * shipping step. The logistics screen opens on the goods and the warehousing step, and the sent
 * step appears only after its right tab is tapped.
 */
package com.valvarel.ui.purchase;

import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h12000dp")
public class DeliveryInfoTest extends AppTest {

    /** A shipped order's detail → logistics: the package's goods and its timeline, warehousing first, then the sent tab. */
    @Test
    public void trackPackage() {
        login("13800000001");
        OrderDetailActivity detail = OrderDetailTest.detail(OrderDetailTest.follows(1), "复合维生素60粒");
        assertTrue(texts(detail), texts(detail).contains("包裹已发往国内"));
        FollowsTest.clickable(detail.getWindow().getDecorView(), R.id.order_detail_btn_logistics).performClick();
        DeliveryInfoActivity delivery = next(detail, DeliveryInfoActivity.class);
        // The timeline loads after the screen opens, so the warehousing step is waited on with
        // settle.
        FollowsTest.settle("logistics", () -> texts(delivery).contains("包裹已在海外仓入库"));
        assertTrue(texts(delivery), texts(delivery).contains("复合维生素60粒"));
        // The sent step is absent before the tab switch, which shows that the first tab holds only
        // the warehousing part.
        assertFalse(texts(delivery), texts(delivery).contains("包裹已发往国内"));
        delivery.findViewById(R.id.txt_right).performClick();
        idle(100);
        assertTrue(texts(delivery), texts(delivery).contains("包裹已发往国内"));
    }
}
