/*
 * Follows a post's comments from GrouponDetailNewActivity to CommentActivity, replies through the
 * comment popup, and then deletes the reply. more finds the footer's tappable label, row finds a
 * comment row by its text, and comments counts matching rows in product_item_comments. Each change
 * is asserted both through the total in the header text and in the backend.
 */
package com.valvarel.ui.product;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.common.JumpTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class CommentTest extends AppTest {

    /**
     * Counts rows with this item_id and exactly this content. The post id 202 is passed as
     * item_id, so 1 after sending proves one stored reply and 0 after deleting proves it is gone.
     */
    private static int comments(int itemId, String content) {
        int count = 0;
        for (JsonElement element : backend.data.getAsJsonArray("product_item_comments")) {
            if (element.getAsJsonObject().get("item_id").getAsInt() == itemId
                    && element.getAsJsonObject().get("content").getAsString().equals(content)) {
                count++;
            }
        }
        return count;
    }

    /** The footer's "more comments" label (the one with a listener). */
    private static View more(View view) {
        // Requiring a listener skips other views with the same id that cannot be tapped. The
        // search is depth-first and returns the first match, or null.
        if (view.getId() == R.id.txt_more_comment && view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = more(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row (its ll_comment) showing the comment text. */
    private static View row(CommentActivity activity, String content) {
        // Only rows currently laid out as RecyclerView children are searched, so the comment must
        // be on screen.
        RecyclerView list = activity.findViewById(R.id.base_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView text = child.findViewById(R.id.txt_comment);
            if (text != null && content.contentEquals(text.getText())) {
                return child.findViewById(R.id.ll_comment);
            }
        }
        // The failure message carries the screen's texts, to show what was listed instead.
        throw new AssertionError("no comment " + content + " in " + texts(activity));
    }

    /** From a post's detail to all its comments: reply to another's comment (empty refused), then delete one's own. */
    @Test
    public void replyAndRemoveOwnComment() {
        String link = JumpTest.appLink("post", "/detail?post_id=202&user_id=3");
        login("13800000001");
        GrouponDetailNewActivity post = Robolectric.buildActivity(GrouponDetailNewActivity.class,
                JumpTest.route(link)).setup().get();
        waitFor("post", () -> texts(post).contains("保湿精华水"));
        ListView list = post.findViewById(R.id.lv_list);
        // Selecting the last position makes the list lay out its footer, and the short idle lets
        // that happen before the label is searched.
        list.setSelection(list.getCount() - 1);
        idle(100);
        more(list).performClick();
        CommentActivity activity = next(post, CommentActivity.class);
        waitFor("comments", () -> texts(activity).contains("(共4条评论)"));
        String shown = texts(activity);
        assertTrue(shown, shown.contains("这批货什么时候发？") && shown.contains("我 回复 阿橙") && !shown.contains("别的帖子"));

        // Tapping another user's comment opens the reply popup, whose hint must name that
        // comment's author.
        row(activity, "这批货什么时候发？").performClick();
        // The popup is taken as the latest popup window the application has shown.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        EditText input = popup.findViewById(R.id.edit_comment);
        assertEquals("回复 阿橙", input.getHint().toString());
        // Sending while the field is still empty must be refused with a toast.
        popup.findViewById(R.id.btn_send).performClick();
        assertEquals("回复不能为空", ShadowToast.getTextOfLatestToast());
        input.setText("下周发");
        popup.findViewById(R.id.btn_send).performClick();
        waitFor("reply listed", () -> texts(activity).contains("(共5条评论)") && texts(activity).contains("下周发"));
        assertEquals(1, comments(202, "下周发"));

        // Tapping one's own reply opens a confirm dialog instead of the popup; confirming deletes
        // it, and the header total drops back from 5 to 4.
        row(activity, "下周发").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        waitFor("reply removed", () -> texts(activity).contains("(共4条评论)"));
        assertEquals(0, comments(202, "下周发"));
        assertEquals("删除评论成功", ShadowToast.getTextOfLatestToast());
    }
}
