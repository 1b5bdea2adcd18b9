// Stand-in for the Tencent IM SDK (V2): in-memory, on-device chat store; no network.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMImageElem extends V2TIMElem {
    public static final int V2TIM_IMAGE_TYPE_ORIGIN = 0;
    public static final int V2TIM_IMAGE_TYPE_THUMB = 1;
    public static final int V2TIM_IMAGE_TYPE_LARGE = 2;

    String path;
    final List<V2TIMImage> imageList = new ArrayList<>();

    V2TIMImageElem(String path) {
        this.path = path;
        // The UUIDs come from the path's hash, so two images from one path share them, where the
        // SDK's server gives each upload its own.
        String uuid = "img_" + Integer.toHexString(String.valueOf(path).hashCode());
        for (int type = V2TIM_IMAGE_TYPE_ORIGIN; type <= V2TIM_IMAGE_TYPE_LARGE; type++) {
            imageList.add(new V2TIMImage(uuid + "_" + type, type, path));
        }
    }

    public String getPath() {
        return path;
    }

    public List<V2TIMImage> getImageList() {
        return imageList;
    }

    public static class V2TIMImage {
        private final String uuid;
        private final int type;
        private final String localPath;

        V2TIMImage(String uuid, int type, String localPath) {
            this.uuid = uuid;
            this.type = type;
            this.localPath = localPath;
        }

        public String getUUID() {
            return uuid;
        }

        /** The stand-in keeps images on this device, so the URL is the local file's. */
        public String getUrl() {
            return localPath == null ? null : "file://" + localPath;
        }

        public void downloadImage(String path, V2TIMDownloadCallback callback) {
            copyFile(localPath, path, callback);
        }
    }
}
