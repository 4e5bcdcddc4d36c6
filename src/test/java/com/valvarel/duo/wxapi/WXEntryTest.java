/*
 * Checks that WXEntryActivity starts LaunchActivity when it gets a WeChat request. Only the
 * started intent is read; the launch screen itself is never built.
 */
package com.valvarel.duo.wxapi;

import android.content.Intent;

import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.ui.main.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import cn.sharesdk.wechat.utils.WXMediaMessage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class WXEntryTest extends AppTest {

    /** A request from WeChat opens the app at its launch screen. */
    @Test
    public void wechatRequestStartsTheApp() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // The message carries no content, so the check rests only on what the activity starts.
        entry.onGetMessageFromWXReq(new WXMediaMessage());
        Intent started = shadowOf(entry).getNextStartedActivity();
        // Compares class names, because the intent holds its target as a component name.
        assertEquals(LaunchActivity.class.getName(), started.getComponent().getClassName());
    }
}
