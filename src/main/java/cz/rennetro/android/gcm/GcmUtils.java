/*
 * Holds the app's GCM state. Constructing an instance restores the per-client table from
 * preferences, starts the background ping thread and publishes the instance through getInstance.
 * updateGCM checks Play Services, reads the stored registration ID and registers again in an
 * AsyncTask, then notifies the caller's handler. Outgoing payloads are wrapped in a request object
 * (registration_ids, optional collapse_key, data) and POSTed by GcmSendTask. The client table,
 * keyed by clientId, is shared by the ping thread, sendGcmGeodogMessage and the static accessors
 * that GcmIntentService calls; the thread prunes it, pings clients, hands lost geodog messages
 * over and saves the table as JSON.
 */
package cz.rennetro.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import cz.rennetro.android.anita.AppActivity;
import cz.rennetro.android.anita.MainActivity;
import cz.rennetro.android.sms.SMSBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmUtils {

	public static final String SCOPE = "GCM";
	// unique identifier for the Google Cloud Messaging API Project
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String API_KEY = "YOUR_GCM_API_KEY";
	/**
	 * GcmSendTask uses this only when the system property "gcm.send.url" is not set.
	 */
	public static final String GCM_SEND_URL = "https://android.googleapis.com/gcm/send";
	/**
	 * Request code passed to the Play Services error dialog when the problem is one the user can
	 * resolve.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 999000;
	// keys for shared preferences and GCM request
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_REG_IDS = "registration_ids";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String CLIENT_TAB_JSON = "CTJSON";
	public static final String COLLAPSE_KEY = "collapse_key";
	public static final String AUTH_KEY = "Authorization";
	public static final String AUTH_VAL = "key=" + API_KEY;
	public static final String CTYPE_KEY = "Content-Type";
	public static final String CTYPE_VAL = "application/json";
	public static final String METHOD = "POST";
	public static final String DATA = "data";

	/**
	 * Values carried in the "code" field of the data payload; GcmIntentService has no case for
	 * NOTHING, so such messages are ignored.
	 */
	public static final int ANY_NOTIFICATION = 1;
	public static final int NOTHING = 0;
	public static final int PING = 101; // ping code
	public static final int REPING = 102; // codes received from slave to
											// master
	public static final int SEND_GEODOG = 121;
	public static final int RECEIVED_GEODOG = 122;
	public static final int SLAVE_GCM_REG_ID = 201;

	public static final long ONE_MINUTE = 60l * 1000l;
	public static final long ONE_SECOND = 1l * 1000l;
	/**
	 * A client is pinged after 2 minutes of silence and counts as lost after 5 minutes without a
	 * reply.
	 */
	public static final long PING_INTERVAL = ONE_MINUTE * 2l;
	public static final long LOST_INTERVAL = ONE_MINUTE * 5l;

	/**
	 * Per-client record kept in the table and serialized with Gson together with it; all times are
	 * System.currentTimeMillis values.
	 */
	public static class ClientInfoData {
		public long lastPingMillis;
		public long lastBackMillis;
		public String gcmRegId;
		public MainActivity.SMSData smsData; // last GCM_geodog message

		public ClientInfoData() {
		}

		/**
		 * Measures from the later of the last reply and the last ping, so a fresh reply also
		 * postpones the next ping. Example: ping at t=0 s and reply at t=60 s give the next ping
		 * only after t=180 s.
		 */
		public boolean readyToPing() {
			long cur = System.currentTimeMillis();
			long diff = cur - Math.max(lastBackMillis, lastPingMillis);
			return diff > PING_INTERVAL;
		}

		/**
		 * Only replies reset this timeout; sending pings does not. Example: last reply at t=0 s
		 * means the client is lost after t=300 s, even though pings go out roughly every two
		 * minutes meanwhile.
		 */
		public boolean isLost() {
			long cur = System.currentTimeMillis();
			long diff = cur - lastBackMillis;
			return diff > LOST_INTERVAL;
		}
	}

	/**
	 * The wrapper lets Gson write and read the whole table as a single object with one field,
	 * clientTab.
	 */
	public static class ClientInfo {
		public Hashtable<String, ClientInfoData> clientTab;

		public ClientInfo() {
		}
	}

	private static GoogleCloudMessaging gcm;
	private static String regId;
	private static ClientInfo clientInfo;
	private static boolean playServicesChecked;
	private static MainActivity mainActivity;
	/**
	 * Message code sent to registerHandler after each registration attempt.
	 */
	private static int what;
	private static Handler registerHandler;
	private static GcmUtils _instance;
	private static PingThread pingThread;

	private String[] lastRepingRegIds;
	private JSONObject lastRepingData;
	
	/**
	 * Loops while MainActivity is alive, sleeping 5 seconds after each pass over the client table.
	 */
	private class PingThread extends Thread {

		@Override
		public void run() {
			String prevJstr = null;
			while (MainActivity.isAlive()) {
				String jstr;
				if (clientInfo != null && clientInfo.clientTab != null) {
					// strip unused phone numbers
					if (MainActivity.settings() != null && MainActivity.settings().isPrepared()) {
						// Keys are copied into lists first so entries can be removed from the
						// table while the lists are walked.
						List<String> phones = new ArrayList<String>(clientInfo.clientTab.keySet());
						List<String> pl = Arrays.asList(SMSBase.getForwardNumbers());
						List<String> rm = new ArrayList<String>();
						for (String phone : phones) {
							if (!pl.contains(phone)) {
								rm.add(phone);
							}
						}
						for (String phone : rm) {
							clientInfo.clientTab.remove(phone);
						}
					}
					// Only a master pings clients and watches for lost ones.
					if (MainActivity.settings() != null && MainActivity.settings().isMaster()) {
						List<String> keys = new ArrayList<String>(clientInfo.clientTab.keySet());
						for (String k : keys) {
							ClientInfoData cid = clientInfo.clientTab.get(k);
							if (cid.readyToPing()) {
								// The ping time is stamped before sending. If the send is skipped
								// (no gcm instance or no network), the next attempt still waits a
								// full interval.
								cid.lastPingMillis = System.currentTimeMillis();
								try {
									JSONObject jobj = new JSONObject();
									jobj.put("code", GcmUtils.PING);
									jobj.put("clientId", k);
									jobj.put("gcmRegId", GcmUtils.getRegId());
									// The collapse key is the last reply time, so pings sent with
									// no reply in between share one key.
									sendGCMMessage(new String[] { cid.gcmRegId }, jobj, Long.toString(cid.lastBackMillis));
									AppActivity.logIt("ping: " + cid.lastBackMillis + " " + jobj.toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// The lost message is handed over once, because
							// clearLastGcmGeodogMessage nulls smsData right after.
							if (cid.isLost() && cid.smsData != null) {
								// master hands the last GCM message over for SMS fallback
								Message gcmUtilMessage = new Message();
								gcmUtilMessage.what = MainActivity.GCM_ACTION_LOST_GCM;
								gcmUtilMessage.obj = cid.smsData;
								MainActivity.gcmUtilHandler.sendMessage(gcmUtilMessage);
								clearLastGcmGeodogMessage(k);
							}
						}
					}
					// store contacts state
					SharedPreferences.Editor e = mainActivity.getPrefSet().edit();
					// Locks the Hashtable itself, the same monitor its own methods use, so puts
					// and removes cannot interleave with Gson's iteration.
					synchronized (clientInfo.clientTab) {
						jstr = (new Gson()).toJson(clientInfo);
					}
					// Preferences are written only when the JSON changed; prevJstr starts null, so
					// the first pass always writes.
					if (!jstr.equals(prevJstr)) {
						prevJstr = jstr;
						e.putString(GcmUtils.CLIENT_TAB_JSON, jstr);
						e.commit();
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The statics are set before the table is restored, because getPrefSet is called on
	 * mainActivity. The table exists before the thread starts, and the instance is published last.
	 * Each construction replaces the shared statics and starts another PingThread.
	 */
	public GcmUtils(MainActivity mc, Handler h, int w) {
		mainActivity = mc;
		registerHandler = h;
		what = w;
		String jstr = mainActivity.getPrefSet().getString(GcmUtils.CLIENT_TAB_JSON, null);
		// Absent or empty JSON, or a null parse result, falls through to a new empty table below.
		if (jstr != null && jstr.length() > 0) {
			Gson g = new Gson();
			clientInfo = g.fromJson(jstr, ClientInfo.class);
		}
		if (clientInfo == null) {
			clientInfo = new ClientInfo();
		}
		if (clientInfo.clientTab == null) {
			clientInfo.clientTab = new Hashtable<String, ClientInfoData>();
		}
		pingThread = new PingThread();
		pingThread.start();
		_instance = this;
	}

	public static GcmUtils getInstance() {
		return _instance;
	}
	
	public static String getRegId() {
		return regId;
	}

	public static ClientInfoData getClientInfoData(String key) {
		ClientInfoData res = null;
		if (clientInfo != null && clientInfo.clientTab != null) {
			res = clientInfo.clientTab.get(key);
		}
		return res;
	}

	/**
	 * Returns the previous value for the key, or null when there was none or no table exists yet.
	 */
	public static ClientInfoData putClientInfoData(String key, ClientInfoData value) {
		ClientInfoData res = null;
		if (clientInfo != null && clientInfo.clientTab != null) {
			res = clientInfo.clientTab.put(key, value);
		}
		return res;
	}

	/**
	 * Does nothing without a network connection. A successful Play Services check is remembered,
	 * while a failed one is repeated on the next call. Registration runs again on every call even
	 * when an ID is already stored.
	 */
	public void updateGCM() {
		if (AppActivity.hasActiveNetConnection()) {
			if (!playServicesChecked) {
				playServicesChecked = checkPlayServices();
			}
			if (playServicesChecked) {
				gcm = GoogleCloudMessaging.getInstance(mainActivity);
				regId = getRegistrationId(mainActivity);
				registerInBackground(true);
			}
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	protected boolean checkPlayServices() {
		// Returns false both when a resolution dialog is shown and when the error cannot be
		// resolved by the user.
		boolean res = false;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainActivity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, mainActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
		} else {
			res = true;
		}
		return res;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	protected String getRegistrationId(Context context) {
		SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		// Returns "" when no ID is stored or when it was stored under a different versionCode.
		// Example: an ID stored at version 5 read by version 6 gives "".
		if (registrationId.length() == 0) {
			registrationId = "";
		} else { // check if app was updated; if so, it must clear the
					// registration ID
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				registrationId = "";
			}
		}
		return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	protected SharedPreferences getGCMPreferences(Context context) {
		// Registration data lives in a private preferences file named after MainActivity's simple
		// class name.
		return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	protected int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	protected void registerInBackground(Boolean reg) {
		// With reg true it registers, records the ID and stores it with the version code; with
		// false it only calls sendRegistrationIdToBackend(null). Only params[0] is read.
		new AsyncTask<Boolean, Object, String>() {
			@Override
			protected String doInBackground(Boolean... params) {
				boolean reg = params[0];
				String msg = "";
				if (reg) {
					try {
						if (gcm == null) {
							gcm = GoogleCloudMessaging.getInstance(mainActivity);
						}
						// register blocks on the network, which is why this runs in
						// doInBackground. On IOException the stored ID is left unchanged.
						regId = gcm.register(SENDER_ID);
						msg = regId;
						sendRegistrationIdToBackend(regId);
						storeRegistrationId(mainActivity, regId);
					} catch (IOException ex) {
						msg = "Error :" + ex.getMessage();
					}
				} else {
					sendRegistrationIdToBackend(null);
				}
				// The handler is notified after both success and failure, from the background
				// thread; the message is delivered on the handler's own looper.
				if (registerHandler != null) {
					registerHandler.sendEmptyMessage(what);
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(reg, null, null);
	}

	/**
	 * Does nothing; the registration ID is not sent to any backend.
	 */
	protected static void sendRegistrationIdToBackend(String regId) {
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param regId
	 *            registration ID
	 */
	protected void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	public static void clearLastGcmGeodogMessage(String key) {
		ClientInfoData cid = getClientInfoData(key);
		if (cid != null) {
			cid.smsData = null;
		}
	}

	/**
	 * Works only for clients already in the table. A copy of the SMS is kept in smsData: a
	 * RECEIVED_GEODOG reply clears it, and if the client is lost first, the ping thread hands it
	 * to MainActivity as the SMS fallback.
	 */
	public void sendGcmGeodogMessage(long millis, String phone, String message) {
		if (clientInfo != null && clientInfo.clientTab != null) {
			ClientInfoData cid = clientInfo.clientTab.get(phone);
			if (cid != null) {
				cid.smsData = new MainActivity.SMSData();
				cid.smsData.time = millis;
				cid.smsData.number = phone;
				cid.smsData.message = message;
				// This message expects a reply too, so the next ping is put off by a full
				// interval.
				cid.lastPingMillis = System.currentTimeMillis();

				// create JSONObject hierarchy:
				try {
					JSONObject jobj = new JSONObject();
					jobj.put("code", GcmUtils.SEND_GEODOG);
					jobj.put("time", millis);
					jobj.put("clientId", phone);
					jobj.put("gcmRegId", GcmUtils.getRegId());
					jobj.put("geodogSMS", message);
					sendGCMMessage(new String[] { cid.gcmRegId }, jobj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void saveLastReping(String[] regIds, JSONObject jo) {
		lastRepingRegIds = regIds;
		lastRepingData = jo;
	}

	public void repeatLastReping( ) {
		if (lastRepingRegIds != null && lastRepingData != null) {
			sendGCMMessage(lastRepingRegIds, lastRepingData);
		}
	}

	public void sendGCMMessage(String[] regIds, JSONObject jData) {
		sendGCMMessage(regIds, jData, null);
	}

	/**
	 * The request is dropped without error when gcm has not been initialized or no network is
	 * active. The payload becomes {"registration_ids":[...],"collapse_key":...,"data":jData}, with
	 * collapse_key only when given.
	 */
	public void sendGCMMessage(String[] regIds, JSONObject jData, String collapse) {
		if (gcm != null && AppActivity.hasActiveNetConnection()) {
			try {
				JSONObject jsonObj = new JSONObject();
				JSONArray jsonArr = new JSONArray();
				for (String el : regIds) {
					jsonArr.put(el);
				}
				jsonObj.put(PROPERTY_REG_IDS, jsonArr);
				if (collapse != null) {
					jsonObj.put(COLLAPSE_KEY, collapse);
				}
				jsonObj.put(DATA, jData);
				GcmSendTask gst = new GcmSendTask();
				gst.execute(jsonObj);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends one POST per parameter. The full response is read and published as progress. An I/O
	 * failure on one request is printed and the loop continues with the next.
	 */
	protected class GcmSendTask extends AsyncTask<JSONObject, String, Void> {
		@Override
		protected Void doInBackground(JSONObject... params) {
			URL url;
			HttpURLConnection connection;
			for (int i = 0; i < params.length; i++) {
				try {
					url = new URL(System.getProperty("gcm.send.url", GCM_SEND_URL));
					connection = (HttpURLConnection) url.openConnection();

					connection.setRequestProperty(AUTH_KEY, AUTH_VAL);
					connection.setRequestProperty(CTYPE_KEY, CTYPE_VAL);
					connection.setRequestMethod(METHOD);
					connection.setDoOutput(true);
					connection.connect();

					String data = params[i].toString();
					OutputStream os = connection.getOutputStream();
					os.write(data.getBytes());

					// handle the response
					InputStream is = connection.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					br.close();
					String resp = sb.toString();
					publishProgress(resp);

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... params) {
		}
	}
}
