package cz.rennetro.android.anita;

import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * AppActivity - Stem vsech spolecnych cinnosti vsech aktivit
 */
public abstract class AppActivity extends BaseActivity {

    /**
     * POLYTEST is a compile-time false constant, so any branch guarded by it is dropped from the
     * build.
     */
    public static final boolean POLYTEST = false;

    public static final String PROVIDER_GPS = "gps";

    public static String app_mode;
    public static String tst_mode;

    public static Resources appResources = null;

    protected static AppCommon      mAC;
    protected static Locale         compareLocale;
    protected static ConnectivityManager connMngr;
    protected static TelephonyManager phoneManager;
    protected static String             packageName;
    protected static String         deviceId;

    /**
     * The three %s take the name, latitude and longitude in that order. GDSMSAnalyzer reads
     * coordinates back with "q=GEODOG@lat,lng&", so the two formats must change together.
     */
    public static final String SMS_PATTERN = "%s is http://maps.google.com/maps?q=GEODOG@%s,%s&z=13";

    /*
     * Pri prvnim spusteni UI aktivity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Kontekstovy zdroj
         */
        appResources = getResources();

        /**
         * Je rezim spusteni testovaci (nebo produkcni)?
         */
        if (app_mode == null) {
            app_mode = getString(R.string.app_mode);
            tst_mode = getString(R.string.tst_mode);
        }

        // The connectivity service and compare locale are created once per process and shared by
        // all activities.
        if (connMngr == null) {
            connMngr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        }
        if (compareLocale == null) {
            compareLocale = new Locale(getString(R.string.compare_language),
                    getString(R.string.compare_country));
        }

        /**
         * IMEI (deviceId) a IMSI (simSerialNumber)
         */
        phoneManager =  (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // deviceId falls back from device id to SIM serial to a fixed 15-character string, so it
        // is never null or empty after this block. Once set, it is kept for the process lifetime.
        packageName  = getPackageName();
        if (deviceId == null) {
            deviceId = phoneManager.getDeviceId();
            if (deviceId == null || deviceId.length() == 0) {
                deviceId = phoneManager.getSimSerialNumber();
            }
            if (deviceId == null || deviceId.length() == 0) {
                deviceId = "000000000000000";
            }
        }

        // Spolecne cesty a parametry displeje
        if (mAC == null || AppCommon.baseDir == null) {
            mAC = new AppCommon(this);
        }

        // Smazeme log, pokud jeho "vek" dosahuje limitu (pocet dni).
        cleanLog(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Je aktivni sitove pripojeni?
     * @return boolean TRUE pokud je WiFi nebo data aktivni
     */
    public static boolean hasActiveNetConnection() {
        return hasActiveNetConnection(false);
    }
    /**
     * With viaWiFi true, only a connected network of type 1 (ConnectivityManager.TYPE_WIFI)
     * counts. With false, any connected network counts. Before the first onCreate, connMngr is
     * null and this returns false.
     */
    public static boolean hasActiveNetConnection(boolean viaWiFi) {
        boolean hasNet = false;
        if (connMngr != null) {
            NetworkInfo info = connMngr.getActiveNetworkInfo();
            if (info != null) {
                hasNet = viaWiFi ? (info.isConnected() ? info.getType() == ConnectivityManager.TYPE_WIFI : false) : info.isConnected();
            }
        }
        return hasNet;
    }
    /**
     * <div>
     * Je zapnut mod testovaci ?
     * </div>
     * @return boolean  TRUE = testovaci, FALSE = produkcni
     */
    public static boolean isInTestingMode() {
        // Returns false while either mode string is still unread.
        return (tst_mode != null && app_mode != null && tst_mode.equals(app_mode));
    }
    /**
     * <div>
     * Soubor logu
     * </div>
     * @return File dnesni soubor logu
     */
    public static File getLogFile() {
        return getLogFile(0);
    }
    /**
     * days shifts the date from today: 0 is today and -31 is 31 days earlier. The name is
     * yyyy-MM-dd plus ".log". Calling this also creates the log directory.
     */
    public static File getLogFile(int days) {
        File baseLog = new File(AppEnv.logPath);
        baseLog.mkdirs();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date todayDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(todayDate);
        calendar.add(Calendar.DATE, days);  // posun o zadany pocet dni
        File todayLog = new File(baseLog + "/" + sdf.format(calendar.getTime()) + ".log");

        return todayLog;
    }
    /**
     * <div>
     * Prida zaznam udalosti do souboru logu
     * </div>
     * @param mess  nova radka v souboru logu
     */
    public static void logIt(String mess) {

        // tst_mode must already be set by an AppActivity onCreate; called before that, this throws
        // NullPointerException.
        if (tst_mode.equals(app_mode) || MainActivity.isMySlave()) {
            File file = getLogFile();
            try {
                // The file is opened in append mode. Each entry is a timestamp line, the message
                // and a blank line. Write failures are dropped silently, but the logcat line below
                // is still emitted.
                OutputStreamWriter out = new OutputStreamWriter(
                        new FileOutputStream(file, true));
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date date = new Date();

                    out.write(sdf.format(date) + "\n" + mess + "\n\n");
                    out.flush();
                    out.close();

                } catch (IOException e) {
                }
            } catch (FileNotFoundException e) {
            }
            Log.d("LOG", "logIt :: "+mess);

        }
    }
    /**
     * <div>
     * Vymazani souboru logu starsich nez 31 dni.
     * </div>
     * <div>
     * Pro vymazani celeho logu je parametr <i>force</i> nastaven na TRUE
     * </div>
     * @param force TRUE pro vymazani vseho logu
     * @see getLogFile()
     */
    public static void cleanLog(boolean force) {
        File baseLog = new File(AppEnv.logPath);
        File[] files = baseLog.listFiles();
        // The cutoff file itself is kept. Only names that sort before it are deleted.
        File last = getLogFile(-31);    // nejstarsi ponechany den
        // listFiles returns null when the directory does not exist, and then nothing is deleted.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File ff = files[i];
                // The names are zero-padded year-month-day, so string order matches date order.
                if (force || ff.getName().compareTo(last.getName()) < 0) {
                    ff.delete();
                }
            }
        }
    }
}
