/*
 * Shows the text passed in the "content" extra in a full-screen overlay. Any touch that starts
 * outside the text view's on-screen bounds closes it.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import net.tsz.afinal.annotation.view.ViewInject;

public class BottomShowContentActivity extends BaseActivity {

	private Context context;
	private LayoutInflater inflater;
	private Intent intent;
	private String content;
	@ViewInject(id = R.id.tv_content) private TextView contentTV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.context = this;
		this.initTopStatusBar = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_show_content);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		inflater = LayoutInflater.from(this);
		intent = getIntent();
		
		content = intent.getStringExtra("content");
		// Without a content extra the overlay shows empty text instead of failing on null.
		if(content == null)content="";
		contentTV.setText(content);
	}
	
	
	
	/**
	 * Plays an open-from-bottom and close-from-top transition after finishing. Outside taps call
	 * finish directly, so they get only the default transition.
	 */
	private void closeWindow() {
		finish();
		overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = contentTV;
			int[] l = { 0, 0 };
			v.getLocationOnScreen(l);
			// The bounds come from getLocationOnScreen so that they share a coordinate space with
			// getRawX/getRawY. Example: a view at (0, 1200) sized 1080x600 spans y 1200 to 1800,
			// so a press at y 800 closes the window. Presses exactly on an edge count as inside.
			int left = l[0], top = l[1], right = left + v.getWidth(), bottom = top + v.getHeight();
			int rawX = (int) event.getRawX();
			int rawY = (int) event.getRawY();
			if (rawX < left || rawX > right || rawY < top || rawY > bottom) {
				finish();
				// Consumes the press so that no child view also reacts to it.
				return true;
			}
		}
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	
}
