package com.valvarel;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.valvarel.ui.main.GuideActivity;
import com.valvarel.ui.main.LaunchActivity;
import com.valvarel.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The start (README): the local backend, then LaunchActivity under Robolectric, followed to
 * MainActivity, printing what each screen shows. Run by name: mvn -q test -Dtest=AppStart
 */
@RunWith(AppTestRunner.class)
public class AppStart extends AppTest {

    @Test
    public void start() {
        // Prints the address that AppTest set when it started the backend before the class.
        System.out.println("backend: " + com.valvarel.util.network.HostSet.baseUrl);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The launch screen has answered once the backend has logged at least two calls.
        waitFor("launch answers", () -> backend.log.size() >= 2);
        show(launch);
        // Moves the main looper 4 s on so delayed work runs, including the start of the guide
        // screen that next expects.
        idle(4000);
        GuideActivity guide = next(launch, GuideActivity.class);
        show(guide);
        guide.findViewById(R.id.gallery_go).performClick();
        MainActivity main = next(guide, MainActivity.class);
        RecyclerView home = (RecyclerView) main.findViewById(R.id.home_sub_recycler);
        // The home list is loaded once its adapter holds more than one row.
        waitFor("home data", () -> home.getAdapter() != null && home.getAdapter().getItemCount() > 1);
        idle(100);
        show(main);
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts(activity)
                + " (" + pictures(activity.getWindow().getDecorView()) + " pictures)");
    }

    /**
     * Counts visible ImageViews that hold a drawable, walking into child views. A hidden view
     * hides its whole subtree. For example, a visible layout with two ImageViews, one empty, gives
     * 1.
     */
    private static int pictures(android.view.View view) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return 0;
        }
        int count = view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null ? 1 : 0;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                count += pictures(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }
}
