/*
 * Checks the Bluetooth link between two phones. As master, the app asks for Bluetooth to be
 * enabled, listens, accepts a shadow device, writes each position as one JSON line, and hides its
 * status when stopped. As slave, it connects to the only bonded device, and a JSON line fed into
 * the socket creates the dog with its position. Private sockets are reached by reflection, and
 * progress is tracked by polling the service state.
 */
package cz.rennetro.android.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import cz.rennetro.android.anita.AppTest;
import cz.rennetro.android.anita.MainActivity;
import cz.rennetro.android.anita.R;
import cz.rennetro.android.anita.data.Dog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class BluetoothJobTest extends AppTest {

    static final String COLLAR = "+420600111222";

    /**
     * Reads a private field by reflection. getDeclaredField searches only the object's runtime
     * class, not its superclasses, and the value is cast unchecked to whatever type the caller
     * assigns it to.
     */
    static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        T value = (T) f.get(o);
        return value;
    }

    /**
     * Returns -1 while there is no Bluetooth object yet, otherwise the service's own state number.
     * The tests wait for 1 after starting and for 3 after a connection.
     */
    static int state() {
        return btx() == null ? -1 : btx().getBTService().getState();
    }

    @Test
    public void masterListensAndSendsThePositionsOnceConnected() throws Exception {
        start();
        gpsFix(50.0, 14.0);
        Dog dog = addDog("Rex", COLLAR);
        receiveSms(COLLAR, "Rex is http://maps.google.com/maps?q=GEODOG@50.01,14.01&z=13");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts disabled, so starting the server must first launch the enable request.
        // The test then enables the adapter and answers RESULT_OK.
        shadowOf(adapter).setEnabled(false);

        menu(R.id.action_bts_start);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        waitFor(() -> state() == 1);

        // The listening server socket is taken from the service so a shadow remote device can
        // connect to it.
        BluetoothServerSocket server = field(btx().getBTService(), "serverSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
        waitFor(() -> state() == 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.statBT).getVisibility());
        // The master writes one JSON object per line. The first holds the collar number, the dog's
        // current timestamp and the last reply text.
        BufferedReader sent = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink(), "UTF-8"));
        JSONObject first = new JSONObject(sent.readLine());
        assertEquals(COLLAR, first.getString(MainActivity.BT_ONUM));
        assertEquals(dog.getTimestamp(), first.getLong(MainActivity.BT_TIME));
        assertTrue(first.getString(MainActivity.BT_MESS).contains("GEODOG@50.01,14.01&"));

        // A reply arriving while connected is written at once as the next line.
        receiveSms(COLLAR, "Rex is http://maps.google.com/maps?q=GEODOG@50.02,14.02&z=13");
        assertTrue(new JSONObject(sent.readLine()).getString(MainActivity.BT_MESS).contains("GEODOG@50.02,14.02&"));

        menu(R.id.action_bts_stop);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.statBT).getVisibility());
    }

    @Test
    public void slaveConnectsToThePairedMasterAndTakesItsPositions() throws Exception {
        start();
        MainActivity.settings().setMaster(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice master = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The one bonded device is the master the slave connects to.
        shadowOf(adapter).setBondedDevices(Collections.singleton(master));

        menu(R.id.action_btc_start);
        waitFor(() -> state() == 3);
        BluetoothSocket socket = field(btx().getBTService(), "socket");
        JSONObject message = new JSONObject().put(MainActivity.BT_TIME, 7000).put(MainActivity.BT_ONUM, COLLAR)
                .put(MainActivity.BT_MESS, "Rex is http://maps.google.com/maps?q=GEODOG@50.03,14.03&z=13");
        // The message goes in as one UTF-8 line ended by "\n" and is flushed. No dog exists before
        // this, so the wait ends when the slave has created it from the message.
        shadowOf(socket).getInputStreamFeeder().write((message + "\n").getBytes("UTF-8"));
        shadowOf(socket).getInputStreamFeeder().flush();

        waitFor(() -> MainActivity.dogList().findDogByNumber(COLLAR) != null);
        Dog dog = MainActivity.dogList().findDogByNumber(COLLAR);
        assertEquals("Rex", dog.getDogName());
        assertEquals(new LatLng(50.03, 14.03), dog.getLatLng());

        // done() shuts the service down, and after idling the state is back to 0.
        btx().done();
        idle();
        assertEquals(0, state());
    }
}
