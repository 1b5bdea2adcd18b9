// Stand-in for the PictureSelector library: one picked picture (its file path and, after a crop, the crop's path).
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String realPath;
    private final String cutPath;

    public LocalMedia(String realPath, String cutPath) {
        this.realPath = realPath;
        this.cutPath = cutPath;
    }

    public String getRealPath() {
        return realPath;
    }

    public String getCutPath() {
        return cutPath;
    }
}
