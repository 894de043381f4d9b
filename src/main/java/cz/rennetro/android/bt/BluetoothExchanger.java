/*
 * Keeps one RFCOMM link between a master phone and a slave phone and carries newline-ended JSON
 * messages over it. prepare stores the activity and role, asks for Bluetooth to be turned on if
 * needed, then starts: the master listens for one peer and the slave connects to a paired device.
 * BTService owns the sockets and state under its own lock, which the UI thread shares with one
 * worker thread per attempt. Once connected, that worker reads messages and hands each one to
 * MainActivity on the UI thread.
 */
package cz.rennetro.android.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import cz.rennetro.android.anita.MainActivity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchanges positions over Bluetooth: the master listens on an RFCOMM service, the slave connects
 * to the master chosen among the paired devices. Each message is a JSON text on a line of its own.
 */
public class BluetoothExchanger {
	public static final String SERVICE_NAME = "AnitaExchange";
	public static final UUID SERVICE_UUID = UUID.fromString("7a1d3c50-6f2e-4b8a-9c1d-5e0a2b4f6c81");
	/**
	 * onActivityResult acts only on results with this code, so every result may be passed through
	 * to it.
	 */
	public static final int REQUEST_ENABLE_BT = 301;

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private MainActivity activity;
	private boolean master;
	private BluetoothAdapter adapter;
	private BTService service = new BTService();

	/**
	 * Must be called before the other methods. Without an adapter only a toast shows. With
	 * Bluetooth off, start waits for the prompt's result in onActivityResult.
	 */
	public void prepare(MainActivity activity, boolean master) {
		this.activity = activity;
		this.master = master;
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Toast.makeText(activity, "Bluetooth is not available", Toast.LENGTH_LONG).show();
		} else if (!adapter.isEnabled()) {
			activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		} else {
			start();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT) {
			if (resultCode == Activity.RESULT_OK) {
				start();
			} else {
				Toast.makeText(activity, "Bluetooth is off", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void start() {
		if (master) {
			service.listen();
			return;
		}
		// One paired device is used directly. With several, the user picks from a name-and-address
		// list whose index matches this copy.
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
		if (devices.isEmpty()) {
			Toast.makeText(activity, "No paired Bluetooth device", Toast.LENGTH_LONG).show();
		} else if (devices.size() == 1) {
			service.connect(devices.get(0));
		} else {
			String[] names = new String[devices.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = devices.get(i).getName() + " " + devices.get(i).getAddress();
			}
			new AlertDialog.Builder(activity).setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					service.connect(devices.get(which));
				}
			}).show();
		}
	}

	public BTService getBTService() {
		return service;
	}

	public void sendMessage(String message) {
		service.write(message);
	}

	public void done() {
		service.stop();
	}

	/**
	 * The connection and its state: 0 none, 1 listening, 2 connecting, 3 connected.
	 */
	public class BTService {
		private int state = STATE_NONE;
		private BluetoothServerSocket serverSocket;
		private BluetoothSocket socket;
		private OutputStream out;

		public synchronized int getState() {
			return state;
		}

		private synchronized void setState(int newState) {
			state = newState;
			MainActivity.acceptBTState(newState);
		}

		void listen() {
			new Thread() {
				public void run() {
					try {
						BluetoothServerSocket ss = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
						// Published under the lock so that stop can close it from another thread.
						// That makes the blocked accept throw, which ends in lost.
						synchronized (BTService.this) {
							serverSocket = ss;
						}
						setState(STATE_LISTEN);
						BluetoothSocket s = ss.accept();
						// Only one peer is served: no further connections are accepted.
						close(ss);
						connected(s);
					} catch (IOException e) {
						lost();
					}
				}
			}.start();
		}

		void connect(final BluetoothDevice device) {
			setState(STATE_CONNECTING);
			new Thread() {
				public void run() {
					try {
						// Discovery in progress slows a connection attempt.
						adapter.cancelDiscovery();
						BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
						synchronized (BTService.this) {
							socket = s;
						}
						s.connect();
						connected(s);
					} catch (IOException e) {
						lost();
					}
				}
			}.start();
		}

		/**
		 * Runs on the worker thread for the life of the link. It reads one message per line until
		 * the peer ends the stream or a read fails, and both cases end in lost.
		 */
		private void connected(BluetoothSocket s) throws IOException {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			synchronized (this) {
				socket = s;
				out = s.getOutputStream();
			}
			setState(STATE_CONNECTED);
			String line;
			while ((line = in.readLine()) != null) {
				received(line);
			}
			lost();
		}

		/**
		 * A line that is not a JSON object with the time, number and message keys is logged and
		 * skipped, and the link stays up.
		 */
		private void received(String line) {
			try {
				JSONObject json = new JSONObject(line);
				final long time = json.getLong(MainActivity.BT_TIME);
				final String number = json.getString(MainActivity.BT_ONUM);
				final String message = json.getString(MainActivity.BT_MESS);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.processSMS(time, number, message, null);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Locked so that writes from several threads do not interleave. While not connected, out
		 * is null and the message is dropped. The newline is what the peer's readLine splits on.
		 */
		synchronized void write(String message) {
			if (out != null) {
				try {
					out.write((message + "\n").getBytes("UTF-8"));
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * After stop, as done calls it, state is already NONE. The exception raised by the closed
		 * socket then ends the thread without a second stop.
		 */
		private void lost() {
			synchronized (this) {
				if (state == STATE_NONE) {
					return;
				}
			}
			stop();
		}

		synchronized void stop() {
			close(serverSocket);
			close(socket);
			serverSocket = null;
			socket = null;
			out = null;
			setState(STATE_NONE);
		}

		private void close(Closeable c) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
