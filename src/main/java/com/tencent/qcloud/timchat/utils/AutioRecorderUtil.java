/*
 * Records microphone audio as 16-bit mono PCM at 8000 Hz into a cache .raw file, then converts it
 * to an .mp3 file when recording stops. startRecording creates the AudioRecord and a writer thread
 * that copies each buffer it reads into the raw file while the volatile isRecording flag is true.
 * stopRecording clears that flag, waits for the writer thread, converts the file with FLameUtils
 * and releases the recorder. After that, getDate, getFilePath and getTimeInterval report the
 * result. The recorder, buffer and flag are shared between the caller's thread and the writer
 * thread.
 */
package com.tencent.qcloud.timchat.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.pocketdigi.utils.FLameUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 录制声音
 */
public class AutioRecorderUtil {

    private static final int SAMPLE_RATE = 8000;
    private static final String TAG = "AutioRecorderUtil";
    private AudioRecord mRecorder;
    private String mFileName = null;
    private long startTime;
    private long timeInterval;
    /**
     * Volatile because the writer thread polls this flag in its loop, and it must see the caller's
     * change to stop.
     */
    private volatile boolean isRecording;
    /**
     * Sized to the platform's minimum buffer in samples, and reused by every read on the writer
     * thread.
     */
    private short[] mBuffer;
    private boolean convertOk = false;
    private String rawPath = null;
    private String mp3Path = null;
    private Thread mWriteThread;
    public static final int RAW = 0x1;
    public static final int MP3 = 0x2;
    /*
    * 构造函数，初始化录音使用的类
    * */
    public AutioRecorderUtil() {
        try {
            Environment.getExternalStorageState();
            initRecorder();
        } catch (Exception e) {

        }


    }

    /*
    * 录音类初始化
    * */
    private void initRecorder() {
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is sized in shorts using a value returned in bytes, so each read asks for up
        // to that many 16-bit samples.
        mBuffer = new short[minBufferSize];
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
    }

    /**
     * 开始录制
     */
    public void startRecording() {

        // A second start while recording stops the old recorder and waits for the old writer
        // thread to finish before releasing it.
        if (isRecording) {
            isRecording = false;
            mRecorder.stop();
            joinWriter();
            mRecorder.release();
            mRecorder = null;
        }
        // A fresh recorder is built on every start, because each previous one is released either
        // here or in stopRecording.
        initRecorder();

        // Both file names come from the current millisecond clock, so the raw and mp3 files
        // normally share a timestamp and differ only by extension.
        String rawName = String.valueOf(System.currentTimeMillis());
        String mp3 = String.valueOf(System.currentTimeMillis());
        rawPath = FileUtil.getCacheFilePath(rawName + ".raw");
        mp3Path = FileUtil.getCacheFilePath(mp3 + ".mp3");
        startTime = System.currentTimeMillis();
        try {
            mRecorder.startRecording();
            startBufferedWrite(new File(rawPath));
            isRecording = true;
        } catch (Exception e) {
            Log.e(TAG, "prepare() failed");
        }
    }

    private void startBufferedWrite(final File file) {
        mWriteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                DataOutputStream output = null;
                try {
                    output = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(file)));
                    // The writer checks the flag before each read, so it may finish one more read
                    // after stop is requested, and then it exits.
                    while (isRecording) {
                        int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);
                        // A negative error code from read makes this loop run zero times, so
                        // nothing is written for that pass.
                        for (int i = 0; i < readSize; i++) {
                            // DataOutputStream writes each sample big-endian, high byte first, so
                            // the raw file holds two bytes per sample.
                            output.writeShort(mBuffer[i]);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (output != null) {
                        try {
                            output.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                output.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        mWriteThread.start();
    }

    private void joinWriter() {
        if (mWriteThread == null) return;
        try {
            mWriteThread.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored rather than swallowed, so the caller can still see
            // that it was interrupted.
            Thread.currentThread().interrupt();
        }
        mWriteThread = null;
    }

    /**
     * 停止录音并转换文件格式
     *
     * @return 是否录音成功
     */
    public boolean stopRecording() {
        boolean isRecord = isRecording;
        if (!isRecording) {
            return isRecord;
        }
        mRecorder.stop();
        isRecording = false;
        // Waiting here means the writer has flushed and closed the raw file before raw2mp3 reads
        // it.
        joinWriter();
        timeInterval = System.currentTimeMillis() - startTime;
        FLameUtils fLameUtils = new FLameUtils(1, SAMPLE_RATE, 96);
        convertOk = fLameUtils.raw2mp3(rawPath, mp3Path);
        mRecorder.release();
        mRecorder = null;
        // isRecording was set false just above, so the XOR evaluates to convertOk: true only when
        // the mp3 conversion succeeded.
        return isRecording ^ convertOk;
    }

    /**
     * Returns the whole mp3 as bytes, or null if no recording has started or if reading the file
     * fails.
     */
    public byte[] getDate() {
        if (mp3Path == null)
            return null;
        try {
            return (readFile(new File(mp3Path)));
        } catch (IOException e) {
            Log.e(TAG, "read file error" + e);
            return null;
        }
    }

    public String getFilePath() {
        return mp3Path;
    }

    public long getTimeInterval() {
        // Integer division drops the fraction, so a 2999 ms recording reports 2 seconds.
        return timeInterval / 1000;
    }

    private static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            int length = (int) longlength;
            // When the file length does not fit in an int, the cast changes its value and the
            // mismatch triggers this exception.
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }


}
