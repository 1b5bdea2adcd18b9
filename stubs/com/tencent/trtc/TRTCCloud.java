// Stand-in for the Tencent TRTC (real-time audio/video) SDK's main object: there is no media
// engine or cloud here, so calls only keep the state they set (room, listener, views, settings).
package com.tencent.trtc;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;
import java.util.Map;

public class TRTCCloud {
    private static TRTCCloud sInstance;

    private TRTCCloudListener listener;
    private TRTCCloudDef.TRTCParams roomParams;
    private int appScene;
    private TXCloudVideoView localView;
    private boolean frontCamera;
    private boolean localAudio;
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<String, TXCloudVideoView>();
    private final Map<String, TXCloudVideoView> remoteSubViews = new HashMap<String, TXCloudVideoView>();
    private final Map<String, Boolean> mutedAudio = new HashMap<String, Boolean>();
    private final Map<String, Boolean> mutedVideo = new HashMap<String, Boolean>();
    private final Map<String, Object> settings = new HashMap<String, Object>();

    public static class TRTCViewMargin {
        public float leftMargin;
        public float rightMargin;
        public float topMargin;
        public float bottomMargin;

        public TRTCViewMargin(float leftMargin, float rightMargin, float topMargin, float bottomMargin) {
            this.leftMargin = leftMargin;
            this.rightMargin = rightMargin;
            this.topMargin = topMargin;
            this.bottomMargin = bottomMargin;
        }
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCloud();
        }
        return sInstance;
    }

    public static synchronized void destroySharedInstance() {
        sInstance = null;
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    /** Entering the local room always succeeds at once: the listener hears onEnterRoom(0). */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        roomParams = params;
        appScene = scene;
        if (listener != null) {
            listener.onEnterRoom(0);
        }
    }

    /**
     * Unlike the TRTC SDK, which reports the exit through the listener's onExitRoom, this stub
     * calls no listener. It only forgets the room and the remote views, and keeps the mute flags
     * and settings.
     */
    public void exitRoom() {
        roomParams = null;
        remoteViews.clear();
        remoteSubViews.clear();
    }

    public void enableCustomVideoCapture(boolean enable) {
        settings.put("customVideoCapture", enable);
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        this.frontCamera = frontCamera;
        localView = view;
    }

    public void stopLocalPreview() {
        localView = null;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void startLocalAudio() {
        localAudio = true;
    }

    public void stopLocalAudio() {
        localAudio = false;
    }

    /**
     * This only remembers the view. Nothing is ever drawn into it here, unlike the SDK, which
     * renders the user's video stream in it.
     */
    public void startRemoteView(String userId, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId) {
        remoteViews.remove(userId);
    }

    public void startRemoteSubStreamView(String userId, TXCloudVideoView view) {
        remoteSubViews.put(userId, view);
    }

    public void stopRemoteSubStreamView(String userId) {
        remoteSubViews.remove(userId);
    }

    public void stopAllRemoteView() {
        remoteViews.clear();
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        mutedAudio.put(userId, mute);
    }

    public void muteRemoteVideoStream(String userId, boolean mute) {
        mutedVideo.put(userId, mute);
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        settings.put("videoEncoderParam", param);
    }

    public void enableEncSmallVideoStream(boolean enable, TRTCCloudDef.TRTCVideoEncParam smallParam) {
        settings.put("smallVideoStream", enable ? smallParam : null);
    }

    public void setPriorRemoteVideoStreamType(int streamType) {
        settings.put("priorRemoteVideoStreamType", streamType);
    }

    public void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param) {
        settings.put("networkQosParam", param);
    }

    public void setMixTranscodingConfig(TRTCCloudDef.TRTCTranscodingConfig config) {
        settings.put("mixTranscodingConfig", config);
    }

    public void setLocalViewFillMode(int mode) {
        settings.put("localViewFillMode", mode);
    }

    public void setRemoteViewFillMode(String userId, int mode) {
        settings.put("remoteViewFillMode:" + userId, mode);
    }

    public void setRemoteSubStreamViewFillMode(String userId, int mode) {
        settings.put("remoteSubStreamViewFillMode:" + userId, mode);
    }

    public void setLocalViewRotation(int rotation) {
        settings.put("localViewRotation", rotation);
    }

    public void setLocalViewMirror(int mirrorType) {
        settings.put("localViewMirror", mirrorType);
    }

    public void setVideoEncoderMirror(boolean mirror) {
        settings.put("videoEncoderMirror", mirror);
    }

    public void setGSensorMode(int mode) {
        settings.put("gSensorMode", mode);
    }

    public void setAudioRoute(int route) {
        settings.put("audioRoute", route);
    }

    public void enableAudioVolumeEvaluation(int intervalMs) {
        settings.put("audioVolumeEvaluation", intervalMs);
    }

    public void setDebugViewMargin(String userId, TRTCViewMargin margin) {
        settings.put("debugViewMargin:" + userId, margin);
    }

    /** No one else is in a room here, so a custom message reaches nobody. */
    public boolean sendCustomCmdMsg(int cmdID, byte[] data, boolean reliable, boolean ordered) {
        return roomParams != null;
    }
}
