/*
 * Checks the pure rules behind the screens: how collar replies are parsed, how number lists are
 * read from field text, how a route is kept within its size limit, and how distances, bearings,
 * latitudes and ages are formatted. Only the route test needs a started activity.
 */
package cz.rennetro.android.anita;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import cz.rennetro.android.anita.data.Dog;
import cz.rennetro.android.anita.data.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTest {

    @Test
    public void analyzerReadsEachKindOfCollarReply() {
        // The number passed in is not the collar's. With a "[from:...]" suffix the parsed number
        // is taken from the suffix instead, the negative latitude is kept, and the timestamp 9 is
        // passed through.
        GDSMSAnalyzer.GDSMSContent c = GDSMSAnalyzer.analyzeGDSMS(9, "+420700333444",
                "Rex is http://maps.google.com/maps?q=GEODOG@-50.5,14.25&z=13 [from:+420600111222]");
        assertEquals("Rex", c.dogName);
        assertEquals("+420600111222", c.number);
        assertEquals(-50.5, c.lat, 0);
        assertEquals(14.25, c.lng, 0);
        assertEquals(9, c.timestamp);

        assertTrue(GDSMSAnalyzer.analyzeGDSMS(9, "n", "SEARCH on").search);
        // A distance notice gives a distance of 50 but no dog name.
        c = GDSMSAnalyzer.analyzeGDSMS(9, "n", "Out of input range, predefined value is used:distance=50m.");
        assertEquals(Integer.valueOf(50), c.distance);
        assertNull(c.dogName);
        // "<name> is HERE" gives a name even without coordinates, while a battery-only reply gives
        // none.
        assertEquals("Rex", GDSMSAnalyzer.analyzeGDSMS(9, "n", "Rex is HERE, battery is 91%").dogName);
        assertNull(GDSMSAnalyzer.analyzeGDSMS(9, "n", "Battery capacity is 80%").dogName);
        // A latitude that cannot be parsed, "1.2.3", leaves both lat and lng null instead of
        // failing the whole reply.
        c = GDSMSAnalyzer.analyzeGDSMS(9, "n", "Rex is http://maps.google.com/maps?q=GEODOG@1.2.3,14.0&z=13");
        assertNull(c.lat);
        assertNull(c.lng);
        // Text that is not recognised gets timestamp 0 rather than the 9 passed in.
        assertEquals(0, GDSMSAnalyzer.analyzeGDSMS(9, "n", "hello").timestamp);
    }

    @Test
    public void settingsReadNumbersFromTheFieldText() {
        Settings settings = new Settings();
        // Spaces inside a number are removed, and the empty entries from ",," and the trailing
        // newline are dropped. Empty text gives an empty array, not null.
        settings.setSlaveNumbers(" +420 700 333 444,\n+420700555666,,\n");
        assertArrayEquals(new String[] { "+420700333444", "+420700555666" }, settings.getSlaveNumbers());
        settings.setMasterNumbers("");
        assertEquals(0, settings.getMasterNumbers().length);
    }

    @Test
    public void routeKeepsNewDistinctPositionsUpToItsLimit() {
        start();
        Dog dog = new Dog(activity, "Rex", "+420600111222");
        // The limit is 3. Each of the five positions (50..54) is sent twice, first at time i and
        // then at i+100. The repeat is not added and the first timestamp is kept. The oldest two
        // drop off, so the route starts at 52 with timestamp 2, and the shown count follows the
        // limit down to 3.
        dog.setMaxPositions(3);
        for (int i = 0; i < 5; i++) {
            dog.newPosition(i, new LatLng(50 + i, 14));
            dog.newPosition(i + 100, new LatLng(50 + i, 14));
        }
        assertEquals(3, dog.getRoute().size());
        assertEquals(new LatLng(52, 14), dog.getRoute().get(0).position);
        assertEquals(2, dog.getRoute().get(0).timestamp);
        assertEquals(3, dog.getShowPositions());
    }

    @Test
    public void unitsAreFormattedForTheLists() {
        // The formatter is initialised with the application before any format call. 1000 stays in
        // metres, while larger values switch to km with a comma decimal: 1234 gives 1,23km and
        // 12345 gives 12,3km. -45 wraps to 315° NW. 0.01° is 36", so -50.01 gives 50°0'36"S. 125
        // shows as 2min.
        PositionStringUtil.init(RuntimeEnvironment.getApplication());
        assertEquals("1000m", PositionStringUtil.disStr(1000.0));
        assertEquals("1,23km", PositionStringUtil.disStr(1234.0));
        assertEquals("12,3km", PositionStringUtil.disStr(12345.0));
        assertEquals("315° NW", PositionStringUtil.oriStr(-45f));
        assertEquals("50°0'36\"S", PositionStringUtil.latStr(-50.01));
        assertEquals("age 2min", PositionStringUtil.ageStr(125));
    }
}
