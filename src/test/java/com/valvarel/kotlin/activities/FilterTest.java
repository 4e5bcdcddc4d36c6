/*
 * Tests the search screen's filter flow. It searches for a word, opens the filter screen from a
 * result, picks two brands and a lowest price, and hands the result back by hand. It then adds a
 * recommended category and removes its chip. The checks read the visible product names, the
 * backend's recorded recommendation counts and the list of filter types in the search parameters.
 */
package com.valvarel.kotlin.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;
import com.valvarel.model.SearchFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class FilterTest extends AppTest {

    /**
     * Brands and a lowest price chosen on the filter screen narrow the search; a recommended
     * category narrows it further, and removing that category's chip removes only that filter.
     */
    @Test
    public void filtersNarrowTheSearchAndAChipRemovesItsOwnFilter() {
        SearchActivity search = SearchTest.openSearch();
        SearchTest.submit(search, "面膜");
        search.findViewById(R.id.search_filter).performClick();
        // The filter screen is started for a result. Its request intent is kept so the answer can
        // be delivered back for that same request.
        ShadowActivity.IntentForResult request = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(FilterActivity.class.getName(), request.intent.getComponent().getClassName());
        // Built from the request intent, so the filter screen gets whatever the search screen put
        // in it.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, request.intent).setup().get();
        idle(100);
        for (String brand : new String[]{"Ardenia", "Kobederm"}) {
            ((View) SearchTest.withText(filter, brand).getParent()).findViewById(R.id.index_normal).performClick();
        }
        // Taps the text 价格 to reach the price inputs. The idle lets that switch lay out before the
        // left field is filled with 50.
        SearchTest.tap(filter, "价格");
        idle(100);
        ((EditText) filter.findViewById(R.id.filter_edit_left)).setText("50");
        filter.findViewById(R.id.index_button).performClick();
        // Result code 1 is what the search screen is then given in receiveResult.
        assertEquals(1, shadowOf(filter).getResultCode());
        Intent chosen = shadowOf(filter).getResultIntent();

        // Robolectric does not deliver results by itself, so the filter's code and intent are
        // handed to the search screen here.
        shadowOf(search).receiveResult(request.intent, 1, chosen);
        // Waits until two of the earlier products have gone, since the narrowed search comes back
        // from the backend asynchronously.
        waitFor("narrowed", () -> !texts(search).contains("清爽保湿面膜5片") && !texts(search).contains("睡眠面膜80g"));
        String shown = texts(search);
        assertTrue(shown, shown.contains("玻尿酸保湿面膜10片"));
        assertFalse(shown, shown.contains("睡眠面膜80g"));

        // the recommended category strip: 面膜 (category 111)
        ViewGroup banner = (ViewGroup) ((HorizontalScrollView) search.findViewById(R.id.search_banner)).getChildAt(0);
        // Tapping the first entry of the strip should make the backend record exactly one count,
        // for category 111.
        banner.getChildAt(0).performClick();
        waitFor("recommendation counted", () -> backend.data.getAsJsonArray("search_recommend_counts").size() == 1);
        assertEquals(111, backend.data.getAsJsonArray("search_recommend_counts").get(0).getAsJsonObject()
                .get("backstage_category_id").getAsInt());
        // The category adds one filter of type 4 at the end of the list, after the types the
        // filter screen produced.
        assertEquals(Arrays.asList(-1, 1, 1, 3, 3, 4), types(search));

        ViewGroup chips = (ViewGroup) search.findViewById(R.id.search_keywords_container);
        // The last chip belongs to the filter added last, so removing it should drop only the
        // trailing 4.
        chips.getChildAt(chips.getChildCount() - 1).performClick();
        assertEquals(Arrays.asList(-1, 1, 1, 3, 3), types(search));
    }

    /**
     * Reads each filter's type, in order, from the search screen's current parameters.
     */
    private static List<Integer> types(SearchActivity search) {
        List<Integer> types = new ArrayList<>();
        for (SearchFilter filter : search.getSearchParam().filter) {
            types.add(filter.type);
        }
        return types;
    }
}
