/*
 * Simulates progress for a list item. loadProgress reports the current value through the callback,
 * then re-enters every second on the main looper with the value plus one, stopping at 149.
 * exitProgress sets the shared exit flag and clears all queued steps. Any later loadProgress call
 * clears the flag again.
 */
package com.cyvonor.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 列表项进度的模拟加载：从当前进度每秒加1，到149为止，通过Callback刷新进度条
 */
public class AsyncProgressLoader {

	private static final int MAX_PROGRESS = 149;
	private static final long STEP_MILLIS = 1000;

	public interface Callback {
		void loaded(Integer position, Integer progress, ProgressBar progressBar, TextView loadingPercents);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean exit;

	public void loadProgress(final int position, final int progress, final Callback callback,
			final ProgressBar progressBar, final TextView loadingPercents) {
		exit = false;
		callback.loaded(position, progress, progressBar, loadingPercents);
		// Starting at 147 reports 147, 148 and 149 over two seconds, then stops.
		if (progress >= MAX_PROGRESS) {
			return;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The chain continues only while the bar has not moved past this value. If
				// something else set the bar higher, this chain ends.
				if (!exit && progressBar != null && progressBar.getProgress() <= progress) {
					loadProgress(position, progress + 1, callback, progressBar, loadingPercents);
				}
			}
		}, STEP_MILLIS);
	}

	/**
	 * 停止所有进度更新(页面退出时调用)
	 */
	public void exitProgress() {
		exit = true;
		handler.removeCallbacksAndMessages(null);
	}
}
