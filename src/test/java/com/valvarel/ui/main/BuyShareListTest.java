/*
 * Tests for BuyShareListActivity's index of posts and for MyBuyShareFragment, checked against the
 * backend's shares and share_likes arrays. open waits until the list holds more than the first
 * row. likes counts one user's likes on one post, and press clicks a dialog button by its exact
 * label. The share authority stored in SharedPrefs decides whether the "my" tab and the post
 * button appear. The test methods run in name order.
 */
package com.valvarel.ui.main;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;

import com.google.gson.JsonElement;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.kotlin.activities.PublishActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.util.base.SharedPrefs;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The posts index and "my posts" (BuyShareListActivity). Nothing in the program starts that screen,
 * so the tests open it themselves.
 */
@RunWith(AppTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuyShareListTest extends AppTest {

    static BuyShareListActivity open() {
        BuyShareListActivity list = Robolectric.buildActivity(BuyShareListActivity.class).setup().get();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.base_recycler);
        // Row 0 is the banner, so more than one item means at least one post card has loaded.
        waitFor("posts", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 1);
        idle(100);
        return list;
    }

    /**
     * Counts the likes that match both the post and the user; the tests expect 0 or 1.
     */
    static int likes(int shareId, int userId) {
        int count = 0;
        for (JsonElement like : backend.data.getAsJsonArray("share_likes")) {
            if (like.getAsJsonObject().get("share_id").getAsInt() == shareId
                    && like.getAsJsonObject().get("user_id").getAsInt() == userId) {
                count++;
            }
        }
        return count;
    }

    /** The dialog's button with this text, clicked. */
    static void press(Dialog dialog, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText matches substrings, so the equals check keeps only exact labels. Every
        // exact match is clicked, and nothing happens if none is found.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((android.widget.TextView) view).getText().toString().equals(text)) {
                view.performClick();
            }
        }
    }

    /** Banner and cards, newest first; like and unlike; a card opens its post, its product card the product. */
    @Test
    public void indexLikesAndOpens() {
        login("13800000001");
        BuyShareListActivity list = open();
        // without the share authority there is neither a "my" tab nor a post button
        assertEquals(View.GONE, list.findViewById(R.id.txt_my).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.image_post).getVisibility());
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.base_recycler);
        // Three items: the banner and two post cards.
        assertEquals(3, recycler.getAdapter().getItemCount());
        HomeTest.row(recycler, 1);
        assertTrue(texts(list), texts(list).contains("两款面膜换着用") && texts(list).contains("2件关联商品"));
        View card = HomeTest.row(recycler, 2);
        assertTrue(texts(list), texts(list).contains("这款面膜补水很好") && texts(list).contains("阿橙 回复 我"));
        // User 1001 already likes post 501 in the seed data, so the first click removes the like
        // and the second adds it back.
        card.findViewById(R.id.txt_zan_count).performClick();
        waitFor("unlike", () -> likes(501, 1001) == 0);
        card.findViewById(R.id.txt_zan_count).performClick();
        waitFor("like", () -> likes(501, 1001) == 1);

        card.findViewById(R.id.ll_all).performClick();
        // next() takes the started intent, so the product click below reads a fresh one.
        BuyShareDetailActivity detail = next(list, BuyShareDetailActivity.class);
        assertEquals(501, detail.getIntent().getIntExtra("extra_id", 0));
        card.findViewById(R.id.include_good).performClick();
        Intent goods = shadowOf(list).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), goods.getComponent().getClassName());
        assertEquals(301, goods.getIntExtra("extra_goods_id", 0));
    }

    /** With the share authority: my posts with their count and points, edit, delete; the post button. */
    @Test
    public void myPostsEditDeleteAndPost() {
        login("13800000001");
        // Storing this authority string makes the "my" tab and the post button appear.
        SharedPrefs.setShareAuthority(RuntimeEnvironment.getApplication(), "{\"share\":2}");
        BuyShareListActivity list = open();
        list.findViewById(R.id.image_post).performClick();
        assertEquals(PublishActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        list.findViewById(R.id.txt_my).performClick();
        idle(100);
        MyBuyShareFragment my = null;
        // The last MyBuyShareFragment found wins; if there is none, my stays null and the next
        // line throws.
        for (android.support.v4.app.Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyBuyShareFragment) {
                my = (MyBuyShareFragment) fragment;
            }
        }
        RecyclerView recycler = (RecyclerView) my.getView().findViewById(R.id.base_recycler);
        // Two items: a header with the count and points, and the user's one post.
        waitFor("my posts", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 2);
        idle(100);
        String texts = texts(list);
        assertTrue(texts, texts.contains("发布1") && texts.contains("获得10积分") && texts.contains("两款面膜换着用"));
        assertFalse(texts, texts.contains("这款面膜补水很好"));

        View card = HomeTest.row(recycler, 1);
        // The action button opens a popup offering edit or delete; edit starts PublishActivity
        // with the post id.
        card.findViewById(R.id.image_action).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.txt_edit).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(502, edit.getIntExtra("id", 0));

        // The popup is opened again and read fresh for the delete.
        card.findViewById(R.id.image_action).performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.txt_delete).performClick();
        press(ShadowDialog.getLatestDialog(), "确定");
        // The backend's shares array shrinks to one once the deletion is confirmed.
        waitFor("post removed", () -> backend.data.getAsJsonArray("shares").size() == 1);
        // Only the header row is left in my posts.
        assertEquals(0, recycler.getAdapter().getItemCount() - 1);
    }
}
