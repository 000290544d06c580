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
		
		// The intent must carry extras; a missing "notificationId" reads as 0, so notification 0
		// is cancelled.
		int notification_id = extras.getInt("notificationId");
		
		Log.d(TAG, "Entering NotificationDismissedReceiver. Notification ID: " + notification_id);
		
		 // Dismiss the notification
		NotificationManager nMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Cancel the persistent notification. 
		nMgr.cancel(notification_id);
		
		// Close the notification shadow
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
		
	}

}
