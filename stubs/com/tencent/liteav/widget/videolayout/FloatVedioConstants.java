// Stand-in for the TRTC demo UI's floating-window state, shared between the call screen and the
// floating-window service.
package com.tencent.liteav.widget.videolayout;

public class FloatVedioConstants {
    public static boolean isShowFloatWindow = false;
    public static TRTCVideoLayoutManager mVideoViewLayout;
}
