/*
 * Runs the main screen, which splits the window between a map and a tabbed pager and keeps almost
 * all shared state in static fields, so the static handlers and helpers can reach the current map,
 * views and dog list. onCreate builds the fragments, sensors, toolbar menu and buttons, and
 * onResume restores saved heights and map type, gets the map and loads dogs and settings. Messages
 * from SMS, GCM and Bluetooth arrive through static Handler instances and pass to processSMS,
 * which updates a Dog and then calls locationChangedStatic. That method redraws markers and may
 * queue a camera change in a CUContainer. An AnimateThread waits for the map to load and for no
 * other camera change to be running, then posts it to MapAnimateHandler, with animRunning as the
 * lock-guarded flag between them.
 */
package cz.rennetro.android.anita;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import cz.rennetro.android.anita.data.Dog;
import cz.rennetro.android.anita.data.DogList;
import cz.rennetro.android.anita.data.Settings;
import cz.rennetro.android.bt.BluetoothExchanger;
import cz.rennetro.android.gcm.GcmUtils;
import cz.rennetro.android.sms.SMSBase;
import cz.rennetro.android.sms.SMSListener;
import cz.rennetro.android.sms.SMSReader;
import cz.rennetro.android.sms.SMSSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are static so the static methods below work without an instance; onCreate reassigns
 * context and activity on each creation, and onDestroy clears activity, which AnimateThread checks
 * before posting.
 */
public class MainActivity extends AppActivity {
  /**
   * True from onCreate until onDestroy; read through isAlive().
   */
  static boolean isAlive = false;

  protected static DogList dogList;
  protected static Settings settings;

  /**
   * Filled through the overridden setters further down; onCreate clears all of them before
   * setContentView, so values from an earlier activity instance are never reused.
   */
  protected static View mainLayout = null;
  protected static View mapLayout = null;
  protected static View pagerLayout = null;
  protected static View sliderLayout = null;
  protected static View dividerLayout = null;

  protected static View itemOne = null;
  protected static View itemTwo = null;
  protected static View itemThree = null;
  protected static View statBT = null;

  /**
   * Lower limits in pixels for the map and pager heights when orientationChanged splits the main
   * height between them.
   */
  public static final int MIN_MAP_LAYOUT_HEIGHT = 128;
  public static final int MIN_PAGER_LAYOUT_HEIGHT = 16;

  /**
   * Last applied heights. onPause saves them and onResume reads them back; a zero heightMain or
   * heightPager means no ratio is known yet and the measured height is taken.
   */
  static int heightMain = 0;
  static int heightMap = 0;
  static int heightPager = 0;

  // jen hodnoty!!!
  public static final Integer PAGE_CURRENT = null;
  /**
   * Pager page indices; PAGE_CURRENT above is null and is the value this class passes to
   * SlidingTabsContentFragment.updateView.
   */
  public static final Integer PAGE_DOG_LIST = 0;
  public static final Integer PAGE_DOG_DETAIL = 1;
  public static final Integer PAGE_DOG_HISTORY = 2;
  public static final Integer PAGE_SETTINGS = 3;

  /**
   * Last position reported by the map's my-location listener; locationChangedStatic reads it
   * through getLocation and does nothing with the map while it is null.
   */
  protected static Location location = null;
  protected static Marker currentPositionMarker = null;

  /**
   * The single Bluetooth link, or null when none is running; the start and restart menu items call
   * done() on the old one before replacing it, and updateMenuItems uses the null check to show
   * start or restart and stop.
   */
  static BluetoothExchanger btx;
  static OrientationEventListener oel;
  /**
   * Set by the restart menu item before finish(); onDestroy then schedules a relaunch and ends the
   * process.
   */
  static boolean restart;

