// Stand-in for the Tencent IM SDK (V2): in-memory, on-device chat store; no network.
package com.tencent.imsdk.v2;

public class V2TIMFileElem extends V2TIMElem {
    String path;
    String fileName;

    public String getFileName() {
        return fileName;
    }

    public void downloadFile(String path, V2TIMDownloadCallback callback) {
        copyFile(this.path, path, callback);
    }
}
