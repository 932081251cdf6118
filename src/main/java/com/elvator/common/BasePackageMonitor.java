package com.elvator.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Receives package added, changed and removed broadcasts while registered and hands the package
 * name to the matching hook.
 */
public abstract class BasePackageMonitor extends BroadcastReceiver {
	private Context mRegisteredContext;

	public void register(Context context) {
		if (mRegisteredContext != null) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		mRegisteredContext = context;
		context.registerReceiver(this, filter);
	}

	public void unregister() {
		if (mRegisteredContext == null) {
			return;
		}
		mRegisteredContext.unregisterReceiver(this);
		mRegisteredContext = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		String packageName = data == null ? null : data.getSchemeSpecificPart();
		if (packageName == null) {
			return;
		}
		String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			onPackageAdded(packageName);
		} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			onPackageChanged(packageName);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			onPackageRemoved(packageName);
		}
	}

	protected abstract void onPackageAdded(String packageName);

	protected abstract void onPackageChanged(String packageName);

	protected abstract void onPackageRemoved(String packageName);
}
