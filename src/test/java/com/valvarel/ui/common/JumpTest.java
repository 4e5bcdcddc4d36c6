/*
 * Checks how app links, web pages and pushes are routed through JumpActivity. appLink builds a
 * link in the app's own scheme and domain by feeding ResponseHandler an expired-session answer and
 * rewriting the login link it starts with. route builds JumpActivity with a target, asserts it
 * finishes and returns the one intent it started, or null. The tests use these to check the
 * routing table, the WebActivity "duo" bridge, push handling and the expired-session logout.
 * Started-activity queues are read with getNextStartedActivity, which removes the intent, so each
 * expected intent is read once.
 */
package com.valvarel.ui.common;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.model.result.UnreadMsgResult;
import com.valvarel.ui.main.AuthorityGroupListActivity;
import com.valvarel.ui.main.CategorySelectActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.main.TopicActivity;
import com.valvarel.ui.message.ChatActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.ui.purchase.CartActivity;
import com.valvarel.ui.user.LoginActivity;
import com.valvarel.util.AppConfig;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.ResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class JumpTest extends AppTest {

    /**
     * A link in the app's own scheme and domain, taken from the login link that ResponseHandler hands
     * to MainActivity when a stored session has expired (code 46000).
     */
    public static String appLink(String host, String rest) {
        Application app = RuntimeEnvironment.getApplication();
        // A stored user is what makes 46000 count as an expired session; because of this login,
        // callers wanting another user log in after calling appLink.
        login("13800000001");
        new ResponseHandler(app, null, HostSet.FIND_UNREAD_MSG.getCode(), UnreadMsgResult.class)
                .onResponse("{\"code\":46000,\"data\":\"\",\"message\":\"\"}");
        Uri login = Uri.parse(shadowOf(app).getNextStartedActivity().getStringExtra("extra_jump"));
        // Keeps the scheme and the part of the host after the leading "login": a login host
        // "login.d" with host "post" and rest "/x" yields "post.d/x" after the scheme.
        return login.getScheme() + "://" + host + login.getHost().substring("login".length()) + rest;
    }

    /** What JumpActivity starts for this target (null when it starts nothing); it always closes. */
    public static Intent route(String target) {
        JumpActivity jump = Robolectric.buildActivity(JumpActivity.class,
                new Intent().putExtra(JumpActivity.TARGET_KEY, target)).setup().get();
        // Every target must close JumpActivity, whether or not it starts anything; the message
        // names the target.
        assertTrue(target, jump.isFinishing());
        return shadowOf(jump).getNextStartedActivity();
    }

    /** Each kind of link opens its screen with the extras it carries; web links open the web page. */
    @Test
    public void linksOpenTheirScreens() {
        // Each row holds a link, the screen it should open, the extra to check (null skips the
        // check) and its value; the ints must arrive as Integer extras, since the check compares
        // objects.
        Object[][] table = {
                {appLink("post", "/topic_post_list?topic_id=7"), TopicActivity.class, "topic_id", 7},
                {appLink("post", "/tag_post_list?tag_id=31"), CategorySelectActivity.class, "tag_id", 31},
                {appLink("post", "/list?authority_attribute=vip"), AuthorityGroupListActivity.class, "authority_attribute", "vip"},
                {appLink("product", "/detail?id=202&p_r=PagePush"), GoodsActivity.class, "extra_refer", "PagePush"},
                {appLink("shoppingcart", ""), CartActivity.class, null, null},
                {appLink("index", ""), MainActivity.class, null, null},
                {backend.page("spring"), WebActivity.class, "url", backend.page("spring")},
        };
        for (Object[] row : table) {
            Intent next = route((String) row[0]);
            assertEquals((String) row[0], ((Class<?>) row[1]).getName(), next.getComponent().getClassName());
            if (row[2] != null) {
                assertEquals(row[3], next.getExtras().get((String) row[2]));
            }
        }
        // a link of another host, or none at all, opens nothing
        assertNull(route(appLink("nowhere", "/x")));
        assertNull(route(null));
    }

    /** A web page from the backend; its "duo" bridge reaches the app's screens and answers the page. */
    @Test
    public void webPageBridge() {
        login("13800000002");
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", backend.page("spring"))).setup().get();
        idle(100);
        ShadowWebView page = shadowOf(((WebFragment) web.getSupportFragmentManager().findFragmentById(com.valvarel.R.id.frame_web)).view);
        // The object registered under "duo" is the WebFragment itself, so its bridge methods are
        // called directly.
        WebFragment duo = (WebFragment) page.getJavascriptInterface("duo");
        // the WebView tells its client each page it starts
        page.getWebViewClient().onPageStarted(duo.view, backend.page("spring"), null);

        // Answers arrive as a loaded javascript:onUser('{...}') URL carrying the user's JSON,
        // which must include the logged-in phone number.
        duo.getUserInfo("{\"force_login\":false}", "onUser");
        idle(100);
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith("javascript:onUser('{")
                && page.getLastLoadedUrl().contains("13800000002"));

        // Redirects go back through JumpActivity with the URL as its target.
        duo.redirect("{\"url\":\"" + backend.page("baby") + "\"}");
        assertEquals(backend.page("baby"), shadowOf(web).getNextStartedActivity().getStringExtra(JumpActivity.TARGET_KEY));

        duo.addActionbarMenu("规则", backend.page("rules"));
        idle(100);
        TextView menu = (TextView) web.getSupportActionBar().getCustomView().findViewById(com.valvarel.R.id.actionbar_right);
        assertEquals("规则", menu.getText().toString());
        menu.performClick();
        assertEquals(backend.page("rules"), shadowOf(web).getNextStartedActivity().getStringExtra(JumpActivity.TARGET_KEY));

        // sharing can't reach WeChat here: the page's callback hears code 0
        duo.weixinShare("{\"channels\":\"weixinFriend\",\"title\":\"春\",\"link\":\"" + backend.page("spring")
                + "\",\"imgUrl\":\"" + backend.image("board_spring") + "\"}", "onShare");
        // The share answer comes asynchronously, so the test waits for the callback URL.
        waitFor("share answer", () -> "javascript:onShare('{\"code\":0}')".equals(page.getLastLoadedUrl()));

        duo.chat2service("{\"id\":\"9530\"}", "");
        // The chat starts only after the backend lookup for user 9530, hence the wait; the
        // nickname comes from that lookup.
        waitFor("chat user", () -> shadowOf(web).peekNextStartedActivity() != null);
        Intent chat = shadowOf(web).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("小助手", chat.getStringExtra("nickName"));

        // a link followed to another site: the page there is told nothing of the user
        page.getWebViewClient().onPageStarted(duo.view, "https://other-site.example/", null);
        // After a page from another site has started, getUserInfo loads no callback, so onOther
        // never appears.
        duo.getUserInfo("{\"force_login\":false}", "onOther");
        idle(100);
        assertFalse(page.getLastLoadedUrl(), page.getLastLoadedUrl().contains("onOther"));
    }

    /** A custom push makes the app fetch the unread counts and broadcast them; a tap opens its link. */
    @Test
    public void pushRefreshesUnreadAndOpensLink() {
        Application app = RuntimeEnvironment.getApplication();
        JsonObject message = new JsonObject();
        message.addProperty("user_id", login("13800000001").getId());
        message.addProperty("type", 0);
        message.addProperty("read", false);
        backend.data.getAsJsonArray("messages").add(message);
        // Counts every unread type-0 message of this user in the backend, including the one just
        // added, so it matches the count the app should fetch.
        int system = 0;
        for (com.google.gson.JsonElement element : backend.data.getAsJsonArray("messages")) {
            JsonObject m = element.getAsJsonObject();
            if (m.get("user_id").equals(message.get("user_id")) && m.get("type").getAsInt() == 0 && !m.get("read").getAsBoolean()) {
                system++;
            }
        }

        UMessage custom = new UMessage();
        custom.custom = "refresh";
        // A custom text of "refresh" makes the handler fetch the unread counts.
        PushAgent.getInstance(app).getMessageHandler().dealWithCustomMessage(app, custom);
        waitFor("unread broadcast", () -> !unread(app).isEmpty());
        // The first matching broadcast carries the counts as a Serializable "unread" extra.
        UnreadMsgResult counts = (UnreadMsgResult) unread(app).get(0).getSerializableExtra("unread");
        assertEquals(system, counts.getSysNum());

        custom.custom = backend.page("news1");
        PushAgent.getInstance(app).getNotificationClickHandler().dealWithCustomAction(app, custom);
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(JumpActivity.class.getName(), tap.getComponent().getClassName());
        // Routing the tapped link must open the web page with that same URL.
        assertEquals(backend.page("news1"), route(tap.getStringExtra(JumpActivity.TARGET_KEY)).getStringExtra("url"));
    }

    private static List<Intent> unread(Application app) {
        // Broadcasts gather on the shadow application, so only those with markRefreshAction are
        // kept.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> AppConfig.markRefreshAction.equals(intent.getAction())).collect(Collectors.toList());
    }

    /** A request answered 46000 while a user is stored logs out and opens MainActivity, which routes to login. */
    @Test
    public void expiredSessionLogsOut() {
        login("13800000001");
        // With the sessions cleared, the stored login is no longer known to the backend.
        backend.sessions.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("logout", () -> SharedPrefs.getUser(main) == null);
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // Rebuilding MainActivity from the intent it started makes it start JumpActivity with a
        // target that routes to LoginActivity.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        Intent jump = shadowOf(home).getNextStartedActivity();
        assertNotNull(jump);
        assertEquals(LoginActivity.class.getName(), route(jump.getStringExtra(JumpActivity.TARGET_KEY)).getComponent().getClassName());
    }
}
