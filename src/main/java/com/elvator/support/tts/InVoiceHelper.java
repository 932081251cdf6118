/*
 * Holds one global speech prefix built from saved voice preferences, and opens the voice settings
 * screen. getPrefix returns whatever the latest reloadPrefix call stored. reloadPrefix therefore
 * has to be called again after the preferences change.
 */
package com.elvator.support.tts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.elvator.support.Fusion;

public class InVoiceHelper {

	/**
	 * A public, mutable static shared by every caller; reloadPrefix replaces it as a whole.
	 */
	public static String Prefix = "";

	/**
	 * 返回当前支持的语音合成引擎设置的前缀，目前只支持独立语音
	 */
	public static String getPrefix() {
		return InVoiceHelper.Prefix;
	}

	/**
	 * 重新加载语音前缀
	 * @param preference 配置文件
	 */
	public static void reloadPrefix(SharedPreferences preference) {
		// Each preference becomes a tag made of one letter and an integer, and missing keys fall
		// back to the defaults shown. With no saved keys the result is
		// "[m4][s4][v8][t5][n0][h0][f1][e0]".
		String m = "[m" + preference.getInt("role", 4) + "]";
		String s = "[s" + preference.getInt("speed", 4) + "]";
		String v = "[v" + preference.getInt("volume", 8) + "]";
		String t = "[t" + preference.getInt("pitch", 5) + "]";
		String n = "[n" + preference.getInt("number", 0) + "]";
		String h = "[h" + preference.getInt("word", 0) + "]";
		String f = "[f" + preference.getInt("style", 1) + "]";
		String e = "[e" + preference.getInt("effect", 0) + "]";
		InVoiceHelper.Prefix = m + s + v + t + n + h + f + e;
	}
	
	/**
	 * 进入语音设置
	 * @param context 上下文
	 */
	public static void enterInVoiceSetting(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(context, InVoiceSettingActivity.class);
		// The explicit intent starts only when some activity resolves it. Otherwise a spoken
		// message is given instead of a failed launch.
		if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
			 context.startActivity(intent);
		} else {
			Fusion.syncTTS("请在Manifest中声明独立语音设置界面的activity!");
		}
	}
}
