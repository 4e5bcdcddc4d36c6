/*
 * Robolectric tests of app start: the launch screen, the one-time guide and the arrival at
 * MainActivity. The first test starts without the guide flag, so LaunchActivity leads to
 * GuideActivity, and the guide's button sets the flag in SharedPrefs before MainActivity opens.
 * The second test sets the flag first, so the launch screen's skip goes straight to main. The idle
 * calls advance time past the launch screen's timed steps.
 */
package com.valvarel.ui.main;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.valvarel.AppTest;
import com.valvarel.R;
import com.valvarel.util.AppConfig;
import com.valvarel.util.base.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.valvarel.AppTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class StartTest extends AppTest {

    /** First start: launch screen, guide, then the home tab with what the backend computed. */
    @Test
    public void firstStartGoesThroughGuideToHome() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // AppConfig.config is static and set once the launch fetch returns; its default search
        // term is shown later in the home search box.
        waitFor("activity config", () -> AppConfig.config != null);
        assertEquals("防晒霜", AppConfig.config.defaultSearchTerm.realKey);
        idle(500);
        Drawable picture = ((ImageView) launch.findViewById(R.id.image_launch)).getDrawable();
        assertTrue("default launch picture: " + picture, picture instanceof BitmapDrawable);
        // Integer aspect check: a picture 90 wide and 160 high gives 160 * 90 / 90 = 160, so the
        // default picture must keep that shape; an intrinsic width of 0 would throw
        // ArithmeticException.
        assertEquals(160, picture.getIntrinsicHeight() * 90 / picture.getIntrinsicWidth());
        // The long idle lets the launch screen's timer run out so it starts the next screen by
        // itself.
        idle(3500);

        GuideActivity guide = next(launch, GuideActivity.class);
        guide.findViewById(R.id.gallery_go).performClick();
        assertTrue(SharedPrefs.isGuideShown(guide));

        MainActivity main = next(guide, MainActivity.class);
        RecyclerView home = (RecyclerView) main.findViewById(R.id.home_sub_recycler);
        assertNotNull(home);
        // More than one item means content beyond the first row has arrived from the backend.
        waitFor("home data", () -> home.getAdapter() != null && home.getAdapter().getItemCount() > 1);
        idle(100);
        String shown = texts(main);
        // The search box shows the default term fetched at launch, prefixed by the search label.
        assertTrue(shown, shown.contains("搜索 防晒霜"));
        assertTrue(shown, shown.contains("美妆"));
    }

    /** Once the guide was seen, the launch screen's skip leads straight to MainActivity. */
    @Test
    public void laterStartSkipsToMain() {
        // The flag set before the launch screen is built is what makes the skip bypass
        // GuideActivity.
        SharedPrefs.setGuideShown(org.robolectric.RuntimeEnvironment.getApplication(), true);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        View skip = launch.findViewById(R.id.txt_skip);
        skip.performClick();
        next(launch, MainActivity.class);
    }
}
