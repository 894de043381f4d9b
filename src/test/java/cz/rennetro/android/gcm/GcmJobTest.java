/*
 * Checks the GCM traffic between master and slave. deliver() broadcasts a GCM intent and runs the
 * GcmIntentService it starts, and the codes sent exercise these paths: a slave applying a position
 * and confirming it, a master recording a slave's registration and forwarding by GCM, a reping
 * marking the client alive, and a notification opening the messages screen. A client added
 * directly is pinged and also texted. A connectivity broadcast resends the last reping. Posts are
 * read from the fake server queue.
 */
package cz.rennetro.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import cz.rennetro.android.anita.AppActivity;
import cz.rennetro.android.anita.AppTest;
import cz.rennetro.android.anita.MainActivity;
import cz.rennetro.android.anita.data.Dog;

import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GcmJobTest extends AppTest {

    static final String SLAVE = "+420700333444";
    static final String COLLAR = "+420600111222";

    /** A GCM message as Google Play services broadcasts it; the service it starts handles it. */
    static void deliver(String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Extras must come as key and value pairs; an odd count would read past the end of the
        // array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        idle();
        // Robolectric only records the started service, so the test checks it is GcmIntentService,
        // then builds it and calls onHandleIntent itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        idle();
    }

    @Test
    public void slaveTakesAGeodogMessageAndConfirmsIt() throws Exception {
        BlockingQueue<String> posts = gcmServer();
        start();
        MainActivity.settings().setMaster(false);
        Dog dog = addDog("Rex", COLLAR);

        // Code 121 carries a position for the slave. The slave applies it to the dog and posts
        // RECEIVED_GEODOG back to the registration id given in the message.
        deliver("code", "121", "clientId", SLAVE, "gcmRegId", "master-reg", "time", "5000",
                "geodogSMS", "Rex is http://maps.google.com/maps?q=GEODOG@50.03,14.03&z=13 [from:" + COLLAR + "]");

        assertEquals(new LatLng(50.03, 14.03), dog.getLatLng());
        JSONObject confirmation = nextPost(posts, GcmUtils.RECEIVED_GEODOG);
        assertEquals("master-reg", confirmation.getJSONArray("registration_ids").getString(0));
    }

    @Test
    public void masterForwardsByGcmToARegisteredSlave() throws Exception {
        BlockingQueue<String> posts = gcmServer();
        start();
        addDog("Rex", COLLAR);
        MainActivity.settings().setSlaveNumbers(SLAVE);
        MainActivity.settings().apply(MainActivity.dogList().getDogList());
        // Code 201 stores the slave's registration id. The collar reply that follows is then
        // posted as SEND_GEODOG to that id with the "[from:...]" suffix, and the client is not
        // lost.
        deliver("code", "201", "clientId", SLAVE, "gcmRegId", "slave-reg");

        receiveSms(COLLAR, "Rex is http://maps.google.com/maps?q=GEODOG@50.03,14.03&z=13");

        JSONObject post = nextPost(posts, GcmUtils.SEND_GEODOG);
        assertEquals("slave-reg", post.getJSONArray("registration_ids").getString(0));
        assertEquals("Rex is http://maps.google.com/maps?q=GEODOG@50.03,14.03&z=13 [from:" + COLLAR + "]",
                post.getJSONObject("data").getString("geodogSMS"));
        assertFalse(GcmUtils.getClientInfoData(SLAVE).isLost());
    }

    @Test
    public void repingMarksTheClientAliveAndANotificationOpensTheMessages() throws Exception {
        start();
        AppActivity.app_mode = AppActivity.tst_mode;
        // Code 102 marks the client alive. The later code 1 message posts a notification whose
        // intent opens MessagesShowActivity, and the message log there contains that reping.
        deliver("code", "102", "clientId", SLAVE);
        assertFalse(GcmUtils.getClientInfoData(SLAVE).isLost());

        deliver("code", "1", "id", "7");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessagesShowActivity.class.getName(), open.getComponent().getClassName());
        MessagesShowActivity messages = Robolectric.buildActivity(MessagesShowActivity.class, open).setup().get();
        ScrollView scroll = (ScrollView) ((ViewGroup) messages.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("reping: " + SLAVE));
    }

    @Test
    public void pingThreadPingsAndFallsBackToSmsForALostSlave() throws Exception {
        BlockingQueue<String> posts = gcmServer();
        start();
        MainActivity.settings().setSlaveNumbers(SLAVE);
        MainActivity.settings().apply(MainActivity.dogList().getDogList());
        // The client is added directly with a registration id and a stored text. The ping thread
        // then posts PING to it, and the stored text is also sent to the slave's number by SMS.
        GcmUtils.ClientInfoData client = new GcmUtils.ClientInfoData();
        client.gcmRegId = "slave-reg";
        client.smsData = new MainActivity.SMSData();
        client.smsData.number = SLAVE;
        String message = "Rex is http://maps.google.com/maps?q=GEODOG@50.03,14.03&z=13 [from:" + COLLAR + "]";
        client.smsData.message = message;
        GcmUtils.putClientInfoData(SLAVE, client);

        JSONObject ping = nextPost(posts, GcmUtils.PING);
        assertEquals("slave-reg", ping.getJSONArray("registration_ids").getString(0));
        assertEquals(SLAVE + ": " + message, nextSms());
        // a silent slave is pinged again only after the interval
        assertFalse(client.readyToPing());
    }

    @Test
    public void connectivityChangeRepeatsTheLastReping() throws Exception {
        BlockingQueue<String> posts = gcmServer();
        start();
        waitFor(() -> GcmUtils.getRegId() != null);
        JSONObject reping = new JSONObject().put("code", GcmUtils.REPING).put("clientId", SLAVE);
        // A stored reping with the master's id is what the connectivity broadcast must post again.
        GcmUtils.getInstance().saveLastReping(new String[] { "master-reg" }, reping);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        assertEquals(SLAVE, nextPost(posts, GcmUtils.REPING).getJSONObject("data").getString("clientId"));
    }
}
