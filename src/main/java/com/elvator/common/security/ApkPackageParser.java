/*
 * Reads the package name, version and icon of an APK file that need not be installed, by driving
 * the platform's hidden PackageParser and AssetManager through reflection. getInstance is the only
 * way to create one and runs parse immediately; the getters then expose what was found. When any
 * step fails the stack trace is printed and the fields stay null or 0, so callers should check
 * getPackageName before relying on the result. The setters only overwrite stored values and do not
 * re-parse.
 */
package com.elvator.common.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ApkPackageParser {
	private long size; // apk 文件所占的存储大小

	private Context context;
	private File apkFile;
	private String versionName;
	private int versionCode;
	private String packageName;

	private Drawable drawable;

	private ApkPackageParser(Context context, String path) {
		this.context = context;
		this.apkFile = new File(path);

		// File.length gives 0 for a missing file, so size is 0 rather than an error; it is
		// measured once here and never refreshed.
		this.size = apkFile.length();
	}

	public static ApkPackageParser getInstance(Context context, String path) {
		ApkPackageParser pkg = new ApkPackageParser(context, path);
		pkg.parse();
		return pkg;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public File getApkFile() {
		return apkFile;
	}

	public void setApkFile(File apkFile) {
		this.apkFile = apkFile;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	private void parse() {
		try {
			Class<?> pkgParserCls = Class.forName("android.content.pm.PackageParser");
			Constructor<?> constructor = null;
			Object pkgParser = null;
			Method method = null;
			Object[] valueArgs = null;

			// Older platforms: PackageParser(String) with parsePackage(File, String, DisplayMetrics, int)
			try {
				// A NoSuchMethodException from this lookup leaves constructor null, which is what
				// selects the no-argument branch below.
				constructor = pkgParserCls.getConstructor(new Class[] { String.class });
				valueArgs = new Object[] { apkFile.getPath() };
				pkgParser = constructor.newInstance(valueArgs);

				DisplayMetrics metrics = new DisplayMetrics();
				metrics.setToDefaults();
				valueArgs = new Object[] { apkFile, apkFile.getPath(), metrics, 0 };
				method = pkgParserCls.getDeclaredMethod("parsePackage", new Class[] { File.class, String.class, DisplayMetrics.class, int.class });
			} catch (NoSuchMethodException e) {}

			// Newer platforms: no-arg PackageParser with parsePackage(File, int)
			if (constructor == null) {
				constructor = pkgParserCls.getConstructor();
				pkgParser = constructor.newInstance();
				valueArgs = new Object[] { apkFile, 0 };
				method = pkgParserCls.getDeclaredMethod("parsePackage", new Class[] { File.class, int.class });
			}

			// The returned object is the parser's package record; null means the file could not be
			// parsed and every field stays unset.
			Object pkgParserPkg = method.invoke(pkgParser, valueArgs);
			if (pkgParserPkg == null) {
				return;
			}

			// applicationInfo is read from that record by field name through reflection, as its
			// type is not public.
			Field appInfoFld = pkgParserPkg.getClass().getDeclaredField("applicationInfo");
			if (appInfoFld.get(pkgParserPkg) == null) {
				return;
			}
			ApplicationInfo info = (ApplicationInfo)appInfoFld.get(pkgParserPkg);

			Class<?> assetMagCls = Class.forName("android.content.res.AssetManager");
			Object assetMag = assetMagCls.newInstance();
			Method assetMagPthMtd = assetMagCls.getDeclaredMethod("addAssetPath", new Class[] { String.class });
			// Registering the APK path makes the file's own resource IDs resolvable, which lookups
			// through installed packages cannot do for an uninstalled file.
			assetMagPthMtd.invoke(assetMag, apkFile.getPath());
			Class<?> resCls = Class.forName("android.content.res.Resources");
			Resources res = context.getResources();
			constructor = resCls.getConstructor(new Class[] { assetMag.getClass(), res.getDisplayMetrics().getClass(), res.getConfiguration().getClass() });
			// Built with the caller's display metrics and configuration so the icon density and
			// label language match the current device.
			Resources resObj = (Resources)constructor.newInstance(assetMag, res.getDisplayMetrics(), res.getConfiguration());
			PackageManager pm = context.getPackageManager();
			if (info == null) {
				return;
			}
			Drawable icon = null;
			if (info.icon != 0) {
				// An icon id of 0 means none is declared, leaving the drawable null.
				icon = resObj.getDrawable(info.icon);
			}
			String applicationName = null;
			if (info.labelRes != 0) {
				// The label id is resolved against the APK's resources; otherwise loadLabel is
				// tried, and a blank result falls back to the file name such as app.apk.
				applicationName = resObj.getText(info.labelRes).toString();
			} else {
				applicationName = info.loadLabel(pm).toString();
				if ((applicationName == null) || ("".equals(applicationName))) {
					applicationName = apkFile.getName();
				}
			}

			String pkgName = info.packageName;

			// Version data comes from a separate archive query; if it returns null, versionName
			// stays null and versionCode 0.
			PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_ACTIVITIES);
			String versionName = null;
			int versionCode = 0;
			if (packageInfo != null) {
				versionName = packageInfo.versionName;
				versionCode = packageInfo.versionCode;
			}

			// All fields are assigned together only after every earlier step has succeeded, so a
			// failure midway leaves none of them changed.
			this.packageName = pkgName;
			this.versionName = versionName;
			this.versionCode = versionCode;
			this.drawable = icon;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteFile() {
		// Removes the file on disk only; the parsed values and size stay as they were.
		apkFile.delete();
	}
}
