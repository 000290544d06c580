/*
 * Holds GATT status codes and the UUIDs of the dongle's service and characteristics;
 * BluetoothCommunicator matches discovered characteristics against the notify and write UUIDs to
 * enable notifications and to send commands.
 */
package com.zallemex.android.bluetooth;

import java.util.UUID;

public class GattAttributes {
    static int GATT_CONN_TERMINATE_PEER_USER = 0x13;
    static int GATT_CONN_TERMINATE_LOCAL_HOST = 0x16;
    static int GATT_NOT_ADVERTISING = 0x08;
    static int GATT_ERROR = 0x85;
    static int GATT_FAILURE = 0x101;
    static int GATT_STATUS_SUCCESS = 0x00;
    static int GATT_ILLEGAL_PARAMETER = 0x87;

    static UUID DEVICE_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static UUID DEVICE_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static UUID DEVICE_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
}
