/*
 * Lists the requests sent to the vehicle adapter, each with a display name and command text;
 * getByteArray yields the bytes that are written out, and a promise id attached to a constant is
 * echoed by the processor in bus events.
 */
package com.zallemex.android.bluetooth.commands;

public enum Command {

    ENGINE_RPM("Engine RPM", "01 0C"),
    SPEED("Vehicle Speed", "01 0D"),
    VIN("Vehicle VIN", "09 02"),
    VOLTAGE("Vehicle voltage", "01 42"),
    IGNITION("Vehicle ignition", "AT IGN"),
    MILEAGE("Mileage", "01 A6"),
    TROUBLE_CODES("Trouble codes", "03"),
    /**
     * Same text as TROUBLE_CODES; the processor publishes this one's reply at once rather than
     * buffering it for the next upload.
     */
    IMMEDIATE_TROUBLE_CODES("Immediate trouble codes", "03"),
    IMMEDIATE_RESET_DTC("Immediate reset trouble codes", "04"),
    DTC_INFO("DTC info", "01 01"),
    FUEL_LEVEL("Fuel level", "01 2F"),

    ECHO_ON("Echo on", "AT E1"),
    ECHO_OFF("Echo off", "AT E0"),
    DESCRIBE_PROTOCOL("Describe protocol", "AT DP"),
    SET_AUTO_PROTOCOL("Set protocol auto", "AT SP 0"),
    RESET_OBD("Reset", "AT Z"),
    SET_DEFAULT_SETTINGS("Default settings", "AT D"),
    LINE_FEED_ON("Line feeds on", "AT L1"),
    LINE_FEED_OFF("Line feeds off", "AT L0"),
    SPACES_ON("Spaces on", "AT S1"),
    SPACES_OFF("Spaces off", "AT S0"),
    HEADERS_ON("Headers on", "AT H1"),
    HEADERS_OFF("Headers off", "AT H0"),

    UPLOAD_DATA("Upload data", "XX XX");

    private final String nameValue;
    private String commandValue;
    /**
     * One value per constant for the whole app, so each set replaces the last.
     */
    private String promiseId;

    Command(String name, String command) {
        this.nameValue = name;
        this.commandValue = command;
    }

    public String getPromiseId() {
        return promiseId;
    }

    public void setPromiseId(String promiseId) {
        this.promiseId = promiseId;
    }

    public final String getNameValue() {
        return nameValue;
    }

    public final byte[] getByteArray() {
        // Each command is terminated by a carriage return and encoded in the platform default
        // charset.
        String paddedCommandValue = commandValue + "\r";
        return paddedCommandValue.getBytes();
    }
}
