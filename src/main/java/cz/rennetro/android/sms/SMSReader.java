/*
 * Replays stored text messages from the listen numbers into the main activity on a background
 * thread. readSMS saves the context and starts a ReadThread unless one is already alive. The
 * thread turns off live message processing and test mode, then clears every dog's route. It
 * queries the SMS content provider in date order and posts each row to MainActivity.smsReadHandler
 * one at a time, using wfp as a handshake. At the end it turns both flags back on.
 */
package cz.rennetro.android.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;

import cz.rennetro.android.anita.MainActivity;
import cz.rennetro.android.anita.data.Dog;
import cz.rennetro.android.anita.data.DogList;

import java.util.List;

public class SMSReader {
	static ReadThread readThread;
	static Context context;

	static Long start = 0L;
	/**
	 * Set true just before each row is posted, and the reader waits until it is false again before
	 * posting the next row, so the handler side must clear it after each message with what 1.
	 */
	public static volatile Boolean wfp = false;

	public static void setTimer() {
		synchronized (start) {
			start = System.currentTimeMillis();
		}
	}

	public static void readSMS(Context pContext, DogList dogList) {
    	context = pContext;
    	setTimer();

		// A call made while a read is running only updates the context and the timer; it starts no
		// second thread, and the running thread keeps its first dog list.
		if (readThread == null || !readThread.isAlive()) {
			readThread = new ReadThread(dogList);
			readThread.start();
		}
   }
    
    private static class ReadThread extends Thread {
    	DogList dogList;
    	
    	public ReadThread(DogList dl) {
    		dogList = dl;
    	}
    	
    	@Override
		public void run() {
    		// flag so geodog won't process any incomming geodog sms
    		SMSListener.disableGeodogSMSProcessing(true);
    		// disable test mode
    		MainActivity.enableTestMode(false);

    		List<Dog> dl = dogList.getDogList();
			int initDogs = dl.size();

    		// clean the routes of all dogs and wait until
    		// no more route points than dogs remain
    		while (true) {
    			long total = 0;

    			for (int i = 0; i < dl.size(); i++) {
    				Dog dog = dl.get(i);
    				dog.setReadingSMSStarted(true);
    				int size = dog.getRoute().size();
    				total += size;

    				if (size > 0) dog.cleanRoute();
    			}

    			// Repeats until the points left across all dogs are no more than the dog count.
    			// For example, 3 dogs holding 5 points in total sleep 250 ms and retry, while 3 or
    			// fewer points move on. Each pass cleans every non-empty route again.
    			if (total > initDogs) {
    				try {
    					Thread.sleep(250);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
    			}
    			else
    				break;
    		}

    		String numbersWhere = null;

    		if (SMSBase.getListenNumbers() != null) {
    			if (numbersWhere == null)
	    			numbersWhere = "";

    			// Builds a selection such as address in ('A','B') by putting each quoted number
    			// directly into the string.
    			numbersWhere += "address in (";
        		String numbers = null;

        		for (String lnh : SMSBase.getListenNumbers()) {
        			if (numbers == null)
        				numbers = "'" + lnh + "'";
        			else
        				numbers += ",'" + lnh + "'";
        		}

    			numbersWhere += numbers + ")";
        	}

			try{
				Uri uriSms = Uri.parse("content://sms/");

				Cursor cur = context.
					getContentResolver()
					.query(uriSms, new String[]{"_id", "thread_id",
						"address", "person", "date", "body"},
						numbersWhere, null, "date");

				if (cur != null) {
					// Rows arrive oldest first, and after the last one a message with what 2 marks
					// the end; that end message is sent only when at least one row was found.
					if (cur.getCount() > 0) {
						cur.moveToFirst();

						while (cur.isAfterLast() == false) {
							// wait for the data to be processed
							while (wfp)
								Thread.sleep(100);

							String address = cur.getString(2);
							long time = cur.getLong(4);
							String msg = cur.getString(5);
							MainActivity.SMSData data = new
								MainActivity.SMSData();
							data.time = time;
							data.number = address;
							data.message = msg;
							Message mH = new Message();
							mH.what = 1;
							mH.obj = data;
							wfp = true;
							MainActivity.smsReadHandler.sendMessage(mH);
							cur.moveToNext();
						}

						Message mH = new Message();
						mH.what = 2;
						MainActivity.smsReadHandler.sendMessage(mH);
					}
					cur.close();
				}
			} catch(Exception e) {
			}

			// This runs even when the query failed, because the catch above swallows every
			// exception.
			for (int i = 0; i < dl.size(); i++)
				dl.get(i).setReadingSMSStarted(false);

			MainActivity.enableTestMode(true);
			SMSListener.disableGeodogSMSProcessing(false);
    	}
    }    
}
