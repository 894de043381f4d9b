/*
 * Base for the app's Robolectric tests. Before each test it clears the static state that
 * MainActivity and its helpers keep, then it lets subclasses start the activity through its
 * lifecycle. Helpers act as the user, the GPS, the SMS radio and a GCM server would. Helpers that
 * simulate input end by running the main looper's queued work, so their effects are visible to the
 * next assertion. waitFor and nextPost keep idling while they poll for work finished on other
 * threads.
 */
package cz.rennetro.android.anita;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;

import cz.rennetro.android.anita.data.Dog;
import cz.rennetro.android.gcm.GcmUtils;
import cz.rennetro.android.sms.SMSSender;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Runs MainActivity as a fresh process would: the app keeps its state in statics, which
 * Robolectric keeps from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshProcess() throws Exception {
        // Each test starts from nulls and defaults as a new process would, so a dog, setting or
        // link left by an earlier test cannot leak into the next one.
        MainActivity.dogList = null;
        MainActivity.settings = null;
        MainActivity.isMySlave = null;
        MainActivity.btx = null;
        MainActivity.location = null;
        MainActivity.currentPositionMarker = null;
        MainActivity.lastValidSMS = null;
        MainActivity.autoCompass = null;
        MainActivity.toffCompass = null;
        MainActivity.noCompassDialogShown = null;
        MainActivity.animRunning = null;
        MainActivity.mapLoaded = false;
        MainActivity.compassTime = -1;
        MainActivity.wakeLockOn = false;
        MainActivity.sliderShown = false;
        // setStatic reaches the field by name even when it is not accessible from this package. A
        // renamed field makes it throw NoSuchFieldException.
        setStatic(SlidingTabsContentFragment.class, "lastSelectedViewIndex", -1);
        setStatic(SlidingTabsContentFragment.class, "selectedDogIndex", 0);
        setStatic(SMSSender.class, "sendNextMsg", true);
        SMSSender.resetCounters();
        setStatic(GcmUtils.class, "clientInfo", null);
        setStatic(GcmUtils.class, "regId", null);
        setStatic(GcmUtils.class, "gcm", null);
        setStatic(GcmUtils.class, "playServicesChecked", false);
        AppActivity.app_mode = null;
    }

    @After
    public void stopActivity() {
        // controller stays null in tests that never call start. The check skips an activity that
        // the test has already destroyed.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    public static cz.rennetro.android.bt.BluetoothExchanger btx() {
        return MainActivity.btx;
    }

    /** Clicks a toolbar menu item as the user does. */
    public static void menu(int id) {
        MainActivity.toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Clicks the positive button of the dialog shown last. */
    public static void confirm() {
        // Handles both the framework and the support-library AlertDialog. Any other dialog type
        // fails the cast.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        idle();
    }

    /** A GCM server on this machine's loopback: the bodies posted to it. */
    static final BlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
    /**
     * Started on first use and kept in this static for the rest of the test JVM. Later calls only
     * empty the queue, so bodies from an earlier test are not seen.
     */
    static HttpServer server;

    public static BlockingQueue<String> gcmServer() throws Exception {
        bodies.clear();
        if (server != null) {
            return bodies;
        }
        // Port 0 lets the system choose a free port. The actual port is read back into the
        // gcm.send.url property below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(readAll(exchange.getRequestBody()), "UTF-8"));
            // The length 2 matches the two bytes of the empty JSON object written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        System.setProperty("gcm.send.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/gcm/send");
        return bodies;
    }

    /** The next body posted with the given code, within 20 s. */
    public static JSONObject nextPost(BlockingQueue<String> bodies, int code) throws Exception {
        // Polls in 50 ms steps for up to 20 s and runs the main looper between polls, so callbacks
        // that lead to posts can run. Bodies with another data.code are consumed and dropped:
        // while waiting for code 2, a post with code 1 is lost.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            String body = bodies.poll(50, TimeUnit.MILLISECONDS);
            idle();
            if (body != null && new JSONObject(body).getJSONObject("data").getInt("code") == code) {
                return new JSONObject(body);
            }
        }
        throw new AssertionError("nothing posted with code " + code);
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops at end of stream, when read returns -1.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public MainActivity start() {
        // setup drives the activity through create, start, resume and visible, so its layout
        // exists when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, 40 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        // Checks the condition before each 20 ms sleep and runs queued main-thread work every
        // round. The test fails after 40 s.
        long end = System.currentTimeMillis() + 40000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(20);
        }
        idle();
    }

    public Dog addDog(String name, String number) {
        Dog dog = new Dog(activity, name, number);
        // Goes straight to the live list, then rebuilds the SMS layer's listen and forward numbers
        // from the list that now holds this dog.
        MainActivity.dogList().getDogList().add(dog);
        MainActivity.settings().apply(MainActivity.dogList().getDogList());
        return dog;
    }

    /** The phone's GPS reports a fix. */
    public static void gpsFix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Delivered through the shadow LocationManager to the app's location listeners, then idled
        // so their work runs.
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    /** The next SMS the app sends, as "number: text"; the radio then reports it sent. */
    public static String nextSms() throws Exception {
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Waits until a multipart send is recorded, then clears it so the next call waits for a
        // new one. It fires the last sent-intent with RESULT_OK as the radio would, and the parts
        // are joined to give the full text.
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams p = sms.getLastSentMultipartTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        p.getSentIntents().get(p.getSentIntents().size() - 1).send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, new Intent());
        idle();
        return p.getDestinationAddress() + ": " + String.join("", p.getParts());
    }

    /** An SMS arriving from a number, as the phone broadcasts it. */
    public static void receiveSms(String from, String text) {
        // Built as the platform's SMS_RECEIVED broadcast carrying one 3GPP PDU, so the app's
        // receiver decodes it as it would a real message.
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] { pdu(from, text) });
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /** A GSM SMS-DELIVER PDU in the 7-bit alphabet. */
    static byte[] pdu(String from, String text) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(0);          // no SMSC
        out.write(0x04);       // SMS-DELIVER
        // The address length counts digits, not bytes. 0x91 marks an international number written
        // with a plus sign, 0x81 an unknown type. Digits go two per byte, low nibble first, and an
        // odd count is padded with F: 420600111222 becomes 24 60 00 11 21 22.
        String digits = from.replace("+", "");
        out.write(digits.length());
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < d.length(); i += 2) {
            out.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        }
        out.write(0);          // PID
        out.write(0);          // 7-bit alphabet
        byte[] scts = { 0x62, 0x21, 0x71, 0x01, 0, 0, 0 };
        out.write(scts, 0, 7);
        // User-data length is in septets, one per character.
        out.write(text.length());
        // Packs 7-bit characters end to end, low bits first. For "hi", h 0x68 fills bits 0-6; i
        // 0x69 shifted by 7 gives acc 0x34E8, byte E8 is written, and 0x34 remains for the final
        // partial byte. Only @ is mapped to its GSM code 0. Other characters are written as their
        // own code, which matches for ASCII letters and digits.
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c == '@' ? 0 : c) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            out.write(acc & 0xFF);
        }
        return out.toByteArray();
    }
}
