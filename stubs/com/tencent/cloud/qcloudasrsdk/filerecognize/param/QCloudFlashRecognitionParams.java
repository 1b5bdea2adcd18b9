// Stand-in for the Tencent Cloud ASR SDK (flash file recognition): request parameters, kept as set.
package com.tencent.cloud.qcloudasrsdk.filerecognize.param;

import java.util.HashMap;
import java.util.Map;

public class QCloudFlashRecognitionParams {
    /**
     * The values are only stored and nothing here reads them, whereas the SDK builds its
     * recognition request from them.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    public static QCloudFlashRecognitionParams defaultRequestParams() {
        return new QCloudFlashRecognitionParams();
    }

    public void setPath(String path) {
        values.put("path", path);
    }

    public void setVoiceFormat(String voiceFormat) {
        values.put("voice_format", voiceFormat);
    }

    public void setEngineModelType(String engineModelType) {
        values.put("engine_type", engineModelType);
    }

    public void setFilterDirty(int filterDirty) {
        values.put("filter_dirty", filterDirty);
    }

    public void setFilterModal(int filterModal) {
        values.put("filter_modal", filterModal);
    }

    public void setFilterPunc(int filterPunc) {
        values.put("filter_punc", filterPunc);
    }

    public void setConvertNumMode(int convertNumMode) {
        values.put("convert_num_mode", convertNumMode);
    }

    public void setSpeakerDiarization(int speakerDiarization) {
        values.put("speaker_diarization", speakerDiarization);
    }

    public void setFirstChannelOnly(int firstChannelOnly) {
        values.put("first_channel_only", firstChannelOnly);
    }

    public void setWordInfo(int wordInfo) {
        values.put("word_info", wordInfo);
    }

    public void setCustomizationID(String customizationId) {
        values.put("customization_id", customizationId);
    }

    public void setHotwordID(String hotwordId) {
        values.put("hotword_id", hotwordId);
    }
}
