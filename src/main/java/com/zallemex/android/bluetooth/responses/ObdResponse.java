/*
 * Base for every reply type: the constructor cleans the adapter's raw bytes into a text string and
 * a list of byte values, and each subclass reads rawData or buffer in its own calculate step after
 * super returns.
 */
package com.zallemex.android.bluetooth.responses;

import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class ObdResponse {

    /**
     * Matches dots, whitespace and the ">" prompt, all dropped before parsing.
     */
    private static Pattern SYSTEM_INFO_PATTERN = Pattern.compile("(\\.)|(\\s)|(>)");
    protected byte [] responseBytes;
    protected ArrayList<Integer> buffer = new ArrayList<>();
    protected String rawData = "";

    public ObdResponse(byte [] bytes){

        responseBytes = bytes;
        // Runs during construction, so an override would run before subclass fields are set.
        processData();
    }

    protected void processData() {
        // Null or empty input leaves rawData and buffer empty.
        if (responseBytes == null || responseBytes.length == 0) { return; }

        //remove all spaces and carriage returns
        StringBuilder res = new StringBuilder();
        for (byte b : responseBytes) {
            res.append((char) b);
        }

        rawData = SYSTEM_INFO_PATTERN.matcher(res.toString()).replaceAll("");
        // Adapter status messages rather than vehicle data discard the whole reply.
        if (rawData.contains("DATA") || rawData.contains("CONNECT") || rawData.contains("SEARCHING")
                || rawData.contains("INIT")) {
            rawData = "";
            return;
        }
        try {
            // read string each two chars
            buffer.clear();
            int begin = 0;
            int end = 2;

            // Example: "41 0C 1A F8\r>" cleans to "410C1AF8" and yields 65, 12, 26, 248; an odd
            // trailing character is ignored.
            while (end <= rawData.length()) {

                String temp = "0x" + rawData.substring(begin, end);
                buffer.add(Integer.decode(temp));
                begin = end;
                end += 2;
            }
        } catch (NumberFormatException e) {
            // data does not contain hex values -> something reported by the
            // adapter
            buffer.clear();
        }

    }

    public abstract String getName();

    public abstract String getFormattedResult();

    /**
     * Empty for missing input or status messages, but kept even when hex parsing failed.
     */
    public String getResult(){
        return rawData;
    }

    public ArrayList<Integer> getBuffer(){return buffer;}

}
