/*
 * Finds the device by Bluetooth LE scan, connects over GATT and forwards discovered services and
 * notification bytes to the BluetoothCommunicator. startLeScan waits 5 s, starts one scan and arms
 * a 15 minute timeout that stops the foreground service if nothing connects. A scan result stops
 * the scan and calls connectDevice, whose callbacks discover services after 1 s and rescan on a
 * disconnect. Pending timers live in connectionDisposable, so stopLeScan and a new startLeScan
 * cancel them, and the connection flags are shared with the base class receiver and scan callback.
 */
package com.zallemex.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zallemex.android.App;
import com.zallemex.android.bluetooth.commands.Command;
import com.zallemex.android.bluetooth.log.AutoLogger;
import com.zallemex.android.bluetooth.utils.BluetoothUtils;
import com.zallemex.android.bluetooth.utils.BytesUtils;
import com.zallemex.android.bus.Events;
import com.pixplicity.easyprefs.library.Prefs;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Scanning for bluetooth devices, init connection and delegates receiving data to Communicator.
 *
 */

public class BluetoothScanner extends BluetoothManager {

    private static final String LOG_TAG = BluetoothScanner.class.getSimpleName();

    private static final long START_SCANNING_DELAY = 5000;
    /**
     * 900000 ms is 15 minutes of scanning before the service is stopped.
     */
    private static final long DEVICE_SCANNING_TIMEOUT = 900000;
    private static final long DISCOVER_SERVICES_DELAY = 1000;
    /**
     * Ten seconds covers the 5 s start delay plus about 5 s of actual scanning before deviceStatus
     * answers.
     */
    private static final long RESPONSE_TO_FRONTEND_AFTER_START_SCANNING = 10000;

    private final BluetoothAdapter adapter;
    /**
     * Not final: startLeScan fetches it again when it is null, as it can be when the adapter was
     * off at construction.
     */
    private BluetoothLeScanner scanner;

    public BluetoothScanner(Context context) {
        super(context);
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.scanner = adapter.getBluetoothLeScanner();
    }

    /**
     * Start scanning for the device after a delay. If device is already connected - no need for scan.
     */
    public void startLeScan() {
        // Without a saved address only a manual scan may run, so an automatic start at app launch
        // or on adapter-on does nothing until the user connects once.
        if (deviceNotInitialized() && !isManualScanning) {
            AutoLogger.logMsg("Zallemex device not initialized: no need for scan");
            return;
        }

        if (!deviceIsConnected) {
            if (adapter.isEnabled()) {
                // Clearing cancels an earlier pending start and its timeout, so back-to-back calls
                // restart the 5 s delay instead of stacking timers.
                connectionDisposable.clear();
                if (scanner == null) {
                    scanner = adapter.getBluetoothLeScanner();
                }
                connectionDisposable.add(Completable.timer(START_SCANNING_DELAY, TimeUnit.MILLISECONDS)
                        .subscribe(() -> {
                            // The flag keeps the same callback from being registered for a second
                            // scan; stopLeScan and Bluetooth switched off reset it. The timeout
                            // cleared above is set again for the running scan.
                            if (scanningIsActive) {
                                AutoLogger.writeMsgToLog("Scanning is already active, return");
                                setupScanningTimeout();
                                return;
                            }
                            scanningIsActive = true;
                            AutoLogger.writeMsgToLog("Start Bluetooth scanning");
                            scanner.startScan(BluetoothUtils.getScanFilters(), getScanSettings(), deviceScanCallback);

                            setupScanningTimeout();
                        }));
            }
        } else {
            AutoLogger.writeMsgToLog("Zallemex already connected: no need for scan");
        }
    }

    /**
     * Stop scanning device after timeout and kill service.
     */
    private void setupScanningTimeout() {
        // Example: a scan that starts 5 s after startLeScan is given up at about 905 s if nothing
        // connected. The timer cannot tell scans apart, so when it fires it checks only
        // deviceIsConnected.
        connectionDisposable.add(Completable.timer(DEVICE_SCANNING_TIMEOUT, TimeUnit.MILLISECONDS)
                .subscribe(() -> {
                    if (!deviceIsConnected) {
                        AutoLogger.writeMsgToLog("Device not found. Stop scanning and close service");
                        stopForegroundService();
                    }
                }));
    }

    /**
     * Stop scanning and clear pending scan tasks
     */
    public void stopLeScan() {
        // Resetting the flag lets the next startLeScan register the callback again.
        scanningIsActive = false;
        connectionDisposable.clear();
        if (scanner != null) {
            scanner.stopScan(deviceScanCallback);
        }
        AutoLogger.writeMsgToLog("Stop Bluetooth scanning");
    }

