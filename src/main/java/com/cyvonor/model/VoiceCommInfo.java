/*
 * Read-only serializable holder of two time strings, an estimated start and an estimated end;
 * nothing here parses them or checks their order.
 */
package com.cyvonor.model;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Transient;

public class VoiceCommInfo implements Serializable {
    @Transient
    private static final long serialVersionUID = 1L;
    private String voiceEstimatedEndTime;
    private String voiceEstimatedStartTime;

    public String getVoiceEstimatedEndTime() {
        return voiceEstimatedEndTime;
    }

    public String getVoiceEstimatedStartTime() {
        return voiceEstimatedStartTime;
    }
}
