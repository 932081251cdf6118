/*
 * Turns class names into Class objects, first through the app's own class loader and then through
 * a package context of another installed package. Classes found outside the app are cached, and so
 * are names that failed to load. A set of installed package names, built when the infrastructure
 * starts and kept current by a package monitor, decides which packages may be tried. Adding or
 * removing a package clears the found-class cache, and adding one also drops the misses recorded
 * for it so they can be retried. Until onInfrastructureStateChange(true) runs, the set is empty
 * and every outside load fails.
 */
package com.elvator.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * 加载类并缓存结果，必要时从其他已安装的包中加载
 */
public class ClassLoadingManager implements InfrastructureStateListener {

	/**
	 * Created on the first getInstance call.
	 */
	private static ClassLoadingManager sInstance;

	private final HashMap<String, Class<?>> mClassNameToOutsidePackageClassMap =
			new HashMap<String, Class<?>>();
	
	/**
	 * Maps a package name to the class names that failed to load from it. The key is null when no
	 * package name was given and the class name has no dot.
	 */
	private final HashMap<String, HashSet<String>> mNotFoundClassesMap =
			new HashMap<String, HashSet<String>>();
	private final HashSet<String> mInstalledPackagesSet = new HashSet<String>();
	private final BasePackageMonitor mPackageMonitor = new BasePackageMonitor() {
		@Override
		protected void onPackageAdded(String packageName) {
			addInstalledPackageToCache(packageName);
		}

		@Override
		protected void onPackageChanged(String packageName) {
		}

		@Override
		protected void onPackageRemoved(String packageName) {
			removeInstalledPackageFromCache(packageName);
		}
	};

	public static ClassLoadingManager getInstance() {
		if (sInstance == null) {
			sInstance = new ClassLoadingManager();
		}
		return sInstance;
	}

	@Override
	public void onInfrastructureStateChange(Context context, boolean running) {
		if (running) {
			buildInstalledPackagesCache(context);
			mPackageMonitor.register(context);
		} else {
			clearInstalledPackagesCache();
			mPackageMonitor.unregister();
		}
	}

	/**
	 * Returns null for a null name, for a recorded miss, or when both loaders fail, and a failure
	 * is recorded so later calls skip loading. Example: "com.foo.Bar" with a null packageName is
	 * looked up under package "com.foo".
	 */
	public Class<?> loadOrGetCachedClass(Context context,
			CharSequence fullClassName, CharSequence packageName) {
		if (fullClassName == null) {
			return null;
		}
		final String fullClassNameString = fullClassName.toString();
		final String packageNameString = (packageName != null ? packageName.toString()
				: getPackageNameFromClass(fullClassNameString));

		if (isClassMissing(fullClassNameString, packageNameString)) {
			return null;
		}

		try {
			// Assume this class is part of the instrumented package.
			return context.getClassLoader().loadClass(fullClassNameString);
		} catch (ClassNotFoundException cnfe) {
			// Perhaps this event came from an external package. If so then
			// the 'packageName' field should be present.
			final Class<?> clazz = loadOutsideClass(context,
					fullClassNameString, packageNameString);
			if (clazz != null) {
				return clazz;
			}
			Util.Log("UtilAccessibility", String.format(
					"Failed to load class '%s' from package '%s'",
					fullClassName, packageName));
			addMissingClass(fullClassNameString, packageNameString);
			return null;
		}
	}

	private void buildInstalledPackagesCache(Context context) {
		final PackageManager pm = context.getPackageManager();
		final List<PackageInfo> packages =
				pm.getInstalledPackages(0 /* flags */);
		for (PackageInfo pkg : packages) {
			addInstalledPackageToCache(pkg.packageName);
		}
	}

	/**
	 * Any new package clears the whole found-class cache, because it may replace classes loaded
	 * before.
	 */
	private void addInstalledPackageToCache(String packageName) {
		synchronized (this) {
			mInstalledPackagesSet.add(packageName);
			mNotFoundClassesMap.remove(packageName);
			mClassNameToOutsidePackageClassMap.clear();
		}
	}
	
	private void removeInstalledPackageFromCache(String packageName) {
		synchronized (this) {
			mInstalledPackagesSet.remove(packageName);
			mClassNameToOutsidePackageClassMap.clear();
		}
	}
	
	/**
	 * Only the installed set is cleared; the found-class and missing-class caches are kept.
	 */
	private void clearInstalledPackagesCache() {
		synchronized (this) {
			mInstalledPackagesSet.clear();
		}
	}
	
	/**
	 * "Bar" with no dot returns null.
	 */
	private String getPackageNameFromClass(String fullClassName) {
		final int dotIndex = fullClassName.lastIndexOf(".");
		if (dotIndex < 0) {
			return null;
		}
		return fullClassName.substring(0, dotIndex);
	}
	
	private Class<?> loadOutsideClass(Context context, String fullClassName, String packageName) {
		// A cached class is returned before the installed-package check, so it is found even for a
		// package that is no longer in the set.
		Class<?> cached = mClassNameToOutsidePackageClassMap.get(fullClassName);
		if (cached != null) {
			return cached;
		}
		
		if (!mInstalledPackagesSet.contains(packageName)) {
			Util.Log("UtilAccessibility", String.format("Package not installed. Failed to load class: %s", fullClassName));
			return null;
		}

		Class<?> clazz = null;
		try {
			final Context packageContext = 
					context.getApplicationContext().createPackageContext(packageName, 
							Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			final ClassLoader classLoader = packageContext.getClassLoader();
			clazz = classLoader.loadClass(fullClassName);
			mClassNameToOutsidePackageClassMap.put(fullClassName, clazz);
		} catch (final Exception ex) {
			// Failures are logged and give null, and the caller then records the miss.
			Util.Log("UtilAccessibility", String.format("Error encountered. Failed to load outside class: %s", fullClassName));
		}
		return clazz;
	}
	
	private boolean isClassMissing(String fullClassName, String packageName) {
		if (fullClassName == null) {
			return true;
		}
		final HashSet<String> missingClasses = mNotFoundClassesMap.get(packageName);
		return missingClasses != null && missingClasses.contains(fullClassName);
	}
	
	private void addMissingClass(String fullClassName, String packageName) {
		HashSet<String> missingClasses = mNotFoundClassesMap.get(packageName);
		if (missingClasses == null) {
			missingClasses = new HashSet<String>();
			mNotFoundClassesMap.put(packageName, missingClasses);
		}
		missingClasses.add(fullClassName);
	}
}
