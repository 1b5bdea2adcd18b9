// Stand-in for the Tencent IM SDK (V2): in-memory, on-device chat store; no network.
package com.tencent.imsdk.v2;

public class V2TIMElem {
    V2TIMElem nextElem;

    public V2TIMElem getNextElem() {
        return nextElem;
    }

    /**
     * The SDK's progress class offers getCurrentSize and getTotalSize; this stub keeps both sizes
     * but exposes neither.
     */
    public static class V2ProgressInfo {
        private final long currentSize;
        private final long totalSize;

        V2ProgressInfo(long currentSize, long totalSize) {
            this.currentSize = currentSize;
            this.totalSize = totalSize;
        }
    }

    /** Copies a local file (the stand-in keeps media on this device) and reports like a download. */
    static void copyFile(final String from, final String to, final V2TIMDownloadCallback callback) {
        final long total = from == null ? 0 : new java.io.File(from).length();
        try (java.io.InputStream in = new java.io.FileInputStream(from);
             java.io.OutputStream out = new java.io.FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            V2TIMManager.post(new Runnable() {
                public void run() {
                    if (callback != null) callback.onError(6001, "download failed: " + e.getMessage());
                }
            });
            return;
        }
        // Progress is reported only once, as complete, after the whole copy has finished, whereas
        // a real SDK download reports progress in steps while it runs.
        V2TIMManager.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onProgress(new V2ProgressInfo(total, total));
                    callback.onSuccess();
                }
            }
        });
    }
}
