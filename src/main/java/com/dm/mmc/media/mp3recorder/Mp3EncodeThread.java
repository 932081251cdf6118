/*
 * Encodes 16-bit mono PCM chunks from a shared queue into an MP3 file with a native encoder,
 * holding a partial wake lock while it runs. The loop polls the queue every 100 ms and ends either
 * when capture has stopped and the queue is empty, or at once when stopMp3Encode is set. Errors go
 * to the handler as MSG_RECORDING_ENCODE_ERROR and mark the run as failed. Only a run with no
 * failure posts MSG_ENCODING_FINISH. The static isStopped flag reports whether a run is in
 * progress.
 */
package com.dm.mmc.media.mp3recorder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.elvator.recorder.JNIMp3Encode;
import com.dm.dmbtspp.DmBTSPPApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class Mp3EncodeThread extends Thread {

    /**
     * The poll timeout lets the stop flags be rechecked at least every 100 ms even when no audio
     * arrives.
     */
    private static final long TIME_WAIT_RECORDING = 100;

    private final int channel;
    private int sampleRate = 16000;
    /**
     * Bit rate passed to the encoder's init, and the default sampleRate above is always replaced
     * by the constructor.
     */
    private int brate = 128;
    private BlockingQueue<byte[]> recordQueue;
    private File originalFile;
    private boolean stopMp3Encode = false;
    private boolean recordStopped = false;

    private Handler handler;

    /**
     * Static, so it is shared by all instances, and MP3RecorderService.isReady reads it.
     */
    public static boolean isStopped = true;

    public Mp3EncodeThread(String filepath, int sampleRate, final int channel, Handler handler,
                           BlockingQueue<byte[]> recordQueue) {
        this.recordQueue = recordQueue;
        this.handler = handler;
        this.sampleRate = sampleRate;
        this.channel = channel;
        this.originalFile = new File(filepath);
    }

    public void stopMp3Encode() {
        this.stopMp3Encode = true;
    }

    public void recordStopped() {
        this.recordStopped = true;
    }


    @Override
    public void run() {
        isStopped = false;
        MP3RecorderService recorderService = MP3RecorderService.getInstance();

        PowerManager.WakeLock lock = null;
        // getInstance creates the service when it is missing, so this check always passes and the
        // lock is always taken.
        if (recorderService != null) {
            PowerManager manager = (PowerManager) DmBTSPPApplication.getContext().
                    getSystemService(Context.POWER_SERVICE);
            lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mp3EncodeThread");
            lock.acquire();
        }
        boolean failed = false;
        try {
            // An init failure is reported and ends the loop below before anything is encoded.
            JNIMp3Encode.init(sampleRate, channel, sampleRate, brate, 2);
        } catch (Exception e) {
            stopMp3Encode = true;
            failed = true;
            handler.sendEmptyMessage(MP3RecorderService.MSG_RECORDING_ENCODE_ERROR);
        }
        byte[] buffer = null;
        // 5 seconds data
        int numChannels = 1;
        // Used only for sizing: at 44100 Hz this is 44100*2*1*5 = 441000 shorts.
        short[] readShortBuffer = new short[sampleRate * 2 * numChannels * 5];
        // Output room of 7200 + 441000*2*1.25 = 1109700 bytes at 44100 Hz, well above what one
        // queued chunk can encode to.
        byte[] outBuff = new byte[(int) (7200 + (readShortBuffer.length * 2 * 1.25))];

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(originalFile);
            while (true) {
                try {
                    buffer = recordQueue.poll(TIME_WAIT_RECORDING, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    failed = true;
                    handler.sendEmptyMessage(MP3RecorderService.MSG_RECORDING_ENCODE_ERROR);
                }
                if (buffer != null && !this.stopMp3Encode) {
                    // Two bytes per sample, so a 14112-byte chunk gives 7056 samples, and an odd
                    // trailing byte is dropped.
                    int sShortArrSize = buffer.length / 2;
                    short[] rawData = new short[sShortArrSize];
                    // PCM bytes to little-endian 16-bit samples
                    ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(rawData);
                    // The same mono samples are passed for both channel arguments.
                    int encoded = JNIMp3Encode.encode(rawData, rawData, sShortArrSize, outBuff);

                    if (encoded > 0) {
                        // The file is opened before the loop, so a session that encodes nothing
                        // leaves an empty file rather than an earlier recording.
                        fos.write(outBuff, 0, encoded);
                    }
                }

                // With recordStopped, the loop runs until the queue is empty, which drains the
                // tail of the recording, while stopMp3Encode ends it at once.
                if ((this.recordStopped && recordQueue.isEmpty()) || this.stopMp3Encode) {
                    break;
                }
            }
        } catch (IOException e) {
            failed = true;
            handler.sendEmptyMessage(MP3RecorderService.MSG_RECORDING_ENCODE_ERROR);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The encoder is always closed, even after a failed init, and any exception from
                // close is ignored.
                JNIMp3Encode.close();
            } catch (Exception e) {

            }
            // Sent only when no error was reported, so onOver(true) never follows an error report.
            Message message = Message.obtain();
            message.what = MP3RecorderService.MSG_ENCODING_FINISH;
            message.obj = originalFile.getAbsolutePath();
            if (!failed) handler.sendMessage(message);

            if (lock != null) {
                lock.release();
            }
        }
        // Set after the finally block, so it turns true only once the file and the encoder are
        // closed and the lock is released.
        isStopped = true;
    }

}
