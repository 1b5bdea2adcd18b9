/*
 * A SurfaceView that exposes its own SurfaceHolder for passing to CameraInterface.doStartPreview
 * and adds no other behaviour.
 */
package com.cyvonor.doctor.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 相机预览的SurfaceView
 */
public class CameraSurfaceView extends SurfaceView {

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SurfaceHolder getSurfaceHolder() {
		return getHolder();
	}
}
