/*
 * Holds one cookie value and a set flag in static fields, shared by every caller in the process;
 * isSet reads null until setIsSet is called.
 */
package com.zallemex.android.model;

public class Cookie {

    public static String getCookieValue() {
        return mCookieValue;
    }

    public static void setCookieValue(String cookieValue) {
        mCookieValue = cookieValue;
    }

    public static String mCookieValue;
    public static Boolean isSet;

    public static Boolean getIsSet() {
        return isSet;
    }

    public static void setIsSet(Boolean isSet) {
        Cookie.isSet = isSet;
    }
}
