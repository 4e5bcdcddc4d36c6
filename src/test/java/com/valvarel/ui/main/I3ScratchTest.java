package com.valvarel.ui.main;

import com.valvarel.AppTest;
import com.valvarel.AppTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class I3ScratchTest extends AppTest {
    @Test
    public void discover() {
        DiscoverActivity d = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        for (int i = 0; i < 30; i++) { idle(100); try { Thread.sleep(100); } catch (Exception e) {} }
        System.out.println("SCRATCH " + texts(d));
        System.out.println("SCRATCH " + backend.log);
    }
}
