/*
 * Captures mono 16-bit PCM from the microphone with AudioRecord until stopRecording is called, and
 * pushes each read as its own byte array onto the queue shared with the encoder. The recorder is
 * created on the first pass of the loop. Failing to initialise it is reported as
 * MSG_RECORDING_STATE_ERROR, and any later exception as MSG_RECORDING_ENCODE_ERROR. A wake lock is
 * held for the whole run and released in finally.
 */
package com.dm.mmc.media.mp3recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.PowerManager;

import com.dm.dmbtspp.DmBTSPPApplication;

import java.util.concurrent.BlockingQueue;

public class RecordingThread extends Thread {

    private static int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private AudioRecord audioRecord;
    private Handler handler;
    private BlockingQueue<byte[]> bytesQueue;
    private final int sampleRate;
    private final int channel;
    /**
     * Set from the handler thread, and checked once per read.
     */
    boolean setToStopped = false;
    /**
     * Static, so it is shared by all instances, and isReady reads it together with the encoder's
     * flag.
     */
    public static boolean isStopped = true;

    public RecordingThread(int sampleRate, int channel, Handler handler,
                           BlockingQueue<byte[]> bytesQueue, boolean recordUnMute) {
        this.handler = handler;
        this.bytesQueue = bytesQueue;
        this.sampleRate = sampleRate;
        this.channel = channel;
    }

    public void stopRecording() {
        this.setToStopped = true;
    }

    @Override
    public void run() {
        isStopped = false;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, ENCODING);
        // Doubles the minimum, for example 3584 becomes 7168 bytes, and the result is used both as
        // the recorder buffer and as the read size.
        minBufferSize = minBufferSize << 1;
        byte[] audioData = new byte[minBufferSize];
        PowerManager localPowerManager = (PowerManager) DmBTSPPApplication.getContext().
                getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock localWakeLock = localPowerManager.newWakeLock(1, "RecordingThread");
        localWakeLock.acquire();
        try {
            while (!setToStopped) {
                if (audioRecord == null) {
                    // Built inside the loop, so an initialisation failure is caught on the first
                    // pass before any read.
                    audioRecord = new AudioRecord(
                            MediaRecorder.AudioSource.MIC, sampleRate, channel,
                            ENCODING, minBufferSize);
                    // On failure, isStopped is set here, as the return skips the final one; the
                    // finally block still releases the recorder and the wake lock.
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        handler.sendEmptyMessage(MP3RecorderService.MSG_RECORDING_STATE_ERROR);
                        isStopped = true;
                        return;
                    }
                    audioRecord.startRecording();
                }

                // Negative results are error codes and zero means no data, and both are skipped.
                int bufferReadResult = audioRecord.read(audioData, 0, minBufferSize);
                if (bufferReadResult > 0) {
                    // The copy is needed because audioData is reused by the next read while the
                    // encoder still holds the queued chunk.
                    byte[] tempData = new byte[bufferReadResult];
                    System.arraycopy(audioData, 0, tempData, 0, bufferReadResult);
                    // add on an unbounded LinkedBlockingQueue does not block or fail for capacity.
                    bytesQueue.add(tempData);
                }
            }
            // Reached only after stopRecording, and release follows in the finally block.
            audioRecord.stop();
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(MP3RecorderService.MSG_RECORDING_ENCODE_ERROR);
        } finally {
            try {
                audioRecord.release();
                audioRecord = null;
            } catch (Exception e) {
                handler.sendEmptyMessage(MP3RecorderService.MSG_RECORDING_ENCODE_ERROR);
            }
            localWakeLock.release();
        }
        // Set only on a normal exit from the loop or after a caught exception, and the init
        // failure path sets it itself.
        isStopped = true;
    }


}
