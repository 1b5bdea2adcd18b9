/*
 * Draws a fixed row of five star glyphs and colours them to show a whole-number rating; init
 * creates the stars once, and setRating only recolours the existing children.
 */
package com.cyvonor.view.ratingbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 只读的五星评分：前rating颗星为橙色，其余为灰色
 */
public class ProperRatingBar extends LinearLayout {

	private static final int TOTAL = 5;

	public ProperRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		for (int i = 0; i < TOTAL; i++) {
			TextView star = new TextView(getContext());
			star.setText("★");
			star.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			addView(star);
		}
		// Starts with every star in the unrated colour.
		setRating(0);
	}

	public void setRating(int rating) {
		// Stars whose index is below rating get the rated colour, so rating 3 colours indices 0 to
		// 2; zero or negative values leave all stars unrated, and values above 5 colour all five.
		for (int i = 0; i < TOTAL; i++) {
			((TextView) getChildAt(i)).setTextColor(i < rating ? Color.parseColor("#FF9500") : Color.parseColor("#D8D8D8"));
		}
	}
}
