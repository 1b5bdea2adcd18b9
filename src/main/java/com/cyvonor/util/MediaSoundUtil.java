/*
 * Plays the default ringtone in a loop through a single shared MediaPlayer. playRingSound and
 * stopPlay are synchronized on the singleton so a start and stop can't interleave. Every path that
 * ends playback releases the player and sets it to null.
 */
package com.cyvonor.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * 来电铃声的播放与停止(循环播放系统铃声)
 */
public class MediaSoundUtil {

	private static MediaSoundUtil instance;
	private Context context;
	private MediaPlayer mediaPlayer;

	private MediaSoundUtil(Context context) {
		// Keeps only the application context, so the singleton never holds on to a caller's
		// Activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized MediaSoundUtil getInstance(Context context) {
		if (instance == null) {
			instance = new MediaSoundUtil(context);
		}
		return instance;
	}

	/**
	 * 循环播放铃声，已在播放时不重复播放
	 */
	public synchronized void playRingSound() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			return;
		}
		// This releases any leftover player that exists but isn't playing, for example one that
		// finished with an error, before a new one is created.
		stopPlay();
		try {
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
			mediaPlayer.setDataSource(context, uri);
			mediaPlayer.setLooping(true);
			// The ringtone is prepared synchronously on the calling thread before starting.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in setup releases the half-built player, so the next call starts clean.
			stopPlay();
		}
	}

	public synchronized void stopPlay() {
		if (mediaPlayer != null) {
			try {
				// isPlaying or stop can throw in some player states. The catch lets release always
				// run.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
