/*
 * Drives the brand-subscription screens against backend.data. open seeds subscription rows for
 * user 1001, signs in, and reaches SubscribeActivity through the mine tab's brand row. subscribed
 * reads the stored brand values back, so each tap can be checked where it was saved. The tests
 * then move on to SubscribeManageActivity, or start SubscribeGuideActivity directly, and assert on
 * shown texts and backend rows after every step.
 */
package com.valvarel.ui.mine;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SubscribeTest extends AppTest {

    /** The mine tab's brand row, for the first user subscribed to these brands. */
    private static SubscribeActivity open(int... brands) {
        // Each brand becomes one row with type 1 and the brand as its value: open(1, 5) makes two
        // rows, and open() makes an empty array, which is what leaves the screen with no
        // subscriptions.
        JsonArray subscriptions = new JsonArray();
        for (int brand : brands) {
            JsonObject subscription = new JsonObject();
            // The tests sign in with 13800000001 and read rows for user 1001 throughout, so the
            // seeded rows are tied to that id.
            subscription.addProperty("user_id", 1001);
            subscription.addProperty("type", 1);
            subscription.addProperty("value", brand);
            subscriptions.add(subscription);
        }
        // JsonObject.add replaces any subscriptions member already present, so the seeded rows are
        // the only ones the screen can load.
        backend.data.add("subscriptions", subscriptions);
        login("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mine).performClick();
        // The mine tab is given time to settle before its brand row is tapped.
        idle(100);
        main.findViewById(R.id.ll_brand).performClick();
        return next(main, SubscribeActivity.class);
    }

    /**
     * Collects the value of every subscription row whatever its user_id or type. A cancelled brand
     * therefore shows as a missing value, and a new subscription as an added one.
     */
    private static List<Integer> subscribed() {
        List<Integer> brands = new ArrayList<>();
        for (JsonElement element : backend.data.getAsJsonArray("subscriptions")) {
            brands.add(element.getAsJsonObject().get("value").getAsInt());
        }
        return brands;
    }

    /** Without subscriptions the screen offers hot brands with prices; a subscribed one is kept at the backend, and its goods are listed once the manage screen saves. */
    @Test
    public void subscribeHotBrand() {
        SubscribeActivity subscribe = open();
        RecyclerView hot = (RecyclerView) subscribe.findViewById(R.id.recycler_recommend);
        // More than one item is required because row 1 is read next.
        waitFor("hot brands", () -> hot.getAdapter() != null && hot.getAdapter().getItemCount() > 1);
        assertTrue(texts(subscribe), texts(subscribe).contains("Ardenia"));
        assertEquals("¥99.00", ((TextView) AddressTest.row(hot, 1).findViewById(R.id.txt_price0)).getText().toString());
        AddressTest.row(hot, 1).findViewById(R.id.txt_action).performClick();
        // The tap on row 1's action is confirmed at the backend: brand value 1 must appear among
        // the stored rows before the label is checked.
        waitFor("subscribed", () -> subscribed().contains(1));
        assertTrue(texts(subscribe), texts(subscribe).contains("取消订阅"));

        // The right-hand action must start the manage screen for a result, which is captured on
        // the next line.
        AddressTest.right(subscribe);
        ShadowActivity.IntentForResult started = shadowOf(subscribe).getNextStartedActivityForResult();
        // Robolectric only records the started intent, so the manage screen is built by hand from
        // it.
        SubscribeManageActivity manage = Robolectric.buildActivity(SubscribeManageActivity.class, started.intent).setup().get();
        manage.findViewById(R.id.txt_setting).performClick();
        // Waiting for four tags keeps the submit after the push settings have been shown.
        waitFor("settings", () -> ((ViewGroup) manage.findViewById(R.id.tag_flow_layout)).getChildCount() == 4);
        manage.findViewById(R.id.txt_submit).performClick();
        waitFor("saved", manage::isFinishing);
        // The manage screen's result is handed back by hand so SubscribeActivity's result handling
        // runs; the goods text appearing proves it reloaded.
        shadowOf(subscribe).receiveResult(started.intent, shadowOf(manage).getResultCode(), null);
        waitFor("goods", () -> texts(subscribe).contains("修护面霜50ml"));
    }

    /** The subscribed brands' goods, price drops marked; manage: a cancelled brand and saved push settings. */
    @Test
    public void myGoodsAndManage() {
        SubscribeActivity subscribe = open(1, 5);
        RecyclerView goods = (RecyclerView) subscribe.findViewById(R.id.base_recycler);
        // Four goods rows are expected for brands 1 and 5 together.
        waitFor("goods", () -> goods.getAdapter() != null && goods.getAdapter().getItemCount() == 4);
        idle(100);
        assertTrue(texts(subscribe), texts(subscribe).contains("玻尿酸保湿面膜10片"));
        assertTrue(texts(subscribe), texts(subscribe).contains("降价¥60.00"));

        AddressTest.right(subscribe);
        SubscribeManageActivity manage = next(subscribe, SubscribeManageActivity.class);
        RecyclerView brands = (RecyclerView) manage.findViewById(R.id.base_recycler);
        waitFor("brands", () -> brands.getAdapter() != null && brands.getAdapter().getItemCount() == 2);
        // The first brand row's button must cancel brand 1; the size check then shows brand 5 was
        // kept.
        AddressTest.row(brands, 0).findViewById(R.id.index_subscribe).performClick();
        waitFor("cancelled", () -> !subscribed().contains(1));
        assertEquals(1, subscribed().size());

        manage.findViewById(R.id.txt_setting).performClick();
        ViewGroup tags = (ViewGroup) manage.findViewById(R.id.tag_flow_layout);
        waitFor("settings", () -> tags.getChildCount() == 4);
        // Child 1 is the second push-setting tag. After this tap and the save, row 1 of
        // address_subscribe_settings must hold value 12 and status 0.
        tags.getChildAt(1).performClick();
        manage.findViewById(R.id.txt_submit).performClick();
        waitFor("saved", manage::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        JsonObject setting = backend.data.getAsJsonArray("address_subscribe_settings").get(1).getAsJsonObject();
        assertEquals(12, setting.get("value").getAsInt());
        assertEquals(0, setting.get("status").getAsInt());
    }

    /** The brand guide: a gender, at least one label (none is refused), then its brands are subscribed. */
    @Test
    public void brandGuide() {
        // An empty subscriptions array is set directly, so no brand is subscribed before the guide
        // runs.
        backend.data.add("subscriptions", new JsonArray());
        login("13800000001");
        SubscribeGuideActivity guide = Robolectric.buildActivity(SubscribeGuideActivity.class).setup().get();
        guide.findViewById(R.id.txt_woman).performClick();
        // recycler1 is looked up on every poll because it exists only once a gender has been
        // chosen.
        waitFor("labels", () -> guide.findViewById(R.id.recycler1) != null
                && ((RecyclerView) guide.findViewById(R.id.recycler1)).getAdapter().getItemCount() == 2);
        // Submitting with no label selected must be refused with a toast.
        guide.findViewById(R.id.txt_submit1).performClick();
        assertEquals("至少选择一个", ShadowToast.getTextOfLatestToast());
        RecyclerView labels = (RecyclerView) guide.findViewById(R.id.recycler1);
        AddressTest.row(labels, 0).findViewById(R.id.txt_tag0).performClick();
        guide.findViewById(R.id.txt_submit1).performClick();
        waitFor("brands", () -> guide.findViewById(R.id.recycler2) != null);
        assertEquals(2, ((RecyclerView) guide.findViewById(R.id.recycler2)).getAdapter().getItemCount());
        guide.findViewById(R.id.txt_submit2).performClick();
        waitFor("subscribed", guide::isFinishing);
        // Both brands must be stored, matching the two items shown in recycler2.
        assertTrue(subscribed().contains(1) && subscribed().contains(2));
        // The guide is expected to start MainActivity as it finishes.
        next(guide, MainActivity.class);
    }
}
