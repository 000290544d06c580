/*
 * Writes log messages to logcat and, on a background thread, appends them to a text file in the
 * app's files directory, with each line prefixed by a GMT timestamp.
 */
package com.zallemex.android.bluetooth.log;

import android.util.Log;

import com.zallemex.android.App;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutoLogger {
    private static final String LOG_TAG = AutoLogger.class.getSimpleName();

    /**
     * A single worker thread keeps file writes in submission order and off the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private AutoLogger() {
    }

    @SuppressWarnings("SameParameterValue")
    public static void logMsg(String msg) {
        Log.d(LOG_TAG, msg);

        executor.submit(() -> writeMsgToLog(msg));
    }

    /**
     * Public, so a direct call writes on the caller's thread and bypasses the executor's ordering.
     */
    public static void writeMsgToLog(String msg) {
        File root = App.getComponent().getContext().getFilesDir();
        File dir = new File(root, "VehicleLog");

        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }

        File logFile = new File(dir, "log_file.txt");

        if (!logFile.exists()) {
            try {
                // False means the file already exists by now, and the method then returns without
                // writing this message; if creation throws, execution falls through and FileWriter
                // tries to create the file itself.
                if (!logFile.createNewFile()) {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Append mode keeps earlier lines, and try-with-resources flushes and closes the writer on
        // every call.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            //Write the user's message to the log

            writer.write(getTime() + " " + msg + "\n");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String getTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        return simpleDateFormat.format(calendar.getTime());
    }
}
