/*
 * Records microphone audio as AAC ADTS into a single fixed cache file. startRecording must come
 * before stopRecording. stopRecording records the elapsed time read by getTimeInterval, while
 * getCurrentSeconds gives the live count during recording. Each new recording overwrites the file,
 * so the caller must use or copy it before starting again.
 */
package com.tencent.qcloud.timchat.utils;

import android.media.MediaRecorder;
import android.util.Log;

import com.cyvonor.application.MyApplication;

import java.io.File;

/**
 * 录音（AAC）
 */
public class RecorderUtil {

    private static final String TAG = "RecorderUtil";

    private String mFileName = null;
    private MediaRecorder mRecorder = null;
    private long startTime;
    private long timeInterval;
    private boolean isRecording;

    public RecorderUtil() {
        // Every instance writes the same file name in the cache directory.
        mFileName = new File(MyApplication.getContext().getCacheDir(), "tempAudio.aac").getAbsolutePath();
    }

    /**
     * 开始录音
     */
    public void startRecording() {
        if (mFileName == null) return;
        // Starting again while recording releases the old recorder without stopping it, discarding
        // that session.
        if (isRecording) {
            mRecorder.release();
            mRecorder = null;
        }
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder needs this order: source, output format, output file, encoder, then
        // prepare and start.
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // startTime is taken even if prepare fails, but isRecording only becomes true once start
        // succeeds.
        startTime = System.currentTimeMillis();
        try {
            mRecorder.prepare();
            mRecorder.start();
            isRecording = true;
        } catch (Exception e) {
            Log.e(TAG, "prepare() failed");
        }
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        if (mFileName == null) return;
        timeInterval = System.currentTimeMillis() - startTime;
        try {
            // Recordings of 1000 ms or less are released without stop, since MediaRecorder.stop
            // throws when almost nothing was recorded; their interval, for example 800 ms, reads
            // as 0 seconds.
            if (timeInterval > 1000) {
                mRecorder.stop();
            }
            mRecorder.release();
            mRecorder = null;
            isRecording = false;
        } catch (Exception e) {
            Log.e(TAG, "release() failed");
        }
    }

    public String getFilePath() {
        return mFileName;
    }

    /**
     * 录音时长（秒）
     */
    public long getTimeInterval() {
        // Integer division truncates, so 2999 ms gives 2 seconds.
        return timeInterval / 1000;
    }

    /**
     * 正在录音的已录秒数
     */
    public int getCurrentSeconds() {
        if (!isRecording) return 0;
        // Elapsed whole seconds since start, or 0 when not recording.
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }
}
