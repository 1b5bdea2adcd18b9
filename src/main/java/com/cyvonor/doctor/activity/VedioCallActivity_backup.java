/*
 * Runs the doctor's side of a one-to-one audio or video call over the TRTC SDK, from ringing
 * through joining the room, counting talk time, a closing countdown and hang-up. onCreate reads
 * the call details from the Intent, starts the ringtone and the one-second wait timer, and enters
 * the room; SDK callbacks then drive the rest. A successful join tells the server the call
 * started, the peer's arrival stops the ringing and starts the talk timer, and the peer's
 * departure, an SDK error or a timeout ends the call. Every timer tick and every server reply is
 * routed through MyHandler messages on the main thread. The shared fields vedioModel, mute,
 * audioRoute and the stop flags keep the buttons, the audio route and the timers in agreement.
 */
package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.config.Config;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.doctor.service.FloatVideoWindowService;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.util.FloatingWindowHelper;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.MediaSoundUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.util.permission.FloatPermissionManager;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.tencent.liteav.renderer.TXCGLSurfaceView;
import com.tencent.liteav.widget.videolayout.FloatVedioConstants;
import com.tencent.liteav.widget.videolayout.TRTCVideoLayoutManager;
import com.tencent.mid.util.Util;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the screen itself, this class takes clicks from the video layout (fill mode and mute per
 * user) and readings from the proximity sensor, which show or hide the controls.
 */
public class VedioCallActivity_backup extends BaseActivity implements TRTCVideoLayoutManager.IVideoLayoutListener, SensorEventListener {

    /**
     * Intent extra key names. Of these, only KEY_VIDEO_FILE_PATH is read here, by
     * initCustomCapture.
     */
    public static final String KEY_SDK_APP_ID = "sdk_app_id";
    public static final String KEY_ROOM_ID   = "room_id";
    public static final String KEY_USER_ID   = "user_id";
    public static final String KEY_USER_SIG  = "user_sig";
    public static final String KEY_ROLE      = "role";
    public static final String KEY_APP_SCENE = "app_scene";
    public static final String KEY_VIDEO_FILE_PATH = "file_path";
    public static final String KEY_CUSTOM_CAPTURE  = "custom_capture";
    private Context context;
    /**
     * Shared by the activity and the static listener class, so SDK callback logs appear under one
     * tag.
     */
    private static final String  TAG = "VedioCallActivity";

    private int mBeautyLevel = 5;
    private int mWhiteningLevel = 3;
    private int mRuddyLevel = 2;
    private int mBeautyStyle = 0;
    private int mLogLevel = 0;
    /**
     * Audio output choice used for the SDK: 0 means loudspeaker and 1 means earpiece, matching
     * what enableAudioHandFree writes and what the hands-free button toggles between.
     */
    private int audioRoute = 0;
    private TRTCCloud mTRTCCloud;
    private TRTCCloudDef.TRTCParams    mTRTCParams;
    private TRTCCloudListener          mTRTCListener;
    /**
     * Set in gotoEnterRoom to the audio-call scene when vedioModel is 0 and to the video-call
     * scene otherwise, then passed to enterRoom on the SDK.
     */
    private int mAppScene;
    private TRTCVideoLayoutManager     mTRTCVideoLayout;
    /**
     * Chosen once in gotoEnterRoom, where it is false. That routes previews to the SDK camera path
     * and remote frames to the SDK renderer.
     */
    private boolean                          mIsCustomCaptureAndRender;
    private String                           mVideoFilePath;
    /**
     * One remote stream that is currently feeding the cloud mix: a user id plus the SDK stream
     * type (big or sub). Entries are added and removed by the availability callbacks and read by
     * updateCloudMixtureParams.
     */
    private static class TRTCVideoStream {
        public String userId;
        public int    streamType;
    }

    /**
     * Created in gotoEnterRoom before the room is entered, so every SDK callback that touches it
     * finds a list. The availability callbacks keep at most one entry per user and stream type.
     */
    private ArrayList<TRTCVideoStream> mTRTCVideoStreams;
    private boolean            mIsConnectingOtherRoom;//是否正在连接其他房间
    /**
     * With mConnectingRoomId, names a user joined in from another room; updateCloudMixtureParams
     * tags that user's mix entry with the room id while mIsConnectingOtherRoom is true.
     */
    private String             mConnectingUserId;
    private String             mConnectingRoomId;
    /**
     * 自定义渲染
     */
    private void startCustomRender(String userId, boolean available) {
    }

    /**
     * TRTC回调
     */
    private static class TRTCCloudListenerImpl extends TRTCCloudListener {
        /**
         * Held weakly so that the SDK's reference to the listener does not keep a finished
         * activity in memory; each callback re-reads it and most skip work when it is gone.
         */
        private WeakReference<VedioCallActivity_backup> mActivityRef;

        public TRTCCloudListenerImpl(VedioCallActivity_backup activity) {
            super();
            mActivityRef = new WeakReference(activity);
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            // Any SDK error ends the call: the error text and code are toasted, the ringtone is
            // stopped, and exitRoom reports the end to the server and closes the screen.
            Log.i(TAG, "onError: errCode = " + errCode + " errMsg = " + errMsg);

            VedioCallActivity_backup activity = mActivityRef.get();
            Toast.makeText(activity, "onError: " + errMsg + "[" + errCode + "]", Toast.LENGTH_SHORT).show();
            activity.stopRingPlay();
            activity.exitRoom();
        }

        @Override
        public void onEnterRoom(long elapsed) {
            Log.i(TAG, "onEnterRoom: elapsed = " + elapsed);
            VedioCallActivity_backup activity = mActivityRef.get();

            if (activity != null) {
                // A non-negative elapsed value means the join succeeded. The mix layout is then
                // published and the server is told the call started. A negative value is treated
                // as a failed join, and the call is torn down.
                if (elapsed >= 0){
                    activity.updateCloudMixtureParams();
                    activity.startChat();
                }else {
                    Toast.makeText(activity, "连接失败", Toast.LENGTH_SHORT).show();
                    activity.exitRoom();
                }

            }
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.i(TAG, "onFirstVideoFrame: userId = " + userId + " streamType = " + streamType
                    + " width = " + width + " height = " + height);
        }

        @Override
        public void onExitRoom(int reason) {
            super.onExitRoom(reason);
        }

        @Override
        public void onUserEnter(String userId) {
            Log.i(TAG, "onUserEnter: userId = " + userId);
        }

        @Override
        public void onUserExit(String userId, int reason) {

        }
        // 远端用户退出：停止对其画面的接收，更新混流，然后结束通话
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.i(TAG, "onUserExit: userId = " + userId + " reason = " + reason);

