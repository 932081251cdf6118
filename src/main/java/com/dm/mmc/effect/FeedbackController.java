package com.dm.mmc.effect;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays short raw sounds as feedback; each sound gets its own player, released when it ends.
 */
public class FeedbackController {

	private final Context context;

	public FeedbackController(Context context) {
		this.context = context.getApplicationContext();
	}

	public void playAuditory(int rawResId) {
		MediaPlayer player = MediaPlayer.create(context, rawResId);
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(MediaPlayer::release);
		player.start();
	}
}
