/*
 * Helpers for a Bluetooth LE link: one builds the scan filter list that limits a scan to
 * advertisements with one fixed device name, and the other switches on notifications for a GATT
 * characteristic. The notification helper expects a connected BluetoothGatt and a characteristic
 * taken from its discovered services.
 */
package com.zallemex.android.bluetooth.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanFilter;

import com.zallemex.android.bluetooth.log.AutoLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothUtils {

    private static final String OBD_DEVICE_NAME = "Zallemex";

    private static final String LOG_TAG = BluetoothUtils.class.getSimpleName();

    /**
     * The descriptor on the characteristic that receives ENABLE_NOTIFICATION_VALUE, which asks the
     * remote device to start sending notifications.
     */
    private static final UUID NOTIFY_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothUtils(){}

    public static List<ScanFilter> getScanFilters(){
        List<ScanFilter> filters = new ArrayList<>();
        // Matches only advertisements whose device name equals OBD_DEVICE_NAME exactly.
        filters.add(new ScanFilter.Builder().setDeviceName(OBD_DEVICE_NAME).build());
        return filters;
    }

    public static void characteristicNotificationOn(BluetoothGatt bluetoothGatt,
                                                    BluetoothGattCharacteristic characteristic){
        try {
            AutoLogger.logMsg("setCharacteristicNotification");
            // This local call only routes incoming notifications to the app's callback; the remote
            // side starts sending them only after the descriptor write below.
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        } catch (Exception e) {
            AutoLogger.logMsg(" Error while enabling notification:" + e.getMessage());
            e.printStackTrace();
        }
    }
}
