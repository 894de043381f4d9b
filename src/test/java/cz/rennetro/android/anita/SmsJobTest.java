/*
 * Checks how incoming SMS are handled. A collar reply updates the dog's position, route, map
 * marker and status fields, and is then texted on to the slave number with a "[from:<collar>]"
 * suffix. An unknown name from an unknown number changes nothing, while a known name is accepted
 * from any number when no master numbers are set. In slave mode, an ID/MGCM text from the master
 * makes the app post its own GCM registration to the fake server set up by gcmServer().
 */
package cz.rennetro.android.anita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import cz.rennetro.android.anita.data.Dog;
import cz.rennetro.android.gcm.GcmUtils;

import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Test;

public class SmsJobTest extends AppTest {

    static final String POSITION = "Rex is http://maps.google.com/maps?q=GEODOG@50.0805,14.4205&z=13";
    /**
     * A full collar status reply. The second test reads battery, eco, search and distance from it.
     */
    static final String STATUS = "FENCE home on RADIUS 200m SEARCH off DISTANCE 35m ECO on BATTERY 93% MOBILE A +420600000001 MOBILE B +420600000002 server on";

    @Test
    public void collarSmsUpdatesTheDogAndIsForwardedToTheSlaves() throws Exception {
        start();
        gpsFix(50.0, 14.0);
        Dog dog = addDog("Rex", "+420600111222");
        MainActivity.settings().setSlaveNumbers("+420700333444");
        // The slave number is stored and the settings are applied to the dog list before any reply
        // arrives. Forwarding is then checked through nextSms.
        MainActivity.settings().apply(MainActivity.dogList().getDogList());

        receiveSms("+420600111222", POSITION);
        assertEquals(new LatLng(50.0805, 14.4205), dog.getLatLng());
        assertEquals(1, dog.getRoute().size());
        boolean marker = false;
        // Scans every shape on the map for a Marker titled with the dog's name.
        for (Object shape : MainActivity.getMap().getShapes()) {
            marker |= shape instanceof Marker && "Rex".equals(((Marker) shape).getTitle());
        }
        assertTrue(marker);
        // The forwarded text is the original body with the sending collar's number appended as
        // "[from:...]", and it is addressed to the slave.
        assertEquals("+420700333444: " + POSITION + " [from:+420600111222]", nextSms());

        // From STATUS: "BATTERY 93%" becomes battery 93, "ECO on" sets eco, "SEARCH off" leaves
        // the dog untracked, and "DISTANCE 35m" becomes the search radius 35.
        receiveSms("+420600111222", STATUS);
        assertEquals(Integer.valueOf(93), dog.getBattery());
        assertTrue(dog.getEco());
        assertFalse(dog.isTracked());
        assertEquals(35, dog.getSearchRadius());
        assertEquals("+420700333444: " + STATUS + " [from:+420600111222]", nextSms());
    }

    @Test
    public void smsFromAnUnknownNumberIsIgnored() throws Exception {
        start();
        Dog dog = addDog("Rex", "+420600111222");
        // Both the number and the name are unknown, so the dog keeps no position and no second dog
        // is created.
        receiveSms("+420600999999", "Max is http://maps.google.com/maps?q=GEODOG@50.1,14.1&z=13");
        assertEquals(null, dog.getLatLng());
        assertEquals(1, MainActivity.dogList().getDogList().size());
    }

    @Test
    public void withoutMasterNumbersAKnownDogNameIsTakenFromAnyNumber() {
        start();
        Dog dog = addDog("Rex", "+420600111222");
        // No master numbers are set in this test, so a reply naming a known dog is accepted even
        // from a number that is not the collar's.
        receiveSms("+420600999999", "Rex is http://maps.google.com/maps?q=GEODOG@50.1,14.1&z=13");
        assertEquals(new LatLng(50.1, 14.1), dog.getLatLng());
    }

    @Test
    public void gcmIdSmsFromTheMasterMakesTheSlaveSendItsRegistration() throws Exception {
        // The fake GCM server is set up before start() so the app's registration and posts reach
        // its queue.
        BlockingQueue<String> posts = gcmServer();
        start();
        MainActivity.settings().setMaster(false);
        MainActivity.settings().setMasterNumbers("+420111222333");
        // The registration id must exist before the master's text arrives, because the post
        // asserted below carries it.
        waitFor(() -> GcmUtils.getRegId() != null && GcmUtils.getRegId().length() > 0);

        receiveSms("+420111222333", "ID=+420700333444,MGCM=master-key");

        // The post is addressed to the key from the text. Its data holds the client number from
        // the text and this app's own registration id.
        JSONObject post = nextPost(posts, GcmUtils.SLAVE_GCM_REG_ID);
        assertEquals("master-key", post.getJSONArray("registration_ids").getString(0));
        assertEquals("+420700333444", post.getJSONObject("data").getString("clientId"));
        assertEquals(GcmUtils.getRegId(), post.getJSONObject("data").getString("gcmRegId"));
    }
}