    /**
     * Try to connect device
     */
    void connectDevice(Context context, BluetoothDevice device) {
        // autoConnect is false, so a direct connection attempt is made over the LE transport; the
        // callbacks below carry the rest of the connection flow.
        device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                AutoLogger.logMsg("On connection state changed: " + newState + " with status: " + status);

                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    deviceIsConnected = true;
                    // Service discovery waits 1 s and is kept in connectionDisposable, so
                    // switching the adapter off in that second cancels it.
                    connectionDisposable.add(Completable.timer(DISCOVER_SERVICES_DELAY, TimeUnit.MILLISECONDS)
                            .subscribe(gatt::discoverServices));
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // Any non-success status is also handled as a disconnect: the client is closed,
                    // and a new scan follows.
                    deviceIsConnected = false;
                    bluetoothCommunicator.deviceDisconnected();
                    gatt.close();
                    startLeScan();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                AutoLogger.logMsg("Services has discovered with status: " + status);
                // A failed discovery drops the link, which is then handled as a disconnect.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // The communicator stores this client, enables notifications and starts the
                    // setup and data command cycles from it.
                    bluetoothCommunicator.onServicesDiscovered(gatt);
                } else {
                    gatt.disconnect();
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                AutoLogger.logMsg("On characteristic write: " + characteristic.getUuid().toString() + " with status: " + status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // The value is logged through BytesUtils and as ASCII text, then the raw bytes go
                // to the communicator, which parses them against the last command it sent.
                AutoLogger.logMsg("Characteristic has changed: " + BytesUtils.bytesToString(characteristic.getValue()) + "\n" + (new String(characteristic.getValue(), StandardCharsets.US_ASCII)));
                bluetoothCommunicator.onCharacteristicChanged(characteristic.getValue());

                super.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                AutoLogger.logMsg("On descriptor write: " + descriptor.getUuid().toString() + " with status: " + status);
            }
        }, BluetoothDevice.TRANSPORT_LE);
    }

    public void sendImmediateCommand(Command command) {
        // The communicator itself reports a disconnected device back through the bus for the two
        // trouble-code commands.
        bluetoothCommunicator.sendImmediateCommand(command);
    }

    public void connectDeviceManually(String promiseId) {
        // An existing connection is reported as success at once; otherwise the manual flag lets
        // startLeScan ignore the missing saved address and makes the scan callback store the found
        // address.
        if (deviceIsConnected) {
            App.bus().send(new Events.ConnectDeviceEvent(promiseId, true, null));
        } else {
            if (adapter.isEnabled()) {
                isManualScanning = true;
                startLeScan();
            } else {
                App.bus().send(new Events.ConnectDeviceEvent(promiseId, false, "bluetooth not enabled"));
            }
        }
    }

    /**
     * Send device status. Start scan first and respond after a delay, if needed.
     */
    public void deviceStatus(String promiseId) {
        // The answer goes out at once when scanning cannot change it: already connected, adapter
        // off, or no saved address.
        if (deviceIsConnected || !adapter.isEnabled() || deviceNotInitialized()) {
            App.bus().send(new Events.DeviceStatusEvent(promiseId, adapter.isEnabled(), deviceIsConnected));
        } else {
            startLeScan();
            // This timer sits in its own CompositeDisposable, not connectionDisposable, so
            // stopLeScan and a later startLeScan do not cancel it; the answer still goes out after
            // 10 s with the state at that moment.
            new CompositeDisposable().add(Completable.timer(RESPONSE_TO_FRONTEND_AFTER_START_SCANNING, TimeUnit.MILLISECONDS)
                    .subscribe(() -> {
                        App.bus().send(new Events.DeviceStatusEvent(promiseId,
                                adapter.isEnabled(),
                                deviceIsConnected));
                    }));
        }
    }

    private ScanSettings getScanSettings() {
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        // Balanced mode; on Android O and later the callback asks for the first match only, and
        // the scan callback stops scanning on that result anyway.
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH);
        }
        return scanSettingsBuilder.build();
    }


    public boolean deviceNotInitialized() {
        // A missing or empty saved address both count as not initialized.
        return TextUtils.isEmpty(Prefs.getString("zallemex_mac", ""));
    }

    public void onServiceDestroyed() {
        // Scanning and its timers stop first, then the state receiver, then communication, and
        // the connection is released; the next service start scans for the device again.
        stopLeScan();
        registerBluetoothReceiver(false);
        bluetoothCommunicator.stop();
        deviceIsConnected = false;
        bluetoothCommunicator.deviceDisconnected();
    }
}
