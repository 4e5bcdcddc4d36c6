/*
 * Exercises the Mine tab of MainActivity when logged out, when logged in, and for a VIP user, and
 * provides two helpers that other tests share. openMine builds MainActivity, switches to the Mine
 * tab and idles so its views exist. pull replays the end of a user's pull-to-refresh by reaching
 * the listener that SwipeRefreshLayout keeps privately. Counts and marks load asynchronously, so
 * the checks wait on shown text, and backend data is changed between a load and a reload to prove
 * that a refresh really fetches again.
 */
package com.valvarel.ui.mine;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.model.event.EventUpdateMainActivityUI;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.ui.user.LoginActivity;
import com.valvarel.util.AppConfig;
import com.valvarel.util.ChatManager;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.view.LoginPromptPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MineFragmentTest extends AppTest {

    /** MainActivity with its "mine" tab shown. */
    static MainActivity openMine() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mine).performClick();
        // idle gives the tab switch time to show the Mine views before callers look them up.
        idle(100);
        return main;
    }

    /** What SwipeRefreshLayout does at the end of a user's pull. */
    static void pull(View swipe) throws Exception {
        // This relies on the support library's private field name mListener; if that field is
        // renamed, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) swipe).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Logged out: the rows ask for a login, the name opens the login screen. */
    @Test
    public void loggedOutOffersLogin() {
        MainActivity main = openMine();
        assertEquals("点击登录或注册", ((TextView) main.findViewById(R.id.mine_name)).getText().toString());
        main.findViewById(R.id.ll_fav).performClick();
        // While logged out, a row shows the LoginPromptPopup instead of opening its screen.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof LoginPromptPopup);
        main.findViewById(R.id.mine_name).performClick();
        next(main, LoginActivity.class);
    }

    /** Logged in: user, points, counts, expiring coupons, unread marks; a pull reloads; a row opens its screen. */
    @Test
    public void loggedInShowsCountsAndRefreshes() throws Exception {
        login("13800000001");
        MainActivity main = openMine();
        TextView fav = (TextView) main.findViewById(R.id.txt_fav_count);
        // Each of these waits covers one separately loaded value; user 1001 starts with two
        // favourites.
        waitFor("counts", () -> "2".equals(fav.getText().toString()));
        waitFor("coupons", () -> texts(main).contains("有1张优惠即将过期"));
        waitFor("points", () -> texts(main).contains("小鹿") && texts(main).contains("120积分"));
        waitFor("sign-in mark", () -> main.findViewById(R.id.image_qiandao).getVisibility() == View.VISIBLE);
        assertEquals("2", ((TextView) main.findViewById(R.id.txt_sale_count)).getText().toString());
        waitFor("unpaid orders", () -> main.findViewById(R.id.txt_unread).getVisibility() == View.VISIBLE);

        JsonObject favorite = new JsonObject();
        favorite.addProperty("user_id", 1001);
        favorite.addProperty("type", 10);
        favorite.addProperty("product_id", 303);
        // A third favourite for user 1001 is added behind the screen's back, so only a real reload
        // can make the count show 3.
        backend.data.getAsJsonArray("mine_favorites").add(favorite);
        View swipe = main.findViewById(R.id.swipe);
        pull(swipe);
        waitFor("refreshed counts", () -> "3".equals(fav.getText().toString()));
        // The refresh must end with the spinner stopped.
        assertTrue(!((SwipeRefreshLayout) swipe).isRefreshing());

        // unreadCount is 2 only while the event is posted and is reset right after. The assertions
        // below still see 2, which shows the event was handled during post.
        AppConfig.unreadCount = 2;
        EventBus.getDefault().post(new EventUpdateMainActivityUI());
        AppConfig.unreadCount = 0;
        TextView unread = (TextView) main.findViewById(R.id.message_unread);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("2", unread.getText().toString());

        main.findViewById(R.id.ll_fav).performClick();
        CollectActivity collect = next(main, CollectActivity.class);
        waitFor("favourites", () -> texts(collect).contains("深海鱼油90粒"));
        RecyclerView list = (RecyclerView) collect.findViewById(R.id.common_recycler);
        // The first favourite row opens GoodsActivity with that product's id, 301.
        list.getChildAt(0).performClick();
        Intent goods = shadowOf(collect).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals(301, goods.getIntExtra("extra_goods_id", 0));
    }

    /** A VIP user's assistant group gets a message while the Mine tab is shown: the VIP mark counts it. */
    @Test
    public void vipGroupUnread() {
        login("13800000002");
        ChatManager.getInstance(RuntimeEnvironment.getApplication()).login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_assistant).performClick();
        // Waiting until the assistant group id is stored in preferences makes sure it is known
        // before any message arrives.
        waitFor("assistant group", () -> "20001".equals(SharedPrefs.getAssistant(main)));
        main.findViewById(R.id.tab_mine).performClick();
        idle(100);
        assistantSays("早上好");
        // The event makes the Mine tab read the unread counts again; the one message gives "1" on
        // the VIP mark.
        EventBus.getDefault().post(new EventUpdateMainActivityUI());
        TextView vip = (TextView) main.findViewById(R.id.vip_unread);
        assertEquals(View.VISIBLE, vip.getVisibility());
        assertEquals("1", vip.getText().toString());
        // the event's order count is answered here, not in the next test
        quiet();
    }
}
