/*
 * Receives activity-transition broadcasts from the Google Play services location API and hands
 * each transition event to a TripStateManager. Broadcasts are filtered by action, then unpacked
 * into the list of events they carry.
 */
package com.zallemex.android.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallemex.android.bluetooth.log.AutoLogger;
import com.zallemex.android.manager.TripStateManager;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import java.util.List;
import java.util.Objects;

public class ActivityTransitionBroadcastReceiver extends BroadcastReceiver {

    public static final String INTENT_ACTION =
            "com.zallemex.android.broadcastreceivers.ACTION_PROCESS_ACTIVITY_TRANSITIONS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // Broadcasts with any other action, or without a transition result, are ignored.
            if (INTENT_ACTION.equals(intent.getAction())) {
                AutoLogger.logMsg("Transition Broadcast. Handle intent");
                if (ActivityTransitionResult.hasResult(intent)) {
                    ActivityTransitionResult result =
                            Objects.requireNonNull(ActivityTransitionResult.extractResult(intent));
                    List<ActivityTransitionEvent> transitionEvents =
                            result.getTransitionEvents();
                    for (ActivityTransitionEvent event : transitionEvents) {
                        // A new TripStateManager is made for each event, so nothing held in its
                        // own fields carries over between events; events are handled in the order
                        // the result lists them.
                        new TripStateManager().newRecognitionEvent(event);
                    }
                }
            }
        }
    }
}
