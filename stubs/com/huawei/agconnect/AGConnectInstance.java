// Stand-in for Huawei AppGallery Connect's core: remembers whether it was initialised.
package com.huawei.agconnect;

import android.content.Context;

public class AGConnectInstance {
    private static AGConnectInstance instance;

    private AGConnectInstance() {
    }

    public static synchronized AGConnectInstance getInstance() {
        return instance;
    }

    /**
     * The context is ignored, and no agconnect-services.json is read as in the SDK.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new AGConnectInstance();
        }
    }
}
