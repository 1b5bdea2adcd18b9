// Stand-in for the Tencent Cloud ASR SDK (flash file recognition): the cloud service is not
// reachable here, so every request answers its listener with the service's result for a failed
// recognition (request_id, a non-zero code and its message, audio_duration); no text is recognised.
package com.tencent.cloud.qcloudasrsdk.filerecognize;

import com.google.gson.JsonObject;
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

    /**
     * The params are never read, and the listener is answered before recognize returns, whereas
     * the SDK uploads the audio that the params name.
     */
    public void recognize(QCloudFlashRecognitionParams params) {
        if (callback != null) {
            JsonObject result = new JsonObject();
            result.addProperty("request_id", java.util.UUID.randomUUID().toString());
            // 4003: the recognition service is not open to the app
            result.addProperty("code", 4003);
            result.addProperty("message", "speech recognition service is not available here (app " + appId + ")");
            result.addProperty("audio_duration", 0);
            callback.recognizeResult(this, result.toString(), null);
        }
    }
}
