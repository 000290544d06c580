package com.zallemex.android.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.zallemex.android.App;
import com.zallemex.android.bluetooth.commands.Command;
import com.zallemex.android.bluetooth.data.ObdDataProcessor;
import com.zallemex.android.bluetooth.log.AutoLogger;
import com.zallemex.android.bluetooth.utils.BluetoothUtils;
import com.zallemex.android.bus.Events;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Communicate with bluetooth device and pass received data to the data processor
 *
 */

public class BluetoothCommunicator {

    private static final String LOG_TAG = BluetoothCommunicator.class.getSimpleName();

    /**
     * Spacing between consecutive commands in a sequence. The 9 data commands finish about 9 *
     * 1300 = 11700 ms after a cycle tick, inside the 16000 ms cycle interval.
     */
    private static final long MESSAGE_DELAY = 1300;
    private static final long SEND_IMMEDIATE_COMMAND_DELAY = 1000;
    private static final long RESTART_COMMANDS_QUEUE_DELAY = 3000;
    private static final long RECEIVE_DATA_MESSAGE_INTERVAL = 16000;
    private static final long ENABLE_CHARACTERISTIC_NOTIFICATION_DELAY = 500;

    private CompositeDisposable communicationDisposable;
    private Disposable setupCommands = Disposable.disposed();

    private ArrayList<Command> SETUP_COMMANDS;
    private LinkedList<Command> DATA_COMMANDS;

    private BluetoothGatt deviceGatt = null;
    private BluetoothGattCharacteristic deviceWriteCharacteristic = null;
    private ObdDataProcessor obdDataProcessor;

    private Command executedCommand;
    private Context context;

    public BluetoothCommunicator(Context context) {
        SETUP_COMMANDS = new ArrayList<>(Arrays.asList(
                Command.SET_DEFAULT_SETTINGS,
                Command.RESET_OBD,
                Command.SET_AUTO_PROTOCOL,
                Command.ECHO_OFF,
                Command.SPACES_OFF,
                Command.HEADERS_OFF,
                Command.LINE_FEED_OFF));

        // UPLOAD_DATA stays last so the upload runs after every read of the round; it is never
        // written to the device.
        DATA_COMMANDS = new LinkedList<>(Arrays.asList(
                Command.IGNITION,
                Command.VOLTAGE,
                Command.ENGINE_RPM,
                Command.SPEED,
                Command.VIN,
                Command.MILEAGE,
                Command.FUEL_LEVEL,
                Command.TROUBLE_CODES,
                Command.UPLOAD_DATA));

        communicationDisposable = new CompositeDisposable();
        this.context = context;
    }

