/*
 * Checks that state survives a restart. It fills the app with a dog, its custom search radius, two
 * route points, slave mode, two master numbers and two view choices. Then it destroys the
 * activity, calls freshProcess(), starts again and reads every value back. The run only passes if
 * all of these are stored and restored without anything being re-entered.
 */
package cz.rennetro.android.anita;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import cz.rennetro.android.anita.data.Dog;

import org.junit.Test;

public class RestartJobTest extends AppTest {

    @Test
    public void restartKeepsDogsSettingsShowModeAndMapType() throws Exception {
        start();
        gpsFix(50.0, 14.0);
        addDog("Rex", "+420600111222").setSearchRadius(120);
        receiveSms("+420600111222", "Rex is http://maps.google.com/maps?q=GEODOG@50.01,14.0&z=13");
        receiveSms("+420600111222", "Rex is http://maps.google.com/maps?q=GEODOG@50.02,14.0&z=13");
        MainActivity.settings().setMaster(false);
        // The numbers are given as field text, separated by a comma and a newline, and after the
        // restart they come back as a two-element array.
        MainActivity.settings().setMasterNumbers("+420111222333,\n+420111222444");
        // These two clicks set the choices the last two checks expect to persist: the map layout
        // hidden and the satellite map type.
        activity.findViewById(R.id.itemOne).performClick();
        activity.findViewById(R.id.itemThree).performClick();
        // The activity is taken through pause, stop and destroy before the second start, the same
        // order as a normal exit.
        controller.pause().stop().destroy();

        freshProcess();
        start();
        Dog dog = MainActivity.dogList().getDogList().get(0);
        assertEquals("Rex", dog.getDogName());
        assertEquals(120, dog.getSearchRadius());
        // The dog's last position is the newer reply, while the first route point is still the
        // older one at 50.01.
        assertEquals(new LatLng(50.02, 14.0), dog.getLatLng());
        assertEquals(2, dog.getRoute().size());
        assertEquals(new LatLng(50.01, 14.0), dog.getRoute().get(0).position);
        assertFalse(MainActivity.settings().isMaster());
        assertArrayEquals(new String[] { "+420111222333", "+420111222444" }, MainActivity.settings().getMasterNumbers());
        assertEquals(View.GONE, activity.findViewById(R.id.map_layout).getVisibility());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, MainActivity.getMap().getMapType());
    }
}
