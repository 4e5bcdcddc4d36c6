/*
 * Covers the product page GoodsActivity. open builds it from a product app link after signing in
 * and waits until specs and details are shown. Each test then taps one feature and checks the
 * screen, the latest toast or popup, or the carts and mine_favorites rows read by cartCount and
 * favourite. textOf flattens a popup's texts for searching. After a successful add to cart the
 * test waits with awaitBackend instead of waitFor.
 */
package com.valvarel.ui.product;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.common.JumpTest;
import com.valvarel.ui.message.ChatActivity;
import com.valvarel.ui.message.MessageActivity;
import com.valvarel.util.ChatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class GoodsTest extends AppTest {

    /** A product link (user 13800000001 signed in) opens the product page with its details loaded. */
    private static GoodsActivity open(int id) {
        // JumpTest.route turns the link into the intent the page is built with, so the id arrives
        // as it would from a routed link.
        String link = JumpTest.appLink("product", "/detail?id=" + id);
        login("13800000001");
        Intent intent = JumpTest.route(link);
        GoodsActivity goods = Robolectric.buildActivity(GoodsActivity.class, intent).setup().get();
        // productSpecs being set and a detail label being shown together mean both specs and
        // details have loaded; the spec-popup tests rely on the first.
        waitFor("product " + id, () -> goods.productSpecs != null && texts(goods).contains("商品重量"));
        return goods;
    }

    /**
     * Waits for the backend alone: after a successful add the page plays an animation that repeats
     * forever, so the main looper is not run any more.
     */
    private static void awaitBackend(String what, java.util.function.BooleanSupplier condition) {
        // Polls every 10 ms on the test thread for up to 10 seconds, so the condition must read
        // backend state only.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked so the test fails instead of polling on.
                throw new RuntimeException(e);
            }
        }
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Returns num from the first cart row for user 1001 with this goods id, or 0 when there is
     * none, which is what the sold-out test expects.
     */
    private static int cartCount(int goodsId) {
        for (JsonElement element : backend.data.getAsJsonArray("carts")) {
            JsonObject cart = element.getAsJsonObject();
            if (cart.get("user_id").getAsInt() == 1001 && cart.get("goods_id").getAsInt() == goodsId) {
                return cart.get("num").getAsInt();
            }
        }
        return 0;
    }

    /**
     * True when any favourite row for user 1001 names this product id; the row's type is not
     * checked.
     */
    private static boolean favourite(int productId) {
        for (JsonElement element : backend.data.getAsJsonArray("mine_favorites")) {
            JsonObject favorite = element.getAsJsonObject();
            if (favorite.get("user_id").getAsInt() == 1001 && favorite.get("product_id").getAsInt() == productId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void detailShowsTheProduct() {
        GoodsActivity goods = open(301);
        // Each expected text is awaited in turn, because parts of the page can be shown at
        // different times.
        for (String part : new String[]{"玻尿酸保湿面膜10片", "99.00", "¥159.00", "6.2折", "已售：120", "东京药妆直营",
                "Ardenia", "保质期多久？", "买手小林 推荐", "每片含玻尿酸精华"}) {
            waitFor(part, () -> texts(goods).contains(part));
        }
        // the details' second tab: the buying tips
        GrouponTest.clickable(goods.getWindow().getDecorView(), R.id.txt_tips).performClick();
        waitFor("tips", () -> texts(goods).contains("下单后3个工作日内发货") && texts(goods).contains("跨境商品需实名认证"));
    }

    /** The service button opens the chat with the pre-sale service, which the conversations then list by its name. */
    @Test
    public void serviceChatIsListed() {
        GoodsActivity goods = open(301);
        // ChatManager is logged in first, ahead of the chat screen the service button starts.
        ChatManager.getInstance(goods).login();
        goods.findViewById(R.id.image_service).performClick();
        ChatActivity chat = next(goods, ChatActivity.class);
        waitFor("product told", () -> texts(chat).contains("玻尿酸保湿面膜10片"));
        // MessageActivity is built with type 3, the list in which the service chat must appear
        // under its name.
        MessageActivity list = Robolectric.buildActivity(MessageActivity.class,
                new Intent(goods, MessageActivity.class).putExtra("type", 3)).setup().get();
        waitFor("chat listed", () -> texts(list).contains("售前客服 | 玻尿酸保湿面膜10片."));
    }

    /** Two goods to choose from: the spec popup adds the chosen quantity; over the limit it refuses. */
    @Test
    public void specPopupAddsToCart() {
        GoodsActivity goods = open(301);
        goods.findViewById(R.id.txt_add_cart).performClick();
        View content = popup().getContentView();
        EditText count = content.findViewById(R.id.edit_count);
        // Five taps on plus take the count from 1 to 6, one over the limit of 5, so the add is
        // refused. Three taps on minus then bring it to 3, which the cart row for goods 30101 must
        // hold.
        for (int i = 0; i < 5; i++) {
            content.findViewById(R.id.image_plus).performClick();
        }
        assertEquals("6", count.getText().toString());
        content.findViewById(R.id.txt_add_cart).performClick();
        assertEquals("该商品每人限购5件", ShadowToast.getTextOfLatestToast());
        content.findViewById(R.id.image_reduce).performClick();
        content.findViewById(R.id.image_reduce).performClick();
        content.findViewById(R.id.image_reduce).performClick();
        content.findViewById(R.id.txt_add_cart).performClick();
        awaitBackend("cart", () -> cartCount(30101) == 3);
    }

    /** The price reminder: the spec popup in its reminder mode asks for a spec, then opens the reminder screen with those goods. */
    @Test
    public void priceReminderOpensNoticeScreen() {
        GoodsActivity goods = open(301);
        GrouponTest.clickable(goods.getWindow().getDecorView(), R.id.txt_sale_notice).performClick();
        View content = popup().getContentView();
        // Submitting with no spec chosen is refused with a toast. Tag 1 is then chosen, and goods
        // 30102 must be what reaches the reminder screen.
        content.findViewById(R.id.txt_add_cart).performClick();
        assertEquals("请选择 规格 ", ShadowToast.getTextOfLatestToast());
        GrouponTest.tags(content).getChildAt(1).performClick();
        content.findViewById(R.id.txt_add_cart).performClick();
        Intent notice = shadowOf(goods).getNextStartedActivity();
        assertEquals(com.valvarel.ui.mine.SaleNoticeAddActivity.class.getName(), notice.getComponent().getClassName());
        // The goods travel as a Serializable extra under extra_goods, so the id is read from the
        // deserialised ProductGoods.
        assertEquals(30102, ((com.valvarel.model.ProductGoods) notice.getSerializableExtra("extra_goods")).id);
    }

    @Test
    public void soldOutProductCannotBeBought() {
        GoodsActivity goods = open(306);
        // Product 306 is sold out: the buy button carries the sold-out label, and tapping add only
        // shows it as a toast, leaving no cart row for goods 30601.
        assertEquals("已抢光", ((android.widget.TextView) goods.findViewById(R.id.txt_buy)).getText().toString());
        goods.findViewById(R.id.txt_add_cart).performClick();
        assertEquals("已抢光", ShadowToast.getTextOfLatestToast());
        assertEquals(0, cartCount(30601));
    }

    @Test
    public void favouriteToggles() {
        GoodsActivity goods = open(303);
        assertFalse(favourite(303));
        goods.findViewById(R.id.image_fav).performClick();
        // The mark is checked by the resource its drawable was created from, which must become
        // detail_faved once the favourite is stored.
        ImageView mark = goods.findViewById(R.id.image_fav);
        waitFor("favourite", () -> favourite(303)
                && shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.detail_faved);
        goods.findViewById(R.id.image_fav).performClick();
        waitFor("favourite removed", () -> !favourite(303));
    }

    /** A question link opens the product with its questions; an empty question is refused, a real one is listed. */
    @Test
    public void askAQuestion() {
        String link = JumpTest.appLink("faq", "/list?id=301");
        login("13800000001");
        Intent intent = JumpTest.route(link);
        // The faq link opens GoodsActivity, which must in turn start AskActivity for product 301.
        GoodsActivity goods = Robolectric.buildActivity(GoodsActivity.class, intent).setup().get();
        AskActivity ask = next(goods, AskActivity.class);
        waitFor("questions", () -> texts(ask).contains("敏感肌可以用吗？"));
        ask.findViewById(R.id.txt_ask).performClick();
        View dialog = popup().getContentView();
        // Sending an empty question is refused with a toast; the typed one must then be listed and
        // end with the success toast.
        dialog.findViewById(R.id.btn_send).performClick();
        assertEquals("咨询不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.edit_comment)).setText("可以带上飞机吗？");
        dialog.findViewById(R.id.btn_send).performClick();
        waitFor("own question listed", () -> texts(ask).contains("可以带上飞机吗？"));
        assertEquals("提问成功", ShadowToast.getTextOfLatestToast());
    }

    /** The share menu shows the share advert; the WeChat stand-in fails. */
    @Test
    public void shareMenu() {
        GoodsActivity goods = open(302);
        goods.findViewById(R.id.image_share).performClick();
        View menu = popup().getContentView();
        // The advert text can arrive after the menu is shown, so the flattened menu text is
        // polled.
        waitFor("share advert", () -> AppTest.texts(goods) != null && textOf(menu).contains("分享得积分"));
        menu.findViewById(R.id.share_friend).performClick();
        // Any toast other than the success text counts as the failure, and the wait lasts until
        // one exists.
        waitFor("share failed", () -> ShadowToast.getTextOfLatestToast() != null
                && !ShadowToast.getTextOfLatestToast().toString().equals("分享成功"));
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // no Weibo client: the Weibo share opens its own screen with the text and link; the stand-in refuses
        goods.findViewById(R.id.image_share).performClick();
        popup().getContentView().findViewById(R.id.share_weibo).performClick();
        com.valvarel.kotlin.activities.SinaShareActivity sina = next(goods, com.valvarel.kotlin.activities.SinaShareActivity.class);
        assertTrue(((EditText) sina.findViewById(R.id.sina_text)).getText().toString().contains("http"));
        sina.findViewById(R.id.actionbar_right).performClick();
        // The idle lets the refused send post its toast before it is read.
        idle(100);
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Joins every TextView's text in depth-first order, each followed by " | ", so a whole popup
     * can be searched with contains.
     */
    private static String textOf(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            out.append(((android.widget.TextView) view).getText()).append(" | ");
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(textOf(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
