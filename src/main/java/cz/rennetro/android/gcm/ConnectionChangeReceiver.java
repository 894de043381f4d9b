/*
 * Tracks the device's active network in static fields shared across the app. Each connectivity
 * broadcast refreshes the cached NetworkInfo and type under the class lock. When a network is
 * present and the main activity is alive, it also posts a GCM update request to the activity's
 * handler. Other code reads the cached values through the synchronized getters.
 */
package cz.rennetro.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import cz.rennetro.android.anita.MainActivity;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	
	/**
	 * Starts at -2 so it differs both from real network types and from the -1 that onReceive
	 * stores when no network is active; it stays -2 until the first broadcast arrives.
	 */
	static Integer activeNetworkType = -2;
	static ConnectivityManager connectivityManager;
	static NetworkInfo activeNetworkInfo;

	public static int getActiveNetworkType() {
		synchronized (ConnectionChangeReceiver.class) {
			return activeNetworkType;
		}
	}

	public static NetworkInfo getActiveNetworkInfo() {
		synchronized (ConnectionChangeReceiver.class) {
			return activeNetworkInfo;
		}
	}
	
	public ConnectionChangeReceiver() {

	}
	
	@Override
	public void onReceive(final Context context, final Intent in) {
		// The system service is looked up once, on the first broadcast, and reused from the static
		// field after that.
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		synchronized (ConnectionChangeReceiver.class) {
			activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			int curType = -1;
			if (activeNetworkInfo != null) {
				curType = activeNetworkInfo.getType();
				if (MainActivity.isAlive()) {
					Message gcmUtilMessage = new Message();
					gcmUtilMessage.what = MainActivity.GCM_ACTION_UPDATE;
					MainActivity.gcmUtilHandler.sendMessage(gcmUtilMessage);
				}
			}
			if (curType != activeNetworkType) {
				activeNetworkType = curType;
			}
		}
	}
}
