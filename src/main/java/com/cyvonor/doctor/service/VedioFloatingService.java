/*
 * Hosts a floating bubble for an ongoing video call outside the call screen. Starting the service
 * shows a VoiceFloatingView whose click reopens VedioCallActivity and hides the bubble, while
 * binding records which user's stream should be featured. initFloating moves that user's rendering
 * surface into a floating video view and sets FloatVedioConstants.isShowFloatWindow. onDestroy
 * undoes the window, the flag and the bubble.
 */
package com.cyvonor.doctor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.VedioCallActivity;
import com.cyvonor.view.VoiceFloatingView;
import com.tencent.liteav.renderer.TXCGLSurfaceView;
import com.tencent.liteav.widget.videolayout.FloatVedioConstants;
import com.tencent.liteav.widget.videolayout.TRTCVideoLayoutManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloudDef;

/**
 * 视频通话悬浮窗service
 */
public class VedioFloatingService extends Service {
    public static String ACTION_DISMISS_FLOATING="action_dismiss_floating";
    public static String ACTION_SHOW_FLOATING="action_show_floating";

    private LayoutInflater inflater;
    private VoiceFloatingView mVoiceFloatingView;
    /**
     * True between onCreate and onDestroy.
     */
    private boolean isStart;
    private String currentBigUserId;

    private View mFloatingLayout;
    private WindowManager.LayoutParams wmParams;
    private WindowManager mWindowManager;
    private TXCloudVideoView mTXCloudVideoView;

    @Override
    public void onCreate() {
        super.onCreate();
        mVoiceFloatingView=new VoiceFloatingView(this);
        isStart = true;

    }
    @Override
    public IBinder onBind(Intent intent) {
        // Remembers the user whose big stream initFloating looks up first.
        currentBigUserId=intent.getStringExtra("userId");
        return new MyBinder();
    }
    public class MyBinder extends Binder {
        public VedioFloatingService getService() {
            return VedioFloatingService.this;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mVoiceFloatingView.show();
        mVoiceFloatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(VedioFloatingService.this,VedioCallActivity.class);
                // Starting an activity from a service requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                mVoiceFloatingView.dismiss();
            }
        });

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The floating layout is removed from the window manager only when it was attached. The
        // shared flag is cleared so other code sees that no floating video is shown.
        if (mFloatingLayout != null) {
            mWindowManager.removeView(mFloatingLayout);
            mFloatingLayout =null;
            FloatVedioConstants.isShowFloatWindow=false;

        }
        mVoiceFloatingView.dismiss();
        mVoiceFloatingView=null;
        isStart = false;
    }
    private void initFloating() {
        mTXCloudVideoView=mFloatingLayout.findViewById(R.id.float_videoview);
        TRTCVideoLayoutManager layoutManagerTrtc = FloatVedioConstants.mVideoViewLayout;
       // Looks up the bound user's big stream first and falls back to the first big stream in the
       // layout when that user has none.
       TXCloudVideoView view = layoutManagerTrtc.findCloudViewView(currentBigUserId,TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        if(null == view){
            view = layoutManagerTrtc.findFirstCloudViewView(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        }
        TXCGLSurfaceView txCGLSurfaceView=view.getGLSurfaceView();
        // A view can have only one parent, so the GL surface is detached from its current
        // container before being added to the floating view. A surface with no parent is left
        // where it is.
        if (txCGLSurfaceView!=null&&txCGLSurfaceView.getParent()!=null) {
            ((ViewGroup)txCGLSurfaceView.getParent()).removeView(txCGLSurfaceView);
            mTXCloudVideoView.addVideoView(txCGLSurfaceView);
        }
        FloatVedioConstants.isShowFloatWindow=true;

        // Tapping the floating video reopens the call screen; unlike the bubble's click, this one
        // dismisses nothing itself.
        mTXCloudVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(VedioFloatingService.this,VedioCallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

}
