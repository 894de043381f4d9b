/*
 * Drives the four tabs as a user would: tab strip and pager sync, the dog list and its row text,
 * the dog-detail form with its limits, persistence and delete confirmation, the history list's geo
 * intent, and the settings page. On the settings page, a stubbed contacts provider supplies a
 * picked number, saving texts each slave, and switching mode clears forwarding. The page helper
 * selects a tab and idles before any of its views are touched.
 */
package cz.rennetro.android.anita;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.rennetro.android.anita.data.Dog;
import cz.rennetro.android.anita.data.DogList;
import cz.rennetro.android.gcm.GcmUtils;
import cz.rennetro.android.sms.SMSBase;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TabsJobTest extends AppTest {

    ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.viewpager);
    }

    /**
     * Selects the tab and drains the looper first, then returns that page's view.
     */
    View page(int index) {
        SlidingTabsFragment.selectTab(index);
        idle();
        return SlidingTabsFragment.getView(index);
    }

    static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    @Test
    public void tabsFollowTapsAndThePager() {
        start();
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals("History", ((TextView) strip.getChildAt(2)).getText().toString());
        // Tapping a tab moves the pager. selectTab moves the highlight in the strip, and only the
        // selected tab is marked.
        strip.getChildAt(2).performClick();
        idle();
        assertEquals(2, pager().getCurrentItem());
        SlidingTabsFragment.selectTab(3);
        idle();
        assertTrue(strip.getChildAt(3).isSelected());
        assertTrue(!strip.getChildAt(2).isSelected());
    }

    @Test
    public void dogListShowsEachDogAndOpensItsPages() {
        start();
        // With no dogs yet the new-dog prompt is shown, and tapping it opens page 1, the dog
        // detail.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_dog_layout).getVisibility());
        activity.findViewById(R.id.new_dog).performClick();
        idle();
        assertEquals(1, pager().getCurrentItem());

        gpsFix(50.0, 14.0);
        addDog("Rex", "+420600111222");
        MainActivity.processSMS(1000, "+420600111222", "Rex is http://maps.google.com/maps?q=GEODOG@50.01,14.0&z=13", null);
        View list = page(MainActivity.PAGE_DOG_LIST);
        ListView dogs = (ListView) list.findViewById(R.id.dog_list);
        View row = dogs.getAdapter().getView(0, null, dogs);
        // The row shows name, distance and bearing from the GPS fix. From 50.0,14.0 to 50.01,14.0
        // is 0.01° of latitude, about 1112 m, which shows as 1,11km, and the target is due north,
        // so 0° N.
        assertEquals("Rex : 1,11km, 0° N", ((TextView) row.findViewById(R.id.dog_name)).getText().toString());

        // A short tap opens the detail page and hides the map layout. The list page is reselected
        // before the long tap, which opens history (page 2).
        dogs.performItemClick(row, 0, 0);
        idle();
        assertEquals(1, pager().getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.map_layout).getVisibility());
        page(MainActivity.PAGE_DOG_LIST);
        dogs.getOnItemLongClickListener().onItemLongClick(dogs, row, 0, 0);
        idle();
        assertEquals(2, pager().getCurrentItem());
    }

    @Test
    public void dogDetailAddsSavesAndDeletesADog() throws Exception {
        start();
        View detail = page(MainActivity.PAGE_DOG_DETAIL);
        type(detail, R.id.dog_name, "Rex");
        type(detail, R.id.geodog_number, "+420600111222");
        type(detail, R.id.search_radius, "80");
        type(detail, R.id.max_steps, "20");
        // The show count of 30 is above the maximum of 20, and the saved dog keeps 20, so the
        // shown count is capped by the maximum.
        type(detail, R.id.show_steps, "30");
        // One press of the colour button gives hue 1.
        detail.findViewById(R.id.dog_color_inc).performClick();
        detail.findViewById(R.id.save).performClick();
        idle();

        Dog dog = MainActivity.dogList().findDogByNumber("+420600111222");
        assertEquals("Rex", dog.getDogName());
        assertEquals(80, dog.getSearchRadius());
        assertEquals(20, dog.getMaxPositions());
        assertEquals(20, dog.getShowPositions());
        assertEquals(1f, dog.getHueColor(), 0f);
        // Saving adds the dog's number to the numbers the SMS layer listens to.
        assertArrayEquals(new String[] { "+420600111222" }, SMSBase.getListenNumbers());
        // A separate DogList loaded from the preferences proves the dog was written to storage,
        // not only kept in memory.
        DogList saved = new DogList(activity);
        saved.load(activity.getPrefSet());
        assertEquals("Rex", saved.getDogList().get(0).getDogName());

        assertEquals(View.VISIBLE, detail.findViewById(R.id.dog_active).getVisibility());
        detail.findViewById(R.id.turn_eco).performClick();
        // The eco button texts "ecoon" to the dog's collar.
        assertEquals("+420600111222: ecoon", nextSms());

        detail.findViewById(R.id.delete).performClick();
        idle();
        // Delete only asks first; the list is empty only after confirm() accepts.
        confirm();
        assertTrue(MainActivity.dogList().getDogList().isEmpty());
    }

    @Test
    public void dogDetailClampsItsNumbers() {
        start();
        View detail = page(MainActivity.PAGE_DOG_DETAIL);
        // 25000 is cut to the maximum of 1000, 0 is raised to 1, and "x", which is not a number,
        // also ends up as 1. Saving creates a dog even with no name or number entered.
        type(detail, R.id.search_radius, "25000");
        type(detail, R.id.max_steps, "0");
        type(detail, R.id.show_steps, "x");
        detail.findViewById(R.id.save).performClick();
        idle();
        Dog dog = MainActivity.dogList().getDogList().get(0);
        assertEquals(1000, dog.getSearchRadius());
        assertEquals(1, dog.getMaxPositions());
        assertEquals(1, dog.getShowPositions());
    }

    @Test
    public void historyListsTheRouteAndOpensAPosition() {
        start();
        gpsFix(50.0, 14.0);
        addDog("Rex", "+420600111222");
        receiveSms("+420600111222", "Rex is http://maps.google.com/maps?q=GEODOG@50.01,14.0&z=13");
        receiveSms("+420600111222", "Rex is http://maps.google.com/maps?q=GEODOG@50.02,14.0&z=13");

        View history = page(MainActivity.PAGE_DOG_HISTORY);
        ListView positions = (ListView) history.findViewById(R.id.position_list);
        // One row per route point. Row 0 is the older point at 50.01, and 0.01° gives 36", so it
        // shows 50°0'36"N.
        assertEquals(2, positions.getAdapter().getCount());
        View row = positions.getAdapter().getView(0, null, positions);
        assertEquals("50°0'36\"N", ((TextView) row.findViewById(R.id.pos_lat)).getText().toString());

        positions.performItemClick(row, 0, 0);
        Intent geo = shadowOf(activity).getNextStartedActivity();
        // The tapped point opens a geo URI with its coordinates and a label starting with the
        // dog's name.
        assertTrue(geo.getData().toString().startsWith("geo:0,0?q=50.01,14.0 (Rex, "));
    }

    /**
     * Answers every query with the same single contact row of display name and number, whatever
     * the URI.
     */
    public static class Contacts extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER });
            c.addRow(new Object[] { "Eva", "+420700555666" });
            return c;
        }
    }

    @Test
    public void settingsSaveTextsTheSlavesAndAPickedContactIsAppended() throws Exception {
        // Registered before start() so the contact lookup after the pick finds it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        start();
        // The texts checked below contain the registration id, so it has to exist first.
        waitFor(() -> GcmUtils.getRegId() != null && GcmUtils.getRegId().length() > 0);
        View settings = page(MainActivity.PAGE_SETTINGS);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_master).getVisibility());
        type(settings, R.id.numbers_slave, "+420700333444");
        activity.onActivityResult(MainActivity.REQUEST_SELECT_CONTACT_SLAVE, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        idle();
        // The picked contact's number is appended after the typed one, with a comma and a newline.
        assertEquals("+420700333444,\n+420700555666", ((EditText) settings.findViewById(R.id.numbers_slave)).getText().toString());

        settings.findViewById(R.id.save).performClick();
        idle();
        assertArrayEquals(new String[] { "+420700333444", "+420700555666" }, MainActivity.settings().getSlaveNumbers());
        assertArrayEquals(new String[] { "+420700333444", "+420700555666" }, SMSBase.getForwardNumbers());
        // The two texts are compared as a set, so the check does not depend on which slave is
        // texted first. Each text carries that slave's own number and the master's registration
        // id.
        Set<String> sent = new TreeSet<String>(Arrays.asList(nextSms(), nextSms()));
        assertEquals(new TreeSet<String>(Arrays.asList("+420700333444: ID=+420700333444,MGCM=" + GcmUtils.getRegId(),
                "+420700555666: ID=+420700555666,MGCM=" + GcmUtils.getRegId())), sent);

        // After switching to slave mode and saving, master is off and there are no forward numbers
        // left.
        settings.findViewById(R.id.toggle_mode).performClick();
        idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_slave).getVisibility());
        settings.findViewById(R.id.save).performClick();
        idle();
        assertTrue(!MainActivity.settings().isMaster());
        assertEquals(0, SMSBase.getForwardNumbers().length);
    }
}
