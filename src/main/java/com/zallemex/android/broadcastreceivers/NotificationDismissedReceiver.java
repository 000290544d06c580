/*
 * Cancels the notification whose ID arrives in the intent extras, then asks the system to close
 * the notification shade.
 */
package com.zallemex.android.broadcastreceivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationDismissedReceiver extends BroadcastReceiver {

	private static final String TAG = "Zallemex";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		
		// getInt returns 0 when the key is missing, so notification 0 would be cancelled.
		int notificationId = extras.getInt("notificationId");
		
		Log.d(TAG, "Entering NotificationDismissedReceiver. Notification ID: " + notificationId);
		
		 // Dismiss the notification
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Cancel the persistent notification. 
		notificationManager.cancel(notificationId);
		
		// Close the notification shadow
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		
	}

}
