/*
 * Robolectric tests of the home, merchant, topic, tag and authority screens, run against the
 * shared backend data from AppTest. Each test builds a screen, waits for its list to fill, then
 * taps rows and checks the Intent the screen starts next. row scrolls a RecyclerView so the wanted
 * holder is bound before it is read. open starts a list screen with the Intent that JumpTest.route
 * builds from a deep link, so the screen gets its extras as it would from that link. Tests that
 * depend on a user call login first or midway, because screens read the logged-in user when they
 * act.
 */
package com.valvarel.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.kotlin.activities.SearchActivity;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.ui.common.JumpTest;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.ui.product.GrouponDetailNewActivity;
import com.valvarel.view.LoginPromptPopup;
import com.valvarel.view.SharePopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class HomeTest extends AppTest {

    /** The adapter row at this position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the scroll comes first and the idle lets layout run; a row still unbound after this
        // makes the chained itemView throw NullPointerException.
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A list screen reached through a deep link, once its first page is shown. */
    static <T extends Activity> T open(String link, Class<T> type) {
        // The screen is started with the routed Intent rather than a bare one, so it reads the
        // same extras a link would give it.
        Intent intent = JumpTest.route(link);
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.common_recycler);
        // The adapter stays null until the screen sets it, so a non-null adapter is the sign the
        // first page arrived; the simple class name only labels the wait.
        waitFor(type.getSimpleName(), () -> list.getAdapter() != null);
        idle(100);
        return screen;
    }

    /** Home tab: a deal opens its product, news under the header, a news item opens its page, the search box opens search, the dot tells of brand news. */
    @Test
    public void homeTab() {
        // The subscription is added to backend.data before MainActivity is built, so the first
        // home load already includes it; the visible image_subscribe_new dot is checked against
        // it.
        JsonObject subscription = new JsonObject();
        subscription.addProperty("user_id", login("13800000001").getId());
        subscription.addProperty("type", 1);
        subscription.addProperty("value", 5);
        backend.data.getAsJsonArray("subscriptions").add(subscription);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView home = (RecyclerView) main.findViewById(R.id.home_sub_recycler);
        // Four items is the expected count with the seeded data. Position 0 holds the nested
        // promotion list and position 2 a news item, both used below.
        waitFor("news", () -> home.getAdapter() != null && home.getAdapter().getItemCount() == 4);
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_subscribe_new).getVisibility());

        // row is used twice: first to bind row 0 of the home list, then to bind the first deal
        // inside that row's own RecyclerView.
        row((RecyclerView) row(home, 0).findViewById(R.id.rv_promotion), 0).performClick();
        GoodsActivity deal = next(main, GoodsActivity.class);
        waitFor("deal's product", () -> texts(deal).contains("玻尿酸保湿面膜10片"));

        row(home, 2).findViewById(R.id.txt_info).performClick();
        // The news tap starts JumpActivity with the link in TARGET_KEY; routing that link again
        // yields the url extra, which must equal the backend's page for news2.
        Intent jump = shadowOf(main).getNextStartedActivity();
        assertEquals(backend.page("news2"), JumpTest.route(jump.getStringExtra(JumpActivity.TARGET_KEY)).getStringExtra("url"));

        main.findViewById(R.id.discover_title).performClick();
        // The search box is discover_title; its tap must start SearchActivity.
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Merchant tab: hot suppliers first, then all; a supplier opens its web page. */
    @Test
    public void merchantTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_merchant).performClick();
        idle(100);
        // The indexOf comparison proves order, not just presence: the hot supplier must appear
        // before the other one in the shown text.
        waitFor("suppliers", () -> texts(main).contains("首尔美妆馆") && texts(main).indexOf("澳洲营养仓") < texts(main).indexOf("东京药妆直营"));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler);
        row(list, 2).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // The url is the assertion message, so a failure shows what was opened; the supplier in
        // row 2 must carry id=42.
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").endsWith("id=42"));
    }

    /** Topic list from its link: header, products with their sale tips, share needs a login; an unknown topic is told. */
    @Test
    public void topicList() {
        // Topic 7 is loaded through its app link; the wait on the sale tip covers the product
        // rows, which fill after the header.
        TopicActivity topic = open(JumpTest.appLink("post", "/topic_post_list?topic_id=7"), TopicActivity.class);
        waitFor("sale tips", () -> texts(topic).contains("满199减30"));
        String shown = texts(topic);
        assertTrue(shown, shown.contains("冬日护肤专题") && shown.contains("补水保湿一次备齐") && shown.contains("保湿精华水"));

        // Before login the share tap shows LoginPromptPopup; after login the same tap must show
        // SharePopup, so the share check depends on the user.
        topic.findViewById(R.id.topic_share).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof LoginPromptPopup);
        login("13800000001");
        topic.findViewById(R.id.topic_share).performClick();
        waitFor("share sheet", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof SharePopup);

        RecyclerView list = (RecyclerView) topic.findViewById(R.id.common_recycler);
        // Row 1 is the first product row; its right-hand view opens GoodsActivity for goods 202.
        row(list, 1).findViewById(R.id.category_select_right).performClick();
        Intent goods = shadowOf(topic).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals(202, goods.getIntExtra("extra_goods_id", 0));

        // A second TopicActivity for topic 99 is only set up and never kept; the test checks only
        // the toast it shows for a topic the backend does not know.
        Robolectric.buildActivity(TopicActivity.class, JumpTest.route(JumpTest.appLink("post", "/topic_post_list?topic_id=99"))).setup();
        waitFor("unknown topic told", () -> "专题不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Tag and authority lists from their links: the theme as title, a two-column grid, a tile opens the group buy. */
    @Test
    public void tagAndAuthorityLists() {
        // The shown text joins views with " | ", so "奶粉 |" checks the theme used as the title
        // alone.
        CategorySelectActivity tag = open(JumpTest.appLink("post", "/tag_post_list?tag_id=32"), CategorySelectActivity.class);
        assertTrue(texts(tag), texts(tag).contains("奶粉 |") && texts(tag).contains("有机米粉 | 澳洲营养仓") && texts(tag).contains("婴儿奶粉两罐"));

        AuthorityGroupListActivity vip = open(JumpTest.appLink("post", "/list?authority_attribute=vip"), AuthorityGroupListActivity.class);
        String shown = texts(vip);
        // The vip list must leave out a product that is not in it while listing the matching one.
        assertTrue(shown, shown.contains("会员专享团") && shown.contains("保湿精华水") && !shown.contains("修护面霜"));
        // category_select_left is the first tile in the two-column row; it opens
        // GrouponDetailNewActivity with post_id 202.
        row((RecyclerView) vip.findViewById(R.id.common_recycler), 0).findViewById(R.id.category_select_left).performClick();
        Intent post = shadowOf(vip).getNextStartedActivity();
        assertEquals(GrouponDetailNewActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(202, post.getIntExtra("post_id", 0));
    }
}
