/*
 * Button that shows its enabled state through opacity whenever setEnabled is called: fully opaque
 * when enabled, half transparent when disabled.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 发送按钮：内容为空(不可用)时半透明
 */
public class MySendButton extends Button {

	public MySendButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? 1f : 0.5f);
	}
}
