/*
 * Shows a full-screen guide that speaks a text through SessionManager and then closes itself. It
 * serves both a once-per-version first-time guide and an on-demand guide. guideForFirstUsage
 * compares the given version with the one stored in default SharedPreferences under the activity
 * identity. If the given version is higher, it registers the optional listener in a static map,
 * packs everything into Intent extras and starts this activity after 200 ms. onCreate reads the
 * extras, onResume records the version and starts speaking, and the speech callback notifies the
 * listener and finishes. onDestroy drops the listener.
 */
package com.elvator.common.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elvator.common.R;
import com.elvator.common.SessionManager;

import java.util.HashMap;

public class CommonGuideActivity extends Activity {
	private static final String PARAM_APP_NAME = "paramAppName";
	private static final String PARAM_APP_VERSION = "paramAppVer";
	private static final String PARAM_ACT_NAME = "paramActName";
	private static final String PARAM_IS_FORCED = "paramIsForced";
	private static final String PARAM_IS_FOR_FIRST_TIME = "paramIsForFirTime";
	private static final String PARAM_ACT_IDENTITY = "paramActIden";
	private static final String PARAM_ACT_VERSION = "paramActVer";
	private static final String PARAM_GUIDE_STRING = "paramGuide";
	
	private String mActIdentity;
	private String mGuideString;
	private boolean mIsForced;
	private boolean mIsForFirTime;
	private int mActVersion;
	/**
	 * Static and shared by every instance, keyed by activity identity. A second registration for
	 * the same identity replaces the first, and entries are removed in onDestroy.
	 */
	private static final HashMap<String, OnFirstTimeGuideFinishedListner> mFinishListeners = new HashMap<String, OnFirstTimeGuideFinishedListner>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题栏
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);		
		setContentView(R.layout.common_guide_activity);
		//取得所有必要View
		TextView tvAppName = (TextView) findViewById(R.id.tv_cg_app_name);
		TextView tvAppVer = (TextView) findViewById(R.id.tv_cg_app_version);
		TextView tvActName = (TextView) findViewById(R.id.tv_cg_act_name);
		
		//取得并显示参数
		Intent intent = getIntent();
		tvAppName.setText(intent.getStringExtra(PARAM_APP_NAME));
		tvAppVer.setText(intent.getStringExtra(PARAM_APP_VERSION));
		tvActName.setText(intent.getStringExtra(PARAM_ACT_NAME));
		mIsForced = intent.getBooleanExtra(PARAM_IS_FORCED, false);
		// Defaults to true, so an Intent missing this extra counts as first-time; guideForUsage
		// sets it to false explicitly.
		mIsForFirTime = intent.getBooleanExtra(PARAM_IS_FOR_FIRST_TIME, true);
		mActIdentity = intent.getStringExtra(PARAM_ACT_IDENTITY);
		mActVersion = intent.getIntExtra(PARAM_ACT_VERSION, -1);
		mGuideString = intent.getStringExtra(PARAM_GUIDE_STRING);
	}

	@Override
	protected void onResume() {
		super.onResume();
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// A skippable first-time guide records its version as soon as it appears, so a user who
		// touches to skip is not shown it again. A forced guide records the version only once
		// speech completes.
		if (!mIsForced && mIsForFirTime) {
			sp.edit().putInt(mActIdentity, mActVersion).commit();
		}
		// The Runnable runs after the text has been spoken. A non-first-time guide only finishes;
		// a first-time one also stores the version and calls its listener.
		SessionManager.getInstance().speakNowWithRunnable(mGuideString, new Runnable() {
			@Override
			public void run() {
				//更新状态
				if (mIsForFirTime) {
					sp.edit().putInt(mActIdentity, mActVersion).commit();
					OnFirstTimeGuideFinishedListner l = mFinishListeners.get(mActIdentity);
					if (l != null) {
						l.onGuideFinished();
					}
				}
				finish();				
			}
		});
	}
	
	@Override
	protected void onPause() {
		//退出时，清除所有待播报项目
		SessionManager.getInstance().clearRemainSpeakItems();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// guideForUsage sets no identity, so here the key is null, which HashMap accepts and which
		// matches no entry.
		mFinishListeners.remove(mActIdentity);
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed; a forced guide ignores touches and closes only through the
		// speech callback.
		if (!mIsForced) {
			finish();
		}
		return true;
	}

	/**
	 * 首次使用引导功能入口
	 * 
	 * @param originAct: 原Activity
	 * @param actIden: 原Activity的唯一identity
	 * @param actVersion: 原Activity的版本
	 * @param isForced: 是否用户不可跳过播报
	 * @param guideStringRid: 原Activity入口处播报文字的资源id
	 * @return 引导是否已经开始播报
	 */
	public static final boolean guideForFirstUsage(Activity originAct, String actIden, int actVersion, boolean isForced, int guideStringRid) {
		return guideForFirstUsage(originAct, actIden, actVersion, isForced, guideStringRid, null);
	}
	/**
	 * 首次使用引导功能入口
	 * 
	 * @param act: 原Activity
	 * @param actIden: 原Activity的唯一identity
	 * @param actVersion: 原Activity的版本
	 * @param isForced: 是否用户不可跳过播报
	 * @param guideString: 原Activity入口处播报文字
	 * @return 引导是否已经开始播报
	 */
	public static final boolean guideForFirstUsage(final Activity act, final String actIden, final int actVersion, boolean isForced, String guideString) {
		return guideForFirstUsage(act, actIden, actVersion, isForced, guideString, null);
	}

	/**
	 * 首次使用引导功能入口,带OnFirstTimeGuideFinishedListner，如果不希望接受引导完成的回调，请使用不带OnFirstTimeGuideFinishedListner参数的api
	 * 
	 * @param originAct: 原Activity
	 * @param actIden: 原Activity的唯一identity
	 * @param actVersion: 原Activity的版本
	 * @param isForced: 是否用户不可跳过播报
	 * @param guideStringRid: 原Activity入口处播报文字的资源id
	 * @param l: 当首次引导结束时监听器
	 * @return 引导是否已经开始播报
	 */
	public static final boolean guideForFirstUsage(Activity originAct, String actIden, int actVersion, boolean isForced, int guideStringRid, OnFirstTimeGuideFinishedListner l) {
		if (originAct == null) {
			return false;
		} else {
			// The resource id is resolved here, and the null check comes first so getString is
			// never called on a null activity.
			return guideForFirstUsage(originAct, actIden, actVersion, isForced, originAct.getString(guideStringRid), l);
		}
	}
	/**
	 * 首次使用引导功能入口
	 * 
	 * @param act: 原Activity
	 * @param actIden: 原Activity的唯一identity
	 * @param actVersion: 原Activity的版本
	 * @param isForced: 是否用户不可跳过播报
	 * @param guideString: 原Activity入口处播报文字
	 * @param l: 当首次引导结束时监听器
	 * @return 引导是否已经开始播报
	 */
	public static final boolean guideForFirstUsage(final Activity act, final String actIden, final int actVersion, boolean isForced, String guideString, OnFirstTimeGuideFinishedListner l) {
		// Negative versions are rejected because -1 is the stored value meaning the guide has
		// never been shown.
		if (act == null || actIden == null || actVersion < 0) {
			return false;
		} else {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);
			// Example: if 2 is stored, version 2 returns false and version 3 proceeds. With
			// nothing stored the default is -1, so version 0 proceeds.
			if (actVersion <= sp.getInt(actIden, -1)) {
				return false;
			} else {
				if (l != null) {
					// The listener is stored before launch so the speech callback can look it up
					// by the same identity.
					mFinishListeners.put(actIden, l);
				}
				
				final Intent intent = new Intent(act, CommonGuideActivity.class);
				intent.putExtra(PARAM_APP_NAME, getAppName(act));
				intent.putExtra(PARAM_APP_VERSION, getAppVersion(act));
				intent.putExtra(PARAM_ACT_NAME, getActivityName(act));
				intent.putExtra(PARAM_IS_FORCED, isForced);
				intent.putExtra(PARAM_ACT_IDENTITY, actIden);
				intent.putExtra(PARAM_ACT_VERSION, actVersion);
				intent.putExtra(PARAM_GUIDE_STRING, guideString);
				intent.putExtra(PARAM_IS_FOR_FIRST_TIME, true);
				//start the guide after a 200ms delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						startGuiding(act, intent);
					}
				}, 200);
				return true;
			}
		}
	}
	
	/**
	 * 非首次指导功能入口
	 * @param act
	 * @param guideString
	 */
	public static void guideForUsage(Activity act, String guideString) {
		final Intent intent = new Intent(act, CommonGuideActivity.class);
		intent.putExtra(PARAM_APP_NAME, getAppName(act));
		intent.putExtra(PARAM_APP_VERSION, getAppVersion(act));
		intent.putExtra(PARAM_ACT_NAME, getActivityName(act));
		intent.putExtra(PARAM_GUIDE_STRING, guideString);
		intent.putExtra(PARAM_IS_FORCED, false);
		// No identity or version is passed, so onResume and its callback never write preferences
		// for this guide.
		intent.putExtra(PARAM_IS_FOR_FIRST_TIME, false);
		startGuiding(act, intent);
	}
	
	@Override
	public void finish() {
		super.finish();
		// The fade-out on close pairs with the fade-in applied in startGuiding.
		overridePendingTransition(0, android.R.anim.fade_out);
	}
	
	private static final void startGuiding(Activity act, Intent intent) {
		act.startActivity(intent);
		act.overridePendingTransition(android.R.anim.fade_in, 0);
	}
	
	private static final String getAppName(Activity act) {	    
        CharSequence name = act.getPackageManager().getApplicationLabel(act.getApplicationInfo());
        return name == null ? "" : name.toString();
    }
	
	private static final String getActivityName(Activity act) {
		CharSequence name = act.getTitle();
		return name == null ? "" : name.toString();
	}
	
	/**
	 * Example: a versionName of "1.2" gives "v1.2"; a missing versionName or an unknown package
	 * gives an empty string.
	 */
	private static final String getAppVersion(Activity act) {
		String ver = "";
		try {
			ver = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
			if (ver  == null) {
				return "";
			} else {
				return "v" + ver;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
	public interface OnFirstTimeGuideFinishedListner {
		/**
		 * 首次指导结束
		 */
		public void onGuideFinished();
	}
}
