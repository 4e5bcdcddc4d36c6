/*
 * Checks the preference screens reached from Settings. The result screen shows the saved gender,
 * age group and categories, and a three-step edit saves new choices at the backend and opens the
 * result screen again. swipe sends a touch down at x 300 and a touch up at x 100 on the same view,
 * a 200-pixel leftward drag that the step hints take as a move to the next step.
 */
package com.valvarel.ui.mine;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class PreferenceTest extends AppTest {

    private static void swipe(View hint) {
        long now = SystemClock.uptimeMillis();
        // Both events share one timestamp; only the leftward move between them matters.
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 10, 0));
        hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 10, 0));
    }

    /** Settings show the saved preference; editing it goes gender, age, categories and saves at the backend. */
    @Test
    public void showAndEditPreference() {
        login("13800000002");
        MainActivity main = MineFragmentTest.openMine();
        main.findViewById(R.id.mine_setting).performClick();
        SettingActivity setting = next(main, SettingActivity.class);
        setting.findViewById(R.id.setting_refer).performClick();
        UserReferResultActivity result = next(setting, UserReferResultActivity.class);
        waitFor("preference", () -> texts(result).contains("美妆"));
        assertTrue(texts(result), texts(result).contains("女士") && texts(result).contains("80后"));

        result.findViewById(R.id.image_edits).performClick();
        UserReferSettingActivity edit = next(result, UserReferSettingActivity.class);
        edit.findViewById(R.id.txt_male).performClick();
        swipe(edit.findViewById(R.id.txt_swipe0));
        edit.findViewById(R.id.txt_nine).performClick();
        swipe(edit.findViewById(R.id.txt_swipe1));
        RecyclerView grid = (RecyclerView) edit.findViewById(R.id.recycler2);
        // The category grid fills from a request; the idle that follows lets it lay out its rows
        // so getChildAt finds them.
        waitFor("categories", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        idle(100);
        // After this click no category is selected, so submit is refused at once with a toast that
        // needs no wait.
        grid.getChildAt(0).performClick();
        edit.findViewById(R.id.txt_submit2).performClick();
        assertEquals("至少选择一个类目", ShadowToast.getTextOfLatestToast());

        grid.getChildAt(1).performClick();
        edit.findViewById(R.id.txt_submit2).performClick();
        waitFor("saved", edit::isFinishing);
        JsonObject saved = backend.data.getAsJsonArray("mine_preferences").get(0).getAsJsonObject();
        // The backend stores gender and age group as numbers, and the categories as a JSON array
        // holding only the second category's id, 200.
        assertEquals(3, saved.get("gender").getAsInt());
        assertEquals(3, saved.get("age_group").getAsInt());
        assertEquals("[200]", saved.get("categorys").toString());
        // Finishing the edit starts a fresh result screen, which shows the new choices once they
        // load.
        UserReferResultActivity shown = next(edit, UserReferResultActivity.class);
        waitFor("new preference", () -> texts(shown).contains("保健") && texts(shown).contains("90后"));
    }
}
