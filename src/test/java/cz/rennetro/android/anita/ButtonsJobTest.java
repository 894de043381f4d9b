/*
 * Drives the main screen's buttons, slider and back key through a started MainActivity and checks
 * the visible result, each test on the fresh state AppTest sets up.
 */
package cz.rennetro.android.anita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ButtonsJobTest extends AppTest {

    @Test
    public void itemOneCyclesMapPagerAndBoth() {
        start();
        View map = activity.findViewById(R.id.map_layout);
        View pager = activity.findViewById(R.id.pager_layout);
        // Each click moves to the next layout: pager only, then map only, then both.
        activity.findViewById(R.id.itemOne).performClick();
        assertEquals(View.GONE, map.getVisibility());
        assertEquals(View.VISIBLE, pager.getVisibility());
        activity.findViewById(R.id.itemOne).performClick();
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, pager.getVisibility());
        activity.findViewById(R.id.itemOne).performClick();
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.VISIBLE, pager.getVisibility());
    }

    @Test
    public void itemThreeCyclesTheMapType() {
        start();
        // One click from the default map type moves to satellite and announces it in a toast.
        activity.findViewById(R.id.itemThree).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, MainActivity.getMap().getMapType());
        assertEquals("Map type: satellite", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemTwoTurnsTheAutoCompassOnAndWarnsWithoutReadings() {
        start();
        View itemTwo = activity.findViewById(R.id.itemTwo);
        itemTwo.performClick();
        assertTrue(itemTwo.isSelected());
        // The last compass reading is put 16 s in the past. With the auto compass on, two GPS
        // fixes then bring up a warning dialog, and confirming it leaves the button unselected.
        MainActivity.compassTime = System.currentTimeMillis() - 16000;
        gpsFix(50.0, 14.0);
        gpsFix(50.001, 14.0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        confirm();
        assertTrue(!itemTwo.isSelected());
    }

    @Test
    public void sliderResizesMapAndPager() {
        start();
        menu(R.id.action_up_down);
        View slider = activity.findViewById(R.id.slider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        View map = activity.findViewById(R.id.map_layout);
        int mapHeight = map.getHeight();
        int total = mapHeight + activity.findViewById(R.id.pager_layout).getHeight();
        // A drag from y 100 to y 140 moves the split down by 40 px. The map grows by 40 and the
        // pager shrinks by the same amount, so their sum is unchanged.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 140, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 140, 0));
        assertEquals(mapHeight + 40, MainActivity.heightMap);
        assertEquals(total, MainActivity.heightMap + MainActivity.heightPager);
        assertEquals(mapHeight + 40, map.getLayoutParams().height);
    }

    @Test
    public void backAsksAndYesFinishes() {
        start();
        // Back first asks for confirmation; the activity finishes only after the positive answer.
        activity.onBackPressed();
        idle();
        confirm();
        assertTrue(activity.isFinishing());
    }
}
