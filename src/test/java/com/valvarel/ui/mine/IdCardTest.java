/*
 * Covers the ID-card list reached from Settings, checked against the test backend: loading the
 * list, adding a card with two photos, choosing a new default and deleting a card. pick takes the
 * place of the gallery: it clicks one side's image, writes a small PNG into the app's files
 * directory, and returns that file as the result of the Intent the click started. cards reads the
 * backend's stored card array, so each step can be checked where it lands and not only on screen.
 * The add screen's result is routed back to the list by hand, because Robolectric starts no
 * activities on its own.
 */
package com.valvarel.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.model.IDNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class IdCardTest extends AppTest {

    /** Picks a photo for one side, as the gallery answers. */
    private static void pick(BindingIdActivity binding, int side, String name) throws Exception {
        // The click must come first: it is what starts the picker Intent that
        // getNextStartedActivity returns below.
        binding.findViewById(side).performClick();
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 20×12 PNG is written to disk, so the screen has an actual image file to read
            // and upload.
            Bitmap.createBitmap(20, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picture's file Uri, set as the data, is the only thing the result carries.
        shadowOf(binding).receiveResult(shadowOf(binding).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
    }

    private static JsonArray cards() {
        return backend.data.getAsJsonArray("address_id_cards");
    }

    /**
     * Settings → ID cards → add: both photos are uploaded and the card is kept with them; a number
     * with a wrong check digit is refused by the backend. Then a new default and a delete.
     */
    @Test
    public void addAndManageIdCards() throws Exception {
        SettingActivity setting = AddressTest.settings();
        setting.findViewById(R.id.mine_id).performClick();
        ManageIdActivity manage = next(setting, ManageIdActivity.class);
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.base_recycler);
        // One card already exists before the test adds anything, and the list fills
        // asynchronously.
        waitFor("cards", () -> list.getAdapter().getItemCount() == 1);
        assertTrue(texts(manage), texts(manage).contains("33010619900101123X"));

        AddressTest.right(manage);
        // peek leaves the started Intent in the queue for next, and keeps a reference here so the
        // result can be routed back later.
        Intent intent = shadowOf(manage).peekNextStartedActivity();
        BindingIdActivity binding = next(manage, BindingIdActivity.class);
        pick(binding, R.id.image_id_zheng, "front.png");
        pick(binding, R.id.image_id_fan, "back.png");
        ((CheckBox) binding.findViewById(R.id.checkbox)).setChecked(true);
        ((TextView) binding.findViewById(R.id.edit_id)).setText("110105198506150021");
        // This first number fails its check digit. The backend's refusal shows as a toast, and the
        // stored list stays at one card.
        binding.findViewById(R.id.txt_save).performClick();
        waitFor("refused", () -> "上传身份证信息失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, cards().size());

        ((TextView) binding.findViewById(R.id.edit_id)).setText("110105198506150022");
        // Changing only the last digit gives a number the backend accepts, and acceptance finishes
        // the add screen.
        binding.findViewById(R.id.txt_save).performClick();
        waitFor("saved", binding::isFinishing);
        // The new card is appended at index 1, and its a_pic field holds a URL under the backend's
        // upload path.
        JsonObject card = cards().get(1).getAsJsonObject();
        assertEquals("110105198506150022", card.get("id_card_num").getAsString());
        assertTrue(card.get("a_pic").getAsString(), card.get("a_pic").getAsString().contains("/upload/"));
        // The result Intent carries the saved IDNumber, so the calling screen receives the new
        // card directly.
        assertEquals("110105198506150022", ((IDNumber) shadowOf(binding).getResultIntent().getSerializableExtra("id_number")).idCardNum);

        // The list reloads only when it gets a result, which is passed on with the add screen's
        // own result code and Intent.
        shadowOf(manage).receiveResult(intent, shadowOf(binding).getResultCode(), shadowOf(binding).getResultIntent());
        waitFor("list reloaded", () -> list.getAdapter().getItemCount() == 2);
        // Row 1 is the new card; making it the default clears is_default on the first card at the
        // backend.
        AddressTest.row(list, 1).findViewById(R.id.txt_default).performClick();
        // card is the backend's own stored object, so this wait sees the change made to it in
        // place.
        waitFor("new default", () -> card.get("is_default").getAsInt() == 1);
        assertEquals(0, cards().get(0).getAsJsonObject().get("is_default").getAsInt());

        // Deleting asks for confirmation first, and only the dialog's sure button sends the
        // delete.
        AddressTest.row(list, 0).findViewById(R.id.txt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        waitFor("deleted", () -> list.getAdapter().getItemCount() == 1);
        // After the delete, exactly one card is left at the backend as well as in the list.
        assertEquals(1, cards().size());
    }
}
