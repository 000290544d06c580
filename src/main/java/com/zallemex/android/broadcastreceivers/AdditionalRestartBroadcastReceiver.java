/*
 * On each broadcast this receiver gets, it logs the intent action and asks the app-wide
 * component's recognition manager to start listening for movement updates.
 */
package com.zallemex.android.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallemex.android.App;
import com.zallemex.android.bluetooth.log.AutoLogger;

public class AdditionalRestartBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AutoLogger.writeMsgToLog("Start listen move actions by broadcast: " + intent.getAction());
        App.getComponent().getRecognitionManager().startListenMoveUpdates();
    }
}
