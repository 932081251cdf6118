/*
 * Runs one MP3 recording at a time as a lazy singleton. StartRecord builds an AudioEncodeClient, a
 * Handler that starts a microphone thread and an encoder thread linked by a shared blocking queue
 * of PCM chunks. The threads report back only through messages to that handler. On an error it
 * speaks a prompt, stops the session and notifies the listeners, and on MSG_ENCODING_FINISH it
 * reports success. StopRecord stops capture and stores the listener, so the result of a session
 * goes to the listener given at stop time. isReady lets callers wait until both threads of the
 * last session have ended.
 */
package com.dm.mmc.media.mp3recorder;

import android.media.AudioFormat;
import android.os.Handler;
import android.os.Message;

import com.elvator.common.SessionManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MP3RecorderService {

    protected static final int MSG_RECORDING_STATE_ERROR = 1001;
    public static final int MSG_RECORDING_ENCODE_ERROR = 1002;
    public static final int MSG_ENCODING_FINISH = 1003;
    /**
     * Static and public, and on either error it gets onOver(true), whereas the session listener
     * gets false.
     */
    public static RecordOverListener errorListener;

    private static final int MSG_RECORD_COUNT = 2000;
    private AudioEncodeClient record;
    private static MP3RecorderService service;
    private RecordOverListener listener;

    public static MP3RecorderService getInstance() {
        // Created on first use, and the same instance is returned after that.
        if (service == null) {
            service = new MP3RecorderService();
        }
        return service;
    }

    public static boolean isReady() {
        // Both flags start true and are reset to true at the end of each thread's run, so this is
        // true before any session and after both threads finish.
        return RecordingThread.isStopped && Mp3EncodeThread.isStopped;
    }

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that calls StartRecord, and handleMessage runs on that thread.
     */
    private class AudioEncodeClient extends Handler {
        private int sampleRate;
        private String filepath;
        private boolean recordUnMute;
        private RecordingThread recordingThread;
        private Mp3EncodeThread mp3EncodeThread;
        /**
         * Unbounded, with the recording thread adding chunks and the encoder polling them, and
         * start() clears it before each session.
         */
        private BlockingQueue<byte[]> bytesQueue = new LinkedBlockingQueue<byte[]>();

        public AudioEncodeClient(String filepath, int sampleRate, boolean recordUnMute) {
            this.filepath = filepath;
            this.sampleRate = sampleRate;
            this.recordUnMute = recordUnMute;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // This case speaks the prompt, stops and notifies the listeners once.
                case MSG_RECORDING_STATE_ERROR:
                    SessionManager.getInstance().speakNowToEnd("录音初始化错误,请检查录音权限后再试");
                    try {
                        // If StopRecord has already run, record is null and the exception is
                        // caught here, so the finally block still notifies.
                        StopRecord(listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (listener != null) {
                            listener.onOver(false);
                        }
                        if (errorListener != null) {
                            errorListener.onOver(true);
                        }
                    }
                    break;
                case MSG_RECORDING_ENCODE_ERROR:
                    // msg.what is MSG_RECORDING_ENCODE_ERROR in this case, so the condition is
                    // false and an empty string is spoken.
                    SessionManager.getInstance()
                            .speakNowToEnd(msg.what == MSG_RECORDING_STATE_ERROR ? "录音初始化错误,请检查录音权限后再试" : "");
                    try {
                        StopRecord(listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (listener != null) {
                            listener.onOver(false);
                        }
                        if (errorListener != null) {
                            errorListener.onOver(true);
                        }
                    }
                    break;
                case MSG_ENCODING_FINISH:
                    // listener is null until StopRecord sets it, so a finish message arriving
                    // before that reaches no one.
                    if (listener != null) {
                        listener.onOver(true);
                    }
                    break;
            }
        }

        public void start() {
            bytesQueue.clear();
            recordingThread = new RecordingThread(sampleRate, AudioFormat.CHANNEL_IN_MONO, this, bytesQueue,
                    recordUnMute);
            recordingThread.start();
            // One channel, matching the CHANNEL_IN_MONO capture above.
            mp3EncodeThread = new Mp3EncodeThread(filepath, sampleRate, 1, this, bytesQueue);
            mp3EncodeThread.start();
        }

        public void stop() {
            // The recorder stops reading, and the encoder is only told that capture ended, so it
            // keeps encoding until the queue is empty.
            removeMessages(MSG_RECORD_COUNT);
            if (recordingThread != null) {
                recordingThread.stopRecording();
            }
            if (mp3EncodeThread != null) {
                mp3EncodeThread.recordStopped();
            }
        }

        /**
         * The encoder leaves its loop at the next check, and chunks still queued are not encoded.
         */
        public void stopEncode() {
            if (mp3EncodeThread != null) {
                mp3EncodeThread.stopMp3Encode();
            }
        }
    }

    /**
     * 开始录音
     *
     * @throws Exception
     */
    public void StartRecord(String mFileName) throws Exception {
        // Fixed at 44100 Hz, and the new client replaces any earlier one.
        record = new AudioEncodeClient(mFileName, 44100, false);
        record.start();
        // Clearing the outer listener means a finish message from an earlier session that arrives
        // now calls no one, since handleMessage reads this field.
        listener = null;
    }

    /**
     * 结束录音
     *
     * @throws Exception
     */
    public void StopRecord(RecordOverListener listener) throws Exception {
        // This listener receives onOver(true) later, when the encoder thread posts
        // MSG_ENCODING_FINISH.
        this.listener = listener;
        record.stop();
        // The encoder drains the queued audio before it finishes. StartRecord must have run
        // first, or record is null here.
        record = null;
    }

    public void StopEncode() {
        // record is set only between StartRecord and StopRecord, so this works only in that
        // window.
        record.stopEncode();
    }


    public interface RecordOverListener {
        void onOver(boolean result);
    }
}
