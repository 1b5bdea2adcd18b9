/*
 * Subclass of HorizontalListView that adds no behaviour of its own; it only forwards the
 * layout-inflation constructor to the superclass.
 */
package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 横向列表(日期条用，同HorizontalListView)
 */
public class HorizontalListView2 extends HorizontalListView {

	public HorizontalListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
