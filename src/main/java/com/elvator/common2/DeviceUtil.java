/*
 * Finds external storage paths by calling storage manager methods through reflection and pairing
 * each volume's path with a mount point. If that yields nothing, it probes a fixed list of card
 * paths. The first path found backs the default storage directory, the mounted check and the
 * elvator folder. Separate helpers match certain device builds and decide whether a call or
 * ringing is under way from the audio mode and telephony state.
 */
package com.elvator.common2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;

import com.elvator.common.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceUtil {
	/**
	 * Fallback paths, probed in this order when reflection finds no volume; only those existing on
	 * disk are returned.
	 */
	private static final String[] allSDCardNames = {
			"/mnt/sdcard",
	        "/mnt/sdcard/sdcard2",
	        "/mnt/sdcard2",
	        "/mnt/extrasd_bind",
	        "/mnt/sdcard/external_sd",
	        "/mnt/extSdCard",
	        "/mnt/extsd",
	        "/mnt/usbhost1",
	        "/storage/sdcard1"
		};
	
	/**
	 * One found volume: the mount point from getVolumePaths, the path the volume reports, and its
	 * description, which may be null.
	 */
	public static class ExternalStorageItem {
		String description;				//描述
		String mountPoint;				//挂载点
		String mountPath;				//路径
	
		public ExternalStorageItem(String mountPoint, String mountPath, String description) {
			this.description = description;
			this.mountPoint = mountPoint;
			this.mountPath = mountPath;
		}
	}

	/**
	 * Takes the first found path, else the platform's default external storage directory; a
	 * non-null array is never empty here.
	 */
	public static File getExternalStorageDirectory(Context context) {
		String[] paths = getAllExternalStorageDirectories(context, true);
		if (paths != null) return new File(paths[0]);
		
		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * Both branches of getAllExternalStorageDirectories return null instead of an empty array, so
	 * a non-null result always means a path.
	 */
	public static boolean sdcardMounted(Context context) {
		String[] paths = getAllExternalStorageDirectories(context, true);
		return paths != null && paths.length > 0;
	}
	
	/**
	 * With no storage found nothing is created; the mkdirs result is not checked.
	 */
	public static void createDMFolderIfNonExist(Context context) {
		if (DeviceUtil.sdcardMounted(context)) {
			String folderPath = DeviceUtil.getExternalStorageDirectory(context).getAbsolutePath() + "/elvator";
			File file = new File(folderPath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
	}
	
	/**
	 * 此方法不要调用，仅供内部使用
	 */
	static List<ExternalStorageItem> getExternalStorageDirectoryList(Context context, boolean needvalidate) {
		// Returns null for a null context, a missing service, or when no volume path exists on
		// disk.
		if (context == null) return null;
		
		StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
		if (sm == null) return null;
		
		List<ExternalStorageItem> result = null;
		
		try {
			String[] mountPoints = null;
			
			// getMethod throws when a method is absent, so the outer catch ends this with null,
			// since no items exist yet.
			Method m_getVolumePaths = sm.getClass().getMethod("getVolumePaths");
			if (m_getVolumePaths != null) {
				mountPoints = (String[]) m_getVolumePaths.invoke(sm);
			}
			
			Object[] volumeList = null;
			Method m_getVolumeList = sm.getClass().getMethod("getVolumeList");
			if (m_getVolumeList != null) {
				volumeList = (Object[]) m_getVolumeList.invoke(sm);
			}

			if (volumeList != null && volumeList.length > 0) {
				if (mountPoints != null && mountPoints.length > 0) {
					Class<?> clsStorageVolume = Class.forName("android.os.storage.StorageVolume");

					Method m_getDescription = null;
					try {
						m_getDescription = clsStorageVolume.getMethod("getDescription");
					}
					catch (Exception ignore) {
					}

					Method m_getPath = null;
					try {
						m_getPath = clsStorageVolume.getMethod("getPath");
					} catch (Exception ignore) {
					}
					
					// Volumes and mount points are paired by index, so only the shorter length is
					// walked; e.g. 3 volumes and 2 paths check indexes 0 and 1.
					int n = Math.min(volumeList.length, mountPoints.length);

					for (int i = 0; i < n; i++) {
						if (result == null) {
							result = new ArrayList<ExternalStorageItem>();
		                }

						Object o = volumeList[i];
						// A missing getDescription or getPath leaves the value null, and without a
						// path no item is added.
						String currDes = m_getDescription != null ? (String)m_getDescription.invoke(o) : null;
						String currMountPath = m_getPath != null ? (String)m_getPath.invoke(o) : null;
						
						if (currMountPath != null && (new File(currMountPath)).exists()) {
							ExternalStorageItem item = new ExternalStorageItem(mountPoints[i], currMountPath, currDes);
						    result.add(item);
						}
					}
				}
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }

		if (result != null && result.size() > 0) return result;
		
		return null;
	}
	
	public static String[] getAllExternalStorageDirectories(Context context, boolean needValidate) {
		// Maps items to mountPath in order; otherwise returns the existing allSDCardNames entries,
		// or null if none exist.
		List<ExternalStorageItem> itemList = getExternalStorageDirectoryList(context, needValidate);
		if (itemList != null) {
			int n = itemList.size();
			String[] paths = new String[n];
			for (int i = 0; i < n; i++) {
				paths[i] = itemList.get(i).mountPath;
			}
			
			return paths;
		}
		else {
			ArrayList<String> paths = new ArrayList<String>();
			
			for (String str : allSDCardNames) {
				File file = new File(str);
				if (file.exists()) {
					paths.add(str);
				}
			}
			
			if (paths.size() > 0) {
				int n = paths.size();
				String[] result = new String[n];
				for (int i = 0; i < n; i++) {
					result[i] = paths.get(i);
				}
				
				return result;
			}
		}
		
		return null;
	}

	public static boolean isSpecialDevice() {
		// Matches a lower-cased manufacturer prefix, case-sensitive model or product prefixes, or
		// one full manufacturer_model_product key compared ignoring case.
		String devices = android.os.Build.MANUFACTURER + "_"
				+ android.os.Build.MODEL + "_" 
				+ android.os.Build.PRODUCT;
		boolean isSpecialDevice = false;
		isSpecialDevice |= android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).startsWith("lenovo") 
				|| android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).startsWith("yusun");
		isSpecialDevice |= android.os.Build.MODEL.startsWith("W708&W706");
		isSpecialDevice |= android.os.Build.PRODUCT.startsWith("huaqin73cu_gb");
		isSpecialDevice |= android.os.Build.MODEL.startsWith("ZTE-U V881");
		isSpecialDevice |= android.os.Build.MODEL.startsWith("T80");
		isSpecialDevice |= devices.equalsIgnoreCase("Bird_HTC Desire HD_bird73_gb");
		return isSpecialDevice;
	}

	/**
	 * A call means in-call or ringtone audio mode or any non-idle telephony state; one specific
	 * build key also counts audio mode 4.
	 */
	public static boolean isCallState(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		int mode = am.getMode();
		String devices = android.os.Build.MANUFACTURER + "_"
				+ android.os.Build.MODEL + "_" 
				+ android.os.Build.PRODUCT;
		if (devices.equals("HUAWEI_HUAWEI G610-T00_G610-T00") && mode == 4) {
			return true;
		}
		
		return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE
			 	|| tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}
	
	/**
	 * Same check with services and build key from the caller, so they can be reused; unlike the
	 * Context version it also counts MODE_IN_COMMUNICATION.
	 */
	public static boolean isCallState(AudioManager am, TelephonyManager tm, String devices) {
		int mode = am.getMode();
		if (devices.equals("HUAWEI_HUAWEI G610-T00_G610-T00") && mode == 4) {
			return true;
		}
		
		return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE
				 	|| mode == AudioManager.MODE_IN_COMMUNICATION
				 	|| tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}
	/**
	 * True only when Util.getBuildKey() returns exactly this key.
	 */
	public static boolean isZte603 () {
		return "ZTE_ZTE BA603_P809S10".equals(Util.getBuildKey());
	}
}
