/*
 * Drives the post publisher end to end under Robolectric against the local backend, checking the
 * posts and files the backend keeps. The tests run in name order because the last one leaves the
 * upload handler failing. Each test fills PublishActivity through its list rows, its popup and the
 * screens it starts, then ends with chooseTags. chooseTags opens TagActivity, picks hot tags and
 * hands TagActivity's result back to the publisher, which uploads and creates or updates the post.
 * The tests count the backend's "shares" array before and after to find the post just written.
 */
package com.valvarel.kotlin.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.kotlin.fragment.PublishFragment;
import com.valvarel.stubs.LocalBackend;
import com.valvarel.ui.common.PicCropActivity;
import com.valvarel.ui.main.BuyShareListActivity;
import com.valvarel.util.base.SharedPrefs;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Publishing a post: pictures from the album, cropped; goods from my orders; tags; upload; create or update. */
@RunWith(AppTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PublishTest extends AppTest {

    /**
     * Searches the whole window, not a single layout, and clicks the first match; with no match
     * get(0) throws and the test fails there.
     */
    static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static View row(RecyclerView list, int position) {
        // A RecyclerView only has holders for laid-out positions, so scrolling and idling come
        // first; an off-screen position would give a null holder and a NullPointerException at
        // itemView.
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static RecyclerView list(PublishActivity publish) {
        // findViewById returns a plain View, so the cast is needed to reach the adapter.
        return (RecyclerView) publish.findViewById(R.id.publish_list);
    }

    /** A red 400x300 JPEG in the app's files, as a picture in the album. */
    static File albumPicture(Activity activity) throws Exception {
        // The same name is used on every call, so a second call overwrites the earlier picture.
        File picture = new File(activity.getFilesDir(), "album.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // JPEG keeps no alpha, so the red ARGB fill is written as plain colour at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return picture;
    }

    /** Picks the tags (the hot ones at these positions) and hands the choice back to the publisher. */
    static void chooseTags(PublishActivity publish, int... hot) {
        clickText(publish, "下一步");
        // Peeked, not taken, so the intent stays queued for next() and is also kept as the request
        // that receiveResult matches the result to.
        Intent next = shadowOf(publish).peekNextStartedActivity();
        TagActivity tags = AppTest.next(publish, TagActivity.class);
        ViewGroup hotTags = (ViewGroup) tags.findViewById(R.id.tag_hot);
        // The hot tags arrive asynchronously, so clicks wait until at least one child exists.
        waitFor("tags", () -> hotTags.getChildCount() > 0);
        // Positions are child indexes in the hot-tag group; with none given nothing is clicked,
        // and bEditPost then expects the post's tag to stay as it was.
        for (int position : hot) {
            hotTags.getChildAt(position).performClick();
        }
        clickText(tags, "发布");
        // Delivers TagActivity's result code and data to the publisher as its activity result,
        // which is what starts the upload and save.
        shadowOf(publish).receiveResult(next, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
    }

    /** A new post: refused without text, then without a picture; a cropped album picture, a product, a tag. */
    @Test
    public void aPublishNewPost() throws Exception {
        login("13800000001");
        SharedPrefs.setShareAuthority(RuntimeEnvironment.getApplication(), "{\"share\":3}");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BuyShareListActivity shares = Robolectric.buildActivity(BuyShareListActivity.class).setup().get();
        shares.findViewById(R.id.image_post).performClick();
        PublishActivity publish = next(shares, PublishActivity.class);
        idle(100);

        // The first refusal comes from an empty description, shown as a toast.
        clickText(publish, "下一步");
        assertEquals("晒单描述不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) row(list(publish), 0).findViewById(R.id.desc)).setText("新入手的面膜");
        clickText(publish, "下一步");
        // With text but no picture nothing is started; getNextStartedActivity also empties the
        // queue for the checks below.
        assertNull(shadowOf(publish).getNextStartedActivity());

        // a picture from the album: a file the "gallery" hands back
        File picture = albumPicture(publish);
        publish.findViewById(R.id.add_pic).performClick();
        // The add-picture button opens a popup whose t2 option starts the album pick checked next.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.t2).performClick();
        Intent pick = shadowOf(publish).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked data is the file's Uri, as the album would return it.
        shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle(100);
        // Two rows: the description row plus the new picture.
        assertEquals(2, list(publish).getAdapter().getItemCount());

        // crop it
        row(list(publish), 1).findViewById(R.id.scale_image).performClick();
        Intent cropping = shadowOf(publish).peekNextStartedActivity();
        // The latest toast is the failure message, so a refused crop shows why.
        assertTrue(ShadowToast.getTextOfLatestToast(), cropping != null);
        PicCropActivity crop = next(publish, PicCropActivity.class);
        // The crop screen loads its bitmap asynchronously; the private field is read by reflection
        // until it is set.
        waitFor("picture to crop", () -> ReflectionHelpers.getField(crop, "sourceBitmap") != null);
        crop.findViewById(R.id.btnOk).performClick();
        assertTrue(crop.isFinishing());
        shadowOf(publish).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        String cropped = shadowOf(crop).getResultIntent().getStringExtra("result pic");
        PublishFragment fragment = null;
        // The last PublishFragment found is kept; with none, the lookup below throws a
        // NullPointerException.
        for (Fragment f : publish.getSupportFragmentManager().getFragments()) {
            if (f instanceof PublishFragment) {
                fragment = (PublishFragment) f;
            }
        }
        // Content 1 is the picture added above, so its local path must now be the cropped file.
        assertEquals(cropped, fragment.getShareContents().get(1).data.localUrl);

        // a product from my orders
        publish.findViewById(R.id.add_goods).performClick();
        Intent choosing = shadowOf(publish).peekNextStartedActivity();
        GoodsChooseActivity goods = next(publish, GoodsChooseActivity.class);
        RecyclerView orders = (RecyclerView) ((ViewGroup) goods.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.common_recycler);
        // The first pager page's order list must show exactly two rows before one is chosen.
        waitFor("my goods", () -> orders.getAdapter() != null && orders.getAdapter().getItemCount() == 2);
        idle(100);
        row(orders, 0).performClick();
        goods.findViewById(R.id.next).performClick();
        shadowOf(publish).receiveResult(choosing, shadowOf(goods).getResultCode(), shadowOf(goods).getResultIntent());
        // Three rows now: description, picture and product.
        assertEquals(3, list(publish).getAdapter().getItemCount());

        // The new post is expected to be appended, so it is read back at this old size as its
        // index.
        int before = backend.data.getAsJsonArray("shares").size();
        chooseTags(publish, 0);
        waitFor("post created", () -> backend.data.getAsJsonArray("shares").size() == before + 1);
        JsonObject post = backend.data.getAsJsonArray("shares").get(before).getAsJsonObject();
        assertEquals("新入手的面膜", post.get("description").getAsString());
        assertEquals(1001, post.get("user_id").getAsInt());
        String url = post.get("first_pic").getAsString();
        // Only the path from "/upload/" on is looked up among the backend's stored files; a URL
        // without it makes substring(-1) throw.
        assertTrue(url, backend.files.containsKey(url.substring(url.indexOf("/upload/"))));
        assertEquals(301, post.getAsJsonArray("contents").get(1).getAsJsonObject()
                .getAsJsonObject("content_data").get("product_id").getAsInt());
        // Hot tag 0 is saved as mark id 11.
        assertEquals("[11]", post.get("mark_ids").toString());
    }

    /** Editing my post: it is shown as it is, its changed text is saved with UPDATE_SHARE, no upload needed. */
    @Test
    public void bEditPost() {
        login("13800000001");
        // The "id" extra opens post 502 for editing instead of a blank post.
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class,
                new Intent().putExtra("id", 502)).setup().get();
        waitFor("post", () -> list(publish).getAdapter().getItemCount() == 4);
        idle(100);
        EditText desc = (EditText) row(list(publish), 0).findViewById(R.id.desc);
        assertEquals("两款面膜换着用", desc.getText().toString());
        desc.setText("两款面膜换着用，都很好");
        chooseTags(publish);
        // Completion is seen in the request log, not in a new share, since an edit appends
        // nothing.
        waitFor("post saved", () -> backend.log.stream().anyMatch(l -> l.startsWith("share/modify_share.json")));
        idle(100);
        // Index 1 of "shares" holds post 502, as the next line checks.
        JsonObject post = backend.data.getAsJsonArray("shares").get(1).getAsJsonObject();
        assertEquals(502, post.get("id").getAsInt());
        assertEquals("两款面膜换着用，都很好", post.get("description").getAsString());
        assertEquals("[12]", post.get("mark_ids").toString());
        assertEquals(3, post.getAsJsonArray("contents").size());
    }

    /** A picture the backend fails to take: the loading dialog goes, its word shows, no post is made. Runs last: it
     * leaves the upload failing. */
    @Test
    public void cUploadFails() throws Exception {
        login("13800000001");
        // Built directly rather than from the list screen, so no authority or storage setup is
        // done here.
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
        idle(100);
        ((EditText) row(list(publish), 0).findViewById(R.id.desc)).setText("新入手的面膜");
        File picture = albumPicture(publish);
        ((PublishFragment) publish.getSupportFragmentManager().getFragments().get(0)).addLocalPicture(picture.getPath());
        // Installed only now, so the failure hits the publish upload alone.
        backend.on("upload.json", call -> {
            throw new LocalBackend.Fail(0, "图片上传失败");
        });

        int before = backend.data.getAsJsonArray("shares").size();
        chooseTags(publish, 0);
        waitFor("upload failure", () -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog must exist; a null one would throw here.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, backend.data.getAsJsonArray("shares").size());
    }
}
