/*
 * Turns activity-transition events into trip service commands: entering a vehicle starts
 * ForegroundService and leaving one stops it. Each branch stores the event's elapsed-realtime
 * nanos in Prefs and skips an event whose timestamp equals the one last stored for that direction,
 * so a redelivered event acts once. Events of other activity types match neither branch and are
 * only logged.
 */
package com.zallemex.android.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zallemex.android.App;
import com.zallemex.android.bluetooth.log.AutoLogger;
import com.zallemex.android.service.ForegroundService;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;
import com.pixplicity.easyprefs.library.Prefs;

public class TripStateManager {

    /**
     * Pref keys for the timestamps of the last handled enter and exit; both read as 0 before their
     * first write.
     */
    private static final String TRIP_START_TIME = "trip_start_time";
    private static final String TRIP_STOP_TIME = "trip_stop_time";

    public void newRecognitionEvent(ActivityTransitionEvent recognitionEvent) {
        AutoLogger.writeMsgToLog("Device recognition event");

        Context context = App.getComponent().getContext();

        // Dedup example: an enter event at 5000 ns with 0 stored starts the service and stores
        // 5000; the same event again matches 5000 and is ignored, while a later enter at 9000
        // passes.
        if (recognitionEvent.getActivityType() == DetectedActivity.IN_VEHICLE
                && recognitionEvent.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER
                && Prefs.getLong(TRIP_START_TIME, 0L) != recognitionEvent.getElapsedRealTimeNanos()) {

            AutoLogger.writeMsgToLog("DetectedActivity.ACTIVITY_TRANSITION_ENTER");

            Prefs.putLong(TRIP_START_TIME, recognitionEvent.getElapsedRealTimeNanos());

            Intent tripService = new Intent(context, ForegroundService.class);
            try {
                AutoLogger.writeMsgToLog("Try to start foreground service");

                // From Android O a service started from the background needs
                // startForegroundService; earlier versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(tripService);
                } else {
                    context.startService(tripService);
                }
            } catch (Exception ex) {
                AutoLogger.writeMsgToLog("Error: " + ex.getMessage());
            }
        } else if (recognitionEvent.getActivityType() == DetectedActivity.IN_VEHICLE
                && recognitionEvent.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT
                && Prefs.getLong(TRIP_STOP_TIME, 0L) != recognitionEvent.getElapsedRealTimeNanos()) {

            AutoLogger.writeMsgToLog("DetectedActivity.ACTIVITY_TRANSITION_EXIT");

            Prefs.putLong(TRIP_STOP_TIME, recognitionEvent.getElapsedRealTimeNanos());

            Intent tripService = new Intent(context, ForegroundService.class);
            // Stops the service the enter branch started; an intent naming the class is enough to
            // identify it.
            context.stopService(tripService);
        }
    }
}
