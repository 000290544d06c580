/*
 * Collects raw adapter replies per command and turns them into periodic uploads. processIncomeData
 * appends each chunk to a buffer chosen by the command, except for the two immediate trouble-code
 * commands, whose replies are parsed and published on the app bus at once. uploadPackage then
 * parses every buffer into an ObdResult, logs it as JSON, clears the buffers and posts it on an io
 * thread. The constructor starts location updates that keep lastLocation current until
 * stopDataProcessing removes them, and the buffers and lastLocation are shared state across all
 * these calls.
 */
package com.zallemex.android.bluetooth.data;

import android.content.Context;
import android.location.Location;

import com.zallemex.android.App;
import com.zallemex.android.bluetooth.commands.Command;
import com.zallemex.android.bluetooth.log.AutoLogger;
import com.zallemex.android.bluetooth.network.NetworkService;
import com.zallemex.android.bluetooth.network.ObdResult;
import com.zallemex.android.bluetooth.responses.FuelResponse;
import com.zallemex.android.bluetooth.responses.GenericTcResponse;
import com.zallemex.android.bluetooth.responses.IgnitionResponse;
import com.zallemex.android.bluetooth.responses.OdometerResponse;
import com.zallemex.android.bluetooth.responses.ResetDtcResponse;
import com.zallemex.android.bluetooth.responses.RpmResponse;
import com.zallemex.android.bluetooth.responses.SpeedResponse;
import com.zallemex.android.bluetooth.responses.VinResponse;
import com.zallemex.android.bluetooth.responses.VoltageResponse;
import com.zallemex.android.bluetooth.utils.TimeUtils;
import com.zallemex.android.bus.Events;
import com.zallemex.android.manager.LocationManager;
import com.google.gson.GsonBuilder;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ObdDataProcessor {
    private static final String LOG_TAG = ObdDataProcessor.class.getSimpleName();

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Stays true until the first upload that finds the ignition on; an ignition-off upload leaves
     * it unchanged, so only one upload per processor instance gets event 61.
     */
    private boolean newDeviceConnection = true;

    private String zallemexMacAddress;
    private Location lastLocation;

    private LocationManager locationManager;

    /**
     * One buffer per buffered command; chunks of a reply that arrive over several reads are
     * concatenated here until the next upload or immediate command clears them.
     */
    private ByteArrayOutputStream ignitionBytes = new ByteArrayOutputStream();
    private ByteArrayOutputStream vinCodeBytes = new ByteArrayOutputStream();
    private ByteArrayOutputStream voltageBytes = new ByteArrayOutputStream();
    private ByteArrayOutputStream speedBytes = new ByteArrayOutputStream();
    private ByteArrayOutputStream rpmBytes = new ByteArrayOutputStream();
    private ByteArrayOutputStream dtcBytes = new ByteArrayOutputStream();
    private ByteArrayOutputStream fuelBytes = new ByteArrayOutputStream();
    private ByteArrayOutputStream mileageBytes = new ByteArrayOutputStream();

    public ObdDataProcessor(Context context, String zallemexMacAddress) {
        this.zallemexMacAddress = zallemexMacAddress;

        // The callback just replaces lastLocation, so each upload uses the most recent fix
        // delivered before it.
        locationManager = new LocationManager(context, location -> lastLocation = location);
        locationManager.requestLocationUpdates();
    }

    /**
     * Commands not listed, such as the AT setup commands and UPLOAD_DATA, fall through to default
     * and their data is dropped.
     */
    public void processIncomeData(byte[] data, Command command) {
        switch (command) {
            case IGNITION:
                updateDataArray(ignitionBytes, data);
                break;
            case SPEED:
                updateDataArray(speedBytes, data);
                break;
            case VIN:
                updateDataArray(vinCodeBytes, data);
                break;
            case VOLTAGE:
                updateDataArray(voltageBytes, data);
                break;
            case ENGINE_RPM:
                updateDataArray(rpmBytes, data);
                break;
            case TROUBLE_CODES:
                updateDataArray(dtcBytes, data);
                break;
            case FUEL_LEVEL:
                updateDataArray(fuelBytes, data);
                break;
            case MILEAGE:
                updateDataArray(mileageBytes, data);
                break;
            // Parses only this call's data, not the trouble-code buffer, and tags the event with
            // whatever promise id is currently stored on the constant.
            case IMMEDIATE_TROUBLE_CODES: {
                App.bus().send(
                        new Events.DtcCodeEvent(command.getPromiseId(),
                                true,
                                new GenericTcResponse(data).getFormattedResult()
                        )
                );
                // Clears every buffer, not only the trouble-code one, so readings gathered since
                // the last upload are discarded as well.
                resetTempBytesArrays();
                break;
            }
            case IMMEDIATE_RESET_DTC: {
                final ResetDtcResponse response = new ResetDtcResponse(data);
                App.bus().send(
                        new Events.ResetDtcCodeEvent(command.getPromiseId(),
                                response.getResetResult(),
                                response.getFormattedResult()
                        )
                );
                resetTempBytesArrays();
                break;
            }
            default:
                break;
        }
    }

    /**
     * write(byte[]) is inherited from OutputStream and declares IOException, which is why the
     * catch is needed even though the target is an in-memory buffer.
     */
    private void updateDataArray(ByteArrayOutputStream output, byte[] newData) {
        try {
            output.write(newData);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void uploadPackage() {
        // The ignition reply decides the event number, so it is parsed first: ignition on with
        // newDeviceConnection still true gives 61 and clears the flag, a later ignition-on upload
        // gives 41, and ignition off gives 62.
        final boolean isIgnitionOn = new IgnitionResponse(ignitionBytes.toByteArray()).isIgnitionOn();

        final ObdResult obdData = new ObdResult();
        if (isIgnitionOn) {
            if (newDeviceConnection) {
                obdData.setEventNumber(61);
                newDeviceConnection = false;
            } else {
                obdData.setEventNumber(41);
            }
        } else {
            obdData.setEventNumber(62);
        }

        // Sent as the integer 1 or 0 rather than as a boolean.
        obdData.setIgnitionState(isIgnitionOn ? 1 : 0);
        obdData.setDeviceId(zallemexMacAddress);
        // Without a fix yet the package goes out with latitude and longitude left at 0.
        if (lastLocation != null) {
            obdData.setLatitude(lastLocation.getLatitude());
            obdData.setLongitude(lastLocation.getLongitude());
        }

        final float voltage = new VoltageResponse(voltageBytes.toByteArray()).getVoltage();
        obdData.setBatteryVoltage(voltage);

        final int odometer = new OdometerResponse(mileageBytes.toByteArray()).getOdometer();
        obdData.setOdometer(odometer);

        obdData.setDate(TimeUtils.getDate());
        obdData.setTime(TimeUtils.getTime());

        final double speed = new SpeedResponse(speedBytes.toByteArray()).getSpeed();
        obdData.setSpeed(speed);

        final int rpm = new RpmResponse(rpmBytes.toByteArray()).getRpm();
        obdData.setRpm(rpm);

        final String vin = new VinResponse(vinCodeBytes.toByteArray()).getVin();
        obdData.setVin(vin);

        final float fuel = new FuelResponse(fuelBytes.toByteArray()).getFuelPercentage();
        obdData.setFuelLevel(fuel);

        final String dtcCodes = new GenericTcResponse(dtcBytes.toByteArray()).getFormattedResult();
        obdData.setDtcCodes(dtcCodes);

        // This JSON comes from a separate default Gson and is used only for the log; Retrofit
        // serializes obdData again with its own converter.
        final String jsonResultValue = new GsonBuilder().create().toJson(obdData);
        AutoLogger.logMsg(jsonResultValue);
        // Buffers are cleared before posting; obdData already holds the parsed values, so the
        // upload is unaffected and the next package starts from empty buffers.
        resetTempBytesArrays();
        uploadObdData(obdData);
    }

    /**
     * Only stops location updates; the buffers and any pending uploads are left as they are.
     */
    public void stopDataProcessing() {
        locationManager.removeLocationUpdates();
    }

    private void resetTempBytesArrays() {
        ignitionBytes.reset();
        speedBytes.reset();
        vinCodeBytes.reset();
        voltageBytes.reset();
        rpmBytes.reset();
        fuelBytes.reset();
        dtcBytes.reset();
        mileageBytes.reset();
    }

    private void uploadObdData(ObdResult obdData) {
        // The request runs on an io thread and, with no observeOn, both callbacks run there too;
        // failures are only logged, so a failed package is not sent again.
        compositeDisposable.add(NetworkService.getInstance()
                .getNetworkAPI()
                .postBleData(obdData)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        response -> AutoLogger.logMsg("Uploading report. Result: " + response.string()),
                        throwable -> AutoLogger.logMsg("Uploading report. ERROR: " + throwable.getMessage())
                )
        );
    }
}
