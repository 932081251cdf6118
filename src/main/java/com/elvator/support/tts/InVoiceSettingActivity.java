/*
 * Opens the voice settings list by entering an InVoiceSettingFragment as its first page after the
 * usual creation.
 */
package com.elvator.support.tts;

import android.os.Bundle;

import com.elvator.support.ui.CommonListActivity;

/**
 * 语音设置清单
 */
public class InVoiceSettingActivity extends CommonListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enter(new InVoiceSettingFragment(this));
	}

}
