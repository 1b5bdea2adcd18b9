/*
 * A bound-only service. Binding reads the fromPage extra and creates and shows a
 * VoiceFloatingView; unbinding dismisses it. The floating window therefore lasts from the first
 * bind until the last client unbinds.
 */
package com.cyvonor.doctor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import com.cyvonor.doctor.activity.VedioCallAcceptActivity;
import com.cyvonor.doctor.activity.VedioCallActivity;
import com.cyvonor.view.VoiceFloatingView;

/**
 * 视频通话最小化后的悬浮窗服务：绑定时显示悬浮窗，点击悬浮窗回到来源的通话页面(fromPage)，解绑时关闭
 */
public class FloatVideoWindowService extends Service {

	private VoiceFloatingView floatingView;
	private String fromPage;

	public class MyBinder extends Binder {
		public FloatVideoWindowService getService() {
			return FloatVideoWindowService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		fromPage = intent.getStringExtra("fromPage");
		floatingView = new VoiceFloatingView(this);
		floatingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the exact value VedioCallAcceptActivity returns to that page; any other or
				// missing fromPage opens VedioCallActivity.
				Class<?> target = "VedioCallAcceptActivity".equals(fromPage) ? VedioCallAcceptActivity.class : VedioCallActivity.class;
				Intent back = new Intent(FloatVideoWindowService.this, target);
				// NEW_TASK is required to start an activity from a service context, and
				// REORDER_TO_FRONT brings an existing call page forward instead of creating
				// another one.
				back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(back);
			}
		});
		floatingView.show();
		return new MyBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (floatingView != null) {
			floatingView.dismiss();
			floatingView = null;
		}
		return super.onUnbind(intent);
	}
}
