/*
 * Gives Robolectric's SmsManager a divideMessage, so the app's sending code gets message parts
 * under test. It does a plain character split: 160 characters fit in one part, and anything longer
 * is cut into 153-character parts.
 */
package cz.rennetro.android.anita;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The phone's SMS service: Robolectric has none to divide a message into parts.
 */
@Implements(SmsManager.class)
public class SmsManagerShadow extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<String>();
        // 160 characters make one part, and 400 characters make parts of 153, 153 and 94. Empty
        // text skips the loop and returns an empty list.
        int size = text.length() <= 160 ? 160 : 153;
        for (int i = 0; i < text.length(); i += size) {
            parts.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return parts;
    }
}
