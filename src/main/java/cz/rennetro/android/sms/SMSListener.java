package cz.rennetro.android.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import cz.rennetro.android.anita.GDSMSAnalyzer;
import cz.rennetro.android.anita.MainActivity;
import cz.rennetro.android.anita.data.Dog;
import cz.rennetro.android.anita.data.Settings;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSListener extends BroadcastReceiver {
    private static final Pattern pGCM = Pattern.compile("^ID=(.*),MGCM=(.*)");

    private static boolean disabled = false;

    public static void disableGeodogSMSProcessing(boolean disable) {
    	disabled = disable;
    }
    
    @Override
	public void onReceive(Context context, Intent intent) {
    	if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
    		Bundle bundle = intent.getExtras();
    		if (bundle == null)
    			return;

			Object[] pdus = (Object[]) bundle.get("pdus");
			final SmsMessage[] msgs = new SmsMessage[pdus.length];
			String[] listenNumbers = SMSBase.getListenNumbers();

			if (listenNumbers == null)
				return;

			Settings settings = MainActivity.settings();
			String[] masterNumbers = null;

			if (settings != null) {
				masterNumbers = settings.getMasterNumbers();
			}

			for (int i=0; i < msgs.length; i++) {
				msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
			}

			String message;

			// a single part or a replacing message uses the display body,
			// otherwise the parts are joined together
			if (msgs.length == 1 || msgs[0].isReplace()) {
				message = msgs[0].getDisplayMessageBody();
			}
			else {
				StringBuilder bodyText = new StringBuilder();
				for (int i = 0; i < msgs.length; i++){
					bodyText.append(msgs[i].getMessageBody());
				}
				message = bodyText.toString();
			}
	
			String phoneNumber = msgs[0].getOriginatingAddress();
			long time = msgs[0].getTimestampMillis();
			boolean process = false;

			// when process is false, also check if there are master numbers set, if not, then process all messages
			// containing text resembling geodog sms and if they match the dog names, then use them
			// if there are master numbers and they match the sender, then use them
			for (String ws : listenNumbers) {
				if (phoneNumber.equals(ws)) {
					process = true;
					break;
				}
			}

			if (!process) {
				if (masterNumbers == null || masterNumbers.length <= 0) {
					GDSMSAnalyzer.GDSMSContent data = GDSMSAnalyzer.analyzeGDSMS(time, phoneNumber,
						message);

					if (data != null && data.dogName != null && MainActivity.dogList() != null) {
						List<Dog> dlist = MainActivity.dogList().getDogList();

						if (dlist != null) {
							for (int di = 0; di < dlist.size(); di++) {
								Dog dog = dlist.get(di);

								if (data.dogName.equals(dog.getDogName())) {
									process = true;
									break;
								}
							}
						}
					}
				}
				else {
					for (String n : masterNumbers)
						if (phoneNumber.equals(n)) {
							process = true;
							break;
						}
				}
			}
	
			if (process) {
				// check if this is not the GCM id request
				Matcher mGCM = pGCM.matcher(message);

				// if yes, then let the main activity handle it
				if (mGCM.find()) {
					MainActivity.processGCMkey(time, phoneNumber, mGCM.group(1),
						mGCM.group(2));
					return;
				}

				// otherwise process the message unless processing is disabled
				if (!disabled) {
					MainActivity.processSMSWithForwarding(time, phoneNumber,
						message);
					MainActivity.repeatLastReping();
				}
			}
    	}
	}
}
