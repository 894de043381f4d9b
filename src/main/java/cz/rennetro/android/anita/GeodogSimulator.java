/*
 * Simulates position reports for dogs. For each dog a background thread sleeps a random 10 to 30
 * seconds, then builds an SMS text from the dog's last position, or from
 * MainActivity.getLocation() when the dog has none, nudged by a small random offset. It hands that
 * text to MainActivity's SMS processing on the UI thread. The map holds at most one thread per
 * dog: starting replaces and stops the previous thread, and stopping removes it.
 */
package cz.rennetro.android.anita;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import cz.rennetro.android.anita.data.Dog;

import java.util.HashMap;

public class GeodogSimulator {
	
	private MainActivity activity;
	private HashMap<Dog,GeodogSimulatorThread> map;

	public GeodogSimulator(MainActivity activity) {
		this.activity = activity;
		this.map = new HashMap<Dog, GeodogSimulatorThread>();
	}

	public boolean isSimulationRunning(Dog dog) {
		// A simulation counts as running when a thread is registered for the dog and has not yet
		// been told to stop.
		return map.get(dog) != null && map.get(dog).stopFlag == false;
	}

	public void startSimulation(Dog dog) {
		GeodogSimulatorThread gdst = new GeodogSimulatorThread(dog);
		// put returns the thread that was registered before, which is stopped so only the new
		// thread keeps sending reports.
		GeodogSimulatorThread oldgdst = map.put(dog, gdst);
		if (oldgdst != null) {
			oldgdst.stopIt();
		}
		gdst.start();
	}

	public void stopSimulation(Dog dog) {
		GeodogSimulatorThread gdst = map.get(dog);
		if (gdst != null) {
			gdst.stopIt();
			map.remove(dog);
		}
	}

	private class GeodogSimulatorThread extends Thread {
		
		long wait;
		Boolean stopFlag = false;
		Dog dog;

		public GeodogSimulatorThread(Dog dog) {
			this.dog = dog;
		}

		@Override
		public void run() {
			for(;;) {
				
				// --- thread wait
				{
					// 10000 ms plus up to 20000 ms gives a pause of 10 to 30 seconds between
					// reports.
					wait = (long) (10000+(Math.random()*20000));
					try {
						sleep(wait);
					} catch (InterruptedException e) {
					}
				}
				
				// --- thread stop?
				synchronized (stopFlag) {
					// The flag is checked after each sleep, so a stop takes effect at the next
					// wake-up and no report is sent after it.
					if (stopFlag) return;
				}
				
				// --- thread actual activity
				LatLng dogLatLng = dog.getLatLng();
				
				// --- default position is myLocation
				if (dogLatLng == null) {
					Location loc = MainActivity.getLocation();
					if (loc != null) dogLatLng = new LatLng(loc.getLatitude(), loc.getLongitude());
				}
				
				// --- position found?
				if (dogLatLng != null) {
					// Each coordinate moves by a uniform offset in [-0.0001, 0.0001) degrees. For
					// example, latitude 50.0 with a random value of 0.75 becomes 50.00005.
					Double latValueDouble = dogLatLng.latitude + (Math.random()*0.0002) - 0.0001;
					Double lngValueDouble = dogLatLng.longitude + (Math.random()*0.0002) - 0.0001;
					String latValueString = latValueDouble.toString().replace(",", ".");
					String lngValueString = lngValueDouble.toString().replace(",", ".");
					final String sms = String.format(AppActivity.SMS_PATTERN,
							dog.getDogName(), latValueString, lngValueString);
					
					// The report is processed on the UI thread rather than on this background
					// thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.processSMSWithForwarding(System.currentTimeMillis(), dog.getGeodogNumber(), sms);
						}
					});
				}

			}
		}
		
		public void stopIt() {
			synchronized (stopFlag) {
				stopFlag = true;
			}
		}
		
	}

}
