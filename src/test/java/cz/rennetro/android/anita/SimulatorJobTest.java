/*
 * Checks the collar simulator from the dog-detail page. An SMS gives the dog a first position, and
 * the geodog_simulation toggle then starts simulation for that dog. The test waits for a new
 * simulated position, which must land within 0.0001° of the last real one and add a second route
 * point. A second click on the same toggle stops the simulation.
 */
package cz.rennetro.android.anita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import cz.rennetro.android.anita.data.Dog;

import org.junit.Test;

public class SimulatorJobTest extends AppTest {

    @Test
    public void simulationReportsPositionsNearTheLastOneUntilTurnedOff() {
        start();
        gpsFix(50.0, 14.0);
        Dog dog = addDog("Rex", "+420600111222");
        MainActivity.processSMS(1000, "+420600111222", "Rex is http://maps.google.com/maps?q=GEODOG@50.01,14.01&z=13", null);
        SlidingTabsFragment.selectTab(MainActivity.PAGE_DOG_DETAIL);
        idle();
        // The toggle is looked up in the detail page's view, which exists only after the tab has
        // been selected and the looper drained.
        View toggle = SlidingTabsFragment.getView(MainActivity.PAGE_DOG_DETAIL).findViewById(R.id.geodog_simulation);

        toggle.performClick();
        assertTrue(MainActivity.gdsim.isSimulationRunning(dog));
        final LatLng first = dog.getLatLng();
        // The SMS position is captured first, so the wait ends only when a simulated position has
        // replaced it.
        waitFor(() -> !first.equals(dog.getLatLng()));
        assertEquals(50.01, dog.getLatLng().latitude, 0.0001);
        assertEquals(14.01, dog.getLatLng().longitude, 0.0001);
        assertEquals(2, dog.getRoute().size());

        toggle.performClick();
        assertFalse(MainActivity.gdsim.isSimulationRunning(dog));
    }
}
