/*
 * Keeps the app's Bluetooth LE scan running in a sticky foreground service. onCreate starts a
 * background handler thread and asks the app component's scanner to start scanning. onStartCommand
 * makes sure the notification channel exists and promotes the service to the foreground with the
 * service notification. onDestroy tells the scanner, drops pending handler work and stops that
 * thread's looper. Binding is not offered.
 */
package com.zallemex.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.zallemex.android.App;
import com.zallemex.android.R;
import com.zallemex.android.bluetooth.log.AutoLogger;
import com.zallemex.android.notification.NotifManager;
import com.zallemex.android.utils.Constants;

public class ForegroundService extends Service {

    private static final String LOG_TAG = ForegroundService.class.getSimpleName();

    private Handler mServiceHandler;

    @Override
    public void onCreate() {
        AutoLogger.writeMsgToLog("Foreground service has started");
        final HandlerThread thread = new HandlerThread(LOG_TAG);
        thread.start();
        mServiceHandler = new Handler(thread.getLooper());

        App.getComponent().getBluetoothScanner().startLeScan();
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        // Runs on every start command; creating a channel that already exists only updates it, so
        // repeats are harmless.
        createNotificationChannel();
        startForeground(Constants.ZALLEMEX_SERVICE_ID,
                NotifManager.getServiceNotification(getApplicationContext()));
        // Asks the system to recreate the service after it is killed, in which case this method
        // may receive a null intent.
        return START_STICKY;
    }

    private void createNotificationChannel() {
        // NotificationChannel and createNotificationChannel exist only from Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(
                        new NotificationChannel(
                                Constants.SERVICE_NOTIFICATION_CHANNEL,
                                getString(R.string.app_name),
                                NotificationManager.IMPORTANCE_HIGH));
            }
        }
    }

    @Override
    public void onDestroy() {
        AutoLogger.writeMsgToLog("Foreground service destroyed");
        App.getComponent().getBluetoothScanner().onServiceDestroyed();
        mServiceHandler.removeCallbacksAndMessages(null); // to remove messages and callbacks
        // quitSafely lets messages already due finish, then ends the HandlerThread started in
        // onCreate.
        mServiceHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind.
        return null;
    }
}
