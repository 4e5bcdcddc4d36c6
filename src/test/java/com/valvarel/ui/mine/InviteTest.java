/*
 * Checks the invite screen opened from the Mine tab, for one user with an invite code and one
 * without. With a code, the screen shows the code, the invited friends and the rules. The share
 * menu's friend entry makes the backend record a share, the failure toast appears, and a page view
 * with code 1001 is stored. Without a code, the screen explains how to get one, and its action
 * view opens MainActivity.
 */
package com.valvarel.ui.mine;

import android.widget.PopupWindow;

import com.google.gson.JsonElement;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class InviteTest extends AppTest {

    /** The user's code, the friends it brought and the rules; sharing asks for the link and tells the share failed. */
    @Test
    public void inviteCodeAndShare() {
        login("13800000001");
        MainActivity main = MineFragmentTest.openMine();
        main.findViewById(R.id.mine_invite).performClick();
        InviteActivity invite = next(main, InviteActivity.class);
        // The wait covers both the code text and the rules text before anything on the screen is
        // read.
        waitFor("code", () -> texts(invite).contains("邀请码：LU1001") && texts(invite).contains("邀请人数不限"));
        String shown = texts(invite);
        assertTrue(shown, shown.contains("阿橙 | 获得10元优惠券"));

        invite.findViewById(R.id.view_action).performClick();
        // The share menu is a PopupWindow, so it is found through the application's shadow rather
        // than the activity's.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.share_friend).performClick();
        waitFor("share result", () -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
        // The friend entry stores its share with channel id 10.
        assertEquals(10, backend.data.getAsJsonArray("mine_invite_shares").get(0).getAsJsonObject().get("share_channel_id").getAsInt());
        // The page view may be stored after the toast, and among other page views, so the wait
        // scans the whole array for code 1001 instead of reading a fixed index.
        waitFor("page view", () -> {
            for (JsonElement pvc : backend.data.getAsJsonArray("pvcs")) {
                if (pvc.getAsJsonObject().get("code").getAsInt() == 1001) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Without a code the screen says how to get one and leads to the shop. */
    @Test
    public void noCodeLeadsToShop() {
        login("13800000002");
        MainActivity main = MineFragmentTest.openMine();
        main.findViewById(R.id.mine_invite).performClick();
        InviteActivity invite = next(main, InviteActivity.class);
        waitFor("code", () -> texts(invite).contains("马上去下单获取邀请码"));
        invite.findViewById(R.id.view_action).performClick();
        // For the user without a code, the action view goes to MainActivity.
        next(invite, MainActivity.class);
    }
}
