/*
 * Shared base for the Bluetooth LE scanner: it keeps the connection flags, the timer disposables
 * and the BluetoothCommunicator that its subclass uses, and it watches adapter on/off broadcasts
 * from construction onward. A scan result stops scanning, stores the address when the scan was
 * manual, and hands the device to the subclass's connectDevice. Switching the adapter off resets
 * the flags, cancels pending timers and drops the GATT link.
 */
package com.zallemex.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zallemex.android.service.ForegroundService;
import com.pixplicity.easyprefs.library.Prefs;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Common logic for scanning bluetooth devices
 *
 */

public abstract class BluetoothManager {

    private final Context context;

    BluetoothCommunicator bluetoothCommunicator;
    CompositeDisposable connectionDisposable;
    boolean deviceIsConnected = false;
    boolean isManualScanning = false;
    boolean scanningIsActive = false;

    BluetoothManager(Context context) {
        this.context = context.getApplicationContext();

        this.connectionDisposable = new CompositeDisposable();
        // Registering here works although the receiver field is declared below: field initializers
        // run before the constructor body, so the field is already set.
        bluetoothCommunicator = new BluetoothCommunicator(context);
        //Bluetooth state changed receivers
        registerBluetoothReceiver(true);
    }

    //Bluetooth state changed receiver
    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1, which matches neither branch, so the broadcast is
            // ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (state == BluetoothAdapter.STATE_ON) {
                startLeScan();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                // With the adapter off, the connection is treated as lost, its scan has ended and
                // pending connection timers are cancelled.
                deviceIsConnected = false;
                scanningIsActive = false;
                connectionDisposable.clear();
                bluetoothCommunicator.deviceDisconnected();
            }
        }
    };

    /**
     * Handles a found device: stops scanning and connects to it
     */
    ScanCallback deviceScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Stopping first also clears connectionDisposable, which cancels the pending scan
            // timeout before the connection attempt.
            stopLeScan();
            //Save discovered device address when scanning manually
            if (isManualScanning) {
                // Once stored, this address lets automatic scans go ahead instead of returning
                // early.
                Prefs.putString("zallemex_mac", result.getDevice().getAddress());
            }
            //Trying to connect device
            connectDevice(context, result.getDevice());
        }
    };

    void registerBluetoothReceiver(boolean isRegister) {
        if (isRegister) {
            context.registerReceiver(bluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } else {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException;
                // swallowing it lets teardown run more than once.
                context.unregisterReceiver(bluetoothBroadcastReceiver);
            } catch (IllegalArgumentException e) { }
        }
    }

    void stopForegroundService() {
        Intent intent = new Intent(context, ForegroundService.class);
        context.stopService(intent);
    }

    abstract void connectDevice(Context context, BluetoothDevice device);

    abstract void startLeScan();

    abstract void stopLeScan();
}
