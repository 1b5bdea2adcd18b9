/*
 * Records 8 kHz mono 16-bit audio from the microphone. startRecording opens an AudioRecord and
 * starts a writer thread that streams samples into the raw file while isRecording is set.
 * stopRecordingAndConvertFile clears the flag, stops the recorder and waits up to 2 s for the
 * writer. It then optionally encodes raw to mp3 with FLameUtils. close releases the recorder, and
 * cleanFile deletes outputs chosen by bit flags.
 */
package com.cyvonor.util;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.pocketdigi.utils.FLameUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 录音：先录成PCM原始文件(.raw)，停止后转成mp3
 */
public class AudioRecorder2Mp3Util {

	/**
	 * These are bit flags so they can be combined; RAW | MP3 is 3 and deletes both files.
	 */
	public static final int RAW = 0x1;
	public static final int MP3 = 0x2;

	private static final String TAG = "AudioRecorder2Mp3Util";
	private static final int SAMPLE_RATE = 8000;

	private String rawPath;
	private String mp3Path;
	private AudioRecord recorder;
	private short[] buffer;
	/**
	 * volatile, so the writer thread sees a stop issued from the caller's thread.
	 */
	private volatile boolean isRecording;
	private Thread writeThread;

	public AudioRecorder2Mp3Util(Activity activity, String rawPath, String mp3Path) {
		this.rawPath = rawPath;
		this.mp3Path = mp3Path;
	}

	/**
	 * 开始录音，写入raw文件
	 */
	public void startRecording() {
		// A second start while already recording is ignored.
		if (isRecording) {
			return;
		}
		int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize gives a value of 0 or less when the settings are not supported, and
		// SAMPLE_RATE samples are used instead.
		if (minBufferSize <= 0) {
			minBufferSize = SAMPLE_RATE;
		}
		buffer = new short[minBufferSize];
		try {
			// AudioRecord takes its buffer size in bytes, so the sample count is doubled for
			// 16-bit samples.
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
			recorder.startRecording();
		} catch (Exception e) {
			Log.e(TAG, "start recording failed", e);
			// Releases a partly built recorder. isRecording stays false, so a later stop returns
			// false.
			close();
			return;
		}
		isRecording = true;
		final File file = new File(rawPath);
		writeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				OutputStream out = null;
				try {
					out = new BufferedOutputStream(new FileOutputStream(file));
					while (isRecording) {
						int read = recorder.read(buffer, 0, buffer.length);
						for (int i = 0; i < read; i++) {
							// Samples are written little-endian, low byte first, so 0x1234 is
							// written as 0x34 then 0x12.
							out.write(buffer[i] & 0xff);
							out.write((buffer[i] >> 8) & 0xff);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		writeThread.start();
	}

	/**
	 * 停止录音，convertToMp3为true时把raw转成mp3
	 */
	public boolean stopRecordingAndConvertFile(boolean convertToMp3) {
		if (!isRecording) {
			return false;
		}
		isRecording = false;
		try {
			recorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Waits so the writer can finish and close the raw file before encoding, but encoding
			// proceeds after 2 s regardless.
			writeThread.join(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Without conversion, true only means that a running recording was stopped.
		if (!convertToMp3) {
			return true;
		}
		// The channel count and sample rate passed here must match the recording settings.
		FLameUtils lame = new FLameUtils(1, SAMPLE_RATE, 96);
		return lame.raw2mp3(rawPath, mp3Path);
	}

	/**
	 * 删除文件：RAW、MP3或两者(RAW | MP3)
	 */
	public void cleanFile(int type) {
		if ((type & RAW) != 0 && rawPath != null) {
			new File(rawPath).delete();
		}
		if ((type & MP3) != 0 && mp3Path != null) {
			new File(mp3Path).delete();
		}
	}

	/**
	 * 释放录音资源
	 */
	public void close() {
		// Clearing the flag also ends the writer loop if it is still running.
		isRecording = false;
		if (recorder != null) {
			try {
				recorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder = null;
		}
	}
}
