// Stand-in for the Tencent Cloud ASR SDK (flash file recognition): the cloud service is not
// reachable here, so every request answers its listener with no text and an exception.
package com.tencent.cloud.qcloudasrsdk.filerecognize;

import com.tencent.cloud.qcloudasrsdk.filerecognize.param.QCloudFlashRecognitionParams;

public class QCloudFlashRecognizer {
    private final String appId;
    private QCloudFlashRecognizerListener callback;

    public QCloudFlashRecognizer(String appId, String secretId, String secretKey, String token) {
        this.appId = appId;
    }

    public void setCallback(QCloudFlashRecognizerListener callback) {
        this.callback = callback;
    }

    public void recognize(QCloudFlashRecognitionParams params) {
        if (callback != null) {
            callback.recognizeResult(this, null, new IllegalStateException(
                    "speech recognition service is not available here (app " + appId + ")"));
        }
    }
}
