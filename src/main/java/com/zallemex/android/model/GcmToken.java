/*
 * Process-wide holder for a push token string and a flag telling whether it has been set; both are
 * static, start as null and false, and change independently.
 */
package com.zallemex.android.model;

public class GcmToken {

    public static String sGcmTokenNumber;
    public static boolean sGcmTokenIsSet;

    public static void setGcmTokenNumber(String gcmTokenNumber) {
        GcmToken.sGcmTokenNumber = gcmTokenNumber;
    }

    public static String getGcmTokenNumber() {
        return sGcmTokenNumber;
    }

    public static boolean isGcmTokenIsSet() {
        return sGcmTokenIsSet;
    }

    public static void setGcmTokenIsSet(boolean gcmTokenIsSet) {
        GcmToken.sGcmTokenIsSet = gcmTokenIsSet;
    }
}