            VedioCallActivity_backup activity = mActivityRef.get();
            if (activity != null) {
                activity.mTRTCCloud.stopRemoteView(userId);
                activity.mTRTCCloud.stopRemoteSubStreamView(userId);

                activity.mTRTCVideoLayout.recyclerCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                activity.mTRTCVideoLayout.recyclerCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);

                // Clears the cross-room state for this user first, so that the following mix
                // update does not tag any entry with a stale room id.
                if (userId.equals(activity.mConnectingUserId)) {
                    activity.mConnectingUserId = "";
                    activity.mConnectingRoomId = "";
                    activity.mIsConnectingOtherRoom = false;
                }
                activity.updateCloudMixtureParams();

                // Leaving the room always ends the call here, whatever the reason code is.
                // closeComm also stops the wait timer so a pending tick cannot raise the
                // unanswered dialog.
                activity.closeComm(userId,reason);

            }
        }

        @Override
        public void onUserVideoAvailable(final String userId, boolean available) {

            VedioCallActivity_backup activity = mActivityRef.get();
            if (activity != null) {
                // In audio mode (vedioModel 0) remote video events are dropped entirely, so no
                // render view is allocated and the mix list is untouched.
                if (activity.getVedioModel().intValue() == 0){
                    return;
                }
            }
            Log.i(TAG, "onUserVideoAvailable: userId = " + userId + " available = " + available);

            TRTCVideoStream stream = new TRTCVideoStream();
            stream.userId = userId;
            stream.streamType = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG;

            if (activity != null) {
                // With SDK rendering, attaching or stopping the render view happens before the
                // bookkeeping. The layout is then told the new status, and the user is moved to
                // the main screen whether the video came or went.
                if(!activity.mIsCustomCaptureAndRender){
                    activity.startSDKRender(userId, available, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                }
                // Duplicate "available" events are ignored by the contains check; an "unavailable"
                // event removes only the first matching entry.
                if (available) {
                    if (!activity.isContainVideoStream(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG)) {
                        activity.mTRTCVideoStreams.add(stream);
                    } else {
                        Log.i(TAG, "onUserVideoAvailable: already contains video");
                    }
                } else {
                    activity.removeVideoStream(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                }
                activity.updateCloudMixtureParams();
                activity.mTRTCVideoLayout.updateVideoStatus(userId, available);
                activity.mTRTCVideoLayout.showAtMainScreen(userId);
            }
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            Log.i(TAG, "onUserSubStreamAvailable: userId = " + userId + " available = " + available);

            TRTCVideoStream stream = new TRTCVideoStream();
            stream.userId = userId;
            stream.streamType = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB;

            VedioCallActivity_backup activity = mActivityRef.get();
            if (activity != null) {
                // Unlike the big stream, the sub stream is handled in both audio and video mode
                // and is rendered regardless of the custom-render flag.
                activity.startSDKRender(userId, available, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
                if (available) {
                    if (!activity.isContainVideoStream(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB)) {
                        activity.mTRTCVideoStreams.add(stream);
                    }
                } else {
                    activity.removeVideoStream(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
                }
                activity.updateCloudMixtureParams();
            }
        }

        @Override
        public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
        }

        @Override
        public void onDisConnectOtherRoom(int errCode, String errMsg) {
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.i(TAG, "onUserAudioAvailable: userId = " + userId + " available = " + available);
        }

        @Override// 语音音量数值 0 ~ 100
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> volumeInfoList, int totalVolume) {
            // Forwards each speaker's volume (0 to 100, per the comment above) to the matching
            // tile in the video layout.
            for (int i = 0; i < volumeInfoList.size(); ++i) {
                mActivityRef.get().mTRTCVideoLayout.updateAudioVolume(volumeInfoList.get(i).userId, volumeInfoList.get(i).volume);
            }
        }

        @Override
        public void onStatistics(TRTCStatistics statistics) {
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
            VedioCallActivity_backup activity = mActivityRef.get();
            if (activity != null ) {
                // The local quality entry and each remote entry update the tile for their own user
                // id.
                activity.mTRTCVideoLayout.updateNetworkQuality(localQuality.userId, localQuality.quality);
                for (TRTCCloudDef.TRTCQuality quality : remoteQuality) {
                    activity.mTRTCVideoLayout.updateNetworkQuality(quality.userId, quality.quality);
                }
            }
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] message) {
            // The payload bytes are turned into a String with the platform default charset. Only
            // command id 9 carrying exactly the text "ChangeToVoiceModel" switches to voice mode,
            // which is the same id and text that the close-video button sends.
            String str = new String(message);
            // 对方切换为语音通话
            if((cmdID == 9) && (str.equals("ChangeToVoiceModel"))){
                mActivityRef.get().changeToVoiceModel();
            }
            super.onRecvCustomCmdMsg(userId,cmdID,seq,message);
        }


        @Override// 对方接听
        public void onRemoteUserEnterRoom(String userId) {
            // The peer has answered. closeConnectInit runs first so the ringtone and the wait
            // timer stop before startCounting schedules the first talk-time tick.
            VedioCallActivity_backup activity = mActivityRef.get();
            if (activity != null) {
                activity. closeConnectInit();
                activity.startCounting();
            }

            super.onRemoteUserEnterRoom(userId);
        }
    }

    /**
     * Starts or stops SDK rendering of one remote stream. When video becomes available, an
     * existing view for the user and type is reused, or a new one is allocated; if neither exists
     * nothing is started. Both big and sub streams use full-fill mode. On "unavailable" only the
     * sub-stream view is also handed back to the layout.
     */
    private void startSDKRender(String userId, boolean available, int type) {
        if (available) {
            TXCloudVideoView renderView = mTRTCVideoLayout.findCloudViewView(userId, type);
            if (renderView == null) {
                renderView = mTRTCVideoLayout.allocCloudVideoView(userId, type);
            }
            if (renderView != null) {
                if (type == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) {
                    mTRTCCloud.setRemoteViewFillMode(userId, TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN);
                    mTRTCCloud.startRemoteView(userId, renderView);
                } else if (type == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB) {
                    mTRTCCloud.setRemoteSubStreamViewFillMode(userId, TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN);
                    mTRTCCloud.startRemoteSubStreamView(userId, renderView);
                }
            }
        } else {
            if (type == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) {
                mTRTCCloud.stopRemoteView(userId);
            } else if (type == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB) {
                mTRTCCloud.stopRemoteSubStreamView(userId);
                mTRTCVideoLayout.recyclerCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
            }
        }
    }

    /**
     * Linear scan that matches on both user id and stream type; null entries or null ids are
     * skipped, and an empty list returns false.
     */
    private boolean isContainVideoStream(String userId, int streamType) {
        for (TRTCVideoStream stream : mTRTCVideoStreams) {
            if (stream != null && stream.userId != null && stream.userId.equals(userId) && stream.streamType == streamType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first entry that matches the user and type. When nothing matches, the list
     * is left unchanged.
     */
    private void removeVideoStream(String userId, int streamType) {
        int removeIndex = -1;
        for (int i = 0; i < mTRTCVideoStreams.size(); i++) {
            TRTCVideoStream stream = mTRTCVideoStreams.get(i);
            if (stream != null && stream.userId != null && stream.userId.equals(userId) && stream.streamType == streamType) {
                removeIndex = i;
                break;
            }
        }
        if (removeIndex != -1) {
            mTRTCVideoStreams.remove(removeIndex);
        }
    }

    @Override
    public void onClickItemFill(String userId, int streamType, boolean fillMode) {
        // Big and small streams share the main remote view, so both set its fill mode; any other
        // type is taken as the sub stream.
        if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG || streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL) {
            mTRTCCloud.setRemoteViewFillMode(userId,
                    fillMode ? TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN : TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);

        } else {
            mTRTCCloud.setRemoteSubStreamViewFillMode(userId,
                    fillMode ? TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN : TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);
        }
    }

    @Override
    public void onClickItemMuteAudio(String userId, boolean mute) {
        mTRTCCloud.muteRemoteAudio(userId, mute);
    }

    @Override
    public void onClickItemMuteVideo(String userId, int streamType, boolean mute) {
        // Big streams are muted through the SDK mute call. For the sub stream, muting stops the
        // user's remote view and unmuting restarts it only when the layout still holds a view for
        // that user and type.
        if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) {
            mTRTCCloud.muteRemoteVideoStream(userId, mute);
        } else if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB) {
            if (mute) {
                mTRTCCloud.stopRemoteView(userId);
            } else {
                TXCloudVideoView renderView = mTRTCVideoLayout.findCloudViewView(userId, streamType);
                if (renderView != null) {
                    mTRTCCloud.startRemoteView(userId, renderView);
                }
            }
        }
    }
    
    /**
     * Rebuilds the whole mix layout from mTRTCVideoStreams and sends it to the SDK each time, so
     * callers just change the list and call this again. The local user fills the full canvas at
     * z-order 0, and each remote stream is placed above it as a small tile.
     */
    private void updateCloudMixtureParams() {
        TRTCCloudDef.TRTCTranscodingConfig config = new TRTCCloudDef.TRTCTranscodingConfig();

        
        config.appId = 0;  // 腾讯云直播 appId
        config.bizId = 0;  // 腾讯云直播 bizId
        // Output canvas for the mixed stream is 720 by 1280 portrait, at 15 fps, 1500 kbps and a
        // GOP of 1, with 48 kHz mono audio at 64 kbps.
        config.videoWidth = 720;
        config.videoHeight = 1280;

        config.videoGOP = 1;
        config.videoFramerate = 15;
        config.videoBitrate = 1500;
        config.audioSampleRate = 48000;
        config.audioBitrate = 64;
        config.audioChannels = 1;


        //设置混流后主播的画面位置
        TRTCCloudDef.TRTCMixUser mixUser = new TRTCCloudDef.TRTCMixUser();
        // The local user, identified by the id used to join, is the full-canvas background of the
        // mix.
        mixUser.userId = mTRTCParams.userId;
        mixUser.zOrder = 0;
        mixUser.x = 0;
        mixUser.y = 0;
        mixUser.width = 720;
        mixUser.height = 1280;
        config.mixUsers = new ArrayList<>();
        config.mixUsers.add(mixUser);

        int index = 0;
        for (TRTCVideoStream stream : mTRTCVideoStreams) {
            TRTCCloudDef.TRTCMixUser mixUserI = new TRTCCloudDef.TRTCMixUser();
            if (mIsConnectingOtherRoom && stream.userId.equalsIgnoreCase(mConnectingUserId)) {
                mixUserI.roomId = mConnectingRoomId;
            }
            mixUserI.userId = stream.userId;
            mixUserI.streamType = stream.streamType;
             // Each remote tile gets z-order index+1, so later streams draw above earlier ones and
             // all draw above the background at 0.
             mixUserI.zOrder = index + 1;   //Z坐标

            // Tiles are 180 by 320 and stack upward from the bottom. For indexes 0 to 2, x is 535
            // and y is 1230-(index+1)*320, giving 910, 590 and 270. For indexes 3 to 5, x is 5 and
            // y is 910, 590 and 270 again. From index 6 on, no position or size is set here.
            if (index < 3){
                mixUserI.x =  535;
                mixUserI.y = 1230-(index+1)*320;
                mixUserI.width = 180;
                mixUserI.height = 320;
            }else if (index < 6){
                mixUserI.x =  5;
                mixUserI.y = 1230-(index-3+1)*320;
                mixUserI.width = 180;
                mixUserI.height = 320;
            }

            index++;

            config.mixUsers.add(mixUserI);
        }

        mTRTCCloud.setMixTranscodingConfig(config);
    }

    /**
     * Static and weakly bound to the activity so queued delayed messages do not pin it. Created in
     * onCreate, so messages run on the main thread, and each one is dropped once the activity is
     * gone. 101, 102 and 103 are the one-second ticks of the talk timer, the wait timer and the
     * final countdown; each tick schedules its own next one.
     */
    static class MyHandler extends Handler {
        WeakReference<VedioCallActivity_backup> mActivity;

        MyHandler(VedioCallActivity_backup activity) {
            mActivity = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VedioCallActivity_backup activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 2:
                    // A reply from the start-call request arrives under what 2 with the raw JSON
                    // in the "resultJsonStr" bundle entry.
                    activity.afterStartChatSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 4:
                    activity.initDoctorView();
                    break;
                case 50:
                    // Toasts a text passed in the "tips" bundle entry; the hands-free toggle in
                    // click uses this.
                    Toast.makeText(activity, msg.getData().getString("tips"), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 100:
                    Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case 101:
                    activity.counting();
                    break;
                case 102:
                    activity.waitCounting();
                    break;
                case 103:
                    activity.countdown();
                    break;
                case 104:
                    activity.closeWindow();
                    break;

            }

        }
    }


    /**
     * Only resolves the float-window service instance from its binder. Whether the bind succeeded
     * is kept in mServiceBound instead, which onRestart checks before unbinding.
     */
    private ServiceConnection mVideoCallServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FloatVideoWindowService.MyBinder myBinder = (FloatVideoWindowService.MyBinder) service;
            FloatVideoWindowService videoCallService = myBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };





    private boolean mIsEnableAudio;
    private boolean mIsEnableVideo;
    private ImageView mIvEnableAudio;
    private ImageView mIvEnableVideo;
    private boolean mServiceBound = false;



    /**
     * These views are injected by the afinal ViewInject annotations. Those marked with click =
     * "click" send their taps to the public click method below.
     */
    @ViewInject(id = R.id.tv_connect_tips)
    private TextView connectTipsTV;
    @ViewInject(click = "click", id = R.id.iv_cammer)
    private ImageView cameraIV;
    @ViewInject(id = R.id.iv_cammer_tips)
    private TextView cameraTipsTV;
    @ViewInject(click = "click", id = R.id.iv_close_vedio)
    private ImageView closeVedioIV;
    @ViewInject(id = R.id.iv_close_vedio_tips)
    private TextView closeVedioTipsTV;
    @ViewInject(click = "click", id = R.id.iv_reject)
    private ImageView rejectTV;
    @ViewInject(click = "click", id = R.id.iv_reject2)
    private ImageView rejectTV2;
    @ViewInject(click = "click", id = R.id.iv_float_win)
    private ImageView floatWinIV;
    @ViewInject(id = R.id.tv_counting)
    private TextView countingTV;
    @ViewInject(id = R.id.ll_connecting)
    private LinearLayout connectingLL;
    @ViewInject(id = R.id.rl_btn_left_row)
    private RelativeLayout btnLeftRow;
    @ViewInject(id = R.id.rl_btn_center_row2)
    private RelativeLayout btnCenterRow2;
    @ViewInject(id = R.id.rl_btn_right_row)
    private RelativeLayout btnRightRow;
    @ViewInject(id = R.id.rl_btn_left_row2)
    private RelativeLayout btnLeftRow2;
    @ViewInject(id = R.id.rl_btn_right_row2)
    private RelativeLayout btnRightRow2;
    @ViewInject(id = R.id.rl_connected)
    private RelativeLayout connectedRL;
    @ViewInject(id = R.id.ll_doctor_info)
    private LinearLayout doctorInfoLL;
    @ViewInject(id = R.id.iv_pic)
    private MyRoundImageView2 iconIV;
    @ViewInject(id = R.id.tv_doctor_name)
    private TextView doctorNameTV;




    private String orderNo;
    private String orderType;
    private String toAccountType;
    private MyHandler handler;
    private ImageDownLoader mImageDownLoader;
    private String detailId;
    private String patientAccountNo;
    private String doctorAccountNo;
    private DialogSelect logoutDialog;
    private String toUserName;
    private String toUserPic;
    private Doctor doctor;
    private VedioEndCallReceiver vedioEndCallReceiver;
    private FinalDb finalDb;
    private SharedPreferences sharedata;


    private Patient patient;
    private DialogMsgOpt forceDialog;
    private DialogSelect existDialog;
    private String startTime;
    private String endTime;
    private int roomId;
    private String userSign;
    /**
     * Set to 1 by afterStartChatSuccess when the server acknowledges the start-call request; also
     * seeded from the Intent in onCreate.
     */
    private int doctorJoined = 0;
    private int patientJoined = 0;
    private  int minutes = 0;
    private int seconds = 0;
    /**
     * Seconds spent ringing before the peer answered. waitCounting ends the call once this reaches
     * 60.
     */
    private  int waitSeconds  = 0;
    /**
     * 0 keeps the wait timer ticking and 1 makes the next tick return without rescheduling. It is
     * set when the peer answers, when the call is closed and when the end-call broadcast arrives.
     */
    private int  stopWaitCounting = 0;
    /**
     * Countdown state for the last three minutes, read as 2 minutes and 60 seconds. The first tick
     * decrements seconds before showing them, so the display starts at 02:59 after startCountdown
     * shows 03:00.
     */
    private  int countdownMin = 2;
    private  int countdownSec = 60;
    /**
     * 1 while the timer text and call controls are shown and 0 while hidden. Taps toggle it, and
     * the proximity sensor sets it.
     */
    private int showBtn = 1;
    /**
     * Talk-time ticks left before the closing countdown starts. The default of 15 minutes is
     * replaced in onCreate by the value UtilDate.secondMinus gives for the start and end times.
     */
    private long totalSeconds = 15 * 60;
    /**
     * Set to 1 by exitRoom. countdown checks it and stops rescheduling.
     */
    private int stopCounting  = 0;
    private String accountNo;
    private int vedioModel = 0;  //0 audio    1 vedio
    /**
     * 0 means the microphone is live and 1 means it is muted; changeMute picks the button icon
     * from it.
     */
    private int mute = 0;
    private Sensor mSensor;
    private SensorManager mSensorManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // These window flags are added before super.onCreate so the call screen can wake the
        // device and show over the lock screen.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        super.onCreate(savedInstanceState);
        context = this;
        // Opens the local afinal database used to cache Patient rows, with schema version 4 and
        // the given update listener.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The layout must be set before the proximity sensor is looked up and before any
        // findViewById or view use further down.
        setContentView(R.layout.activity_voice_call);

        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);
        // The end-call broadcast receiver is registered only when isAssistant() is false;
        // onDestroy unregisters it only if it was created.
        if (!isAssistant()) {
            vedioEndCallReceiver = new VedioEndCallReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cyvonor.vedio.endcall");
            registerReceiver(vedioEndCallReceiver, filter);
        }

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The logged-in account number becomes both this side's TRTC user id and the id the video
        // layout treats as the local user.
        accountNo = sharedata.getString("loginname", "");

        mTRTCVideoLayout = findViewById(R.id.trtc_video_view_layout);
        mTRTCVideoLayout.setMySelfUserId(accountNo);
        mTRTCVideoLayout.setIVideoLayoutListener(this);


        Intent intent = this.getIntent();

        orderType = intent.getStringExtra("orderType");
        orderNo = intent.getStringExtra("orderNo");
        detailId = intent.getStringExtra("detailId");
        patientAccountNo = intent.getStringExtra("patientAccountNo");
        toUserName = intent.getStringExtra("toUserName");
        toUserPic = intent.getStringExtra("toUserPic");
        toAccountType = intent.getStringExtra("toAccountType");

        if (UtilString.isBlank(toAccountType)) {
            toAccountType = "patient";
        }


        // Fills the header with the peer's name and photo from the Intent extras just read, before
        // the room is entered.
        initDoctorView();

        roomId = intent.getIntExtra("roomId",-1);
        startTime = intent.getStringExtra("startTime");
        endTime = intent.getStringExtra("endTime");
        userSign = intent.getStringExtra("userSign");
        doctorJoined = intent.getIntExtra("doctorJoined",0);
        patientJoined = intent.getIntExtra("patientJoined",0);
        // A missing extra gives -1. The icon check below treats anything but 1 as audio, while
        // gotoEnterRoom picks the video-call scene for every value except 0.
        vedioModel = intent.getIntExtra("vedioModel",-1);
          connectTipsTV.setText("等待对方接受邀请...");
        if (vedioModel != 1){     //audio
            cameraIV.setImageResource(R.drawable.icon_speakers_3x);
        }


        totalSeconds = UtilDate.secondMinus(startTime,endTime);
        stopWaitCounting = 0;

        // Starts the one-second wait timer; a tick without an answer by the 60th second ends the
        // call as unanswered.
        handler.sendEmptyMessageDelayed(102, 1000L);

        MediaSoundUtil.getInstance(context).playRingSound();
        // Ringing starts before the join, so the ringtone runs until the peer answers or the call
        // ends.
        gotoEnterRoom(Config.TRTC_APP_ID.intValue(), roomId, accountNo, userSign);

    }


    /**
     * Reached from counting once the booked time runs out. It shows 03:00 and starts the countdown
     * ticks, which end the call after 180 of them.
     */
    private void startCountdown() {
        connectTipsTV.setText("3分钟后自动结束");
        countingTV.setText("03:00");
        handler.sendEmptyMessageDelayed(103, 1000L);
    }

    /**
     * Looks up the cached row for patientAccountNo with single quotes doubled in the SQL literal.
     * A null account number is turned into the text "null". Returns the first match, or null when
     * nothing matches.
     */
    private Patient getPatient() {
        Patient p = null;
        List<Patient> patients = finalDb.findAllByWhere(Patient.class, "accountNo='" + String.valueOf(patientAccountNo).replace("'", "''") + "'");

        if (patients != null && patients.size() > 0) {
            return patients.get(0);
        }
        return p;
    }

    private void initDoctorView() {
        doctorNameTV.setText(toUserName);
        refreshDoctorIcon();
    }

    public void click(View v) {

        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.iv_float_win:
                // When the overlay request returns true, the call moves into the floating window.
                // When it returns false, nothing happens here on API 24 and up; below that the
                // service is started anyway.
                if (FloatPermissionManager.getInstance().applyFloatWindow(this)){
                    startVideoService();
                }else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

                    }else{
                        startVideoService();
                    }
                }

                break;
            case R.id.iv_reject:
                rejectConnect();
                break;
            case R.id.iv_reject2:
                disconnect();
                break;
            case R.id.iv_cammer:
                // The camera button is shared: in video mode it flips the camera, in audio mode it
                // toggles between loudspeaker (0) and earpiece (1). For example, from 0 it moves
                // to 1, shows the loudspeaker icon, toasts that sound will come from the earpiece,
                // and sends route 1 to the SDK.
                if (vedioModel == 1){     //vedio
                    mTRTCCloud.switchCamera();
                }else {
                    if (audioRoute == 0){
                        audioRoute = 1;
                        cameraIV.setImageResource(R.drawable.icon_speakers_3x);

                        Message message = handler.obtainMessage(50);
                        message.getData().putString("tips","声音将通过听筒播放");
                        handler.sendMessage(message);
                    }else {
                        audioRoute = 0;
                        cameraIV.setImageResource(R.drawable.icon_speakers_play_3x);

                        Message message = handler.obtainMessage(50);
                        message.getData().putString("tips","声音将通过扬声器播放");
                        handler.sendMessage(message);
                    }
                    mTRTCCloud.setAudioRoute(audioRoute);
                }
                break;
            case R.id.iv_close_vedio:
                // In video mode this button drops to voice only on this side and also sends
                // command 9 reliably and in order, so the peer switches too. In audio mode it
                // toggles the microphone and the mute icon.
                if (vedioModel == 1){     //vedio
                    changeToVoiceModel();
                    // 通知对方切换为语音通话
                    mTRTCCloud.sendCustomCmdMsg(9, "ChangeToVoiceModel".getBytes(), true, true);
                }else {
                    if (mute == 0) {
                        mute = 1;
                        changeMute();
                        mTRTCCloud.stopLocalAudio();
                    } else {
                        mute = 0;
                        changeMute();
                        mTRTCCloud.startLocalAudio();

                    }
                }

                break;
        }
    }

    private Integer getVedioModel() {
        return  vedioModel;
    }

    /**
     * Called when the remote user leaves. The user id and reason are not used; the wait timer is
     * stopped before the room is exited.
     */
    private void closeComm( String userId,int reason){
        stopWaitCounting = 1;
        stopRingPlay();
        exitRoom();
    }

    /**
     * Hang-up while still ringing. After confirmation, it reports the end to the server and closes
     * the screen directly, without calling exitRoom on the SDK.
     */
    private void rejectConnect() {
        (existDialog = new DialogSelect(context, "确定结束通话吗？", "", "确定",
                "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        stopRingPlay();
                        Log.e("end ve==","2");
                        endChat();
                        closeWindow();
                        break;
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;

                    default:
                        break;
                }
            }
        })).show();
    }

    /**
     * Hang-up during a connected call. After confirmation, it goes through exitRoom, which reports
     * the end, leaves the SDK room and closes the screen.
     */
    private void disconnect() {
        (existDialog = new DialogSelect(context, "确定结束通话吗？", "", "确定",
                "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        stopRingPlay();
                        exitRoom();
                        break;
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;

                    default:
                        break;
                }
            }
        })).show();
    }

    private void stopRingPlay() {
        MediaSoundUtil.getInstance(context).stopPlay();
    }

    /**
     * Starts the talk timer at 00:00; the first tick arrives after one second.
     */
    private void startCounting() {
        connectTipsTV.setText("");
        countingTV.setText("00:00");
        connectTipsTV.setText("通话中");
        handler.sendEmptyMessageDelayed(101, 1000L);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Each touch flips the timer text and call controls between shown and hidden; the event is
        // still passed on to the default handling.
        if (showBtn == 1){
            showBtn = 0;
            countingTV.setVisibility(View.GONE);
            connectedRL.setVisibility(View.GONE);


        }else {
            showBtn = 1;
            countingTV.setVisibility(View.VISIBLE);
            connectedRL.setVisibility(View.VISIBLE);

        }

        return super.onTouchEvent(event);
    }

    /**
     * Returns at once when patientAccountNo is blank. Otherwise, on a background thread, it
     * fetches the patient. The same JSON is parsed twice: first as Result to check for the "ACK"
     * code, then as Patient, which replaces the cached row by deleting and then saving it.
     */
    private void loadPatientThread() {
        if (UtilString.isBlank(patientAccountNo)){
            return;
        }
        new Thread() {
            public void run() {
                try {
                    Map<String, String> postParameterMap = new HashMap<String, String>();
                    postParameterMap.put("patientAccountNo", patientAccountNo);
                    postParameterMap.put("fromAccountNo", accountNo);
                    Gson gson = new Gson();
                    WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(MyApplication.getContext());
                    String json = webRequestUtils.synPost("https://m.clinic-gateway.example/gateway/getPatientV3.action", postParameterMap);

                    Result result = gson.fromJson(json, Result.class);

                    if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
                        patient = gson.fromJson(json, Patient.class);
                        if (patient != null) {
                            finalDb.deleteByWhere(Patient.class, "accountNo='" + String.valueOf(patient.getAccountNo()).replace("'", "''") + "'");
                            finalDb.save(patient);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent after success, failure or an exception alike, so the header is redrawn on
                // the main thread either way.
                handler.sendEmptyMessage(4);
                super.run();


            }
        }.start();
    }

    /**
     * Runs after a successful join. It swaps the connecting panel for the call controls and tells
     * the server the call started, on a background thread.
     */
    private void startChat() {
        connectTipsTV.setText("正在等待对方接受邀请...");

        showBtn =  1;
        connectingLL.setVisibility(View.GONE);

        connectedRL.setVisibility(View.VISIBLE);

        new startChatThread().start();
    }

    /**
     * Switches the controls from ringing to talking. Video mode hides the peer's info, turns the
     * camera button into camera-switch, shows the float button and routes sound to the
     * loudspeaker. Audio mode unmutes and routes sound to the earpiece.
     */
    private void closeConnectInit() {
        if(vedioModel == 1  ){
            doctorInfoLL.setVisibility(View.GONE);
            cameraIV.setImageResource(R.drawable.icon_videocall_change3x);

            cameraTipsTV.setText("转换摄像头");
            floatWinIV.setVisibility(View.VISIBLE);
            enableAudioHandFree(true);
        }else {
            mute = 0;
            changeMute();

            enableAudioHandFree(false);
            cameraIV.setImageResource(R.drawable.icon_speakers_3x);

            cameraTipsTV.setText("免提");
        }
        btnLeftRow2.setVisibility(View.VISIBLE);
        btnRightRow2.setVisibility(View.VISIBLE);


        stopRingPlay();

        // Setting the stop flag and then sending a 102 at once makes the wait timer finish on its
        // next tick instead of reaching its unanswered limit.
        stopWaitCounting = 1;
        handler.sendEmptyMessage(102);
    }

    private void endChat() {
        new endChatThread().start();
    }

    private void closeWindow() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Ticks once a second. For example, with 2 minutes and 60 seconds it shows 02:59, counts down
     * to 02:00, then resets seconds to 60 and minutes to 1. When minutes and seconds both reach 0,
     * it shows 00:00 and ends the call.
     */
    private void countdown() {
        if (stopCounting == 1){
            return;
        }
        countdownSec --;
        if (countdownMin <=0 && countdownSec <=0)  {
            countingTV.setText("00:00");
            exitRoom();
            return;
        }
        String  displayStr = "0"+ countdownMin + ":";
        if (countdownSec < 10){
            displayStr += "0"+countdownSec;
        }else {
            displayStr += countdownSec;
        }


        countingTV.setText(displayStr);

        if (countdownSec == 0) {
            countdownSec = 60;
            countdownMin --;
        }
        handler.sendEmptyMessageDelayed(103, 1000L);
    }
    private void waitCounting() {
        try{
            // The counter advances even when the stop flag is set; the flag only stops
            // rescheduling and the timeout.
            waitSeconds ++;
            if (stopWaitCounting == 1){
                return;
            }
            // On the 60th unanswered tick, the ringtone stops, the end is reported to the server,
            // and a dialog stating the patient did not answer closes the screen when confirmed.
            if (waitSeconds >= 60){
                Log.e("end ve==","1");
                stopRingPlay();
                endChat();
                (forceDialog = new DialogMsgOpt(context, "患者未接听,通话已关闭", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                closeWindow();
                                break;

                        }
                    }
                 })).show();
            }else {
                handler.sendEmptyMessageDelayed(102, 1000L);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Each tick first takes one second from the remaining booked time and hands over to the
     * countdown when none is left. It then shows elapsed time as mm:ss. For example, the first
     * tick shows 00:00, and the tick after seconds reaches 60 rolls over to 01:00.
     */
    private void counting() {
        totalSeconds = totalSeconds - 1;
        if (totalSeconds <= 0){
            startCountdown();
            return;
        }
        // The rollover is checked before display, because seconds is only incremented after it is
        // shown.
        if (seconds == 60) {
            seconds = 0;
            minutes++;
        }


        String  displayStr ="";
        if (minutes < 10){
             displayStr += "0"+minutes + ":";
        }else {
            displayStr += minutes + ":";
        }

        if (seconds < 10){
            displayStr += "0"+seconds;
        }else {
            displayStr += seconds;
        }

        countingTV.setText(displayStr);
        seconds++;
        handler.sendEmptyMessageDelayed(101, 1000L);
    }


    /**
     * Only an "errorCode" of "ACK" marks the doctor as joined. An empty reply is ignored, and a
     * reply without errorCode throws JSONException, which is only logged.
     */
    private void afterStartChatSuccess(String resultJsonStr) {

        try {
            if (TextUtils.isEmpty(resultJsonStr))
                return;
            JSONObject jsob = new JSONObject(resultJsonStr);
            String errorCode = jsob.getString("errorCode");
            if (!Util.isEmpty(errorCode)) {
                if (errorCode.equals("ACK")){
                    doctorJoined = 1;

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the join parameters with this side as anchor and an empty private key and record id.
     * It creates the stream list, sets up the SDK, and then joins; the order matters because the
     * callbacks read the list and the listener must be set before enterRoom.
     */
    private void gotoEnterRoom(int sdkAppId,int roomId,String userId,String userSig) {
        mAppScene = TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL;
        if (vedioModel == 0){
            mAppScene = TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL;
        }
        mIsCustomCaptureAndRender = false;

        mTRTCParams = new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, roomId, "", "");
        mTRTCParams.role = TRTCCloudDef.TRTCRoleAnchor;
        mTRTCVideoStreams = new ArrayList<>();
        initTRTCSDK();
        if (mIsCustomCaptureAndRender) {
            initCustomCapture();
        }
        enterRoom();
    }

    /**
     * 初始化自定义采集
     */
    private void initCustomCapture() {
        // Reads the capture file path from the Intent. gotoEnterRoom only calls this when custom
        // capture is on.
        mVideoFilePath = getIntent().getStringExtra(KEY_VIDEO_FILE_PATH);
    }


    @Override
    protected void onDestroy() {
        if(vedioEndCallReceiver != null){
            unregisterReceiver(vedioEndCallReceiver);
            vedioEndCallReceiver = null;
        }
        // Dialogs are dismissed so they are not leaked past the activity.
        if (null != forceDialog) {
            forceDialog.dismiss();
        }
        if (null != existDialog) {
            existDialog.dismiss();
        }

        // The listener is detached before the shared SDK instance is destroyed, so no callbacks
        // arrive for the dead activity.
        if(mTRTCCloud != null ) {
            mTRTCCloud.setListener(null);
            TRTCCloud.destroySharedInstance();
        }

        super.onDestroy();
    }

    /**
     * 初始化SDK
     */
    private void initTRTCSDK() {
        // Binds the shared SDK instance to a listener that holds this activity weakly. It then
        // sets whether custom video capture is used and logs the current and maximum voice-call
        // volume.
        mTRTCListener = new TRTCCloudListenerImpl(this);
        mTRTCCloud = TRTCCloud.sharedInstance(this);
        mTRTCCloud.setListener(mTRTCListener);

        mTRTCCloud.enableCustomVideoCapture(mIsCustomCaptureAndRender);


        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        Log.e("service","通话音量值："+maxVolume+"-"+volume);
    }

    /**
     * Turns a video call into voice only on this side. Local preview and all remote views stop,
     * the video area is hidden and the peer's info is shown, the microphone is unmuted, and the
     * camera button becomes hands-free. The audio route itself is not changed here.
     */
    private void changeToVoiceModel(){
        mIsEnableVideo = false;
        mTRTCCloud.stopLocalPreview();
        mTRTCCloud.stopAllRemoteView();
        mTRTCVideoLayout.setVisibility(View.GONE);
        doctorInfoLL.setVisibility(View.VISIBLE);

        vedioModel = 0;
        mute = 0;
        changeMute();
        cameraIV.setImageResource(R.drawable.icon_speakers_play_3x);

        cameraTipsTV.setText("免提");
    }

    /**
     * The icon follows mute: 0 gets the plain mute icon and 1 gets the "open" variant. The label
     * stays the same in both cases.
     */
    private void changeMute() {
        if (mute == 0) {
            closeVedioIV.setImageResource(R.drawable.icon_mute_3x);
        }else {
            closeVedioIV.setImageResource(R.drawable.icon_mute_open_3x);
        }
        closeVedioTipsTV.setText("静音");
    }


    /**
     * As anchor, the camera preview starts only in video mode, and the microphone starts in both
     * modes. Display, audio route, sensor, mirror and encoder settings are applied before the SDK
     * join call so they are in effect when the call starts.
     */
    private void enterRoom() {
        mTRTCCloud.enableCustomVideoCapture(mIsCustomCaptureAndRender);

        if (mTRTCParams.role == TRTCCloudDef.TRTCRoleAnchor) {
            if (vedioModel == 1) {     //vedio
                startLocalPreview(true);
                mIsEnableVideo = true;
            }else {

                mIsEnableVideo = false;
            }

            // Switch audio status
            mIsEnableAudio = true;

            mTRTCCloud.startLocalAudio();

        } else {
            mIsEnableAudio = false;
            mIsEnableVideo = false;
        }


        setVideoFillMode(true);
        setVideoRotation(true);
        // Every call starts on the loudspeaker; closeConnectInit later moves audio calls to the
        // earpiece once the peer answers.
        enableAudioHandFree(true);
        enableGSensor(true);
        enableVideoEncMirror(true);
        setLocalViewMirror(0);
        setTRTCCloudParam();
        mTRTCCloud.enterRoom(mTRTCParams, mAppScene);
    }

    /**
     * Main stream is 640x360 portrait at 15 fps and 600 kbps, with server-side QoS that prefers
     * clarity. The small stream is configured but disabled, and the small stream is marked as
     * preferred for receiving remote video.
     */
    private void setTRTCCloudParam() {
        TRTCCloudDef.TRTCVideoEncParam param = new TRTCCloudDef.TRTCVideoEncParam();
        param.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360;
        param.videoFps = 15;
        param.videoBitrate = 600;
        param.videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        mTRTCCloud.setVideoEncoderParam(param);

        TRTCCloudDef.TRTCNetworkQosParam qosParam = new TRTCCloudDef.TRTCNetworkQosParam();
        qosParam.controlMode = TRTCCloudDef.VIDEO_QOS_CONTROL_SERVER;
        qosParam.preference = TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_CLEAR;
        mTRTCCloud.setNetworkQosParam(qosParam);

        TRTCCloudDef.TRTCVideoEncParam smallParam = new TRTCCloudDef.TRTCVideoEncParam();
        smallParam.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_90;
        smallParam.videoFps = 15;
        smallParam.videoBitrate = 100;
        smallParam.videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        mTRTCCloud.enableEncSmallVideoStream(false, smallParam);
        mTRTCCloud.setPriorRemoteVideoStreamType(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL);

    }

    /**
     * Single teardown path for a connected call. It reports the end to the server, zeroes the
     * booked time, and sets stopCounting so a later countdown tick stops. It then shows the info
     * view, stops the preview, leaves the SDK room and closes with RESULT_OK.
     */
    private void exitRoom() {
        try {
            stopRingPlay();
            Log.e("end ve==","3");
            endChat();
            totalSeconds = 0;
            stopCounting  = 1;
            connectTipsTV.setVisibility(View.GONE);
            doctorInfoLL.setVisibility(View.VISIBLE);
            mTRTCVideoLayout.setVisibility(View.GONE);

            startLocalPreview(false);
            if (mTRTCCloud != null) {
                mTRTCCloud.exitRoom();
            }
            closeWindow();
            Toast.makeText(context, "通话已结束", Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * 设置本地画面填充模式
     * @param isOn
     */
    private void setVideoFillMode(boolean isOn) {
        if (isOn){
            mTRTCCloud.setLocalViewFillMode(TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN);
        }else {
            mTRTCCloud.setLocalViewFillMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);
        }
    }

    /**
     * 设置本地画面旋转角度
     * @param isOn
     */
    private void setVideoRotation(boolean isOn) {
        if (isOn){
            mTRTCCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_0);
        }else {
            mTRTCCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_90);
        }
    }

    /**
     * 设置是否开启免提模式
     * @param isEnable
     */
    private void enableAudioHandFree(boolean isEnable) {
        // true sets audioRoute to 0 and the loudspeaker, false sets it to 1 and the earpiece,
        // keeping the field consistent with the toggle in click.
        if (isEnable) {
            audioRoute = 0;
            mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        } else {
            audioRoute = 1;
            mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        }
    }

    private void enableVideoEncMirror(boolean isEnable) {
        mTRTCCloud.setVideoEncoderMirror(isEnable);
    }

    private void setLocalViewMirror(int type) {
        mTRTCCloud.setLocalViewMirror(type);
    }

    private void enableGSensor(boolean enable) {
        if (enable) {
            mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_UIFIXLAYOUT);
        } else {
            mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
        }
    }

    /**
     * 300 turns on volume reports every 300 ms and 0 turns them off; the reports arrive in
     * onUserVoiceVolume.
     */
    private void enableAudioVolumeEvaluation(boolean enable) {
        if (enable) {
            mTRTCCloud.enableAudioVolumeEvaluation(300);
        } else {
            mTRTCCloud.enableAudioVolumeEvaluation(0);
        }
    }

    /**
     * 是否启动本地预览
     */
    private void startLocalPreview(boolean start) {
        // Sends the request to the SDK camera preview or to the custom-capture path, depending on
        // the flag chosen in gotoEnterRoom.
        if (!mIsCustomCaptureAndRender) {
            startSDKLocalPreview(start);
        } else {
            startCustomLocalPreview(start);
        }
    }

    /**
     * 摄像头预览
     * @param start
     */
    private void startSDKLocalPreview(boolean start) {
        if (start) {
            // The local camera gets its view from the layout under the local user id; if the
            // layout cannot supply one, a preview-failed toast is shown and nothing starts.
            TXCloudVideoView localVideoView = mTRTCVideoLayout.allocCloudVideoView(mTRTCParams.userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL);
            if (localVideoView != null) {
                mTRTCCloud.startLocalPreview(true, localVideoView);
            } else {
                Toast.makeText(this, "预览失败。", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (mTRTCCloud != null) {
                mTRTCCloud.stopLocalPreview();
                mTRTCVideoLayout.recyclerCloudViewView(mTRTCParams.userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
            }
        }
    }

    private void startCustomLocalPreview(boolean start) {
    }






    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the floating window: the service is unbound first, and only when the
        // earlier bind succeeded.
        if(mServiceBound){
            unbindService(mVideoCallServiceConnection);
            mServiceBound = false;
        }
        // Stream type 0 is looked up first for the patient, then for the first view of that type.
        // If neither is found, there is no video surface to move back.
        TXCloudVideoView txCloudVideoView = mTRTCVideoLayout.findCloudViewView(patientAccountNo , 0);
        if(txCloudVideoView == null){
            txCloudVideoView = mTRTCVideoLayout.findFirstCloudViewView(0);
        }
        if(txCloudVideoView == null){
            return;
        }
        // 把悬浮窗中的画面移回通话页面
        if(mTRTCVideoLayout.getFullscreenUserId()!= null && mTRTCVideoLayout.getFullscreenUserId().equals(patientAccountNo)){
            TextureView textureView = txCloudVideoView.getVideoView();
            if(textureView != null && textureView.getParent() != null) {
                ((ViewGroup)textureView.getParent()).removeView(textureView);
                txCloudVideoView.addVideoView(textureView);
            }
        }else{
            TXCGLSurfaceView glSurfaceView = txCloudVideoView.getGLSurfaceView();
            if(glSurfaceView != null && glSurfaceView.getParent() != null) {
                ((ViewGroup)glSurfaceView.getParent()).removeView(glSurfaceView);
                txCloudVideoView.addVideoView(glSurfaceView);
            }
        }
    }

    /**
     * The activity goes to the background, and the live video layout is published through a static
     * field so the float-window service can show it. The service is bound only if overlay drawing
     * is allowed, and it receives the patient id and call mode.
     */
    private void startVideoService() {
        moveTaskToBack(true);

        FloatVedioConstants.mVideoViewLayout = mTRTCVideoLayout;
        if (FloatingWindowHelper.canDrawOverlays(this, true)) {
            Intent intent = new Intent(VedioCallActivity_backup.this, FloatVideoWindowService.class);
            intent.putExtra("userId",patientAccountNo);
            intent.putExtra("vedioModel",vedioModel);

            mServiceBound = bindService(intent, mVideoCallServiceConnection, BIND_AUTO_CREATE);
        }
    }

    private void refreshDoctorIcon() {
        // The stored picture value is turned into a URL by the application, then loaded as a
        // cropped circle with full disk caching and a default icon while loading.
        String url = MyApplication.getInstance().parseAnanUrl(toUserPic);
        Glide.with(context).load(url).thumbnail(0.25f).circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.icon_man).into(iconIV);
    }

    /**
     * Reacts to the "com.cyvonor.vedio.endcall" broadcast. It stops the wait timer and the ringtone
     * and closes the screen without exiting the room. Any exception is ignored.
     */
    public class VedioEndCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "通话结束");

            try {
                stopWaitCounting = 1;
                MediaSoundUtil.getInstance(context).stopPlay();

                // finish() leads to onDestroy, which unregisters this receiver and releases the
                // SDK.
                finish();
            }catch (Exception e){

            }


        }
    }

    /**
     * Tells the server, as the doctor, that the call for detailId has started. A non-null reply
     * goes to the main thread as what 2, and any exception is only logged.
     */
    private class startChatThread extends Thread {
        public void run() {
            super.run();
            try {
                Map<String, String> postParameterMap = new HashMap<String, String>();
                postParameterMap.put("fromAccountType", "doctor");
                postParameterMap.put("fromAccountNo", accountNo);
                postParameterMap.put("detailId", detailId);
                String json = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic-gateway.example/gateway/startDoctorVedioWorkTimeDetail.action", postParameterMap);
                Log.e("请求返回", json);
                if (json != null) {
                    Message msg = handler.obtainMessage(2);
                    msg.getData().putString("resultJsonStr", json);
                    handler.sendMessage(msg);
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the server, as the caller, that the call for detailId has ended, naming the peer's
     * account type, which defaults to "patient". The reply is posted to the handler as what 3.
     */
    private class endChatThread extends Thread {
        public void run() {
            super.run();
            try {
                Map<String, String> postParameterMap = new HashMap<String, String>();
                postParameterMap.put("fromAccountType", "doctor");
                postParameterMap.put("fromAccountNo", accountNo);
                postParameterMap.put("toAccountType", toAccountType);
                postParameterMap.put("optType", "caller");
                postParameterMap.put("detailId", detailId);
                String json = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic-gateway.example/gateway/endDoctorVedioWorkTimeDetail.action", postParameterMap);
                Log.e("请求返回", json);
                if (json != null) {
                    Message msg = handler.obtainMessage(3);
                    msg.getData().putString("resultJsonStr", json);
                    handler.sendMessage(msg);
                }

            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // A reading equal to the sensor's maximum range is taken as nothing near the screen, so
        // the controls are shown; any other reading hides them.
        if(sensorEvent.values[0] == mSensor.getMaximumRange()) {
            //亮屏
            showBtn = 1;
            countingTV.setVisibility(View.VISIBLE);
            connectedRL.setVisibility(View.VISIBLE);

        } else {
            //黑屏
            showBtn = 0;
            countingTV.setVisibility(View.GONE);
            connectedRL.setVisibility(View.GONE);

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    protected void onResume() {
        // The proximity listener is active only between onResume and onPause.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
    }

    @Override
    protected void onPause() {
        mSensorManager.unregisterListener(this);

        super.onPause();
    }

    // 屏蔽返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed without calling the default handling, so the call can only be left
        // through the hang-up buttons or the call ending.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
