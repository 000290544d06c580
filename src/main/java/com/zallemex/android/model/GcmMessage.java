/*
 * Push message payload mapped by Gson, with JSON keys link, alert and image read into the matching
 * fields; image has a getter but no setter, so only parsing fills it.
 */
package com.zallemex.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GcmMessage {

    @SerializedName("link")
    @Expose
    private String mLink;
    @SerializedName("alert")
    @Expose
    private String mAlert;
    @SerializedName("image")
    @Expose
    private String mImage;

    public String getAlert() {
        return mAlert;
    }

    public void setAlert(String alert) {
        this.mAlert = alert;
    }

    public String getLink() {
        return mLink;
    }

    public String getImage() {
        return mImage;
    }

    public void setLink(String link) {
        this.mLink = link;
    }

    /**
     * Sets link and alert only, leaving image null.
     */
    public GcmMessage(String link, String alert) {
        mLink = link;
        mAlert = alert;
    }

}
