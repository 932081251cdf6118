package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import com.elvator.common2.DeviceUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers of the library: logging, device checks, gestures, speech text for characters,
 * file sizes and dates, and starting calls, messages and installs.
 */
public class Util {
	/**
	 * The context of the screen shown last; set by the screens when they are created.
	 */
	public static Context currentContext = null;

	/** Horizontal swipe to the right: go on or confirm. */
	public static final int GESTURE_GO = 257;
	/** Horizontal swipe to the left: go back or cancel. */
	public static final int GESTURE_BACK = 258;
	/** Any other touch. */
	public static final int GESTURE_NONE = 0;

	/** Shortest horizontal travel, in pixels, that counts as a swipe. */
	private static final int SWIPE_MIN_DISTANCE = 80;

	/**
	 * Told the gesture recognised by getGesture.
	 */
	public interface OnGestureListener {
		void onGesture(int gesture);
	}

	public static void Log(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void setContext(Context context) {
		currentContext = context;
	}

	/**
	 * Stores the screen size of the activity's display in the session.
	 */
	public static void initAppParameters(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		SessionManager.getInstance().setScreenSize(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * A short vibration, when vibration is switched on in the speech settings.
	 */
	public static void notifyVibrate(Context context) {
		if (!SessionManager.getInstance().getConfigVibrate()) {
			return;
		}
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(30);
		}
	}

	/**
	 * MANUFACTURER_MODEL_PRODUCT, the key device checks compare against.
	 */
	public static String getBuildKey() {
		return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.PRODUCT;
	}

	/**
	 * True on a device with a 12-key phone keypad (the keys the shortcut tables use).
	 */
	public static boolean isElvatorKeyboardDevice() {
		return currentContext != null
				&& currentContext.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_12KEY;
	}

	/**
	 * A keypad device that carries the system-operation package com.elvator.dmoption.
	 */
	public static boolean isElvator2018Device() {
		return isElvatorKeyboardDevice() && isAppInstalled(currentContext, "com.elvator.dmoption");
	}

	/**
	 * Recognises a one-finger stroke from its first and last point: GESTURE_GO for a swipe to the
	 * right, GESTURE_BACK for a swipe to the left, GESTURE_NONE for anything else.
	 */
	public static int getGesture(List<TouchPoint> points, OnGestureListener listener) {
		int gesture = GESTURE_NONE;
		if (points != null && points.size() >= 2) {
			TouchPoint first = points.get(0);
			TouchPoint last = points.get(points.size() - 1);
			int dx = last.x - first.x;
			int dy = last.y - first.y;
			if (Math.abs(dx) >= SWIPE_MIN_DISTANCE && Math.abs(dx) > Math.abs(dy)) {
				gesture = dx > 0 ? GESTURE_GO : GESTURE_BACK;
			}
		}
		if (listener != null) {
			listener.onGesture(gesture);
		}
		return gesture;
	}

	/**
	 * Spoken name of a symbol, or null when ch is none of the kinds asked for (so it is read as
	 * itself). punctuation: marks such as "，"; whitespace: space, tab and line breaks; letters:
	 * Latin letters with their case.
	 */
	public static String getSymbolSpeakName(char ch, boolean punctuation, boolean whitespace, boolean letters) {
		if (whitespace) {
			switch (ch) {
			case ' ':
			case '\u3000':
				return "空格";
			case '\t':
				return "制表符";
			case '\n':
			case '\r':
				return "换行";
			}
		}
		if (letters) {
			if (ch >= 'A' && ch <= 'Z') {
				return "大写" + ch;
			}
			if (ch >= 'a' && ch <= 'z') {
				return "小写" + ch;
			}
		}
		if (punctuation) {
			switch (ch) {
			case ',': case '，': return "逗号";
			case '.': return "点";
			case '。': return "句号";
			case '、': return "顿号";
			case ';': case '；': return "分号";
			case ':': case '：': return "冒号";
			case '?': case '？': return "问号";
			case '!': case '！': return "叹号";
			case '"': case '“': case '”': return "引号";
			case '\'': case '‘': case '’': return "单引号";
			case '(': case '（': return "左括号";
			case ')': case '）': return "右括号";
			case '[': case '【': return "左方括号";
			case ']': case '】': return "右方括号";
			case '{': return "左花括号";
			case '}': return "右花括号";
			case '《': case '<': return "左书名号";
			case '》': case '>': return "右书名号";
			case '-': return "减号";
			case '—': return "破折号";
			case '_': return "下划线";
			case '+': return "加号";
			case '=': return "等号";
			case '*': return "星号";
			case '/': return "斜杠";
			case '\\': return "反斜杠";
			case '|': return "竖线";
			case '@': return "艾特";
			case '#': return "井号";
			case '$': return "美元符号";
			case '%': return "百分号";
			case '&': return "和号";
			case '^': return "脱字符";
			case '~': case '～': return "波浪号";
			case '`': return "反引号";
			case '…': return "省略号";
			case '·': return "间隔号";
			}
		}
		return null;
	}

	/**
	 * What the reading view speaks for one character: its symbol name, or the character itself.
	 */
	public static String getCharacterSpeakStrInContentDetailView(char ch) {
		String name = getSymbolSpeakName(ch, true, true, true);
		return name != null ? name : String.valueOf(ch);
	}

	/**
	 * A copied text as it is read back: whole when short, otherwise its first 20 characters
	 * followed by "等".
	 */
	public static String getSimpleSentenceSpeakString(String text) {
		if (text == null) {
			return "";
		}
		if (text.length() <= 20) {
			return text;
		}
		return text.substring(0, 20) + "等";
	}

	public static String getLongDateString(long millis) {
		return new SimpleDateFormat("yyyy年MM月dd日HH点mm分", Locale.CHINA).format(new Date(millis));
	}

	/**
	 * Size in bytes as spoken: "512字节", "1.5K", "2.0M", "1.2G".
	 */
	public static String getFileSizeSpeakString(long size) {
		if (size < 1024) {
			return size + "字节";
		}
		if (size < 1024L * 1024) {
			return String.format(Locale.CHINA, "%.1fK", size / 1024.0);
		}
		if (size < 1024L * 1024 * 1024) {
			return String.format(Locale.CHINA, "%.1fM", size / (1024.0 * 1024));
		}
		return String.format(Locale.CHINA, "%.1fG", size / (1024.0 * 1024 * 1024));
	}

	public static File getExternalStorageDirectory(Context context) {
		return DeviceUtil.getExternalStorageDirectory(context);
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		if (context == null) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * True when packageName is signed with the same certificate as this app.
	 */
	public static boolean isSignedByDMCertificate(Context context, String packageName) {
		return context.getPackageManager().checkSignatures(context.getPackageName(), packageName)
				== PackageManager.SIGNATURE_MATCH;
	}

	/**
	 * True when the APK file at apkPath is signed with the same certificate as this app.
	 */
	public static boolean isArchiveSignedByDMCertificate(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		try {
			return archive != null && archive.signatures != null && Arrays.equals(archive.signatures,
					pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isNetworkEnabled(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void makePhoneCall(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void sendSms(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static Intent installIntent(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		return intent;
	}

	/**
	 * Opens the system installer for an APK file.
	 */
	public static void startInstall(Context context, File apk) {
		Intent intent = installIntent(apk);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void installThirdPartyAppWithFullPath(Context context, String fullPath) {
		startInstall(context, new File(fullPath));
	}

	/**
	 * Installs an APK saved under the download folder ("下载") of the external storage.
	 */
	public static void installThirdPartyApplication(Context context, String fileName) {
		installThirdPartyAppWithFullPath(context, downloadPath(context, fileName));
	}

	/**
	 * Same, with the installer's result coming back to the activity under requestCode.
	 */
	public static void installThirdPartyApplication(Activity activity, String fileName, int requestCode) {
		activity.startActivityForResult(installIntent(new File(downloadPath(activity, fileName))), requestCode);
	}

	private static String downloadPath(Context context, String fileName) {
		return getExternalStorageDirectory(context).getAbsolutePath() + "/下载/" + fileName;
	}
}
