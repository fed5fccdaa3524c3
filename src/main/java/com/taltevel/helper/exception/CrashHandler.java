/*
 * A process-wide singleton that init() installs as the default uncaught-exception handler,
 * chaining to whatever handler was installed before it. A report combines the values given to
 * init() with the device model, OS release, thread name and stack trace. The report goes to a file
 * named by the crash time in milliseconds and is also logged.
 */
package com.taltevel.helper.exception;

import android.content.Context;
import android.os.Build;

import com.taltevel.helper.utils.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes a report of an uncaught exception to the app's files dir ("crash/"), then hands the
 * crash on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler sInstance;

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;
    private String mGameId;
    private String mVersionCode;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    /**
     * Must run before a crash, since writeReport uses mContext. A second call updates the game id
     * and version but keeps the first chained handler, because the default handler is only
     * replaced when it is not already this.
     */
    public void init(Context context, String gameId, String versionCode) {
        mContext = context;
        mGameId = gameId;
        mVersionCode = versionCode;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        writeReport(thread, ex);
        // With no earlier handler, nothing runs after the report.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void writeReport(Thread thread, Throwable ex) {
        StringWriter stack = new StringWriter();
        ex.printStackTrace(new PrintWriter(stack));
        long time = System.currentTimeMillis();
        String report = "time=" + time + "\ngameId=" + mGameId + "\nversionCode=" + mVersionCode
                + "\nmodel=" + Build.MODEL + "\nos=" + Build.VERSION.RELEASE
                + "\nthread=" + thread.getName() + "\n" + stack;
        File dir = new File(mContext.getFilesDir(), "crash");
        dir.mkdirs();
        try {
            // The file name carries the same millisecond value as the report's time= line.
            FileWriter writer = new FileWriter(new File(dir, "crash-" + time + ".txt"));
            writer.write(report);
            writer.close();
        } catch (IOException e) {
            Logger.e("CrashHandler: " + e);
        }
        // Logged even when the file write failed; while Logger's log mode is off this line is
        // dropped.
        Logger.e(report);
    }
}
