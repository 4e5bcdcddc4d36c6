/*
 * Builds GalleryActivity with three backend image URLs and a start position of 1. It checks that
 * the 1-based "current/total" counter and the pager agree, and that clicking a page closes the
 * viewer.
 */
package com.valvarel.ui.common;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import com.valvarel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class GalleryTest extends AppTest {

    /** The viewer opens at the tapped picture and counts along as the pictures are swiped. */
    @Test
    public void swipesThroughPictures() {
        ArrayList<String> urls = new ArrayList<>(Arrays.asList(backend.image("a"), backend.image("b"), backend.image("c")));
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putStringArrayListExtra("extra_url_list", urls).putExtra("extra_position", 1)).setup().get();
        TextView tip = (TextView) gallery.findViewById(R.id.txt_tip);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_pager);
        // Position 1 is the second of three pictures, so the counter reads 2/3.
        assertEquals("2/3", tip.getText().toString());
        assertEquals(1, pager.getCurrentItem());

        // setCurrentItem with no touch also updates the counter, so the counter follows page
        // changes, not gestures.
        pager.setCurrentItem(2);
        assertEquals("3/3", tip.getText().toString());
        // The pager's last child is a page view; clicking it must finish the activity.
        pager.getChildAt(pager.getChildCount() - 1).performClick();
        assertTrue(gallery.isFinishing());
    }
}
