package com.zallemex.android.fcm

import android.app.IntentService
import android.content.Intent
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId

class RegistrationIntentService : IntentService(TAG) {

    companion object {
        private val TAG = "RegIntentService"
    }

    /**
     * Only logs the current FCM token, which is null until Firebase has made one.
     */
    override fun onHandleIntent(intent: Intent?) {
        // Get the FCM registration token
        val instanceID = FirebaseInstanceId.getInstance()
        val token = instanceID.token
        Log.d(TAG, "FCM Registration Token: $token")
    }
}
