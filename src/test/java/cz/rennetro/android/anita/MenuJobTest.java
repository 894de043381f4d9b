/*
 * Drives the main toolbar menu and checks what each action visibly does. Collar commands go out as
 * texts to active dogs only, and a text that fails does not hold up the next one. Reading the
 * inbox rebuilds a route from a stubbed SMS provider, and cleaning the map trims a route to its
 * last point. The wake-lock and toolbar items change window flags and layout rules, and swap which
 * item of each pair is visible. Every test calls start() first, then works through helpers of the
 * base class such as menu, nextSms and waitFor.
 */
package cz.rennetro.android.anita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import cz.rennetro.android.anita.data.Dog;
import cz.rennetro.android.sms.SMSSender;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuJobTest extends AppTest {

    @Test
    public void collarCommandsTextEachActiveDog() throws Exception {
        start();
        SlidingTabsFragment.selectTab(MainActivity.PAGE_SETTINGS);
        idle();
        addDog("Rex", "+420600111222");
        // The second dog is deactivated, so each of the four commands below must text only the
        // first dog's number. The counters of 4 checked at the end would catch any extra message
        // sent to the inactive dog.
        addDog("Max", "+420600333444").setActive(false);

        menu(R.id.action_position);
        assertEquals("+420600111222: position", nextSms());
        menu(R.id.action_search_on);
        assertEquals("+420600111222: search=50", nextSms());
        menu(R.id.action_search_off);
        assertEquals("+420600111222: searchoff", nextSms());
        menu(R.id.action_status);
        assertEquals("+420600111222: status", nextSms());

        TextView sent = (TextView) activity.findViewById(R.id.sms_sent);
        TextView succ = (TextView) activity.findViewById(R.id.sms_succ);
        // the sender thread counts a message just after handing it to the radio
        waitFor(() -> "4".equals(sent.getText().toString()) && "4".equals(succ.getText().toString()));
        assertEquals(4, SMSSender.sentCounter());
    }

    @Test
    public void aMessageThatCannotBeSentDoesNotStopTheNextOne() throws Exception {
        start();
        // The first message has no recipient number. The pause lets the sender try it and give up
        // before the second message is queued, and that second message must still come out through
        // nextSms.
        SMSSender.sendSMS(activity, "", "position");
        Thread.sleep(600);
        SMSSender.sendSMS(activity, "+420600111222", "status");
        assertEquals("+420600111222: status", nextSms());
    }

    /**
     * Stands in for the phone's SMS table under the "sms" authority. It ignores the query and
     * always returns the same two collar replies from the dog's number, stamped 1000 and 2000, in
     * that order.
     */
    public static class Inbox extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] { "_id", "thread_id", "address", "person", "date", "body" });
            c.addRow(new Object[] { 1, 1, "+420600111222", null, 1000L, "Rex is http://maps.google.com/maps?q=GEODOG@50.1,14.1&z=13" });
            c.addRow(new Object[] { 2, 1, "+420600111222", null, 2000L, "Rex is http://maps.google.com/maps?q=GEODOG@50.2,14.2&z=13" });
            return c;
        }
    }

    @Test
    public void readSmsReplaysTheInboxIntoTheRoutes() throws Exception {
        // Registered before start() so that the provider already exists when the read-SMS action
        // queries it.
        Robolectric.setupContentProvider(Inbox.class, "sms");
        start();
        gpsFix(50.0, 14.0);
        Dog dog = addDog("Rex", "+420600111222");
        // A live reply stamped 500 puts 49.9,13.9 on the route first. After the replay the route
        // holds just the two inbox points in inbox order, so this earlier point is not among them.
        MainActivity.processSMS(500, "+420600111222", "Rex is http://maps.google.com/maps?q=GEODOG@49.9,13.9&z=13", null);

        menu(R.id.action_read_sms);

        // Polled until the route has exactly two points and the dog no longer reports that SMS
        // reading has started.
        waitFor(() -> dog.getRoute().size() == 2 && !dog.isReadingSMSStarted());
        assertEquals(new LatLng(50.1, 14.1), dog.getRoute().get(0).position);
        assertEquals(new LatLng(50.2, 14.2), dog.getRoute().get(1).position);
    }

    @Test
    public void cleanMapKeepsTheLastPositionOnly() throws Exception {
        start();
        gpsFix(50.0, 14.0);
        Dog dog = addDog("Rex", "+420600111222");
        // The loop appends i to "50.0", which gives latitudes 50.01, 50.02 and 50.03. That makes a
        // three-point route joined by two lines.
        for (int i = 1; i <= 3; i++) {
            receiveSms("+420600111222", "Rex is http://maps.google.com/maps?q=GEODOG@50.0" + i + ",14.0&z=13");
        }
        assertEquals(3, dog.getRoute().size());
        assertEquals(2, dog.getLineCount());

        menu(R.id.action_clean_map);

        // After cleaning, one point and no lines remain, and the point kept is the newest one,
        // 50.03.
        waitFor(() -> dog.getRoute().size() == 1 && dog.getLineCount() == 0);
        assertEquals(new LatLng(50.03, 14.0), dog.getRoute().get(0).position);
    }

    @Test
    public void wakeLockAndToolbarPlaceSwitch() {
        start();
        menu(R.id.action_wake_lock_on);
        // Turning the wake lock on sets FLAG_KEEP_SCREEN_ON on the window and swaps the visible
        // item, so only the matching "off" item can be picked next.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(MainActivity.menu.findItem(R.id.action_wake_lock_off).isVisible());
        assertFalse(MainActivity.menu.findItem(R.id.action_wake_lock_on).isVisible());
        menu(R.id.action_wake_lock_off);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Putting the toolbar on top adds ALIGN_PARENT_TOP to the wrapper's layout params, and the
        // "on bottom" item becomes the visible one of the pair.
        menu(R.id.action_toolbar_on_top);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.findViewById(R.id.toolbar_layout_wrapper).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertTrue(MainActivity.menu.findItem(R.id.action_toolbar_on_bottom).isVisible());
        assertFalse(MainActivity.menu.findItem(R.id.action_toolbar_on_top).isVisible());
    }
}
