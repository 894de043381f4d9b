/*
 * Handles incoming GCM intents on the IntentService worker thread. Send errors and server-side
 * deletions become a status notification. Data messages are dispatched on their integer "code"
 * extra: pings are answered with a reping that is also saved for repeating; repings, geodog
 * confirmations and slave registration IDs update the per-client record held by GcmUtils; geodog
 * messages are confirmed and their SMS is forwarded to MainActivity's handler. After dispatch the
 * intent is passed to GcmBroadcastReceiver.completeWakefulIntent.
 */
package cz.rennetro.android.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import cz.rennetro.android.anita.AppActivity;
import cz.rennetro.android.anita.MainActivity;
import cz.rennetro.android.anita.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	/**
	 * A fixed ID means each new notification replaces the one already shown instead of adding
	 * another.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager notificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// This is null until a GcmUtils has been constructed in this process, so the branches that
		// send replies check it first.
		GcmUtils gcmUtils = GcmUtils.getInstance();
		
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification("Send error", extras.toString());
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification("Deleted messages on server", extras.toString());
				
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// type of the message
				String sCode = null;
				if (extras.containsKey("code")) {
					sCode = extras.getString("code");
				}
				// process type of message
				int code = 0;
				// A missing code passes null here, which Integer.valueOf rejects with
				// NumberFormatException just like non-numeric text. Both cases leave code at 0
				// (NOTHING), which no case handles, so the message is ignored.
				try {
					code = Integer.valueOf(sCode);
				} catch (NumberFormatException ex) {
					// not an integer
				}
				long id = 0;
				String clientId = null;
				String gcmRegId = null;
				if (extras.containsKey("id")) {
					id = Long.parseLong(extras.getString("id"));
				}
				if (extras.containsKey("clientId")) {
					clientId = extras.getString("clientId");
				}
				if (extras.containsKey("gcmRegId")) {
					gcmRegId = extras.getString("gcmRegId");
				}
				GcmUtils.ClientInfoData ciData;
				switch (code) {
					case GcmUtils.ANY_NOTIFICATION: // notification
						sendNotification(getString(R.string.app_name), "id:" + id);
						break;
					case GcmUtils.PING: // ping message
						// The clientId is echoed back unchanged so the master can match the reply
						// to its table entry. The gcmRegId extra is the pinging master's own
						// registration ID, so it becomes the reply target.
						if (clientId != null) {
							try {
								JSONObject message = new JSONObject();
								// send clientId and reping code back
								message.put("code", GcmUtils.REPING);
								message.put("clientId", clientId);
								if (gcmUtils != null) {
									gcmUtils.sendGCMMessage(new String[] { gcmRegId }, message);
									// Kept so repeatLastReping can resend this exact reply later.
									gcmUtils.saveLastReping(new String[] { gcmRegId }, message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
					case GcmUtils.REPING: // master received reping to ping message
						// A record is created if the master had none. Stamping lastBackMillis
						// restarts both the ping interval and the lost timeout for this client.
						if (clientId != null) {
							ciData = GcmUtils.getClientInfoData(clientId);
							if (ciData == null) {
								ciData = new GcmUtils.ClientInfoData();
							}
							ciData.lastBackMillis = System.currentTimeMillis();
							GcmUtils.putClientInfoData(clientId, ciData);
							AppActivity.logIt("reping: " + clientId);
						}
						break;
					case GcmUtils.SEND_GEODOG: // slave got geodog message, send confirmation
						// The confirmation is sent first. The SMS is forwarded only when both
						// "time" and "geodogSMS" are present; the sender's clientId becomes the
						// SMS number.
						if (clientId != null) {
							try {
								JSONObject message = new JSONObject();
								// send confirmation
								message.put("code", GcmUtils.RECEIVED_GEODOG);
								message.put("clientId", clientId);
								if (gcmUtils != null) {
									gcmUtils.sendGCMMessage(new String[] { gcmRegId }, message);
								}
								if (extras.containsKey("time") && extras.containsKey("geodogSMS")) {
									MainActivity.SMSData sms = new MainActivity.SMSData();
									// Extras are read as strings here, so the time is parsed back
									// into milliseconds.
									sms.time = Long.valueOf(extras.getString("time"));
									sms.number = clientId;
									sms.message = extras.getString("geodogSMS");
									Message gcmUtilMessage = new Message();
									gcmUtilMessage.what = MainActivity.GCM_ACTION_GOT_SMS;
									gcmUtilMessage.obj = sms;
									MainActivity.gcmUtilHandler.sendMessage(gcmUtilMessage);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
					case GcmUtils.RECEIVED_GEODOG: // master got confirmation
						// Besides refreshing the reply time, clearing smsData stops the ping
						// thread from handing this message to the SMS fallback if the client later
						// counts as lost.
						if (clientId != null) {
							ciData = GcmUtils.getClientInfoData(clientId);
							if (ciData == null) {
								ciData = new GcmUtils.ClientInfoData();
							}
							ciData.lastBackMillis = System.currentTimeMillis();
							GcmUtils.putClientInfoData(clientId, ciData);
							// drop the pending geodog message kept for SMS fallback
							GcmUtils.clearLastGcmGeodogMessage(clientId);
						}
						break;
					case GcmUtils.SLAVE_GCM_REG_ID:
						// Records the slave's registration ID, which the master's ping thread and
						// sendGcmGeodogMessage use as the send target for this client.
						if (clientId != null) {
							ciData = GcmUtils.getClientInfoData(clientId);
							if (ciData == null) {
								ciData = new GcmUtils.ClientInfoData();
							}
							ciData.gcmRegId = gcmRegId;
							ciData.lastBackMillis = System.currentTimeMillis();
							GcmUtils.putClientInfoData(clientId, ciData);
						}
						break;
				}
			}
		}
		// Runs after every branch, including empty extras, so the wake lock held for this delivery
		// is released.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Builds the notification with the app name plus head as its title and body as both short and
	 * expanded text. Tapping it opens MessagesShowActivity.
	 */
	private void sendNotification(String head, String body) {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MessagesShowActivity.class), 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_gcm)
				.setContentTitle(getString(R.string.app_name) + " - " + head).setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setContentText(body);
		mBuilder.setContentIntent(contentIntent);
		Notification n = mBuilder.build();
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		n.flags = n.flags | Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(NOTIFICATION_ID, n);
	}
}