  /**
   * Copies the three axes of each accelerometer or magnetometer reading into gravs or geoMags and
   * recomputes the heading, unless compassUpdate has cleared ccu while it runs.
   */
  @SuppressWarnings("unused")
  private final SensorEventListener sensorListener = new SensorEventListener()
  {
    @Override
    public synchronized void onSensorChanged(SensorEvent event)
    {
      switch (event.sensor.getType())
      {
        case (Sensor.TYPE_ACCELEROMETER):
        {
          for (int i=0; i<3; i++)
          {
            gravs[i] = event.values[i];
          }
          if (ccu)
          {
            compassUpdate();
          }
          break;
        }
        case (Sensor.TYPE_MAGNETIC_FIELD):
        {
          for (int i=0; i<3; i++)
          {
            geoMags[i] = event.values[i];
          }
          if (ccu)
          {
            compassUpdate();
          }
          break;
        }
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
  };

  /**
   * Sensor and heading state. compass holds the heading in whole degrees from 0 to 359, and
   * compassTime is when it last changed, which locationChangedStatic uses to detect a device
   * without a working compass.
   */
  protected static Sensor sensorAcc;
  protected static Sensor sensorMag;
  protected static float[] gravs = new float[3];
  protected static float[] geoMags = new float[3];
  protected static float[] orientation = new float[3];
  protected static float[] rotationMatrix = new float[9];
  protected static float compass = 0;
  protected static float lastCompass = 0;
  /**
   * Number of quarter turns subtracted from the heading in compassUpdate; for example, 1 turns a
   * raw 100 into 10.
   */
  protected static float compassCorrection = 0;
  protected static long compassTime = -1;
  /**
   * Cleared at the start of compassUpdate and set again at its end, so sensor events that arrive
   * meanwhile only store values and do not start a second computation.
   */
  protected static boolean ccu = true;
  /**
   * autoCompass turns the camera to the heading and is toggled by itemTwo. toffCompass is set when
   * auto compass is switched off and lets centring go on with bearing 0 until the map has stayed
   * unrotated for 2.5 s after toffTime.
   */
  protected static Boolean autoCompass;
  protected static Boolean toffCompass;
  protected static long toffTime = 0;

  protected static SensorManager sensorManager = null;

  protected static GoogleMap map = null;
  protected static SupportMapFragment supportMapFragment = null;

  /**
   * Order of map types cycled by itemThree; mapIndex points into it, defaults to 1 (normal) and is
   * persisted as MAIN_MIDX.
   */
  protected static final int[] MAP_TYPES = new int[] {
    GoogleMap.MAP_TYPE_NONE,
    GoogleMap.MAP_TYPE_NORMAL,
    GoogleMap.MAP_TYPE_SATELLITE,
    GoogleMap.MAP_TYPE_HYBRID,
    GoogleMap.MAP_TYPE_TERRAIN
  };
  protected static int mapIndex = 1;

  // flag pro spolehlivost - je mapa "loaded ?"
  protected static boolean mapLoaded = false;
  public static LatLngBounds polygonBounds1 = null;
  public static LatLngBounds polygonBounds2 = null;
  public static PolygonOptions polygonOptions1 = null;
  public static PolygonOptions polygonOptions2 = null;
  public static Polygon currPolygon1 = null;
  public static Polygon currPolygon2 = null;
  public static List<Marker> polygonMarkerList = null;
  public static PolyBoundsFactory pbf = null;
  /**
   * boundsSend is set once a fit-all camera request is queued, and boundsFinished once that
   * animation completes; onCreate, the back dialog and the my-location button reset both so a new
   * fit is made.
   */
  protected static Boolean boundsFinished;
  protected static Boolean boundsSend;
  /**
   * True while a camera change is queued or running. It is set only under the MainActivity.class
   * lock in AnimateThread and cleared by MapAnimateHandler or cc, so at most one change is in
   * flight.
   */
  protected static volatile Boolean animRunning;
  /**
   * Keeps the no-compass dialog from opening again until its OK button is pressed.
   */
  protected static Boolean noCompassDialogShown;
  protected static boolean resumed = false;
  protected static boolean canDrawDogs = false;
  /**
   * Last message that carried a position, keyed by sender number; a later entry for the same
   * number replaces the earlier one, and SMSReadHandler forwards these to the forward numbers.
   */
  protected static Hashtable<String,String> lastValidSMS;
  protected static boolean sliderShown;
  protected static GeodogSimulator gdsim = null;
  /**
   * Lazily computed by isMySlave(); null until settings exist.
   */
  protected static Boolean isMySlave = null;
  /**
   * Running count stamped into each CUContainer.cnt when a camera request is created.
   */
  static int mcc = 0;

  static String masterGcmKey = null;
  static String myPhoneNumber = null;

  /**
   * Values of Message.what for GcmUtilHandler; GCM_ACTION_GOT_KEY is handed to the GcmUtils
   * constructor and has no case in that handler.
   */
  public static final int GCM_ACTION_UPDATE = 0;
  public static final int GCM_ACTION_GOT_KEY = 1;
  public static final int GCM_ACTION_GOT_SMS = 2;
  public static final int GCM_ACTION_LOST_GCM = 3;

  /**
   * Request codes for picking a contact; onActivityResult passes them on to
   * SlidingTabsContentFragment.addNewNumber with the chosen number.
   */
  public static final int REQUEST_SELECT_CONTACT_MASTER = 101;
  public static final int REQUEST_SELECT_CONTACT_SLAVE = 102;

  /**
   * Keys of the JSON object sent over Bluetooth: message time, originating number and message
   * text.
   */
  public static final String BT_TIME = "time";
  public static final String BT_ONUM = "onum";
  public static final String BT_MESS = "mess";

  static Context context = null;
  public static Context getContext()
  {
    return context;
  }

  static MainActivity activity = null;

  /**
   * Computed once, on the first call after settings are loaded: true only when the master numbers
   * contain the fixed number below. While settings are null the cached value stays null and a
   * later call computes it.
   */
  public static boolean isMySlave()
  {
    if (isMySlave == null && settings() != null)
    {
      isMySlave = false;
      if (settings().getMasterNumbers() != null && Arrays.asList(settings().getMasterNumbers()).contains("+420700000000"))
      {
        isMySlave = true;
      }
    }
    return isMySlave;
  }

  public static void enableTestMode(boolean enabled)
  {
  }

  public static MainActivity getActivity()
  {
    return activity;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // context and activity are set first because PositionStringUtil.init and the static helpers
    // used later rely on them.
    super.onCreate(savedInstanceState);
    canDrawDogs = false;
    context = activity = this;
    isAlive = true;
    PositionStringUtil.init(this);

    if (tst_mode.equals(app_mode))
    {
    }

    // Layout references from any earlier instance are dropped before the new content view is
    // inflated.
    setMainLayout(null);
    setMapLayout(null);
    setPagerLayout(null);
    setSliderLayout(null);
    setDividerLayout(null);
    setTabsCoverLayout(null);
    setContentView(getLayoutResource());
    // uprava ViewPageru
    if (savedInstanceState == null)
    {
      // On a fresh start the tabs fragment is created here; after a recreation the fragment
      // manager restores the existing one, so it is not added twice.
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      SlidingTabsFragment fragment = new SlidingTabsFragment();
      transaction.replace(R.id.content_fragment, fragment);
      transaction.commit();
      SlidingTabsFragment.setSliderColors(
        getResources().getColor(R.color.slider_background),
        getResources().getColor(R.color.slider_background_pressed)
      );
    }

    // The bounds flags are reset on every creation so the first location fix fits the camera
    // again, while the Boolean flags that are already set keep their values across recreations.
    boundsFinished = false;
    boundsSend = false;
    if (animRunning == null)
    {
      animRunning = false;
    }
    if (autoCompass == null)
    {
      autoCompass = false;
    }
    if (toffCompass == null)
    {
      toffCompass = false;
    }
    if (noCompassDialogShown == null)
    {
      noCompassDialogShown = false;
    }
    // Default accelerometer and magnetometer; they are registered in onResume and unregistered in
    // onPause.
    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    sensorAcc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    sensorMag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    // Clearing map makes setUpMapIfNeeded take the map from the new fragment added just below.
    map = null;
    supportMapFragment = SupportMapFragment.newInstance();
    // udela z mapy fragment
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.add(R.id.map, supportMapFragment);
    transaction.commit();

    gdsim = new GeodogSimulator(this);

    // Any device rotation re-runs orientationChanged, which splits the main height again using the
    // saved ratio.
    oel = new OrientationEventListener(this)
    {
      @Override
      public void onOrientationChanged(int orientation)
      {
        orientationChanged();
      }
    };

    initToolbar();

    // Returns true for each handled menu id and false otherwise, so unknown items fall through to
    // default handling.
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
    {
      @Override
      public boolean onMenuItemClick(MenuItem item)
      {
        boolean ret = true;
        int id = item.getItemId();
        // Expand and collapse both toggle the tabs cover layout and then redraw the current page.
        if (id == getMenuExpandResId())
        {
          slidingTabsCoverLayoutToggle();
          SlidingTabsContentFragment.updateView(PAGE_CURRENT);
        }
        else if (id == getMenuCollapseResId())
        {
          slidingTabsCoverLayoutToggle();
          SlidingTabsContentFragment.updateView(PAGE_CURRENT);
        }
        else if (id == R.id.action_up_down)
        {
          sliderShown = !sliderShown;
          generalLayoutShow();
        }
        else if (id == R.id.action_position)
        {
          // A request is sent to every dog and each dog is stored back into the list; unlike
          // search on and off, this branch does not save the list.
          for (Dog dog : dogList().getDogList())
          {
            dog.sendPositionRequest();
            dogList.update(dog);
          }
        }
        else if (id == R.id.action_search_on)
        {
          for (Dog dog : dogList().getDogList())
          {
            dog.sendSearchOnRequest();
            dogList.update(dog);
          }
          dogList.save(prefSet);
        }
        else if (id == R.id.action_search_off)
        {
          for (Dog dog : dogList().getDogList())
          {
            dog.sendSearchOffRequest();
            dogList.update(dog);
          }
          dogList.save(prefSet);
        }
        else if (id == R.id.action_status)
        {
          for (Dog dog : dogList().getDogList())
          {
            dog.sendStatusRequest();
            dogList.update(dog);
          }
        }
        else if (id == R.id.action_clean_map)
        {
          // The index is used so the matching pager row can be notified after each dog's route is
          // cleared.
          for (int i=0; i < dogList().getDogList().size(); i++)
          {
            dogList().getDogList().get(i).cleanRoute();
            SlidingTabsContentFragment.notifyDogChanged(i);
          }
        }
        else if (id == R.id.action_read_sms)
        {
          SMSReader.readSMS(context,dogList);
        }
        else if (id == R.id.action_wake_lock_on)
        {
          // wakeLockOn guards against adding or clearing the keep-screen-on flag twice and drives
          // which of the two menu items is visible.
          if (!wakeLockOn)
          {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            wakeLockOn = true;
            updateMenuItems();
          }
        }
        else if (id == R.id.action_wake_lock_off)
        {
          if (wakeLockOn)
          {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            wakeLockOn = false;
            updateMenuItems();
          }
        }
        else if (id == R.id.action_toolbar_on_top)
        {
          // Toolbar position changes only when it differs, then updateToolbar reapplies the layout
          // rules and menu.
          if (toolbarOnBottom)
          {
            toolbarOnBottom = false;
            updateToolbar();
          }
        }
        else if (id == R.id.action_toolbar_on_bottom)
        {
          if (!toolbarOnBottom)
          {
            toolbarOnBottom = true;
            updateToolbar();
          }
        }
        // vypne i slaveBT i masterBT
        else if (id == R.id.action_bts_start || id == R.id.action_btc_start || id == R.id.action_bts_restart || id == R.id.action_btc_restart)
        {
          // Any running exchanger is shut down before a new one is made; prepare receives the
          // master flag, so the same items serve both master and slave roles.
          if (btx != null)
          {
            btx.done();
            btx = null;
          }
          btx = new BluetoothExchanger();
          btx.prepare(activity, settings.isMaster());
          updateMenuItems();
        }
        // vypne i slaveBT i masterBT
        else if (id == R.id.action_bts_stop || id == R.id.action_btc_stop)
        {
          if (btx != null)
          {
            btx.done();
            btx = null;
          }
          updateMenuItems();
        }
        else if (id == R.id.action_restart)
        {
          // finish() leads to onDestroy, which sees restart and relaunches the app.
          restart = true;
          finish();
        }
        else
        {
          ret = false;
        }
        return ret;
      }
    });

    itemOne = findViewById(R.id.itemOne);
    itemTwo = findViewById(R.id.itemTwo);
    itemThree = findViewById(R.id.itemThree);
    statBT = findViewById(R.id.statBT);

    // Cycles showMode through 0 to SHOW_MODE_MODULO - 1 and re-applies visibility.
    itemOne.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        showMode = (showMode + 1) % SHOW_MODE_MODULO;
        generalLayoutShow();
      }
    });
    // Switching auto compass off sets toffCompass and stamps toffTime, so the camera is still
    // centred with bearing 0 until the map stops being rotated.
    itemTwo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        autoCompass = !autoCompass;
        v.setSelected(autoCompass);
        toffCompass = !autoCompass;
        if (toffCompass)
        {
          toffTime = System.currentTimeMillis();
        }
      }
    });
    // Steps through MAP_TYPES with wrap-around: from index 4 (terrain) the next index is 0 (none).
    itemThree.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (map != null)
        {
          mapIndex = (mapIndex + 1) % MAP_TYPES.length;
          map.setMapType(MAP_TYPES[mapIndex]);
          showMapTypeToast();
        }
      }
    });

    // GCM results come back as messages to gcmUtilHandler.
    gcmUtils = new GcmUtils(this, gcmUtilHandler, MainActivity.GCM_ACTION_GOT_KEY);

    enableTestMode(true);
    SMSListener.disableGeodogSMSProcessing(false);

    // Settings are loaded only once per process because the field is static; onResume repeats the
    // check.
    if (settings == null)
    {
      settings = new Settings();
      settings.load(prefSet);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // View mode, map type and the three heights are restored from the values written in onPause.
    showMode = prefSet.getInt("MAIN_SMOD", SHOW_MODE_BOTH);
    mapIndex = prefSet.getInt("MAIN_MIDX", 1);

    heightMain = prefSet.getInt("MAIN_HMAIN", 0);
    heightMap = prefSet.getInt("MAIN_HMAP", 0);
    heightPager = prefSet.getInt("MAIN_HPAGER", 0);

    // needShow is true only when the map was obtained just now, so dogs are drawn onto it below.
    boolean needShow = setUpMapIfNeeded();

    // Sensors are registered only while resumed; onPause unregisters them.
    sensorManager.registerListener(sensorListener, sensorAcc, SensorManager.SENSOR_DELAY_NORMAL);
    sensorManager.registerListener(sensorListener, sensorMag, SensorManager.SENSOR_DELAY_NORMAL);

    if (oel != null && oel.canDetectOrientation())
    {
      oel.enable();
    }
    // Restarting the timer here gives the compass 15 s after each resume before the no-compass
    // dialog can appear.
    compassTime = System.currentTimeMillis();
    orientationChanged();

    // The dog list is loaded once per process; when it is newly loaded the dogs are drawn even if
    // the map already existed.
    if (dogList == null)
    {
      dogList = new DogList(this);
      dogList.load(prefSet);
      needShow = true;
    }

    if (settings == null)
    {
      settings = new Settings();
      settings.load(prefSet);
    }
    // Current settings are applied to every dog on each resume.
    settings.apply(dogList().getDogList());

    updateToolbar();

    if (lastValidSMS == null)
    {
      lastValidSMS = new Hashtable<String, String>();
    }

    if (needShow)
    {
      dogList.showDogs();
    }

    gcmUtils.updateGCM();
    // canDrawDogs is set before locationChanged so markers are drawn, while resumed is still false
    // so the no-compass dialog cannot open during this call.
    canDrawDogs = true;
    locationChanged();
    SlidingTabsContentFragment.updateView(PAGE_CURRENT);
    resumed = true;
  }

  @Override
  protected void onPause()
  {
    // resumed is cleared first so location updates during pausing cannot open the no-compass
    // dialog.
    resumed = false;
    sensorManager.unregisterListener(sensorListener, sensorAcc);
    sensorManager.unregisterListener(sensorListener, sensorMag);
    if (oel != null)
    {
      oel.disable();
    }

    // Values written here are read back in onResume; commit writes them synchronously before the
    // activity may be killed.
    SharedPreferences.Editor editor = prefSet.edit();
    editor.putInt("MAIN_SMOD", showMode);
    editor.putInt("MAIN_MIDX", mapIndex);
    editor.putInt("MAIN_HMAIN", heightMain);
    editor.putInt("MAIN_HMAP", heightMap);
    editor.putInt("MAIN_HPAGER", heightPager);
    editor.commit();

    settings.save(prefSet);
    dogList.save(prefSet);

    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    // The Bluetooth link and SMS receivers are released, and activity is cleared, which stops any
    // waiting AnimateThread.
    if (btx != null)
    {
      btx.done();
      btx = null;
    }
    canDrawDogs = false;
    SMSSender.unregisterReceivers(context);
    activity = null;
    isAlive = false;
    // On restart the app's launch intent is set to fire through AlarmManager 1500 ms later, then
    // System.exit ends the process so all static state starts fresh; super.onDestroy is not
    // reached in that case.
    if (restart)
    {
      Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
      mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
      AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
      mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1500, mPendingIntent);
      System.exit(0);
    }
    super.onDestroy();
  }

  public static boolean isAlive()
  {
    return isAlive;
  }

  public static GoogleMap getMap()
  {
    return map;
  }

  public boolean isMapLoaded()
  {
    return mapLoaded;
  }

  public boolean areBoundsFinished()
  {
    return boundsFinished;
  }

  public boolean animRunning()
  {
    return animRunning;
  }

  protected static float getOrientation()
  {
    return compass;
  }

  /**
   * Only successful contact picks are handled here; any other result goes to the Bluetooth
   * exchanger when one exists. The phone rows are queried by the contact id taken from the last
   * path segment of the returned URI.
   */
  @Override
  protected void onActivityResult(final int requestCode, int resultCode, final Intent data)
  {
    if (resultCode == RESULT_OK && (requestCode == REQUEST_SELECT_CONTACT_MASTER || requestCode == REQUEST_SELECT_CONTACT_SLAVE))
    {
      Uri contactUri = data.getData();
      try
      {
        String id = contactUri.getLastPathSegment();
        Cursor cursor = getContentResolver().query
          (
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
            new String[]{id},
            null
          );
        int displayNameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int phoneNumberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

        // Empty numbers are skipped. With several numbers a chooser dialog opens, one number is
        // used directly, and none shows a toast; any exception is only printed.
        final List<String> numberList = new ArrayList<String>();
        if (cursor != null)
        {
          for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
          {
            String name = cursor.getString(displayNameIdx);
            String phoneNumber = cursor.getString(phoneNumberIdx);
            if (phoneNumber != null && phoneNumber.length() > 0)
            {
              numberList.add(phoneNumber);
            }
          }
          cursor.close();

          if (numberList.size() > 1)
          {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select)
            .setItems(numberList.toArray(new String[0]), new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                 SlidingTabsContentFragment.addNewNumber(numberList.get(which), requestCode);
               }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
          }
          else if (numberList.size() > 0)
          {
            SlidingTabsContentFragment.addNewNumber(numberList.get(0), requestCode);
          }
          else
          {
            Toast.makeText(context, getString(R.string.no_phone_number), Toast.LENGTH_SHORT).show();
          }
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    else if (btx != null)
    {
      btx.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Posts the state to btStateHandler, so the indicator change runs on that handler's thread.
   */
  public static void acceptBTState(int state)
  {
    btStateHandler.sendEmptyMessage(state);
  }

  /**
   * Values outside SHOW_MODE_BOTH to SHOW_MODE_MODULO - 1 are ignored.
   */
  public void setShowMode(int mode)
  {
    if (mode >= SHOW_MODE_BOTH && mode < SHOW_MODE_MODULO)
    {
      showMode = mode;
      generalLayoutShow();
    }
  }

  /**
   * Builds fresh RelativeLayout rules: with the toolbar at the bottom the content is aligned to
   * the top and placed above it, otherwise the toolbar is at the top and the content below it.
   */
  private void updateToolbar()
  {
    LinearLayout tw = (LinearLayout) findViewById(R.id.toolbar_layout_wrapper);
    FrameLayout cf = (FrameLayout) findViewById(R.id.content_fragment);
    RelativeLayout.LayoutParams twlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    RelativeLayout.LayoutParams cflp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    if (toolbarOnBottom)
    {
      twlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      cflp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      cflp.addRule(RelativeLayout.ABOVE, R.id.toolbar_layout_wrapper);
    }
    else
    {
      twlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      cflp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      cflp.addRule(RelativeLayout.BELOW, R.id.toolbar_layout_wrapper);
    }
    tw.setLayoutParams(twlp);
    cf.setLayoutParams(cflp);
    updateMenuItems();
  }

  /**
   * Does nothing until the options menu exists. Master items (bts) and slave items (btc) are
   * exclusive, and of each set only start shows when btx is null, while restart and stop show
   * otherwise.
   */
  public void updateMenuItems()
  {
    if (menu != null)
    {
      if (settings != null)
      {
        menu.findItem(R.id.action_position).setVisible(settings.isMaster());
        menu.findItem(R.id.action_search_on).setVisible(settings.isMaster());
        menu.findItem(R.id.action_search_off).setVisible(settings.isMaster());
        menu.findItem(R.id.action_status).setVisible(settings.isMaster());
        menu.findItem(R.id.action_bts_start).setVisible(settings.isMaster() && btx == null);
        menu.findItem(R.id.action_bts_restart).setVisible(settings.isMaster() && btx != null);
        menu.findItem(R.id.action_bts_stop).setVisible(settings.isMaster() && btx != null);
        menu.findItem(R.id.action_btc_start).setVisible(!settings.isMaster() && btx == null);
        menu.findItem(R.id.action_btc_restart).setVisible(!settings.isMaster() && btx != null);
        menu.findItem(R.id.action_btc_stop).setVisible(!settings.isMaster() && btx != null);
      }

      menu.findItem(R.id.action_up_down).setVisible(showMode == SHOW_MODE_BOTH);

      menu.findItem(R.id.action_wake_lock_on).setVisible(!wakeLockOn);
      menu.findItem(R.id.action_wake_lock_off).setVisible(wakeLockOn);

      menu.findItem(R.id.action_toolbar_on_top).setVisible(toolbarOnBottom);
      menu.findItem(R.id.action_toolbar_on_bottom).setVisible(!toolbarOnBottom);
      menu.findItem(R.id.action_none).setVisible(toolbarOnBottom);
    }
  }

  /**
   * Turns the azimuth into whole degrees, subtracts the correction and wraps into 0..359: a raw
   * -30 gives -30 % 360 = -30, then 330. Only a changed heading updates compassTime and calls
   * orientationChanged.
   */
  private synchronized void compassUpdate()
  {
    ccu = false;
    if (SensorManager.getRotationMatrix(rotationMatrix, null, gravs, geoMags))
    {
      orientation = SensorManager.getOrientation(rotationMatrix, orientation);

      float degrees = (float) Math.round(Math.toDegrees(orientation[0]));

      compass = Math.round(degrees);
      compass = (compass - (compassCorrection * 90)) % 360;
      if (compass < 0)
      {
        compass += 360;
      }

      if (compass != lastCompass)
      {
        lastCompass = compass;
        compassTime = System.currentTimeMillis();
        orientationChanged();
      }
    }
    ccu = true;
  }

  /**
   * Starts or stops the simulator for the dog to match its simulation flag, and does nothing when
   * they already agree.
   */
  public void acceptSimulation(final Dog dog)
  {
    if (dog.isSimulationActive())
    {
      if (!gdsim.isSimulationRunning(dog))
      {
        gdsim.startSimulation(dog);
      }
    }
    else
    {
      if (gdsim.isSimulationRunning(dog))
      {
        gdsim.stopSimulation(dog);
      }
    }
  }

  public static DogList dogList()
  {
    return dogList;
  }

  public static Settings settings()
  {
    return settings;
  }

  //----- platform dependent -----

  protected void generalLayoutShow()
  {
    // Runs only once the map, pager and slider layouts exist. Both mode shows the slider or the
    // divider, whichever sliderShown picks; the pager and map modes hide the other half and both
    // bars.
    if (getMapLayout() != null && getPagerLayout() != null && getSliderLayout() != null)
    {
      switch (showMode)
      {
        case (SHOW_MODE_BOTH):
        {
          getMapLayout().setVisibility(View.VISIBLE);
          getPagerLayout().setVisibility(View.VISIBLE);
          getSliderLayout().setVisibility(sliderShown ? View.VISIBLE : View.GONE);
          getDividerLayout().setVisibility(!sliderShown ? View.VISIBLE : View.GONE);
          break;
        }
        case (SHOW_MODE_PAGER):
        {
          getMapLayout().setVisibility(View.GONE);
          getPagerLayout().setVisibility(View.VISIBLE);
          getSliderLayout().setVisibility(View.GONE);
          getDividerLayout().setVisibility(View.GONE);
          break;
        }
        case (SHOW_MODE_MAP):
        {
          getMapLayout().setVisibility(View.VISIBLE);
          getPagerLayout().setVisibility(View.GONE);
          getSliderLayout().setVisibility(View.GONE);
          getDividerLayout().setVisibility(View.GONE);
          break;
        }
      }
      slidingTabsCoverLayoutShow();
      updateMenuItems();
      SlidingTabsContentFragment.updateView(PAGE_CURRENT);
    }
  }

  @Override
  protected int getLayoutResource()
  {
    return R.layout.activity_main;
  }

  @Override
  protected int getToolbarResId()
  {
    return R.id.toolbar;
  }

  @Override
  protected int getSlidingTabsLayoutResId()
  {
    return R.id.sliding_tabs_layout;
  }

  @Override
  protected int getMenuResId()
  {
    return R.menu.menu_main;
  }

  @Override
  protected int getMenuExpandResId()
  {
    return R.id.action_expand;
  }

  @Override
  protected int getMenuCollapseResId()
  {
    return R.id.action_collapse;
  }

  @Override
  protected View getMainLayout()
  {
    return mainLayout;
  }

  @Override
  protected void setMainLayout(View v)
  {
    mainLayout = v;
  }

  @Override
  protected View getMapLayout()
  {
    return mapLayout;
  }

  @Override
  protected void setMapLayout(View v)
  {
    mapLayout = v;
  }

  @Override
  protected View getPagerLayout()
  {
    return pagerLayout;
  }

  @Override
  protected void setPagerLayout(View v)
  {
    pagerLayout = v;
  }

  @Override
  protected View getSliderLayout()
  {
    return sliderLayout;
  }

  @Override
  protected void setSliderLayout(View v)
  {
    sliderLayout = v;
  }

  @Override
  protected View getDividerLayout()
  {
    return dividerLayout;
  }

  @Override
  protected void setDividerLayout(View v)
  {
    dividerLayout = v;
  }

  /**
   * The cover layout is kept in the inherited field slidingTabsCoverLayout, not in a static field
   * of this class.
   */
  @Override
  protected LinearLayout getTabsCoverLayout()
  {
    return slidingTabsCoverLayout;
  }

  @Override
  protected void setTabsCoverLayout(LinearLayout v)
  {
    slidingTabsCoverLayout = v;
  }

  public static Location getLocation()
  {
    return location;
  }

  @Override
  public void onBackPressed()
  {
    // On confirmation all simulations are stopped, the keep-screen-on flag is cleared and the
    // bounds flags are reset before finish.
    new AlertDialog.Builder(this).setTitle(getString(R.string.ask_exit_short)).setMessage(getString(R.string.ask_exit_long)).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface arg0, int arg1)
      {
        for (Dog dog : dogList().getDogList())
        {
          dog.setSimulationActive(false);
        }
        if (wakeLockOn)
        {
          activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          wakeLockOn = false;
        }
        boundsFinished = false;
        boundsSend = false;
        finish();
      }
    }).create().show();
  }

  /**
   * Returns true only when the map is obtained during this call. Listeners are installed again on
   * every call with a map, and the old position marker is removed so locationChangedStatic adds a
   * new one.
   */
  private boolean setUpMapIfNeeded()
  {
    boolean ret = false;
    if (supportMapFragment != null && map == null)
    {
      mapLoaded = false;
      map = supportMapFragment.getMap();
      ret = true;
    }
    if (map != null)
    {
      map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
      {
        @Override
        public void onMapLoaded()
        {
          mapLoaded = true;
        }
      });
      if (currentPositionMarker != null)
      {
        currentPositionMarker.remove();
        currentPositionMarker = null;
      }
      map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
      {
        @Override
        public void onMyLocationChange(Location loc)
        {
          // The new fix is always stored, but a redraw happens only for the first fix or when the
          // distance or accuracy differs from the previous one.
          boolean applyChange = location == null;
          if (location != null)
          {
            double dd = Math.abs(location.distanceTo(loc));
            double da = Math.abs(location.getAccuracy() - loc.getAccuracy());
            if (dd > 0 || da > 0)
            {
              applyChange = true;
            }
          }
          location = loc;
          if (applyChange)
          {
            locationChanged();
          }
        }
      });
      map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
      {
        @Override
        public void onCameraChange(CameraPosition position)
        {
          // While toffCompass is set, any rotated camera refreshes toffTime; once the bearing is 0
          // and more than 2500 ms have passed since then, toffCompass ends and centring stops.
          if (toffCompass)
          {
            if (position.bearing != 0)
            {
              toffTime = System.currentTimeMillis();
            }
            else
            {
              if (System.currentTimeMillis() - toffTime > 2500)
              {
                toffCompass = false;
              }
            }
          }
        }
      });

      map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener()
      {
        @Override
        public boolean onMyLocationButtonClick()
        {
          // Resetting both bounds flags makes the next locationChanged fit me and the dogs again;
          // returning true skips the map's own move to my location.
          boundsFinished = false;
          boundsSend = false;
          locationChanged();
          return true;
        }
      });

      map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
      {
        @Override
        public boolean onMarkerClick(Marker marker)
        {
          // Returning false leaves the map's default marker click behaviour in place.
          return false;
        }
      });

      setUpMap();
    }
    return ret;
  }

  private void updatePolygon()
  {
  }

  private void showMapTypeToast()
  {
    // mtRes stays 0 for a type not listed, and then no toast is shown.
    int mtRes = 0;
    switch (this.map.getMapType())
    {
      case(GoogleMap.MAP_TYPE_NONE):
      {
        mtRes = R.string.map_type_none;
        break;
      }
      case(GoogleMap.MAP_TYPE_NORMAL):
      {
        mtRes = R.string.map_type_normal;
        break;
      }
      case(GoogleMap.MAP_TYPE_SATELLITE):
      {
        mtRes = R.string.map_type_satellite;
        break;
      }
      case(GoogleMap.MAP_TYPE_TERRAIN):
      {
        mtRes = R.string.map_type_terrain;
        break;
      }
      case(GoogleMap.MAP_TYPE_HYBRID):
      {
        mtRes = R.string.map_type_hybrid;
        break;
      }
    }
    if (mtRes != 0)
    {
      Toast.makeText(context, getString(R.string.map_type) + ": " + getString(mtRes), Toast.LENGTH_SHORT).show();
    }
  }

  private void setUpMap()
  {
    if (map != null)
    {
      // Layout visibility is applied before the map settings; a known location is drawn at once
      // instead of waiting for the next fix.
      generalLayoutShow();
      map.setMapType(MAP_TYPES[mapIndex]);
      map.setMyLocationEnabled(true);
      map.getUiSettings().setAllGesturesEnabled(true);
      map.getUiSettings().setCompassEnabled(true);
      map.getUiSettings().setMyLocationButtonEnabled(true);
      map.getUiSettings().setZoomControlsEnabled(true);
      showMapTypeToast();
      if (getLocation() != null)
      {
        locationChanged();
      }
    }
  }

  protected void orientationChanged()
  {
    // With auto compass on, each heading change also redraws and re-centres.
    if (autoCompass)
    {
      locationChanged();
    }
    // Keeps the pager's share of the main height across size changes. Saved 1000 and 400 give a
    // ratio of 0.4, so a new main height of 600 gives pager 240 and map 360. Nothing changes while
    // both children measure 0, which means no layout pass yet.
    int hMain = getMainLayout().getHeight();
    int hMap = getMapLayout().getHeight();
    int hPager = getPagerLayout().getHeight();
    if (!(hMap == 0 && hPager == 0) && (heightMain != hMain || heightMap != hMap || heightPager != hPager))
    {
      if (heightMain == 0)
      {
        heightMain = hMain;
      }
      if (heightPager == 0)
      {
        heightPager = hPager;
      }
      double koef = heightPager / (double) heightMain;
      hPager = (int) Math.round(hMain * koef);
      hMap = hMain - hPager;
      // Limits are enforced by moving pixels from the other part: main 200 with ratio 0.4 gives
      // map 120, so the pager becomes 80 + (120 - 128) = 72 and the map 128. Ratio 0.01 with main
      // 1000 gives pager 10, so the map becomes 984 and the pager 16.
      if (hMap < MIN_MAP_LAYOUT_HEIGHT)
      {
        hPager += (hMap - MIN_MAP_LAYOUT_HEIGHT);
        hMap = MIN_MAP_LAYOUT_HEIGHT;
      }
      else if (hPager < MIN_PAGER_LAYOUT_HEIGHT)
      {
        hMap += (hPager - MIN_PAGER_LAYOUT_HEIGHT);
        hPager = MIN_PAGER_LAYOUT_HEIGHT;
      }
      ViewGroup.LayoutParams lpMap = getMapLayout().getLayoutParams();
      ViewGroup.LayoutParams lpPager = getPagerLayout().getLayoutParams();
      lpMap.height = hMap;
      lpPager.height = hPager;
      getMapLayout().setLayoutParams(lpMap);
      getPagerLayout().setLayoutParams(lpPager);
      heightMain = hMain;
      heightMap = hMap;
      heightPager = hPager;
    }
  }

  protected void locationChanged()
  {
    locationChangedStatic();
  }

  public static void locationChangedStatic()
  {
    // A negative compassTime starts the 15 s timer on the first call.
    if (compassTime < 0)
    {
      compassTime = System.currentTimeMillis();
    }
    // With auto compass on but no heading change for 15 s while resumed, a notice is shown; its OK
    // clicks itemTwo, which turns auto compass off, and restarts the timer.
    if (resumed && autoCompass && !noCompassDialogShown && System.currentTimeMillis() - compassTime > 15000)
    {
      noCompassDialogShown = true;
      new AlertDialog.Builder(context)
      .setTitle(context.getString(R.string.notice))
      .setMessage(context.getString(R.string.no_compass))
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface arg0, int arg1)
        {
          itemTwo.performClick();
          compassTime = System.currentTimeMillis();
          noCompassDialogShown = false;
        }
      }).create().show();
    }

    Location l = getLocation();
    if (map != null && l != null)
    {
      Double myLat = l.getLatitude();
      Double myLng = l.getLongitude();
      LatLng myLatLng = new LatLng(myLat, myLng);
      // The "Me" marker is replaced only when the position differs, to avoid redrawing it on every
      // call.
      if (currentPositionMarker == null || !currentPositionMarker.getPosition().equals(myLatLng))
      {
        if (currentPositionMarker != null)
        {
          currentPositionMarker.remove();
        }
        currentPositionMarker = map.addMarker(new MarkerOptions().position(myLatLng).title("Me").icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
      }

      // Positions of active dogs that have coordinates; with none, my own position is used, so the
      // bounds always hold at least one point.
      List<LatLng> gdLatLng = new ArrayList<LatLng>();
      int gdlldogs = 0;

      List<Dog> list = dogList().getDogList();
      if (list != null)
      {
        for (Dog dog : list)
        {
          if (dog.isActive())
          {
            LatLng ll = dog.getLatLng();
            if (ll != null)
            {
              gdLatLng.add(new LatLng(ll.latitude, ll.longitude));
              gdlldogs++;
            }
          }
        }
      }
      if (gdLatLng.size() == 0)
      {
        gdLatLng.add(new LatLng(myLat, myLng));
      }

      // Dog markers are drawn only between onResume and onCreate or onDestroy.
      if (canDrawDogs)
      {
        for (Dog dog : dogList().getDogList())
        {
          if (dog.getPosition() != null && dog.isActive())
          {
            dog.updateMap(map);
            dogList().update(dog);
          }
        }
      }

      LatLng center;
      // With exactly one placed dog the centre is the midpoint: me at 50.0,14.0 and the dog at
      // 50.2,14.4 give 50.1,14.2. Otherwise the current camera target is kept.
      if (gdlldogs == 1)
      {
        LatLng one = gdLatLng.get(0);
        double latDiff = myLat - one.latitude;
        double lngDiff = myLng - one.longitude;
        center = new LatLng(myLat - (latDiff / 2), myLng - (lngDiff / 2));
      }
      else
      {
        center = map.getCameraPosition().target;
      }


      CUContainer cuc = null;
      // Until the first fit finishes, one fit-all request is queued and boundsSend blocks more.
      // After it, the camera is only re-centred while auto compass or its off-transition is
      // active.
      if (!boundsFinished)
      {
        if (!boundsSend)
        {
          cuc = new CUContainer();
          cuc.bounds = true;
          cuc.myLatLng = myLatLng;
          cuc.gdLatLng = gdLatLng;
          boundsSend = true;
        }
      }
      else if (autoCompass || toffCompass)
      {
        cuc = new CUContainer();
        cuc.bounds = false;
        cuc.ceLatLng = center;
      }

      if (cuc != null)
      {
        cuc.cnt = ++mcc;
        new AnimateThread(cuc).start();
      }

      if (SlidingTabsContentFragment.dogListAdapter != null)
      {
        SlidingTabsContentFragment.dogListAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * what 1 processes one read SMS and clears SMSReader.wfp. what 2 refreshes every dog row and, on
   * a master, forwards each stored last position to the forward numbers.
   */
  public static class SMSReadHandler extends Handler
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case (1):
        {
          SMSData sms = (SMSData) msg.obj;
          processSMS(sms.time, sms.number, sms.message, null);
          SMSReader.wfp = false;
          break;
        }
        case (2):
        {
          if (dogList() != null && dogList().getDogList() != null)
          {
            for (int i=0; i < dogList().getDogList().size(); i++)
            {
              SlidingTabsContentFragment.notifyDogChanged(i);
            }
          }
          if (settings().isMaster())
          {
            if (SMSBase.getForwardNumbers() != null && lastValidSMS != null)
            {
              Set<String> numSet = lastValidSMS.keySet();
              for (String oriNumber : numSet)
              {
                // The text gets a "[from:number]" suffix. It goes by GCM when there is a network
                // and client info; by SMS when there is no network, no info, or the client is
                // lost, so a lost client with network gets both.
                String message = lastValidSMS.get(oriNumber) + " [from:" + oriNumber + "]";
                for (String fwdNumber : SMSBase.getForwardNumbers())
                {
                  GcmUtils.ClientInfoData info = GcmUtils.getClientInfoData(fwdNumber);
                  if (AppActivity.hasActiveNetConnection() && info != null)
                  {
                    gcmUtils.sendGcmGeodogMessage(System.currentTimeMillis(), fwdNumber, message);
                  }
                  if (!AppActivity.hasActiveNetConnection() || info == null || info.isLost())
                  {
                    SMSSender.sendSMS(context,fwdNumber, message);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  static GcmUtils gcmUtils = null;

  public static SMSReadHandler smsReadHandler = new SMSReadHandler();

  public static void processSMS(final long ptime, final String pnumber, final String message, GDSMSAnalyzer.GDSMSContent pcontent)
  {
    // A master with a connected Bluetooth link first relays the raw message as JSON, before any
    // parsing.
    if (settings.isMaster() && btx != null && btx.getBTService().getState()==BluetoothExchanger.STATE_CONNECTED)
    {
      JSONObject btMess = new JSONObject();
      try
      {
        btMess.put(BT_TIME, ptime);
        btMess.put(BT_ONUM, pnumber);
        btMess.put(BT_MESS, message);
        btx.sendMessage(btMess.toString());
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
    // A parsed content passed in is reused instead of analysing the text again.
    GDSMSAnalyzer.GDSMSContent content = (pcontent == null) ? GDSMSAnalyzer.analyzeGDSMS(ptime, pnumber, message) : pcontent;
    String name = content.dogName;
    // The dog is looked up by sender number, then by the number inside the message, then by name;
    // if all fail a new dog is added to the list.
    Dog dog = dogList.findDogByNumber(pnumber);
    if (dog == null && content.number != null)
    {
      dog = dogList.findDogByNumber(content.number);
    }
    if (dog == null && name != null)
    {
      dog = dogList.findDogByName(name);
    }
    if (dog == null)
    {
      dog = dogList.update(new Dog(activity, name, pnumber));
    }
    if (dog != null)
    {
      if (content.search != null)
      {
        dog.setTracked(content.search);
        dogList.update(dog);
      }
      // A message with both coordinates moves the dog, saves the list, redraws through
      // useGeodogPosition and becomes the sender's last valid message.
      if (content.lat != null && content.lng != null)
      {
        dog.setPosition(content.timestamp, new LatLng(content.lat, content.lng));
        dogList.update(dog);
        useGeodogPosition(dog);
        if (lastValidSMS != null)
        {
          lastValidSMS.put(pnumber, message);
        }
      }
      // Radius, battery and eco changes share one save and view refresh at the end; a battery
      // report also stamps the status time with the message time.
      boolean saveAndRefresh = false;
      if (content.distance != null)
      {
        dog.setSearchRadius(content.distance);
        saveAndRefresh = true;
      }
      if (content.battery != null)
      {
        dog.setLastStatusTime(ptime);
        dog.setBattery(content.battery);
        saveAndRefresh = true;
      }
      if (content.eco != null)
      {
        dog.setEco(content.eco);
        saveAndRefresh = true;
      }
      if (saveAndRefresh)
      {
        dogList.save(prefSet);
        SlidingTabsContentFragment.updateView(PAGE_CURRENT);
      }
    }
  }

  /**
   * Processes the message, then on a master forwards it with the same GCM or SMS rule as
   * SMSReadHandler, logging each choice and toasting when SMS is used.
   */
  public static void processSMSWithForwarding(final long ptime, final String poriNumber, final String pmessage)
  {
    processSMS(ptime, poriNumber, pmessage, null);
    if (settings.isMaster() && SMSBase.getForwardNumbers() != null)
    {
      String s = pmessage + " [from:" + poriNumber + "]";
      for (String fwdNumber : SMSBase.getForwardNumbers())
      {
        GcmUtils.ClientInfoData info = gcmUtils.getClientInfoData(fwdNumber);
        if (hasActiveNetConnection() && info != null)
        {
          logIt("procWFWD " + fwdNumber + " time: " + ptime + " hasNet: " + hasActiveNetConnection() + " * gcm");
          gcmUtils.sendGcmGeodogMessage(ptime, fwdNumber, s);
        }
        if (!hasActiveNetConnection() || info == null || info.isLost())
        {
          logIt("procWFWD " + fwdNumber + " time: " + ptime + " hasNet: " + hasActiveNetConnection() + " info: " + (info==null?"null":(info.isLost()?"lost":"live"))+ " * sms");
          Toast.makeText(context, "procWFWD " + fwdNumber + " time: " + ptime + " hasNet: " + hasActiveNetConnection() + " * sms", Toast.LENGTH_SHORT).show();
          SMSSender.sendSMS(context,fwdNumber, s);
        }
      }
    }
  }

  public static void repeatLastReping()
  {
    gcmUtils.repeatLastReping();
  }

  public static void processGCMkey(final long ptime, final String poriNumber, final String pmyPhoneNumber, final String pgcmKey)
  {
    // The master key and own number are kept in the static fields, then a registration with this
    // device's GCM id, the time and the original number is sent to that single master key.
    masterGcmKey = pgcmKey;
    myPhoneNumber = pmyPhoneNumber;
    try
    {
      JSONObject data = new JSONObject();
      data.put("code", GcmUtils.SLAVE_GCM_REG_ID);
      data.put("clientId", myPhoneNumber);
      data.put("gcmRegId", gcmUtils.getRegId());
      data.put("time", ptime);
      data.put("originalNumber", poriNumber);
      gcmUtils.sendGCMMessage(new String[] {masterGcmKey}, data);
    }
    catch( JSONException e )
    {
      e.printStackTrace();
    }
  }

  private static void useGeodogPosition(Dog dog)
  {
    useGeodogPosition(dog,true);
  }

  /**
   * Saves the list only when asked, and both saving and redrawing happen only when the dog has
   * coordinates.
   */
  private static void useGeodogPosition(Dog dog, boolean save)
  {
    LatLng ll = dog.getLatLng();
    if (ll != null)
    {
      if (save)
      {
        dogList().save(prefSet);
      }
      locationChangedStatic();
    }
  }

  public static class BTStateHandler extends Handler
  {
    @Override
    public void handleMessage(Message msg)
    {
      // Connected shows the Bluetooth indicator, and any other state hides it. On connect a master
      // sends each dog with coordinates as one JSON message in SMS_PATTERN format, with its
      // timestamp and number.
      if (msg.what == BluetoothExchanger.STATE_CONNECTED)
      {
        statBT.setVisibility(View.VISIBLE);

        if (settings.isMaster())
        {
          for (Dog dog : dogList().getDogList())
          {
            LatLng ll = dog.getLatLng();
            if (ll == null)
            {
              continue;
            }
            Double lat = ll.latitude;
            Double lng = ll.longitude;
            // Decimal commas are replaced so the coordinates in the text always use a dot.
            String latStr = lat.toString().replace(",", ".");
            String lngStr = lng.toString().replace(",", ".");
            String message = String.format(SMS_PATTERN, dog.getDogName(), latStr, lngStr);
            JSONObject btMess = new JSONObject();
            try
            {
              btMess.put(BT_TIME, dog.getTimestamp());
              btMess.put(BT_ONUM, dog.getGeodogNumber());
              btMess.put(BT_MESS, message);
              btx.sendMessage(btMess.toString());
            }
            catch (JSONException e)
            {
              e.printStackTrace();
            }
          }
        }
      }
      else
      {
        statBT.setVisibility(View.GONE);
      }
    }
  }

  public static class SMSSendHandler extends Handler
  {
    @Override
    public void handleMessage(Message msg)
    {
      // what 1, 2 and 3 update the sent, succeeded and delivered SMS counters on the pager.
      switch(msg.what)
      {
        case (1):
        {
          SlidingTabsContentFragment.updateSmsSentCounter(SMSSender.sentCounter());
          break;
        }
        case (2):
        {
          SlidingTabsContentFragment.updateSmsSuccCounter(SMSSender.succCounter());
          break;
        }
        case (3):
        {
          SlidingTabsContentFragment.updateSmsDlvrCounter(SMSSender.dlvrCounter());
          break;
        }
      }
    }
  }

  /**
   * Carries one message between threads as Message.obj for SMSReadHandler and GcmUtilHandler.
   */
  public static class SMSData
  {
    public String message;
    public String number;
    public long time;
  }

  public static class GcmUtilHandler extends Handler
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case (GCM_ACTION_UPDATE):
        {
          if (gcmUtils != null)
          {
            gcmUtils.updateGCM();
          }
          gcmUtils.repeatLastReping();
          break;
        }
        // A message received through GCM is processed only when a dog matching the number inside
        // it is known and the message is newer than that dog's timestamp; otherwise it is dropped.
        case (GCM_ACTION_GOT_SMS):
        {
          SMSData smsData = (SMSData) msg.obj;
          GDSMSAnalyzer.GDSMSContent smsContent = GDSMSAnalyzer.analyzeGDSMS(smsData.time, smsData.number, smsData.message);
          if (dogList != null)
          {
            Dog dog = dogList.findDogByNumber(smsContent.number);
            if (dog != null && dog.getTimestamp() < smsData.time)
            {
              processSMS(smsData.time, smsData.number, smsData.message, smsContent);
            }
          }
          break;
        }
        case (GCM_ACTION_LOST_GCM):
        {
          // When GCM delivery is lost, the same message is sent by SMS to the same number.
          SMSData smsData = (SMSData) msg.obj;
          SMSSender.sendSMS(context, smsData.number, smsData.message);
          break;
        }
      }
    }
  }

  public static class MapAnimateHandler extends Handler
  {
    @Override
    public void handleMessage(Message msg)
    {
      // Without a map fragment or its view nothing moves, but animRunning is still cleared so
      // later requests are not blocked.
      if (supportMapFragment == null)
      {
        synchronized(MainActivity.class)
        {
          animRunning = false;
        }
      }
      else
      {
        View mapView = supportMapFragment.getView();
        if (mapView == null)
        {
          synchronized(MainActivity.class)
          {
            animRunning = false;
          }
        }
        else
        {
          CUContainer cuContainer = (CUContainer)msg.obj;
          CameraPosition cpold = map.getCameraPosition();
          CameraUpdate cu = null;
          if (cuContainer.bounds)
          {
            // Padding is an eighth of the shorter side: a 1080 by 1600 view gives 135 px around
            // the bounds.
            int w = mapView.getWidth();
            int h = mapView.getHeight();
            int p = (Math.min(w, h) / 8);

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boundsBuilder.include(cuContainer.myLatLng);
            for (LatLng ll : cuContainer.gdLatLng)
            {
              boundsBuilder.include(ll);
            }
            LatLngBounds bounds = boundsBuilder.build();
            cu = CameraUpdateFactory.newLatLngBounds(bounds, p);
          }
          else
          {
            // Re-centring keeps zoom and tilt and turns the map to the heading only while auto
            // compass is on and not in its off-transition; otherwise bearing 0 is used.
            CameraPosition cp = new CameraPosition(
              cuContainer.ceLatLng,
              cpold.zoom,
              cpold.tilt,
              autoCompass && !toffCompass ? getOrientation() : 0.0f
            );
            cu = CameraUpdateFactory.newCameraPosition(cp);
          }
          if (cu != null)
          {
            // The fit is animated with cc, which marks bounds as finished; a re-centre moves at
            // once.
            if (cuContainer.bounds)
            {
              map.animateCamera(cu, cc);
            }
            else
            {
              map.moveCamera(cu);
            }
          }
          synchronized(MainActivity.class)
          {
            animRunning = false;
          }
        }
      }
    }

  }

  /**
   * Waits off the main thread, then hands one camera request to MapAnimateHandler.
   */
  private static class AnimateThread extends Thread
  {
    CUContainer cuContainer;

    public AnimateThread(CUContainer cuc)
    {
      cuContainer = cuc;
    }

    public void run()
    {
      // jeste to nenakreslilo mapu (null) nebo animRunning
      while(!mapLoaded || animRunning)
      {
        try
        {
          // Polls every 1000 ms until the map has loaded, then every 250 ms while another change
          // runs, and gives up once the activity is gone.
          Thread.sleep(mapLoaded ? 250 : 1000);
        }
        catch (InterruptedException e) {}
        if (activity == null)
        {
          break;
        }
      }
      // vsechno pockalo az se vykresli a zkonci, taky nekdy pckat na activity
      if (mapLoaded && !animRunning && activity != null)
      {
        // The flag is checked again under the lock; if another thread claimed it first, this
        // request is dropped instead of queued.
        synchronized(MainActivity.class)
        {
          if (animRunning)
          {
            return;
          }
          Message msg = new Message();
          msg.obj = cuContainer;
          animRunning = true;
          mapAnimateHandler.sendMessage(msg);
        }
      }
    }
  }

  /**
   * Created when the class loads, so every activity instance shares the same handlers.
   */
  public static Handler mapAnimateHandler = new MapAnimateHandler();
  public static SMSSendHandler smsSendHandler = new SMSSendHandler();
  public static GcmUtilHandler gcmUtilHandler = new GcmUtilHandler();
  public static BTStateHandler btStateHandler = new BTStateHandler();

  /**
   * onFinish sets boundsFinished, so later location updates switch from fitting to centring;
   * onCancel only clears animRunning and leaves boundsSend set, so no new fit is queued until the
   * flags are reset.
   */
  static GoogleMap.CancelableCallback cc = new GoogleMap.CancelableCallback()
  {
    @Override
    public void onFinish()
    {
      synchronized(MainActivity.class)
      {
        animRunning = false;
      }
      boundsFinished = true;
    }

    @Override
    public void onCancel()
    {
      synchronized(MainActivity.class)
      {
        animRunning = false;
      }
    }
  };

  /**
   * One camera request: with bounds set, myLatLng and gdLatLng are fitted; otherwise ceLatLng is
   * the new centre. cnt is the sequence number from mcc.
   */
  private static class CUContainer
  {
    boolean bounds;
    LatLng ceLatLng;
    List<LatLng> gdLatLng;
    LatLng myLatLng;
    int cnt;
  }


  Polygon scp;

}
