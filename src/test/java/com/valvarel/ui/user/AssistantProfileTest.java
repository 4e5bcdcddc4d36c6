/*
 * Starts the assistant profile screen with an id extra, waits until its texts show the expected
 * assistant, and checks that tapping the introduction tab reveals more text. It then checks that
 * an unknown id raises a refusal toast and leaves the screen open.
 */
package com.valvarel.ui.user;

import android.content.Intent;

import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class AssistantProfileTest extends AppTest {

    /** The profile of the assistant the chat names, with the specialities and the introduction tabs; an unknown id is refused. */
    @Test
    public void showsProfile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssistantProfileActivity.class)
                .putExtra(AssistantProfileActivity.EXTRA_ID, 9501);
        AssistantProfileActivity profile = Robolectric.buildActivity(AssistantProfileActivity.class, intent).setup().get();
        waitFor("profile", () -> texts(profile).contains("售前客服"));
        String shown = texts(profile);
        assertTrue(shown, shown.contains("资深买手") && shown.contains("上海") && shown.contains("日韩美妆"));
        profile.findViewById(R.id.txt_bar_des).performClick();
        assertTrue(texts(profile).contains("五年海淘经验"));

        // The same Intent is reused, so this putExtra replaces 9501 with 1 before the second
        // screen is built.
        intent.putExtra(AssistantProfileActivity.EXTRA_ID, 1);
        AssistantProfileActivity unknown = Robolectric.buildActivity(AssistantProfileActivity.class, intent).setup().get();
        waitFor("refusal", () -> "顾问不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!unknown.isFinishing());
    }
}
