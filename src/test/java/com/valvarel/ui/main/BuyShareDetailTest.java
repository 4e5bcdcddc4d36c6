package com.valvarel.ui.main;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.common.JumpTest;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post (reached by its link), its comments, and the screen of all its comments. */
@RunWith(AppTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuyShareDetailTest extends AppTest {

    /** The post, opened by its link, for the user with this phone number. */
    static BuyShareDetailActivity open(int id, String phone) {
        String link = JumpTest.appLink("share", "/detail?id=" + id);
        login(phone);
        BuyShareDetailActivity detail = Robolectric.buildActivity(BuyShareDetailActivity.class,
                JumpTest.route(link)).setup().get();
        RecyclerView recycler = (RecyclerView) detail.findViewById(R.id.recycler);
        waitFor("post", () -> recycler.getAdapter() != null);
        idle(100);
        return detail;
    }

    static int comments(int shareId) {
        int count = 0;
        for (JsonElement comment : backend.data.getAsJsonArray("share_comments")) {
            if (comment.getAsJsonObject().get("share_id").getAsInt() == shareId) {
                count++;
            }
        }
        return count;
    }

    /** The comment popup: an empty comment is refused there, a reply goes to the backend. */
    static void send(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.edit_comment)).setText(text);
        popup.getContentView().findViewById(R.id.btn_send).performClick();
    }

    /** The post's pieces, its share link, a new comment, a reply to another's comment, deleting one's own. */
    @Test
    public void detailCommentReplyDelete() {
        BuyShareDetailActivity detail = open(501, "13800000001");
        RecyclerView recycler = (RecyclerView) detail.findViewById(R.id.recycler);
        // header, picture, product, likes/tags/comments
        assertEquals(4, recycler.getAdapter().getItemCount());
        String texts = "";
        for (int i = 0; i < 4; i++) {
            HomeTest.row(recycler, i);
            texts += texts(detail);
        }
        assertTrue(texts, texts.contains("这款面膜补水很好") && texts.contains("玻尿酸保湿面膜10片")
                && texts.contains("品牌:水润坊") && texts.contains("阿橙 回复 我") && texts.contains("补水"));

        detail.findViewById(R.id.actionbar_right_img).performClick();
        waitFor("share link", () -> backend.log.stream().anyMatch(l -> l.startsWith("share/get_share_url.json")));
        idle(100);

        int before = comments(501);
        detail.findViewById(R.id.txt_comment_count).performClick();
        send("  ");
        assertEquals("回复不能为空", ShadowToast.getTextOfLatestToast());
        send("已下单");
        waitFor("comment", () -> comments(501) == before + 1);

        // the comments, newest first: mine, then the others
        waitFor("comments shown", () -> shown(recycler).getChildCount() == before + 1);
        idle(300);
        othersComment(shown(recycler)).performClick();
        send("谢谢");
        waitFor("reply", () -> comments(501) == before + 2);
        JsonArray all = backend.data.getAsJsonArray("share_comments");
        assertEquals(1002, all.get(all.size() - 1).getAsJsonObject().get("reply_to_user_id").getAsInt());

        waitFor("reply shown", () -> texts(detail).contains("我 回复 阿橙"));
        idle(300);
        ownComment(shown(recycler)).performClick();
        BuyShareListTest.press(ShadowDialog.getLatestDialog(), "确定");
        waitFor("removed", () -> comments(501) == before + 1);
        // the answers to the delete are let in here, not at the next test's start
        quiet();
    }

    /** Liking a post that had no likes shows its likes once the post is pulled to refresh. */
    @Test
    public void likeShowsAfterRefresh() {
        BuyShareDetailActivity detail = open(502, "13800000002");
        RecyclerView recycler = (RecyclerView) detail.findViewById(R.id.recycler);
        assertEquals(View.GONE, HomeTest.row(recycler, 4).findViewById(R.id.ll_like).getVisibility());
        detail.findViewById(R.id.txt_zan_count).performClick();
        waitFor("liked", () -> backend.data.getAsJsonArray("share_likes").size() == 2);
        detail.onRefresh();
        quiet();
        assertEquals(View.VISIBLE, HomeTest.row(recycler, 4).findViewById(R.id.ll_like).getVisibility());
    }

    /** The first shown comment of the user's own (its line starts with "我"). */
    private static android.view.View ownComment(LinearLayout comments) {
        for (int i = 0; i < comments.getChildCount(); i++) {
            java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
            comments.getChildAt(i).findViewsWithText(found, "我", android.view.View.FIND_VIEWS_WITH_TEXT);
            for (android.view.View text : found) {
                if (((android.widget.TextView) text).getText().toString().startsWith("我")) {
                    return comments.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no comment of the user's own shown");
    }

    /** The first shown comment that another user wrote (its line does not start with "我"). */
    private static android.view.View othersComment(LinearLayout comments) {
        for (int i = 0; i < comments.getChildCount(); i++) {
            android.view.View row = comments.getChildAt(i);
            java.util.List<android.view.View> found = new java.util.ArrayList<>();
            row.findViewsWithText((java.util.ArrayList<android.view.View>) found, "阿橙", android.view.View.FIND_VIEWS_WITH_TEXT);
            boolean mine = false;
            for (android.view.View text : found) {
                mine |= ((android.widget.TextView) text).getText().toString().startsWith("我");
            }
            if (!found.isEmpty() && !mine) {
                return row;
            }
        }
        throw new AssertionError("no comment of another user shown");
    }

    static LinearLayout shown(RecyclerView recycler) {
        return (LinearLayout) HomeTest.row(recycler, 3).findViewById(R.id.ll_comment);
    }

    /** "All comments" opens the list of every comment; its own button writes a new one. */
    @Test
    public void allComments() {
        BuyShareDetailActivity detail = open(501, "13800000002");
        RecyclerView recycler = (RecyclerView) detail.findViewById(R.id.recycler);
        HomeTest.row(recycler, 3).findViewById(R.id.txt_all_comments).performClick();
        BuyShareCommentActivity all = next(detail, BuyShareCommentActivity.class);
        RecyclerView list = (RecyclerView) all.findViewById(R.id.base_recycler);
        waitFor("comments", () -> list.getAdapter().getItemCount() == comments(501));
        idle(100);
        assertTrue(texts(all), texts(all).contains("请问适合干皮吗"));
        all.findViewById(R.id.txt_action).performClick();
        send("很好用");
        waitFor("comment", () -> list.getAdapter().getItemCount() == comments(501) && texts(all).contains("很好用"));
    }
}
