/*
 * TextView that is set to a single line, with overflow ellipsised at the end, as soon as it is
 * constructed.
 */
package com.cyvonor.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 标题栏标题：单行显示，过长时末尾省略
 */
public class TitleTextView extends TextView {

	public TitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs after the superclass has applied the XML attributes, so these settings override any
		// line or ellipsize values given in the layout.
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