    /**
     *
     * Callback of services discovered. Called by the Bluetooth service
     */
    void onServicesDiscovered(BluetoothGatt deviceGatt) {
        this.deviceGatt = deviceGatt;
        List<BluetoothGattService> discoveredServices = deviceGatt.getServices();

        for (BluetoothGattService service : discoveredServices) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

            for (BluetoothGattCharacteristic characteristic : characteristics) {

                // Notifications are switched on after 500 ms, before the first setup command goes
                // out at 1300 ms, so its reply is not missed.
                if (characteristic.getUuid().equals(GattAttributes.DEVICE_NOTIFY_CHARACTERISTIC_UUID)) {
                    //enable characteristic notifications after a delay
                    communicationDisposable.add(Completable.timer(ENABLE_CHARACTERISTIC_NOTIFICATION_DELAY, TimeUnit.MILLISECONDS)
                            .subscribe(() -> BluetoothUtils.characteristicNotificationOn(deviceGatt, characteristic)));
                } else if (characteristic.getUuid().equals(GattAttributes.DEVICE_WRITE_CHARACTERISTIC_UUID)) {
                    deviceWriteCharacteristic = characteristic;
                    // deviceGatt is assigned above before this call, since sendSetupCommands reads
                    // the device address from it.
                    sendSetupCommands();
                }
            }
        }
    }

    /**
     *
     * Priority command: stops sequential commands, sends the command, then restarts the data commands cycle
     */
    void sendImmediateCommand(Command command) {
        // Only the two DTC requests get a failure reply; any other command is dropped without
        // notice.
        if (isDeviceDisconnected()) {
            switch (command) {
                case IMMEDIATE_TROUBLE_CODES:
                    App.bus().send(new Events.DtcCodeEvent(command.getPromiseId(), false, "Device not connected"));
                    break;
                case IMMEDIATE_RESET_DTC:
                    App.bus().send(new Events.ResetDtcCodeEvent(command.getPromiseId(), false, "Device not connected"));
                    break;
            }
        } else if (!setupCommands.isDisposed()) {
            // The setup commands are still going out: the command waits for them, so the dongle
            // is set up before it answers.
            communicationDisposable.add(Completable.timer(SEND_IMMEDIATE_COMMAND_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(() -> sendImmediateCommand(command)));
        } else {
            // Clearing cancels any running data sequence and the cycle. The command goes out at
            // 1000 ms and the cycle restarts at 3000 ms, so the next data round starts about 19000
            // ms after this call.
            communicationDisposable.clear();
            communicationDisposable.add(Completable.timer(SEND_IMMEDIATE_COMMAND_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(() -> sendCommand(command)));

            communicationDisposable.add(Completable.timer(RESTART_COMMANDS_QUEUE_DELAY, TimeUnit.MILLISECONDS)
                    .subscribe(this::setupObdDataCommandsCycle));
        }
    }

    /**
     *
     * After connection established, sending setup commands with delay.
     */
    void sendSetupCommands() {
        // zipWith paces the list to one command per 1300 ms: first at 1300 ms, seventh at 9100 ms.
        setupCommands = Observable.fromIterable(SETUP_COMMANDS)
                .zipWith(Observable.interval(MESSAGE_DELAY, TimeUnit.MILLISECONDS), (command, interval) -> command)
                .subscribe(this::sendCommand, Throwable::printStackTrace);
        communicationDisposable.add(setupCommands);

        // A new processor is created for each setup, bound to the connected device's address.
        obdDataProcessor = new ObdDataProcessor(this.context, deviceGatt.getDevice().getAddress());
        // The cycle's first round comes at 16000 ms, after the setup sequence has ended at 9100
        // ms.
        setupObdDataCommandsCycle();
    }

    /**
     *
     * Init infinity observable for send obd data commands.
     */
    void setupObdDataCommandsCycle() {
        // Initial delay and period are both 16000 ms, so no round overlaps the setup sequence.
        communicationDisposable.add(Observable.interval(RECEIVE_DATA_MESSAGE_INTERVAL, RECEIVE_DATA_MESSAGE_INTERVAL, TimeUnit.MILLISECONDS)
                .subscribe(interval -> sendObdDataCommands(), Throwable::printStackTrace));
    }

    /**
     *
     * Sending obd data commands with delay.
     */
    void sendObdDataCommands() {
        communicationDisposable.add(Observable.fromIterable(DATA_COMMANDS)
                .zipWith(Observable.interval(MESSAGE_DELAY, TimeUnit.MILLISECONDS), (command, interval) -> command)
                .subscribe(this::sendCommand, Throwable::printStackTrace));
    }

    /**
     *
     * Callback of characteristic changed. Called by the Bluetooth service
     */
    void onCharacteristicChanged(byte[] data) {
        // Replies are credited to the last written command; each write overwrites executedCommand,
        // so a late reply is credited to the newer command.
        AutoLogger.logMsg("For command: " + executedCommand);
        obdDataProcessor.processIncomeData(data, executedCommand);
    }

    /**
     *
     * Sending commands to bluetooth device. For upload data only start data processor.
     */
    private void sendCommand(Command command) {
        // Checked before the connection test so collected data is still uploaded while the dongle
        // is away.
        if (command == Command.UPLOAD_DATA) {
            AutoLogger.logMsg("Command to upload data");
            obdDataProcessor.uploadPackage();
            return;
        }
        if (isDeviceDisconnected()) {
            // Cancels every pending sequence and the cycle; nothing here restarts them.
            communicationDisposable.clear();
            return;
        }

        AutoLogger.logMsg("Send " + command.getNameValue());

        this.executedCommand = command;
        deviceWriteCharacteristic.setValue(command.getByteArray());
        deviceGatt.writeCharacteristic(deviceWriteCharacteristic);
    }

    /**
     *
     * Check for loss connection with bluetooth dongle.
     */
    private boolean isDeviceDisconnected() {
        // Counts as disconnected when either reference is null: after deviceDisconnected, or when
        // the device offers no write characteristic.
        return deviceGatt == null || deviceWriteCharacteristic == null;
    }


    /**
     * Clear data when bluetooth device is disconnected
     */
    void deviceDisconnected() {
        if (deviceGatt != null) {
            // Disconnect comes before close, and the reference is nulled so later sends see the
            // device as gone.
            deviceGatt.disconnect();
            deviceGatt.close();
            deviceGatt = null;
        }
        deviceWriteCharacteristic = null;
    }

    /**
     * Stop communication with bluetooth device
     */
    void stop() {
        // Cancels timers and sequences only; the GATT connection is left to deviceDisconnected.
        communicationDisposable.clear();
        if (obdDataProcessor != null) {
            obdDataProcessor.stopDataProcessing();
        }
    }

}
