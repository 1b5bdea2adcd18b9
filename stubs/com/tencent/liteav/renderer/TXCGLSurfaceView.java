// Stand-in for the Tencent LiteAV SDK's OpenGL render surface; only its type is used by the app.
package com.tencent.liteav.renderer;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class TXCGLSurfaceView extends GLSurfaceView {

    public TXCGLSurfaceView(Context context) {
        super(context);
    }
}
