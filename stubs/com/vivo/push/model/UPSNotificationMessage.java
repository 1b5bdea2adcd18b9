// Stand-in for the vivo push SDK: a clicked notification's data.
package com.vivo.push.model;

public class UPSNotificationMessage {
    private int skipType;
    private String skipContent;
    private String params;

    public int getSkipType() {
        return skipType;
    }

    public String getSkipContent() {
        return skipContent;
    }

    public String getParams() {
        return params;
    }
}
