/*
 * Robolectric tests that open MainActivity's category and merchant tabs, and the all-brands
 * screen, against the AppTest backend. They check what each tap starts: the refer tag, a one-item
 * key list of the form number_name, and the SearchParamVO key. Each test builds its own activity
 * and waits with waitFor for text that only backend data puts on screen. It then taps rows by
 * their visible text using SearchTest's helpers and reads the started intent from the activity's
 * shadow. The tall screen set on the class keeps long lists laid out, so rows can be found by
 * text; lettersJump shortens the screen so that the list has to scroll.
 */
package com.valvarel.kotlin.fragment;

import android.content.Intent;
import android.view.View;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.widget.ListView;

import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.kotlin.activities.CategoryAllActivity;
import com.valvarel.kotlin.activities.CategorySearchActivity;
import com.valvarel.kotlin.activities.SearchActivity;
import com.valvarel.model.result.SearchParamVO;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.view.IndexListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.valvarel.kotlin.activities.SearchTest.subscriptions;
import static com.valvarel.kotlin.activities.SearchTest.tap;
import static com.valvarel.kotlin.activities.SearchTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The category tab, the brand index and the brand/category search box. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CategoryTest extends AppTest {

    /** The category tab lists the tree of a top category; a category starts its search. */
    @Test
    public void categoryStartsItsSearch() {
        // setup() runs the activity through create, start and resume, so the tab views exist
        // before they are clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_category).performClick();
        // The category data arrives asynchronously, so nothing is read from the tree until the
        // first top category's entry text is on screen.
        waitFor("categories", () -> texts(main).contains("进入美妆频道"));
        // The whole screen text is the failure message, so a miss shows what was there; the
        // expected string needs the two names to be neighbours in the joined text.
        assertTrue(texts(main), texts(main).contains("护肤 | 面膜"));
        // Tapping another top category replaces the tree, so the test waits for that category's
        // entry before it taps one of its children.
        tap(main, "保健");
        waitFor("other category", () -> texts(main).contains("进入保健频道"));
        tap(main, "维生素");

        // peek leaves the intent queued, so next() below can still take it and build the
        // SearchActivity from it.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals("PageSearchCategory", intent.getStringExtra("extra_refer"));
        assertEquals(Arrays.asList("211_维生素"), intent.getStringArrayListExtra("extra_key"));
        // The search screen is built from the very intent the category tap produced, so its extras
        // drive the query.
        SearchActivity search = next(main, SearchActivity.class);
        // This lets the new screen's posted work run before the test polls for results.
        idle(300);
        waitFor("results", () -> texts(search).contains("复合维生素60粒"));
        assertTrue(texts(search), texts(search).contains("维生素C泡腾片"));
        // This product must be absent, which shows the results are narrowed by the tapped category
        // rather than listing everything.
        assertFalse(texts(search), texts(search).contains("深海鱼油90粒"));
    }

    /** The brand page of the merchant tab: A-Z brands and hot brands by type, each starting its search. */
    @Test
    public void brandIndexStartsBrandSearches() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The merchant tab hosts the brand index used by the next three tests.
        main.findViewById(R.id.tab_merchant).performClick();
        waitFor("brands", () -> texts(main).contains("Bloomy"));
        assertFalse("has_pic=1 leaves out brands without a picture", texts(main).contains("Aquamist"));

        ((View) withText(main, "Bloomy").getParent()).findViewById(R.id.index_normal).performClick();
        // get, unlike peek, removes the intent, so the hot-brand click below reads its own intent
        // and not this one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("PageSearchBrand", intent.getStringExtra("extra_refer"));
        assertEquals(Arrays.asList("3_Bloomy"), intent.getStringArrayListExtra("extra_key"));
        // The search key is the brand name followed by one space; the suggestion test expects the
        // same form.
        assertEquals("Bloomy ", ((SearchParamVO) intent.getParcelableExtra("key")).getKey());

        // hot brands: the second type shows its brands; the first opens its search
        waitFor("hot brands", () -> texts(main).contains("| 保健 |"));
        tap(main, "保健");
        android.support.v7.widget.RecyclerView grid =
                (android.support.v7.widget.RecyclerView) main.findViewById(R.id.recycler_brands);
        // This gives the grid time to lay out the chosen type's brands; without it, child 0 could
        // still be a row of the other type, or absent.
        idle(100);
        grid.getChildAt(0).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList("5_Kobederm"), intent.getStringArrayListExtra("extra_key"));
    }

    /** A letter of the index strip scrolls the list to that letter's brands, below the hot brands. */
    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void lettersJump() {
        // This test runs on a 400dp-high screen, so the brand list is longer than the view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_merchant).performClick();
        idle(100);
        IndexListView list = (IndexListView) main.findViewById(R.id.index_list);
        // The test waits for more than ten rows so the list can really scroll before a letter is
        // touched.
        waitFor("brands", () -> list.getCount() > 10);
        // The letter is touched a second time after the first scroll settles, and only the final
        // position is checked.
        touch(list, 'B');
        idle(300);
        touch(list, 'B');
        idle(100);
        // Rows are EasyMaps; the first visible row must be the one whose name is the letter
        // itself.
        assertEquals("B", ((EasyMap) list.getItemAtPosition(list.getFirstVisiblePosition())).getString("name"));
    }

    /**
     * Sends a tap at the centre of a letter's slot on the index strip, which is assumed to run
     * down the list's right edge in the order given by sections. For example, 'B' has index 3 of
     * 28, so y = height × 3.5 / 28; on a 560-pixel list that is 70. A character missing from
     * sections gives index -1, which puts y above the list.
     */
    private static void touch(ListView list, char letter) {
        String sections = "*#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // The x position is two pixels inside the right edge, where the strip is assumed to be.
        float x = list.getWidth() - 2;
        float y = list.getHeight() * (sections.indexOf(letter) + 0.5f) / sections.length();
        long now = SystemClock.uptimeMillis();
        // The down and up events share one point and are 10 ms apart, so they read as a tap rather
        // than a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Logged in, a brand's button subscribes it; the list is then asked again and shows the change. */
    @Test
    public void brandIndexSubscribes() {
        // Subscribing needs a stored user, so the test logs in before the activity is built.
        login("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_merchant).performClick();
        waitFor("brands", () -> texts(main).contains("Bloomy"));
        // The request count is taken before the click, so the later wait passes only on a
        // find_brands request sent after subscribing.
        int asked = count("brand_ajax/find_brands.json");
        ((View) withText(main, "Ardenia").getParent()).findViewById(R.id.index_subscribe).performClick();
        // The wait is for this exact record string in the backend's subscriptions, so field order
        // and values must match.
        waitFor("subscribed", () -> subscriptions().contains("{\"type\":1,\"value\":1,\"user_id\":1001}"));
        waitFor("asked again", () -> count("brand_ajax/find_brands.json") > asked);
        idle(100);
        // Once the list is reloaded, the brand's row shows the unsubscribe label next to its name.
        assertTrue(texts(main), texts(main).contains("Ardenia | 取消订阅"));
    }

    /**
     * Counts the backend log lines that begin with the path. Another path sharing that prefix
     * would also be counted.
     */
    private static int count(String path) {
        int n = 0;
        for (String line : backend.log) {
            n += line.startsWith(path) ? 1 : 0;
        }
        return n;
    }

    /** The brand page's search box suggests brands and categories; a suggestion starts its search. */
    @Test
    public void brandSearchBoxSuggests() {
        // as ui/main/CategoryBrandsFragment starts it
        CategoryAllActivity all = Robolectric.buildActivity(CategoryAllActivity.class,
                new Intent().putExtra("title", "全部品牌")).setup().get();
        // The search button starts CategorySearchActivity; next() takes that intent and builds the
        // screen.
        all.findViewById(R.id.search).performClick();
        CategorySearchActivity search = next(all, CategorySearchActivity.class);
        ((android.widget.EditText) search.findViewById(R.id.search_key)).setText("面");
        // This gives the typed text time to produce a suggestion request before the test starts
        // waiting.
        idle(600);
        waitFor("suggestions", () -> texts(search).contains("面膜 | 面霜"));
        assertFalse("type 1 names no products", texts(search).contains("睡眠面膜80g"));
        tap(search, "面霜");
        Intent intent = shadowOf(search).getNextStartedActivity();
        // The same key form as the brand key, a name plus one space, is read here via the
        // SearchActivity.KEY constant.
        assertEquals("面霜 ", ((SearchParamVO) intent.getParcelableExtra(SearchActivity.KEY)).getKey());
    }
}
