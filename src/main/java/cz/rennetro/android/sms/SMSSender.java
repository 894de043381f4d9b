/*
 * Sends text messages one at a time and counts the parts sent, the parts sent successfully and the
 * delivery reports. sendSMS starts a thread that polls the sendNextMsg gate every 250 ms and
 * claims it under the class lock, so only one message is in flight at a time. The message is split
 * into parts, and each part gets its own sent and delivered receivers, registered under actions
 * made unique by reqCode. The sent report of the last part reopens the gate. Progress goes to
 * MainActivity.smsSendHandler: 1 after handing over, 2 on each successful send, 3 on each
 * delivery.
 */
package cz.rennetro.android.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.Toast;

import cz.rennetro.android.anita.MainActivity;
import cz.rennetro.android.anita.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class SMSSender {
    /**
     * Action prefixes: each part listens on SENT or DLVR joined to its own reqCode, such as sent5
     * and dlvr5, so each receiver hears only the report for its part.
     */
    private static final String    SENT  = "sent";
    private static final String    DLVR  = "dlvr";
    private static final String LASTSENTMSG  = "LastSentMsg";
    private static final String SENDNEXTMSG  = "SendNextMsg";

	/**
	 * sentCounter counts parts handed to SmsManager, succCounter counts parts reported sent OK,
	 * and dlvrCounter counts delivery reports; the toasts show them as sent/succ/dlvr.
	 */
	private static int sentCounter = 0;
	private static int succCounter = 0;
	private static int dlvrCounter = 0;
    /**
     * Grows by one per part and is never reset, so action names stay unique while the process
     * lives.
     */
    private static int reqCode = 1;

    /**
     * Receivers still registered, used as keys with an unused value. Code that changes either map
     * does so while holding that map's own lock.
     */
    protected static Hashtable<SendBroadcastReceiver, Boolean> sendReceivers =
    	new Hashtable<SendBroadcastReceiver, Boolean>();
    protected static Hashtable<DlvrBroadcastReceiver, Boolean> dlvrReceivers =
    	new Hashtable<DlvrBroadcastReceiver, Boolean>();

    /**
     * Gate that lets one message start: a sender thread takes it by setting it false, and it is
     * set true again by the last part's sent report or when sending throws.
     */
    protected static volatile Boolean sendNextMsg = true;
    protected static Long pendingIntents = 0L;
	protected static Long clearedIntents = 0L;

    /**
     * Resets only the three report counters; the gate and reqCode are left as they are.
     */
    public static void resetCounters() {
    	sentCounter = 0;
    	succCounter = 0;
    	dlvrCounter = 0;
    }

    public static int sentCounter() {
    	return sentCounter;
    }
    
    public static int succCounter() {
    	return succCounter;
    }
    
    public static int dlvrCounter() {
    	return dlvrCounter;
    }
    
    /**
     * Copying the keys to an array first lets entries be removed during the loop. A receiver that
     * is already unregistered throws IllegalArgumentException, which is ignored, and it is still
     * removed from the map.
     */
    public static void unregisterReceivers(Context context) {
		synchronized (sendReceivers) {
			SendBroadcastReceiver[] list =
				sendReceivers.keySet().toArray(new
				SendBroadcastReceiver[0]);

			for (SendBroadcastReceiver srb : list) {
				try {
					context.unregisterReceiver(srb);
				}
				catch (IllegalArgumentException iae) {
					// could happen, broadcast receivers are not waiting anymore
					// for intents
				}

				sendReceivers.remove(srb);
			}
		}

		synchronized (dlvrReceivers) {
			DlvrBroadcastReceiver[] list =
				dlvrReceivers.keySet().toArray(new
				DlvrBroadcastReceiver[0]);

			for (DlvrBroadcastReceiver drb : list) {
				try {
					context.unregisterReceiver(drb);
				}
				catch (IllegalArgumentException iae) {
					// could happen, broadcast receivers are not waiting
					// anymore for intents
				}

				dlvrReceivers.remove(drb);
			}
		}
   }

    /**
     * Returns at once and does the send on a new thread. Several calls become threads waiting on
     * the gate, with no order kept among them.
     */
    public static void sendSMS(final Context context, final String phoneNumber,
    final String message) {
    	Thread st = new Thread() {
    	@Override
		public void run() {
			// wait until sending the next message is allowed
			while (true) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Testing and clearing the gate under the class lock lets only one waiting thread
				// win when it opens; the others keep polling.
				synchronized (SMSSender.class) {
					if (sendNextMsg) sendNextMsg = false;
					else continue;
				}

				try {
					SmsManager smsManager = SmsManager.getDefault();
	
					// the sms can be longer, so split it to multiple, if needed
					ArrayList<String> parts = smsManager.divideMessage(message);
					int count = parts.size();
					ArrayList<PendingIntent> sentPI = new ArrayList<PendingIntent>();
					ArrayList<PendingIntent> dlvrPI = new ArrayList<PendingIntent>();
	
					// Receivers are registered before the send call, so a report can always find
					// its listener.
					for (int i=0; i < count; i++) {
						synchronized (sendReceivers) {
							SendBroadcastReceiver sr = new SendBroadcastReceiver(reqCode);
							sendReceivers.put(sr, true);
							// ---when the SMS has been sent---
				        	context.registerReceiver(sr,
				        		new IntentFilter(SENT + reqCode));
						}

						synchronized (dlvrReceivers) {
							DlvrBroadcastReceiver dr = new DlvrBroadcastReceiver(reqCode);
							dlvrReceivers.put(dr, true);
							// ---when the SMS has been delivered---
				        	context.registerReceiver(dr,
				        		new IntentFilter(DLVR + reqCode));
						}

			        	Intent sentIntent = new Intent(SENT + reqCode);
			        	Intent dlvrIntent = new Intent(DLVR + reqCode);
			        	// the report of the last part lets the next message go
			        	sentIntent.putExtra(LASTSENTMSG, i == count - 1);
			        	// Incremented only after both intents use the value, so a part's sent and
			        	// delivered actions share one number.
			        	reqCode++;

						// The distinct actions keep each PendingIntent separate even though every
						// request code is 0; FLAG_UPDATE_CURRENT puts the current extras into it.
						sentPI.add(PendingIntent.getBroadcast(context,
					 			0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
						dlvrPI.add(PendingIntent.getBroadcast(context,
					 			0, dlvrIntent, PendingIntent.FLAG_UPDATE_CURRENT));

						pendingIntents++;
					}

					smsManager.sendMultipartTextMessage(
			        	phoneNumber, null, parts, sentPI, dlvrPI);

					// Counted by parts once the send is handed over, so a message split into 3
					// parts adds 3.
					sentCounter += count;

					MainActivity.smsSendHandler.sendEmptyMessage(1);
				}
				catch (Exception e) {
					e.printStackTrace();
					// nothing went out, so no report will let the next message go
					sendNextMsg = true;
				}
				// Each thread sends exactly one message and then ends.
				return;
   			}
		}};
   		
		st.start();
    }
 
	protected static class DlvrBroadcastReceiver extends
	BroadcastReceiver{
		int reqCode;

		public DlvrBroadcastReceiver(int rc) {
			reqCode = rc;
		}

		@Override
    	public void onReceive(Context context, Intent intent) {
			// The receiver unregisters itself after its first report, so each part's delivery is
			// counted at most once.
			dlvrCounter++;
			MainActivity.smsSendHandler.sendEmptyMessage(3);
					
        	// unregister after the first delivery report
			synchronized (dlvrReceivers) {
				context.unregisterReceiver(this);
				dlvrReceivers.remove(this);
			}
	    	
        	Toast.makeText(context,
    			context.getString(R.string.sms_delivered) +
				" (" + sentCounter + "/" + succCounter + "/"
				+ dlvrCounter + ")",
				Toast.LENGTH_SHORT).
				show();
      	}
    }
 
	protected static class SendBroadcastReceiver extends
	BroadcastReceiver{
		int reqCode;

		public SendBroadcastReceiver(int rc) {
			reqCode = rc;
		}

		@Override
    	public void onReceive(Context context, Intent intent) {
        	String result;
            int rc = getResultCode();
            Bundle extras = intent.getExtras();

        	// Only RESULT_OK counts as a success and notifies the handler; each error code only
        	// chooses the text, and an unknown code is shown with its number.
        	switch (rc) {
        	case Activity.RESULT_OK:
        		succCounter++;
        		result = context.getString(R.string.sms_send_ok) +
				" (" + sentCounter + "/" + succCounter + "/"
				+ dlvrCounter + ")";
        		MainActivity.smsSendHandler.sendEmptyMessage(2);
        		break;
        	case SmsManager.RESULT_ERROR_RADIO_OFF:
        		result = context.getString(R.string.sms_err_radio_off);
        		break;
        	case SmsManager.RESULT_ERROR_NO_SERVICE:
        		result = context.getString(R.string.sms_err_no_service);
        		break;
        	case SmsManager.RESULT_ERROR_NULL_PDU:
        		result = context.getString(R.string.sms_err_no_pdu);
        		break;
        	case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
        		result = context.getString(R.string.sms_send_failed);
        		break;
        	default:
        		result = context.getString(R.string.sms_err_unknown) +
        			": '" + rc + "'";
        	}

			synchronized (sendReceivers) {
				context.unregisterReceiver(this);
				sendReceivers.remove(this);
			}

        	// Errors stay on screen longer than successes.
        	Toast.makeText(context, result, rc == Activity.RESULT_OK ?
        		Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
			
			clearedIntents++;
			
			// Only the last part's intent carries LASTSENTMSG true, and earlier parts carry false,
			// which keeps the gate closed. The gate reopens whether the last part succeeded or
			// failed. SENDNEXTMSG is read only when LASTSENTMSG is absent.
			if (extras != null) {
				synchronized (SMSSender.class) {
					if (extras.containsKey(LASTSENTMSG))
						sendNextMsg = extras.getBoolean(LASTSENTMSG);
					else if (extras.containsKey(SENDNEXTMSG))
						sendNextMsg = extras.getBoolean(SENDNEXTMSG);
				}
			}
    	}
   }
 }
