// Stand-in for the Tencent Cloud ASR SDK (flash file recognition): the result callback.
package com.tencent.cloud.qcloudasrsdk.filerecognize;

public interface QCloudFlashRecognizerListener {

    void recognizeResult(QCloudFlashRecognizer recognizer, String result, Exception exception);
}
