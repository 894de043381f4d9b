/*
 * Shows the current app log file as scrollable text, or a no-messages string when the log is empty
 * or cannot be read.
 */
package cz.rennetro.android.gcm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.rennetro.android.anita.AppActivity;
import cz.rennetro.android.anita.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Opened from a GCM notification: shows today's log of the app's messages.
 */
public class MessagesShowActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(16, 16, 16, 16);
		text.setText(readLog(AppActivity.getLogFile()));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}

	/**
	 * The buffer is sized from the file length, which is 0 for a missing file. The open then
	 * fails, and the empty buffer selects the fallback text.
	 */
	private String readLog(File file) {
		byte[] data = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				in.read(data);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			data = new byte[0];
		}
		return data.length > 0 ? new String(data) : getString(R.string.no_messages);
	}
}
