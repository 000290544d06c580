/*
 * Builds JavaScript snippets that answer a web page's pending promises about the paired device.
 * Each event class turns a result into a JSON object and wraps it in a resolvePromise call with
 * the page's promiseId, the JSON text and null. Three events share the abstract base holding
 * promiseId, a success flag and a data string. DeviceStatusEvent stands apart and derives a status
 * from the flags passed in and the stored MAC. The stored MAC is read from preferences when an
 * event object is constructed, not when getResponse runs.
 */
package com.zallemex.android.bus;

import android.text.TextUtils;

import com.pixplicity.easyprefs.library.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class Events {

    private Events() {
    }

    /** The JSON text as the body of a single-quoted JavaScript string. */
    private static String quoted(JSONObject json) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just added to each quote, so text it's becomes it\'s.
        return json.toString().replace("\\", "\\\\").replace("'", "\\'");
    }

    private static abstract class Event {
        /**
         * data holds the error text on failure and, for DtcCodeEvent, the fetched payload on
         * success.
         */
        final boolean success;
        final String promiseId;
        final String data;

        public Event(String promiseId, boolean success, String data) {
            this.success = success;
            this.promiseId = promiseId;
            this.data = data;
        }

        public abstract String getResponse();
    }

    public static class ResetDtcCodeEvent extends Event {

        public ResetDtcCodeEvent(String promiseId, boolean success, String data) {
            super(promiseId, success, data);
        }

        @Override
        public String getResponse() {
            JSONObject resultData = new JSONObject();
            try {
                resultData.put("success", success);
                // On success only the message is sent; the data string goes out only as the error
                // on failure.
                if (success) {
                    resultData.put("message", "successfully reset dtcs");
                } else {
                    resultData.put("message", "could not reset dtcs");
                    resultData.put("error", data);
                }
            } catch (JSONException e) {
                // If building fails, the partly filled object is still sent.
                e.printStackTrace();
            }

            // promiseId, as the page gave it, and the escaped JSON text sit inside single quotes.
            return String.format("resolvePromise('%s', '%s', null)",
                    promiseId,
                    quoted(resultData)
            );
        }
    }

    public static class DeviceStatusEvent {
        private final String promiseId;
        private final boolean deviceConnected;
        private final boolean bluetoothIsOn;

        /**
         * Empty when no device MAC has been stored; getResponse reports that as never connected.
         */
        private final String deviceMac = Prefs.getString("zallemex_mac", "");


        public DeviceStatusEvent(String promiseId, boolean bluetoothIsOn, boolean deviceConnected) {
            this.promiseId = promiseId;
            this.bluetoothIsOn = bluetoothIsOn;
            this.deviceConnected = deviceConnected;
        }

        public String getResponse() {
            JSONObject data = new JSONObject();
            try {
                // A missing MAC outranks Bluetooth being off, which outranks connection state. For
                // example, a stored MAC with Bluetooth on and no connection gives "device not in
                // range" plus the identifier.
                if (TextUtils.isEmpty(deviceMac)) {
                    data.put("status", "never connected");
                } else {
                    if (!bluetoothIsOn) {
                        data.put("status", "bluetooth not enabled");
                    } else {
                        if (deviceConnected) {
                            data.put("status", "connected");
                        } else {
                            data.put("status", "device not in range");
                        }
                    }
                    // The identifier is added in every branch except never connected.
                    data.put("identifier", deviceMac);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return String.format("resolvePromise('%s', '%s', null)", promiseId, data);
        }

    }


    public static class ConnectDeviceEvent extends Event {
        /**
         * Read once at construction and sent as identifier only on success.
         */
        private final String deviceMac = Prefs.getString("zallemex_mac", "");


        public ConnectDeviceEvent(String promiseId, boolean success, String data) {
            super(promiseId, success, data);
        }

        @Override
        public String getResponse() {
            JSONObject respData = new JSONObject();
            try {
                respData.put("success", success);
                if (!success) {
                    respData.put("message", "could not connect to device");
                    respData.put("error", data);
                } else {
                    respData.put("message", "connected");
                    respData.put("identifier", deviceMac);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return String.format("resolvePromise('%s', '%s', null)", promiseId, quoted(respData));
        }
    }

    public static class DtcCodeEvent extends Event {

        public DtcCodeEvent(String promiseId, boolean success, String data) {
            super(promiseId, success, data);
        }

        @Override
        public String getResponse() {
            JSONObject resultData = new JSONObject();
            try {
                resultData.put("success", success);
                if (success) {
                    resultData.put("message", "successfully fetched dtcs");
                    // The fetched codes go in as one string under data, not as a JSON array; on
                    // failure the same field is sent as error.
                    resultData.put("data", data);
                } else {
                    resultData.put("message", "could not fetch dtcs");
                    resultData.put("error", data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return String.format("resolvePromise('%s', '%s', null)",
                    promiseId,
                    quoted(resultData)
            );

        }
    }

}
