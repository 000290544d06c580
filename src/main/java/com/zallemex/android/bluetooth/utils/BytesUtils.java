/*
 * Formats bytes as space-separated, two-digit uppercase hex for logging.
 */
package com.zallemex.android.bluetooth.utils;

public class BytesUtils {

    private BytesUtils(){
    }

    public static String bytesToString(byte[] bytes) {
        // Null or empty input gives a placeholder text instead of an empty string.
        if ((bytes == null) || (bytes.length < 1)) {
            return "<none passed in>";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b: bytes) {
            stringBuilder.append(String.format("%02X ", b));
        }
        // trim drops the space after the last byte, so {0x0A, -1} becomes "0A FF".
        return stringBuilder.toString().trim();
    }
}
