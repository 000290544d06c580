/*
 * Shared values for the service notification and location updates; the intervals are in
 * milliseconds, 10000 and 5000.
 */
package com.zallemex.android.utils;

public class Constants {

    public static final int ZALLEMEX_SERVICE_ID = 13524;
    public static final String SERVICE_NOTIFICATION_CHANNEL = "zallemex_service_channel";
    public static final String SERVICE_NOTIFICATION_TITLE = "Zallemex";

    public static final long LOCATION_UPDATE_INTERVAL = 1000 * 10;
    public static final long LOCATION_FASTEST_UPDATE_INTERVAL = 1000 * 5;
}
