/*
 * A Serializable description of a model endpoint, with every field held as a string. It covers the
 * connection fields apiUrl, apiKey, model and version; the display fields brand, icon and name;
 * and the behaviour fields multimodal, reasoningEffort, responseType and systemIntro. Only apiKey
 * has a setter, so it alone can be replaced after the object is filled.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class AIModel implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String apiKey;
    private String apiUrl;
    private String brand;
    private String icon;
    private String model;
    /**
     * multimodal is a String rather than a boolean, so callers must compare its text.
     */
    private String multimodal;
    private String name;
    private String platform;
    private String reasoningEffort;
    private String responseType;
    private String systemIntro;
    private String version;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getBrand() {
        return brand;
    }

    public String getIcon() {
        return icon;
    }

    public String getModel() {
        return model;
    }

    public String getMultimodal() {
        return multimodal;
    }

    public String getName() {
        return name;
    }

    public String getPlatform() {
        return platform;
    }

    public String getReasoningEffort() {
        return reasoningEffort;
    }

    public String getResponseType() {
        return responseType;
    }

    public String getSystemIntro() {
        return systemIntro;
    }

    public String getVersion() {
        return version;
    }
}
