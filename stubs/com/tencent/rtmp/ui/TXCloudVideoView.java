// Stand-in for the Tencent LiteAV SDK's video view: a frame holding the view that renders video
// (nothing renders here, so it holds only what the app moves into it).
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.liteav.renderer.TXCGLSurfaceView;

public class TXCloudVideoView extends FrameLayout {
    private View videoView;

    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addVideoView(View view) {
        if (videoView != null) {
            removeView(videoView);
        }
        videoView = view;
        addView(view);
    }

    public TextureView getVideoView() {
        return videoView instanceof TextureView ? (TextureView) videoView : null;
    }

    public TXCGLSurfaceView getGLSurfaceView() {
        return videoView instanceof TXCGLSurfaceView ? (TXCGLSurfaceView) videoView : null;
    }
}
