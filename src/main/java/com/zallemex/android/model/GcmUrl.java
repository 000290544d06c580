/*
 * Holds a single static URL shared across the process, null until set.
 */
package com.zallemex.android.model;

public class GcmUrl {

    public static String sUrl;

    public static String getUrl() {
        return sUrl;
    }

    public static void setUrl(String url) {
        sUrl = url;
    }

}
