/*
 * Abstract list-activity base that adjusts window flags on creation and routes permission checks
 * through PermissionCheck the same way the fragment base does. It also re-applies theme colours to
 * whichever list view is in use. It calls disableDMSpeaker after resume and after each list or
 * model refresh.
 */
package com.dm.ui.base;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.elvator.common.SingtonSettings;
import com.elvator.common.view.CommonListDfItem;
import com.elvator.support.ui.CommonListActivity;
import com.dm.common.AccessibilityHelper;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.ui.base.pc.PermissionCheck;
import com.dm.ui.base.pc.PermissionCheckListener;

public abstract class PCListActivity extends CommonListActivity implements PermissionCheckListener {

	private PermissionCheck permissionCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Drops the fullscreen flag in the copied attributes. The change takes effect only when
		// setAttributes writes them back below.
		attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

		// The cutout mode is applied only on API levels above P.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
		}
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// When an extra instance is launched by a MAIN/LAUNCHER intent while another activity is
		// already the task root, it finishes at once and leaves the existing task's stack as it
		// was.
		if (!isTaskRoot()) {
			Intent mainIntent = getIntent();
			String action = mainIntent.getAction();
			if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& Intent.ACTION_MAIN.equals(action)) {
				finish();
			}
		}
		// The checker is created last, after the launcher check, so finish() does not skip its
		// creation.
		permissionCheck = PermissionCheck.newInstance(this, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private Handler checkHandler = new Handler();

	/**
	 * Once posted, the runnable re-posts itself from finally every 100 ms, so it keeps looping
	 * even when getRunningTasks throws. Calling removeCallbacks first keeps at most one pending
	 * copy on the handler.
	 */
	private Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
            try {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
            } catch (Exception e) {
            	Log.d("DM_DEBUG", e.toString(), e);
            } finally {
            	checkHandler.removeCallbacks(this);
            	checkHandler.postDelayed(checkRunnable, 100);
            }
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	    AccessibilityHelper.getInstance().disableDMSpeaker();
	}

	@Override
	public void refreshListView(AdapterView.OnItemClickListener listener) {
		super.refreshListView(listener);
		AccessibilityHelper.getInstance().disableDMSpeaker();
	}

	@Override
	public void afterRefreshModel() {
		AccessibilityHelper.getInstance().disableDMSpeaker();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The fixed request code marks results from PermissionCheck. Any other code goes to the
		// superclass.
		if (requestCode == PermissionCheck.PERMISSION_REQUEST_CODE) {
			permissionCheck.handleResult(permissions);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void checkPermission(int code, String... permissions) {
		permissionCheck.checkPermissions(code, permissions);
	}

	@Override
	public void checkPermissionsSuccess(int code) {
	}

	@Override
	public void refusePermissions(int code, String... permissions) {
	}

	@Override
	public void banPermissions(int code, String... permissions) {
	}

	@Override
	public void checkPermissionsFailed(int code, String... permissions) {
	}

	@Override
	public void notifyThemeChange() {
		// The theme value is also stored in LISTTOUCHFORMTHEME. Only values 1 and 2 change the
		// background and divider; any other value leaves them as they are.
		int theme = PreferenceCache.getThemeInfo(this);
		LISTTOUCHFORMTHEME = theme;
		// 重设跳转模式时的背景和分割线
		if (SingtonSettings.isForNormalUser()) {
			if (theme == 1) {
				mNormalListView.setBackgroundResource(R.color.common_list_bg);
				mNormalListView.setDivider(getResources().getDrawable(
						R.color.common_list_divider));
				mNormalListView.setDividerHeight(1);
			} else if (theme == 2) {
				mNormalListView.setBackgroundResource(R.color.common_list_bg_2);
				mNormalListView.setDivider(getResources().getDrawable(
						R.color.common_list_divider_2));
				mNormalListView.setDividerHeight(1);
			}
		} else {
			// 非跳转模式时的背景和分割线
			if (theme == 1) {
				mListView.setBackgroundResource(R.color.common_list_bg);
				mListView
						.setDivider(getResources().getDrawable(R.color.common_list_divider));
				mListView.setDividerHeight(1);
			} else if (theme == 2) {
				mListView.setBackgroundResource(R.color.common_list_bg_2);
				mListView.setDivider(getResources().getDrawable(
						R.color.common_list_divider_2));
				mListView.setDividerHeight(1);
			}
			// 列表中选中项时的背景
			mListView.setSelectedItemBgbyTheme();
		}

		// 重设普通列表项的默认背景
		CommonListDfItem.resetDefBackground();

		// 更新列表
		if (mListAdapter != null) {
			// Rebinds visible items so they pick up the reset default background and new colours.
			mListAdapter.notifyDataSetChanged();
		}
	}

}
