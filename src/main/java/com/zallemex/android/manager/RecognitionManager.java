/*
 * Subscribes to activity-transition updates for entering and leaving a vehicle, delivered as
 * broadcasts to ActivityTransitionBroadcastReceiver. startListenMoveUpdates returns early when the
 * Bluetooth scanner from the app component reports no initialized device, or when an earlier
 * request already succeeded. Otherwise it builds the request from getTransitions and the broadcast
 * PendingIntent, and the task's listeners record the outcome in moveUpdatesIsActive. That flag
 * lives per instance, and RecognitionModule provides this class as a singleton.
 */
package com.zallemex.android.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zallemex.android.App;
import com.zallemex.android.bluetooth.log.AutoLogger;
import com.zallemex.android.broadcastreceivers.ActivityTransitionBroadcastReceiver;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class RecognitionManager {

    private static final String LOG_TAG = RecognitionManager.class.getSimpleName();

    /**
     * Written only from the task listeners, so it stays false until a request completes; a second
     * call made while the first is pending passes the guard and sends another request.
     */
    private boolean moveUpdatesIsActive = false;

    private final Context context;

    public RecognitionManager(Context context) {
        AutoLogger.writeMsgToLog("New instance of RecognitionManager");
        this.context = context;
    }

    @SuppressWarnings("MissingPermission")
    public void startListenMoveUpdates() {
        // Skips registration entirely while the scanner reports no initialized device.
        if (App.getComponent().getBluetoothScanner().deviceNotInitialized()) {
            AutoLogger.writeMsgToLog("Never previously connected to zallemex device, return");
            return;
        }

        if (moveUpdatesIsActive) {
            AutoLogger.writeMsgToLog("Move actions listener is already active, return");
            return;
        }

        AutoLogger.writeMsgToLog("Try to start actions listener");

        final ActivityTransitionRequest request = new ActivityTransitionRequest(getTransitions());

        Task<Void> task = ActivityRecognition
                .getClient(context)
                .requestActivityTransitionUpdates(request, getActivityDetectionPendingIntent(context));

        // These listeners run later, when the Play services task completes, not within this call.
        task.addOnSuccessListener(aVoid -> {
            moveUpdatesIsActive = true;
            AutoLogger.writeMsgToLog("Start listen move actions");
        });

        task.addOnFailureListener(e -> {
            moveUpdatesIsActive = false;
            Log.w(LOG_TAG
                    , "Listen actions error: "
                            + e.getMessage());

            AutoLogger.writeMsgToLog("Start listen move actions error");
        });
    }

    /**
     * Returns exactly two transitions, enter and exit of IN_VEHICLE; no other activity type
     * reaches the receiver through this request.
     */
    private List<ActivityTransition> getTransitions() {
        List<ActivityTransition> transitions = new ArrayList<>();

        //Add all in vehicle transitions
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        return transitions;
    }

    private PendingIntent getActivityDetectionPendingIntent(Context context) {
        Intent intent = new Intent(context, ActivityTransitionBroadcastReceiver.class);
        intent.setAction(ActivityTransitionBroadcastReceiver.INTENT_ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, with
        // its extras replaced, so repeated registrations target one receiver intent.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
