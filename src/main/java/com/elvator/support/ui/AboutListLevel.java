/*
 * Shows an about page for one installed package. The constructor looks the package up through
 * PackageManager, keeping its label, version name and requested permissions and logging each
 * permission. fillListView turns these into rows: the version first, then FAQ and history entries
 * only when Market reports them supported. onCmdItemClicked opens those two screens by their
 * command ids 0 and 1. When the lookup fails the label stays null, so the page speaks an error and
 * backs out instead of listing anything.
 */
package com.elvator.support.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.market.Market;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.R;

import java.util.List;

public class AboutListLevel extends CommonListFragment {
	private String appName = null;
	private String versionName = null;
	private final String packageName;
	
	private String[] requestedPermissions;
	
	public AboutListLevel(CommonListActivity activity, String pkgName) {
		super(activity);
		packageName = pkgName;
		
		PackageManager pm = activity.getPackageManager();
		try {
			// GET_PERMISSIONS is what makes requestedPermissions filled in; without it the array
			// is left null.
			PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
			appName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
			versionName = packageInfo.versionName;
			requestedPermissions = packageInfo.requestedPermissions;
			// Packages that request no permissions report null here
			if (requestedPermissions != null) {
				for(String p : requestedPermissions) {
					Log.d(p);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private String getVersion() {
		if(Fusion.isEmpty(versionName)) {
			return "无法获取版本信息";
		}
		return versionName;
	}

	@Override
	public void fillListView(List<ListItem> itemList) {
		// A null or empty label means the lookup failed, so the page leaves at once and adds no
		// rows.
		if(Fusion.isEmpty(appName)) {
			Fusion.syncForceTTS("获取关于信息失败");
			mActivity.back();
			return;
		}
		itemList.add(new CommandListItem(R.string.item_about_version, mActivity.getString(R.string.item_about_version), getVersion()));
		if(Market.isQASupportted(mActivity)) {
			itemList.add(new CommandListItem(0, mActivity.getString(R.string.item_about_faq)));
		}
		if(Market.isHistorySupportted(mActivity)) {
			itemList.add(new CommandListItem(1, mActivity.getString(R.string.item_about_history)));
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		super.onCmdItemClicked(item);
		switch (item.cmdStrId) {
		case 0:
			Market.enterQA(mActivity);
			break;
		case 1:
			Market.enterHistory(mActivity);
			break;
		}
	}

	@Override
	public String getPromptText() {
		return appName == null ? "" : (appName + "关于界面");
	}
}
