/*
 * Mutable serializable holder with a getter and setter for each of its five fields: a description,
 * a url, two version numbers and a version string.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class UpdateVersionBean implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String description;
    private String url;
    /**
     * version is a primitive int that reads 0 when never set, while versionCode is a boxed Integer
     * that reads null, so version checks must handle the two defaults differently.
     */
    private int version;
    private Integer versionCode;
    private String versionStr;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionStr() {
        return versionStr;
    }

    public void setVersionStr(String versionStr) {
        this.versionStr = versionStr;
    }
}
