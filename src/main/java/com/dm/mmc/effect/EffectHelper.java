/*
 * Plays success and failure sounds through one shared feedback controller, which is created
 * together with the single helper instance on the first getIntance call; later calls reuse both
 * and ignore their context argument.
 */
package com.dm.mmc.effect;

import android.content.Context;

import com.dm.mmc.R;

public class EffectHelper {

	private static EffectHelper instance;

	private static FeedbackController mFeedbackController;    //反馈控制器

	public static EffectHelper getIntance(Context context) {
		if (instance == null) {
			mFeedbackController = new FeedbackController(context);
			instance = new EffectHelper();
		}
		return instance;
	}

	private void playAuditory(int resId) {
		mFeedbackController.playAuditory(resId);
	}

	public void playEnd() {
		playAuditory(R.raw.sucess_voice);
	}

	public void playFail() {
		playAuditory(R.raw.fail);
	}

}
