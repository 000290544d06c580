/*
 * Stand-in for the Zallemex Bluetooth LE OBD-II dongle (a device: an ELM327-type adapter behind a
 * BLE serial service, plugged into the car's OBD port), plugged into Robolectric's Bluetooth
 * shadows. It advertises the name "Zallemex" and service fff0 to the phone's LE scans, accepts the
 * phone's GATT connection with service fff0, notify characteristic fff1 (with its 2902 descriptor)
 * and write characteristic fff2, and answers each command written to fff2 on fff1 the way an
 * ELM327 does on a car with a legacy OBD protocol (ISO 9141-2), headers off: text lines ending in
 * a carriage return, then the ">" prompt, in notifications of at most 20 bytes, once the phone has
 * switched notifications on. The answers are encoded from the vehicle state it is given; a mode 04
 * clear is acknowledged with "OK", as the app reads a reset. As the phone's stack does, it reports
 * the end of a link that the phone itself disconnects later, and not at all once the phone has
 * closed that connection.
 */
package dongle;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class ObdDongle {

    public static final String NAME = "Zallemex";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** ATT payload of a notification at the default MTU of 23. */
    static final int NOTIFICATION_SIZE = 20;

    /** The car the dongle is plugged into; tests change it at any time. */
    public static final class Vehicle {
        public boolean ignition = true;
        public int rpm;
        public int speedKmh;
        public double batteryVolts;
        public double fuelPercent;
        public double odometerKm;
        /** 17 characters. */
        public String vin = "";
        public final List<String> troubleCodes = new ArrayList<>();
    }

    public final Vehicle vehicle;
    public final BluetoothDevice device;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean linkUp;
    private boolean dropping;
    private boolean notifying;
    private boolean echo = true;
    private boolean spaces = true;

    public ObdDongle(String address, Vehicle vehicle) {
        this.vehicle = vehicle;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Comes into range: scans started from now on find it, and so do the scans running now. */
    public void advertise() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.writeBytes(new byte[] {2, 0x01, 0x06, (byte) (name.length + 1), 0x09});
        ad.writeBytes(name);
        ad.writeBytes(new byte[] {3, 0x03, (byte) 0xF0, (byte) 0xFF});
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanFilters() == null || scan.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, result);
            }
        }
    }

    /** Drops the link from the dongle's side (e.g. the car's power dips); it stays in range. */
    public void dropLink() {
        dropping = true;
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        dropping = false;
    }

    /** The phone's connectGatt reached the dongle: offer the service and accept the connection. */
    private void accept(BluetoothGatt connection) {
        ShadowBluetoothGatt shadow = shadowOf(connection);
        gatt = connection;
        app = shadow.getGattCallback();
        notifying = false;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        // Sits between the shadow and the app: reports link changes once, as the phone's stack
        // does (a disconnect() on a link that is already down reports nothing), and hears writes.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                boolean up = state == BluetoothProfile.STATE_CONNECTED;
                if (up != linkUp) {
                    linkUp = up;
                    if (up || dropping) {
                        app.onConnectionStateChange(g, status, state);
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (!shadowOf(g).isClosed()) {
                                app.onConnectionStateChange(g, status, state);
                            }
                        });
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = descriptor.getUuid().equals(CLIENT_CONFIG)
                        && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                if (characteristic.getUuid().equals(WRITE)) {
                    answer(new String(shadow.getLatestWrittenBytes(), StandardCharsets.US_ASCII));
                }
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    private void answer(String written) {
        String command = written.trim();
        String text = (echo ? command + "\r" : "") + String.join("\r", reply(command.replace(" ", "").toUpperCase()))
                + "\r\r>";
        // The adapter runs the command either way; the phone hears the answer only once it has
        // switched notifications on.
        if (!notifying) {
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i += NOTIFICATION_SIZE) {
            byte[] value = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + NOTIFICATION_SIZE));
            notifyCharacteristic.setValue(value);
            app.onCharacteristicChanged(gatt, notifyCharacteristic, value);
        }
    }

    /** The ELM327's answer lines to one command (spaces taken out). */
    private List<String> reply(String command) {
        switch (command) {
            case "ATZ":
            case "ATD":
                echo = true;
                spaces = true;
                return List.of(command.equals("ATZ") ? "ELM327 v1.5" : "OK");
            case "ATE0":
            case "ATE1":
                echo = command.endsWith("1");
                return List.of("OK");
            case "ATS0":
            case "ATS1":
                spaces = command.endsWith("1");
                return List.of("OK");
            case "ATIGN":
                return List.of(vehicle.ignition ? "ON" : "OFF");
            default:
                if (command.startsWith("AT")) {
                    return List.of("OK");
                }
        }
        if (!vehicle.ignition) {
            return List.of("NO DATA");
        }
        switch (command) {
            case "010C":
                return List.of(hex(0x41, 0x0C, vehicle.rpm * 4 >> 8, vehicle.rpm * 4 & 0xFF));
            case "010D":
                return List.of(hex(0x41, 0x0D, vehicle.speedKmh));
            case "0142": {
                int millivolts = (int) Math.round(vehicle.batteryVolts * 1000);
                return List.of(hex(0x41, 0x42, millivolts >> 8, millivolts & 0xFF));
            }
            case "012F":
                return List.of(hex(0x41, 0x2F, (int) Math.round(vehicle.fuelPercent * 255 / 100)));
            case "01A6": {
                long tenths = Math.round(vehicle.odometerKm * 10);
                return List.of(hex(0x41, 0xA6, (int) (tenths >> 24) & 0xFF, (int) (tenths >> 16) & 0xFF,
                        (int) (tenths >> 8) & 0xFF, (int) tenths & 0xFF));
            }
            case "0902": {
                // Five messages 49 02 n with four bytes each; the first is padded with three zeros.
                byte[] vin = ("\0\0\0" + vehicle.vin).getBytes(StandardCharsets.US_ASCII);
                List<String> lines = new ArrayList<>();
                for (int n = 0; n * 4 < vin.length; n++) {
                    lines.add(hex(0x49, 0x02, n + 1, vin[n * 4], vin[n * 4 + 1], vin[n * 4 + 2], vin[n * 4 + 3]));
                }
                return lines;
            }
            case "03": {
                // Messages of 43 and three two-byte codes, padded with 00 00.
                List<String> lines = new ArrayList<>();
                List<String> codes = vehicle.troubleCodes;
                for (int i = 0; i == 0 || i < codes.size(); i += 3) {
                    int[] bytes = new int[7];
                    bytes[0] = 0x43;
                    for (int j = 0; j < 3 && i + j < codes.size(); j++) {
                        String code = codes.get(i + j);
                        bytes[1 + 2 * j] = "PCBU".indexOf(code.charAt(0)) << 6 | Integer.parseInt(code.substring(1, 3), 16);
                        bytes[2 + 2 * j] = Integer.parseInt(code.substring(3), 16);
                    }
                    lines.add(hex(bytes));
                }
                return lines;
            }
            case "04":
                vehicle.troubleCodes.clear();
                return List.of("OK");
            default:
                return List.of("?");
        }
    }

    private String hex(int... bytes) {
        StringBuilder text = new StringBuilder();
        for (int b : bytes) {
            text.append(text.length() > 0 && spaces ? " " : "").append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
