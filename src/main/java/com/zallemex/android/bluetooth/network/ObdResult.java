/*
 * Holds one vehicle report for upload; the processor fills it through setters, and Gson turns it
 * into JSON both for the log and as the request body.
 */
package com.zallemex.android.bluetooth.network;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ObdResult {

    /**
     * SerializedName supplies the short JSON keys; Expose only takes effect when Gson is set to
     * exclude unannotated fields, which the default GsonBuilder().create() and
     * GsonConverterFactory.create() do not do, so every field is serialized.
     */
    @Expose
    @SerializedName("lt")
    private double latitude;
    @Expose
    @SerializedName("ln")
    private double longitude;
    /**
     * Unset strings stay null, and default Gson leaves null fields out of the JSON, while unset
     * numbers are sent as 0.
     */
    @Expose
    @SerializedName("identifier")
    private String deviceId;
    @Expose
    @SerializedName("bv")
    private float batteryVoltage;
    @Expose
    @SerializedName("od")
    private int odometer;
    @Expose
    @SerializedName("d")
    private String date;
    @Expose
    @SerializedName("t")
    private String time;
    @Expose
    @SerializedName("sp")
    private double speed;
    @Expose
    @SerializedName("rpm")
    private int rpm;
    @Expose
    @SerializedName("vn")
    private String vin;
    @Expose
    @SerializedName("fl")
    private float fuelLevel;
    /**
     * 1 when the ignition is on, 0 otherwise.
     */
    @Expose
    @SerializedName("ig")
    private int ignitionState;
    /**
     * 61, 41 or 62, chosen by the processor from the ignition state and whether this is the first
     * ignition-on upload.
     */
    @Expose
    @SerializedName("ev")
    private int eventNumber;
    @Expose
    @SerializedName("dtc_codes")
    private String dtcCodes;

    /**
     * The class has setters only, so its fields are read back solely through Gson's reflection.
     */
    public void setEventNumber(int eventNumber) {
        this.eventNumber = eventNumber;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setBatteryVoltage(float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public void setOdometer(int odometer) {
        this.odometer = odometer;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setRpm(int rpm) {
        this.rpm = rpm;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setFuelLevel(float fuelLevel) {
        this.fuelLevel = fuelLevel;
    }

    public void setIgnitionState(int ignitionState) {
        this.ignitionState = ignitionState;
    }

    public void setDtcCodes(String dtcCodes) {
        this.dtcCodes = dtcCodes;
    }
}
