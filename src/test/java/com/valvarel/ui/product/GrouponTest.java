package com.valvarel.ui.product;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.common.JumpTest;
import com.valvarel.ui.purchase.SubmitOrderForCartsActivity;
import com.valvarel.view.TagFlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class GrouponTest extends AppTest {

    /** The spec popup the tap opened, its buy button tapped: the checkout it starts. */
    private static Intent buy(GroupActivity group, int button) {
        // the popup opens once the page holds the goods of that order type
        waitFor("spec popup", () -> {
            group.findViewById(button).performClick();
            return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null;
        });
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TagFlowLayout specs = tags(popup);
        if (specs.getSelectedList().isEmpty()) {
            specs.getChildAt(0).performClick();
        }
        popup.findViewById(R.id.txt_add_cart).performClick();
        Intent checkout = shadowOf(group).getNextStartedActivity();
        assertEquals(SubmitOrderForCartsActivity.class.getName(), checkout.getComponent().getClassName());
        return checkout;
    }

    static TagFlowLayout tags(View view) {
        if (view instanceof TagFlowLayout) {
            return (TagFlowLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TagFlowLayout found = tags(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A group-buy link opens the product with both prices; each price buys with its own order type. */
    @Test
    public void groupProductBuysAloneOrInGroup() {
        String link = JumpTest.appLink("product", "/pintuan?id=301");
        login("13800000001");
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, JumpTest.route(link)).setup().get();
        TextView groupPrice = group.findViewById(R.id.txt_group_price);
        waitFor("group product", () -> "89.00".equals(groupPrice.getText().toString()));
        // the user's addresses and ID numbers are kept in the app's own storage, not on shared storage
        waitFor("caches", () -> new File(group.getFilesDir(), ".com.first/address.cache").exists()
                && new File(group.getFilesDir(), ".com.first/id.cache").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".com.first/address.cache").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".com.first/id.cache").exists());
        assertEquals("99.00", ((TextView) group.findViewById(R.id.txt_original_price)).getText().toString());
        // the page asks for the goods of both order types, the single ones second
        waitFor("both specs", () -> java.util.Arrays.stream(backend.log.toArray()).filter(line -> line.toString().contains("find_product_specs_and_goods")).count() >= 2);
        idle(300);
        assertEquals(1, buy(group, R.id.ll_original).getIntExtra("extra_order_type", -1));
        // the goods now chosen, the group price buys them at once
        group.findViewById(R.id.ll_group).performClick();
        Intent checkout = shadowOf(group).getNextStartedActivity();
        assertEquals(SubmitOrderForCartsActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals(2, checkout.getIntExtra("extra_order_type", -1));
    }

    /** The view of that id that has a listener (the generated header repeats the ids). */
    public static View clickable(View view, int id) {
        if (view.getId() == id && view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean liked(int postId) {
        return backend.data.getAsJsonArray("product_likes").toString().contains("\"post_id\":" + postId);
    }

    private static boolean favorite(int postId) {
        return backend.data.getAsJsonArray("mine_favorites").toString().contains("\"type\":6,\"product_id\":" + postId);
    }

    /** A post link opens the groupon post; "want to buy" sets a reminder (CREATE_LIKE) and a second tap
     * removes it; the post is kept as a favourite (type 6) and let go. */
    @Test
    public void grouponPostAndReminder() {
        String link = JumpTest.appLink("post", "/detail?post_id=202&user_id=3");
        login("13800000001");
        GrouponDetailNewActivity post = Robolectric.buildActivity(GrouponDetailNewActivity.class,
                JumpTest.route(link)).setup().get();
        waitFor("post", () -> texts(post).contains("保湿精华水"));
        String shown = texts(post);
        assertTrue(shown, shown.contains("买手小林 推荐") && shown.contains("日本药妆店直采的保湿精华水。") && shown.contains("已拼12件"));

        View root = post.getWindow().getDecorView();
        TextView remind = (TextView) clickable(root, R.id.txt_remind);
        remind.performClick();
        clickable(root, R.id.txt_dialog_remind).performClick();
        waitFor("reminder", () -> "已开启提醒".equals(remind.getText().toString()) && liked(202));
        remind.performClick();
        waitFor("reminder removed", () -> "我想买".equals(remind.getText().toString()) && !liked(202));

        View fav = clickable(root, R.id.image_fav_bar);
        fav.performClick();
        waitFor("favourite", () -> favorite(202) && shadowOf(fav.getBackground()).getCreatedFromResId() == R.drawable.details_body_collect1_h);
        fav.performClick();
        waitFor("favourite removed", () -> !favorite(202));
    }

    /** The group-buy link lists the open group buys; a row opens its pin detail. */
    @Test
    public void groupBuyListOpensPinDetail() {
        String link = JumpTest.appLink("groupon", "/index");
        GroupBuyActivity list = Robolectric.buildActivity(GroupBuyActivity.class, JumpTest.route(link)).setup().get();
        waitFor("group buys", () -> texts(list).contains("两人成团"));
        String shown = texts(list);
        assertTrue(shown, shown.contains("保湿精华水") && shown.contains("3人团") && shown.contains("¥118.00") && !shown.contains("已结束的团"));
        RecyclerView recycler = list.findViewById(R.id.common_recycler);
        recycler.getChildAt(0).performClick();
        Intent pin = shadowOf(list).getNextStartedActivity();
        assertEquals(PinDetailActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals(202, pin.getIntExtra("post_id", -1));
        PinDetailActivity detail = Robolectric.buildActivity(PinDetailActivity.class, pin).setup().get();
        waitFor("pin detail", () -> texts(detail).contains("日本药妆店直采的保湿精华水。"));
    }

    /** A post an assistant sends in the group chat opens as the assistant's groupon page. */
    @Test
    public void assistantGroupon() {
        login("13800000001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GrouponPersonalDetailActivity.class)
                .putExtra("post_id", 202).putExtra("user_id", 3);
        GrouponPersonalDetailActivity post = Robolectric.buildActivity(GrouponPersonalDetailActivity.class, intent).setup().get();
        waitFor("assistant post", () -> texts(post).contains("保湿精华水"));
    }
}
