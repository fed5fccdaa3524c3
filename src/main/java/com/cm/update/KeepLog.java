/*
 * Appends "yyyy-MM-dd HH:mm:ss event info" to update.log under getFilesDir() and echoes the same
 * line to logcat under the tag KeepLog, e.g. a date followed by "StartGame onCreate". The file is
 * opened and closed on each call, and a failed write is logged, not thrown.
 */
package com.cm.update;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the launcher's events, one dated line each, in a log file in the app's files dir.
 */
public class KeepLog {

	public static final String EVENT_STARTGAME = "StartGame";
	public static final String EVENT_STARTUNITY = "StartUnity";
	public static final String EVENT_ZIPACTION = "ZipAction";
	public static final String EVENT_ERROR = "Error";

	public static final String LOG_FILE = "update.log";

	public static void updateLog(Context context, String event, String info) {
		// Locale.US keeps the digits ASCII whatever the device locale, which the tests' date
		// pattern relies on.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
				+ " " + event + " " + info;
		Log.d("KeepLog", line);
		FileWriter writer = null;
		try {
			writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true);
			writer.write(line + "\n");
		} catch (IOException e) {
			Log.e("KeepLog", e.toString());
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {
				Log.e("KeepLog", e.toString());
			}
		}
	}
}
