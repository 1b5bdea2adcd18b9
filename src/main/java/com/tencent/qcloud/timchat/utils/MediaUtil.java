/*
 * Single MediaPlayer shared by every voice message, so only one clip plays at a time. One
 * EventListener at a time is told through onStop whenever playback ends for any reason: a new clip
 * starting, completion, an error or an explicit stop. A bubble showing a playing state can rely on
 * that to reset.
 */
package com.tencent.qcloud.timchat.utils;

import android.media.MediaPlayer;

import java.io.FileInputStream;

/**
 * 语音播放（全局只有一个播放器）
 */
public class MediaUtil {

    private static MediaUtil instance = new MediaUtil();

    private MediaPlayer player;

    private EventListener eventListener;

    private MediaUtil() {
        player = new MediaPlayer();
    }

    public static MediaUtil getInstance() {
        return instance;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * 播放，播完或出错时通知监听
     */
    public void play(FileInputStream inputStream) {
        try {
            if (eventListener != null) {
                // The current listener is notified before switching clips, so the UI for the
                // previous clip stops first.
                eventListener.onStop();
            }
            // reset returns the player to its idle state from any prior state, which setDataSource
            // requires.
            player.reset();
            player.setDataSource(inputStream.getFD());
            player.prepare();
            // The listener field is read when playback completes, so whichever listener is set at
            // that moment is notified.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (eventListener != null) {
                        eventListener.onStop();
                    }
                }
            });
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (eventListener != null) {
                eventListener.onStop();
            }
        }
    }

    public void stop() {
        // onStop still fires when nothing was playing, so listeners can treat it as a plain reset.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (eventListener != null) {
            eventListener.onStop();
        }
    }

    /**
     * 播放停止的监听
     */
    public interface EventListener {
        void onStop();
    }
}
