/*
 * A smoke test of startup. It builds MainActivity through its full setup, drains the main looper,
 * then checks the read-SMS menu item, the four pager pages, the four tab views and the map. It
 * runs directly under RobolectricTestRunner without the shared base class, so it sets up the
 * controller itself and tears the activity down at the end.
 */
package cz.rennetro.android.anita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityResumesWithMenuAndFourTabs() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Work posted during setup has to run before the menu, tabs and map are checked.
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        assertNotNull(MainActivity.toolbar.getMenu().findItem(R.id.action_read_sms));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // The first child of sliding_tabs is the strip that holds one view per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(4, strip.getChildCount());
        assertTrue(MainActivity.getMap() != null);
        controller.pause().stop().destroy();
    }
}
