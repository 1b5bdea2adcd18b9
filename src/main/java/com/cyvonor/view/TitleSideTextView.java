/*
 * TextView that shows its enabled state through opacity whenever setEnabled is called: 40% when
 * disabled, full when enabled.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 标题栏右侧的文字按钮：不可用时变灰
 */
public class TitleSideTextView extends TextView {

	public TitleSideTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setAlpha(enabled ? 1f : 0.4f);
	}
}
