/*
 * Plays audio files one at a time through one shared MediaPlayer, queuing any file that arrives
 * while another is playing. play(File) adds to a static list and starts playback only when busy is
 * false. Each run of play() takes the head of the list, prepares it asynchronously, deletes the
 * file once it completes and calls playNext, which either plays the next file or clears busy.
 */
package com.dm.mmc.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MediaUtil {
    private MediaPlayer player;
    private boolean busy;

    private MediaUtil() {
        player = new MediaPlayer();
    }

    private static MediaUtil instance = new MediaUtil();
    private static ArrayList<File> files = new ArrayList<>();

    public static MediaUtil getInstance() {
        return instance;
    }

    public synchronized void play(File file) {
        files.add(file);
        // busy stays true from the first play() until playNext finds the list empty, so calls made
        // meanwhile only enqueue.
        if (!busy) {
            play();
        }
    }

    private void play() {
        try {
            busy = true;
            final File file = files.get(0);
            files.remove(0);
            // reset puts the player back in its idle state, where setDataSource is accepted for
            // the next file.
            player.reset();
            FileInputStream fis = new FileInputStream(file);
            try {
                player.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once, and playback starts later in the prepared callback.
            player.prepareAsync();
            player.setOnPreparedListener(mp -> player.start());
            player.setOnCompletionListener(mp -> {
                try {
                    file.delete();
                } catch (Exception e) {
                }
                // Completion chains straight to the next queued file, so the queue drains without
                // further calls to play(File).
                playNext();
            });
        } catch (IOException e) {
            if (eventListener != null) {
                eventListener.onStop();
            }
            // A file that cannot be opened is skipped, so one bad file does not stall the rest of
            // the queue.
            playNext();
        }
    }

    /**
     * Plays the next queued file, or marks the player free when none is left.
     */
    private synchronized void playNext() {
        if (files.size() > 0) {
            play();
        } else {
            busy = false;
        }
    }

    private EventListener eventListener;

    public interface EventListener {
        void onStop();
    }
}
