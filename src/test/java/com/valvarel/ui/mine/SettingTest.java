/*
 * Tests the Settings screen for a logged-in user: changing the nickname and head picture, clearing
 * the cache, About, logout, and a forced logout when the chat connection ends with -1014.
 * openSettings logs in, opens the Mine tab and then Settings, so every test starts from the same
 * screen. Changes are checked where they take effect: on the screen, in the backend's stored user,
 * and in the user that SharedPrefs holds.
 */
package com.valvarel.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.user.LoginActivity;
import com.valvarel.util.ChatManager;
import com.valvarel.util.base.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SettingTest extends AppTest {

    /** Settings as the mine tab opens them, for a logged-in user. */
    private static SettingActivity openSettings() {
        login("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_mine).performClick();
        // idle lets the Mine tab show its views before the settings row is clicked.
        idle(100);
        main.findViewById(R.id.mine_setting).performClick();
        return next(main, SettingActivity.class);
    }

    /** The nickname dialog sends UPDATE_USER; backend and screen show the new name; an empty name is refused. */
    @Test
    public void changeNickname() {
        SettingActivity setting = openSettings();
        setting.findViewById(R.id.setting_nick).performClick();
        TextView edit = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_edit);
        edit.setText(" ");
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        // A single space counts as empty and is refused at once, before anything is sent.
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());

        setting.findViewById(R.id.setting_nick).performClick();
        edit.setText("新名字");
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        TextView name = (TextView) setting.findViewById(R.id.txt_name);
        waitFor("new name", () -> "新名字".equals(name.getText().toString()));
        // The new name must reach all three places: the backend, the screen and the stored user.
        assertEquals("新名字", backend.data.getAsJsonArray("users").get(0).getAsJsonObject().get("nickname").getAsString());
        assertEquals("新名字", SharedPrefs.getUser(setting).getNickName());
    }

    /** A picked picture is uploaded as JPEG; the backend serves it at the head URL the user now has. */
    @Test
    public void changeHeadPicture() throws Exception {
        SettingActivity setting = openSettings();
        setting.findViewById(R.id.setting_head).performClick();
        UpdateHeaderActivity header = next(setting, UpdateHeaderActivity.class);
        header.findViewById(R.id.update_header_local).performClick();
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The picked picture is written to disk as a 20×20 PNG; the screen makes the upload
            // from this file.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file Uri is returned as the picker's result, just as a gallery reply would carry it.
        shadowOf(header).receiveResult(shadowOf(header).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // The save button lives in the action bar's custom view, not in the activity's own layout.
        header.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_right).performClick();
        waitFor("upload", header::isFinishing);
        String url = SharedPrefs.getUser(header).getHeadUrl();
        assertTrue(url, url.contains("/upload/"));
        assertEquals(url, backend.data.getAsJsonArray("users").get(0).getAsJsonObject().get("head_pic").getAsString());
        // The backend keeps uploads by path, and fetching the URL over HTTP must return as many
        // bytes as it stored.
        byte[] stored = backend.files.get(Uri.parse(url).getPath());
        assertNotNull(stored);
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertEquals(stored.length, in.readAllBytes().length);
        }
    }

    /** Clearing the image cache says so; About shows the version. */
    @Test
    public void clearCacheAndAbout() {
        SettingActivity setting = openSettings();
        setting.findViewById(R.id.setting_clear).performClick();
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.setting_about).performClick();
        AboutActivity about = next(setting, AboutActivity.class);
        assertTrue(texts(about), texts(about).contains("v3.1.1-release"));
    }

    /** Logout ends the session at the backend, clears the stored user and the chat login, keeps the previous user and opens Login showing that user. */
    @Test
    public void logout() {
        SettingActivity setting = openSettings();
        // The token is read before logout, because logout clears the stored user.
        String token = SharedPrefs.getUser(setting).getToken();
        ChatManager.getInstance(setting).login();
        setting.findViewById(R.id.setting_logout).performClick();
        waitFor("logout", () -> !backend.sessions.containsKey(token));
        assertNull(SharedPrefs.getUser(setting));
        assertFalse(ChatManager.getInstance(setting).isLoggedIn());
        // The previous user is kept, so the login screen can show the mobile number grouped 3-4-4.
        assertEquals("13800000001", SharedPrefs.getPreUser(setting).getMobile());
        LoginActivity login = next(setting, LoginActivity.class);
        assertTrue(texts(login), texts(login).contains("138 0000 0001"));
        // Settings finishes as the login screen opens.
        assertTrue(setting.isFinishing());
    }

    /** The chat connection ends with -1014: the open screen logs out and offers to log in again. */
    @Test
    public void loggedInElsewhere() {
        SettingActivity setting = openSettings();
        ChatManager.getInstance(setting).login();
        // -1014 is passed to the chat library's disconnect; the idle that follows lets the app's
        // reaction run.
        EMChatManager.getInstance().disconnect(-1014);
        idle(100);
        assertNull(SharedPrefs.getUser(setting));
        assertFalse(ChatManager.getInstance(setting).isLoggedIn());
        // The re-login dialog stays open, and its sure button leads to LoginActivity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_sure).performClick();
        next(setting, LoginActivity.class);
    }
}
