/*
 * Resolves the app's base and cache directory paths and the default display's metrics into static
 * fields that other classes read. The constructor runs setBasics, which refreshes display metrics
 * on every call but fills baseDir and cacheDir only while they are still null, so later instances
 * keep the first paths found. Each directory prefers app-specific external storage when it is
 * mounted and falls back to internal storage.
 */
package cz.rennetro.android.anita;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Module AppCommon - spolecne cesty a parametry displeje
 */
public class AppCommon {
	
	/**
	 * Kontext activity
	 */
	Context context;

	/**
	 * Aktivita
	 */
    Activity activity;

    /**
     * Static and shared by every instance; AppActivity builds a new AppCommon while baseDir is
     * null, and AppEnv copies baseDir once when it is first initialized.
     */
    public static String baseDir;
    public static String cacheDir;
    public static Display mDisplay;
    public static DisplayMetrics mDisplayMetrics;
    public static WindowManager mWindowManager;

    /**
     * <div>
     * Inicializace
     * </div>
     * <div>
     * Posila pouze aktivni kontext, coz je AppActivity
     * </div>
     * @param appActivity AppActivity
     */
    public AppCommon(AppActivity appActivity) {
        activity = appActivity;
        context = activity.getBaseContext();

        setBasics();
    }

    public synchronized void setBasics() {
    	getDisplayMetrics();
    	if (baseDir == null) {
            File mediaDir = null;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mediaDir = activity.getExternalFilesDir(null);
            }
            if (mediaDir == null) {
                mediaDir = activity.getFilesDir();
            }
            if (mediaDir != null) {
                baseDir = mediaDir.getPath();

                // Presmerovani zakladniho adresare
                File baseDirFile = new File( baseDir + "/.base.dir");
                // A non-blank first line of .base.dir, trimmed, replaces the base path, so "
                // /data/x  " yields "/data/x"; a blank line or a read error keeps the default
                // path. The file is only looked for in the default directory.
                if (baseDirFile.exists()) {
                    // Read text from file
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(baseDirFile));
                        String line = br.readLine();
                        if (line != null && line.trim().length() > 0) {
                            baseDir = line.trim();
                        }
                        br.close();
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    }
                }

            }
    	}
    	if (cacheDir == null) {
            File mediaDir = null;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mediaDir = activity.getExternalCacheDir();
            }
            if (mediaDir == null) {
                mediaDir = activity.getCacheDir();
            }
            if (mediaDir != null) {
                cacheDir = mediaDir.getPath();
            }
    	}
    }

    /**
     * The window manager and the metrics object are created once, but the metrics are re-read on
     * every call, so width and height follow the current display state, for example after
     * rotation.
     */
    public void getDisplayMetrics() {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        }
        if (mDisplayMetrics == null) {
            mDisplayMetrics = new DisplayMetrics();
        }
        mDisplay = mWindowManager.getDefaultDisplay();
        mDisplay.getMetrics(mDisplayMetrics);
    }

    /**
     * Shorter display side in pixels, e.g. 1080 for a 1080 by 1920 display; returns 1 before any
     * metrics have been read.
     */
    public int minDisplaySize() {
        return mDisplayMetrics != null ? Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels) : 1;
    }

}
