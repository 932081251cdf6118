/*
 * Wraps MP3RecorderService so that a caller can record to one fixed MP3 file in the cache, time
 * the session and read the result back as bytes. startRecording notes the start time and begins
 * capture. stopRecording computes the elapsed time and passes the listener on, so the encoder can
 * report when the file is complete.
 */
package com.dm.mmc.media;

import android.util.Log;

import com.dm.mmc.media.mp3recorder.MP3RecorderService;
import com.elvator.support.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RecorderUtil {
    private static final String TAG = "RecorderUtil";

    private String mFileName = null;


    private long timeInterval;
    private long startTime;


    public RecorderUtil() {
        // Every instance uses the same cache file name, so each recording overwrites the one
        // before.
        mFileName = FileUtil.getCacheFilePath("mp3File.mp3");
    }

    public void startRecording() throws Exception {
        startTime = System.currentTimeMillis();
        MP3RecorderService.getInstance().StartRecord(mFileName);
    }

    public void stopRecording(MP3RecorderService.RecordOverListener recordOverListener) throws Exception {
        // The interval ends when stop is requested, not when encoding later finishes.
        timeInterval = System.currentTimeMillis() - startTime;
        MP3RecorderService.getInstance().StopRecord(recordOverListener);
    }

    public byte[] getDate() {
        if (mFileName == null) {
            return null;
        }

        try {
            // Returns null both when there is no file name and when reading fails.
            return readFile(new File(mFileName));
        } catch (IOException e) {
            Log.e(TAG, "read file error" + e);
        }

        return null;
    }

    public String getFilePath() {
        return mFileName;
    }
    public long getTimeInterval() {
        // Integer division truncates, so for example 2999 ms gives 2 seconds.
        return timeInterval / 1000;
    }

    private static byte[] readFile(final File file) throws IOException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        byte[] bytes;
        try {
            final long length = randomAccessFile.length();

            final int intLength = (int) length;
            // A file of 2^31 bytes casts to a negative int, the comparison fails, and the read is
            // refused.
            if (intLength != length)
                throw new IOException("File size >= 2 GB");

            bytes = new byte[intLength];
            // readFully throws EOFException if the file is shorter than the length read just
            // before.
            randomAccessFile.readFully(bytes);
        } finally {
            randomAccessFile.close();
        }

        return bytes;
    }

}
