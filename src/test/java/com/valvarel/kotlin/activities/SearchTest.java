/*
 * Tests the search screen and provides helpers that other tests reuse. openSearch reaches the
 * screen from MainActivity, and submit types words and fires the keyboard's search action. tap and
 * withText find views by their exact visible text, and subscriptions turns the backend's
 * subscription records into one string for substring checks. The tests cover suggestions and
 * results, the product page with its click report, price sorting, search history and subscribing
 * to a brand. The tall screen qualifier lets many rows lay out at once.
 */
package com.valvarel.kotlin.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.util.SearchHistoryDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SearchTest extends AppTest {

    /** The search screen, opened from the home tab's search box, in edit mode with the hot words. */
    static SearchActivity openSearch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.discover_title).performClick();
        SearchActivity search = next(main, SearchActivity.class);
        // Moves the clock 300 ms so delayed startup work runs before polling for the hot words.
        idle(300);
        waitFor("hot words", () -> texts(search).contains("热门搜索"));
        return search;
    }

    /** Types the words and presses the keyboard's search key; waits for the results. */
    static void submit(SearchActivity search, String words) {
        EditText key = (EditText) search.findViewById(R.id.search_key);
        key.setText(words);
        // Calling onEditorAction with IME_ACTION_SEARCH stands in for the keyboard's search key.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = (RecyclerView) search.findViewById(R.id.search_result_list);
        // Needs both adapter rows and laid-out children, so the results are on screen for texts to
        // read.
        waitFor("results", () -> results.getAdapter().getItemCount() > 0 && results.getChildCount() > 0);
    }

    /** Taps the visible text: the nearest view that reacts to a tap, the text or a row around it. */
    public static void tap(Activity activity, String text) {
        View view = withText(activity, text);
        // Climbs to the first clickable ancestor. A TextView inside a clickable row clicks the
        // row. If none is clickable, the root is clicked.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The visible view with this text. */
    public static View withText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        // On failure the message lists every visible text, to show what was on screen instead.
        assertNotNull(text + " in " + texts(activity), view);
        return view;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals needs the whole text to match exactly, unlike findViewsWithText. The first
        // match in depth-first order wins, and hidden subtrees are skipped.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Hot words, suggestions while typing, results of a search; a result opens the product page. */
    @Test
    public void searchShowsSuggestionsAndResultsAndOpensTheProduct() {
        SearchActivity search = openSearch();
        // The hot words are expected in this order, joined the way texts joins them.
        assertTrue(texts(search).contains("面膜 | 维生素 | 口红"));

        ((EditText) search.findViewById(R.id.search_key)).setText("面膜");
        // Moves the clock 600 ms so delayed work after typing can run, then polls for the
        // suggestion from the backend.
        idle(600);
        waitFor("suggestions", () -> texts(search).contains("玻尿酸保湿面膜10片"));

        submit(search, "面膜");
        String shown = texts(search);
        assertTrue(shown, shown.contains("玻尿酸保湿面膜10片") && shown.contains("睡眠面膜80g") && shown.contains("清爽保湿面膜5片"));
        assertFalse(shown, shown.contains("丝绒口红01"));
        // The submitted word is stored once in the search history.
        assertEquals(Arrays.asList("面膜"), new SearchHistoryDao(search).getHistory());

        tap(search, "睡眠面膜80g");
        Intent product = shadowOf(search).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), product.getComponent().getClassName());
        // The extras must carry product 302, the referring page and the searched word.
        assertEquals(302, product.getIntExtra("extra_goods_id", 0));
        assertEquals("PageSearchKeyword", product.getStringExtra("extra_refer"));
        assertEquals(Arrays.asList("面膜"), product.getStringArrayListExtra("extra_key"));
        // The report reaches the backend asynchronously. One record with code 1018 must mention
        // product 302, the same id as the extra.
        waitFor("click report", () -> backend.data.getAsJsonArray("pvcs").size() == 1);
        JsonObject pvc = backend.data.getAsJsonArray("pvcs").get(0).getAsJsonObject();
        assertEquals(1018, pvc.get("code").getAsInt());
        assertTrue(pvc.get("biz_json").getAsString(), pvc.get("biz_json").getAsString().contains("\"product_id\":302"));
    }

    /** Sorting by price asks again from the first row, cheapest first, then dearest on a second tap. */
    @Test
    public void sortButtonsReorderTheResults() {
        SearchActivity search = openSearch();
        submit(search, "面膜");
        search.findViewById(R.id.search_sort3).performClick();
        // Compares the positions of two names in the screen text, one cheaper than the other, to
        // show the order.
        waitFor("cheapest first", () -> texts(search).indexOf("清爽保湿面膜5片") < texts(search).indexOf("睡眠面膜80g"));
        search.findViewById(R.id.search_sort3).performClick();
        waitFor("dearest first", () -> texts(search).indexOf("睡眠面膜80g") < texts(search).indexOf("清爽保湿面膜5片"));
    }

    /** Searched words are kept; back in edit mode they are listed and the clear row empties the list. */
    @Test
    public void historyIsListedAndCleared() {
        // Clearing the config leaves no default search term, so an empty search has nothing to
        // search for.
        com.valvarel.util.AppConfig.config = null;
        SearchActivity search = openSearch();
        // pressing search with nothing typed (and no default term) searches nothing
        int asked = backend.log.size();
        ((EditText) search.findViewById(R.id.search_key)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(500);
        // Only the backend calls logged after the empty search are checked.
        String later = backend.log.subList(asked, backend.log.size()).toString();
        assertFalse(later, later.contains("search/search_products.json"));

        submit(search, "口红");
        // Tapping the keyword area returns the screen to edit mode, where the history is listed.
        search.findViewById(R.id.search_keywords_container).performClick();
        waitFor("history", () -> texts(search).contains("历史搜索 | 口红"));
        tap(search, "清除历史记录");
        waitFor("cleared", () -> !texts(search).contains("历史搜索 | 口红"));
        assertTrue(new SearchHistoryDao(search).getHistory().isEmpty());
    }

    /** A word that names a brand shows the brand's row; its button subscribes and cancels. */
    @Test
    public void searchedBrandCanBeSubscribed() {
        login("13800000001");
        SearchActivity search = openSearch();
        submit(search, "Kobederm");
        assertTrue(texts(search), texts(search).contains("订阅 | Kobederm"));
        tap(search, "订阅");
        // Matches the record's JSON text, so the field order as stored, type, value and then
        // user_id, must match too.
        waitFor("subscribed", () -> subscriptions().contains("{\"type\":1,\"value\":5,\"user_id\":1001}"));
        tap(search, "取消订阅");
        // Cancelling must remove every record with value 5.
        waitFor("cancelled", () -> !subscriptions().contains("\"value\":5"));
    }

    public static String subscriptions() {
        StringBuilder out = new StringBuilder();
        // Each record's JSON text is appended with no separator, which is enough for substring
        // checks.
        for (JsonElement element : backend.data.getAsJsonArray("subscriptions")) {
            out.append(element);
        }
        return out.toString();
    }
}
