/*
 * Shows a full-screen bottom panel of share targets and reports the chosen one to the caller under
 * the "content" extra. Tapping a target returns "weixin", "weixinCycle" or "contact". Cancel, or a
 * touch above the panel, returns an empty string. Every path sets RESULT_OK, so callers must check
 * content. Closing plays a slide-out animation on all devices except those whose manufacturer name
 * contains "vivo".
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Locale;

import net.tsz.afinal.annotation.view.ViewInject;

public class BottomShareWayActivity extends BaseActivity implements View.OnClickListener {

	private Context context;
	private LayoutInflater inflater;
	private Intent intent;
	@ViewInject(id=R.id.ll_main) private LinearLayout mainLL;
	@ViewInject(click="click",id=R.id.ll_weixin) private LinearLayout weixinLL;
	@ViewInject(click="click",id=R.id.ll_time_cycle) private LinearLayout cycleLL;
	@ViewInject(click="click",id=R.id.ll_phone) private LinearLayout phoneLL;
	@ViewInject(click="click",id=R.id.ll_cancel) private RelativeLayout cancelLL;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.context = this;
		this.initTopStatusBar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_share_way);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		inflater = LayoutInflater.from(this);
		intent = getIntent();
	}
	
	/**
	 * Bound through ViewInject to the four panel views; each case hands a fixed content value to
	 * closeWindow.
	 */
	public void click(View v) {
        switch (v.getId()) {
        	case R.id.ll_weixin:
        		closeWindow("weixin");
    			break;
        	case R.id.ll_time_cycle:
        		closeWindow("weixinCycle");
    			break;
        	case R.id.ll_phone:
        		closeWindow("contact");
    			break;
        	case R.id.ll_cancel:
        		closeWindow("");
    			break;
        }
     }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Only touches that no child view consumed get here. Any such touch whose y lies above the
		// top of mainLL closes the window as a cancel.
		if(y < mainLL.getY()) {
			closeWindow("");
		}
		return super.onTouchEvent(event);
	}
	
    private void closeWindow(String content) {
	    	Intent intent = new Intent();
			intent.putExtra("content", content);
			setResult(RESULT_OK, intent); 
			finish();
    }
	
    @Override
	public void finish() {
		super.finish();
        String manufacturer = Build.MANUFACTURER;
        // A null manufacturer also gets the animation. The name is lower-cased with an English
        // locale, so "VIVO" and "vivo" both match.
        if(manufacturer == null || !manufacturer.toLowerCase(Locale.ENGLISH).contains("vivo")) {
            overridePendingTransition(R.anim.activity_close_from_top, R.anim.activity_close_from_top);
        }
	}
    
	@Override
	public void onClick(View v) {
		// Answers only a view with id cancel_btn. It puts an empty content into the launching
		// intent and returns that intent as the result.
		if(v.getId() == R.id.cancel_btn) {
			intent.putExtra("content", "");
			setResult(RESULT_OK, intent); 
			finish();
		}
	}
}
