/*
 * Static helpers that forward EffectType sound effects to SessionManager's singleton, read, set
 * and append clipboard text, download a URL into a file, delete files and check whether this app
 * is the preferred home app. On Android Q and later, appending may go to an input-method service
 * instead of the clipboard. The download helpers are blocking and run on the calling thread until
 * the transfer ends or fails, then report the result as a boolean.
 */
package com.elvator.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.TextUtils;

import com.elvator.support.file.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Util2 
{
    public static enum EffectType
    {
        EFFECT_TYPE_BACK_TO_PREVIOUS_LEVEL(0),
        EFFECT_TYPE_CLICK_OR_DOUBLE_CLICK(1),
        EFFECT_TYPE_LAST_5_AND_1_MIN(2),
        EFFECT_TYPE_LINE_SWITCH(3),
        EFFECT_TYPE_NAV_DOWN(4),
        EFFECT_TYPE_NAV_LEFT(5),
        EFFECT_TYPE_NAV_RIGHT(6),
        EFFECT_TYPE_NAV_UP(7),
        EFFECT_TYPE_ON_INTERVAL_TIME(8),
        EFFECT_TYPE_ON_TIME(9),
        EFFECT_TYPE_PAGE_SWITCH(10),
        EFFECT_TYPE_REACH_HEADER_OR_END(11),
        EFFECT_TYPE_SPEAK_PROMPT(12),
        EFFECT_TYPE_TB_CHIME_DOWN(13),
        EFFECT_TYPE_TB_CHIME_UP(14),
        EFFECT_TYPE_TB_COMPLETE(15),
        EFFECT_TYPE_TB_GESTURE_BEGIN(16),
        EFFECT_TYPE_TB_GESTURE_END(17),
        EFFECT_TYPE_TB_NOTIFICATION_STATE_CHANGED(18),
        EFFECT_TYPE_TB_READY(19),
        EFFECT_TYPE_TB_VIEW_CLICKED(20),
        EFFECT_TYPE_TB_VIEW_FOCUSED(21),
        EFFECT_TYPE_TB_VIEW_HOVER_ENTER(22),
        EFFECT_TYPE_TB_VIEW_ENTER_ACTIONABLE(23),
        EFFECT_TYPE_TB_VIEW_SCROLLED_TONE(24),
        EFFECT_TYPE_TB_VIEW_TEXT_CHANGED(25),
        EFFECT_TYPE_QQ_GLOBAL(26),
        EFFECT_TYPE_QQ_MSG(27),
        EFFECT_TYPE_QQ_SYSTEM(28),
        EFFECT_TYPE_ERROR(29),
        EFFECT_TYPE_LOCK(30),
        EFFECT_TYPE_UNLOCK(31),
        EFFECT_TYPE_SCROLL_TO_BORDER_SELECTION(32),
        ;
        /**
         * Numeric index stored with each constant; here every value equals its declaration
         * position.
         */
        public int mIndexValue;
        EffectType(int value)
        {
            mIndexValue = value;
        }
    }
    
    public static void speakEffect(EffectType type)
    {
        speakEffect(type, true);
    }
    
    /**
     * needCheck is passed unchanged to SessionManager.soundNow; the one-argument overload supplies
     * true.
     */
    public static void speakEffect(EffectType type, boolean needCheck)
    {
        SessionManager.getInstance().soundNow( type, needCheck);
    }
    
    public static void speakEffectByIndex(String packageName, int index) {
    	SessionManager.getInstance().speakEffectByIndex(packageName, index);
    }


    /**
     * Uses the plain-text android.text.ClipboardManager and replaces whatever the clipboard held.
     */
    public static void setClipboardContent(String txt, Context context) {
        ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(txt);
    }

    public static void appendClipboardContent(String content, Context context) {
        // Null or empty content is dropped before any clipboard or service work.
        if (TextUtils.isEmpty(content)) {
            return;
        }

        // All four conditions must hold: Android Q or newer, the caller is not the input-method
        // package itself, that package or the phone app is the default input method, and the input
        // method's version code exceeds 3222. A missing package reports 0 and fails the version
        // check; in every other case the text is appended to the clipboard directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !TextUtils.equals(context.getPackageName(), "com.elvator.inputmethod") && isDMInputMethodDefault(context) && Util2.getAppVersionCode(context, "com.elvator.inputmethod") > 3222) {
            // 点明输入法为默认输入法且版本高于3222时，交由输入法追加复制
            Intent intent = new Intent("com.elvator.inputmethod.InputServiceForApp");
            // The service receives a command extra and the text, and performs the append itself.
            intent.putExtra("InputServiceCmd", "COPY_WITH_APPEND");
            intent.putExtra("content", content);
            intent.setPackage("com.elvator.inputmethod");
            context.startService(intent);
        } else {
            ClipboardManager cbMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cbMgr != null && content != null) {
                CharSequence old = cbMgr.getText();
                // Appends only when the clipboard already holds text; an empty clipboard is left
                // unchanged.
                if (old != null) {
                    cbMgr.setText(old.toString() + content);
                }
            }
        }
    }

    public static boolean isDMInputMethodDefault(Context context) {
        // The setting holds the default input method's component id, which includes its package
        // name, so a substring match on either package name is enough.
        String currentInputMethod = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        return currentInputMethod != null && (currentInputMethod.contains("com.elvator.inputmethod") || currentInputMethod.contains("com.elvator.phoneapp"));
    }

    /**
     * Returns 0 when the package is not installed, so any version comparison treats a missing app
     * as the oldest.
     */
    public static int getAppVersionCode(Context context, String packageName) {
        int versionCode = 0;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getClipboardContent(Context context) {
        ClipboardManager cbMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns an empty string when the clipboard service is unavailable or holds no text.
        if (cbMgr != null && cbMgr.getText() != null)
            return cbMgr.getText().toString();
        else
            return "";
    }

	/**
	 * Writes to pathName exactly as given. Returns true only for an HTTP 200 response with at
	 * least one byte written; every exception is printed and yields false.
	 */
	public static boolean downloadXmlToFilesDir(String urlStr, String pathName) {	
		boolean ret = false;		
		byte[] buf = new byte[8192];
		int len = 0;
		int totalSize = 0;
		BufferedInputStream  in = null;
		BufferedOutputStream fout = null;
		HttpURLConnection con = null;
		
		try	{
			URL url = new URL(urlStr);
			con = (HttpURLConnection)url.openConnection();
			if ( con != null ) {
				con.setConnectTimeout(5000);
				con.setUseCaches(false);
				int respCode = con.getResponseCode();
				if ( respCode == HttpURLConnection.HTTP_OK ) {
					//get input
					in = new BufferedInputStream(con.getInputStream(), 8192);
					fout = new BufferedOutputStream(new FileOutputStream( new File(pathName) ));
					while (( len = in.read(buf)) != -1) {
						fout.write(buf, 0, len);
						totalSize += len;
					}
					// An empty 200 body counts as failure even though the output file has already
					// been created.
					if ( totalSize > 0) {  
						ret = true;
					}
				}
			}
		} catch ( MalformedURLException e ) {
			e.printStackTrace();			
		} catch ( SocketTimeoutException e ) {
			e.printStackTrace();
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			// Run in finally, so the streams and the connection are released on every path,
			// including exceptions.
			FileUtil.close(in);
			FileUtil.close(fout);
			if ( con != null )
				con.disconnect();
		}

		return ret;
	}
	
	/**
	 * Works like downloadXmlToFilesDir, except the target is pathName appended directly to the
	 * absolute path from Util.getExternalStorageDirectory. pathName therefore needs a leading
	 * separator, for example "/a.xml".
	 */
	public static boolean downloadXmlTo(Context context, String urlStr, String pathName) {	
		boolean ret = false;		
		byte[] buf = new byte[8192];
		int len = 0;
		int totalSize = 0;
		BufferedInputStream  in = null;
		BufferedOutputStream fout = null;
		HttpURLConnection con = null;

		try	{
			URL url = new URL(urlStr);
			con = (HttpURLConnection)url.openConnection();
			if ( con != null ) {
				con.setConnectTimeout(5000);
				con.setUseCaches(false);
				int respCode = con.getResponseCode();
				if ( respCode == HttpURLConnection.HTTP_OK ) {
					//get input
					in = new BufferedInputStream(con.getInputStream(), 8192);
					String fullPathName = Util.getExternalStorageDirectory(context).getAbsolutePath() + pathName;
					fout = new BufferedOutputStream(new FileOutputStream( new File(fullPathName) ));
					while (( len = in.read(buf)) != -1) {
						fout.write(buf, 0, len);
						totalSize += len;
					}
					if ( totalSize > 0) {  
						ret = true;
					}
				}
			}
		} catch ( MalformedURLException e ) {
			e.printStackTrace();			
		} catch ( SocketTimeoutException e ) {
			e.printStackTrace();
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			FileUtil.close(in);
			FileUtil.close(fout);
			if ( con != null )
				con.disconnect();
		}

		return ret;
	}
	
	public static void preLoadAllEffects(Context context) {
	}
	
	/**
	 * Null names and missing files are ignored, and the result of delete is discarded.
	 */
	public static void deleteFile(String fullFilename) {
		if ( fullFilename == null )
			return;
		File file = new File(fullFilename);
		if ( file.exists() )
			file.delete();
	}
	
	/**
	 * Walks the activities that answer the home intent and takes the first package that holds any
	 * preferred-activity entry. getPreferredActivities returns all of that package's preferred
	 * entries and their filters are not inspected. The app counts as default only if that package
	 * is its own.
	 */
	public static boolean isDefaultDesktopApp(Context context) {
        PackageManager pm = context.getPackageManager();
        
        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        
        List<ResolveInfo> list = pm.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String packageName = null;
        for (int i = 0; i < list.size(); i++) 
        {
            ResolveInfo info = list.get(i);
            filters.clear();
            activities.clear();
            pm.getPreferredActivities(filters, activities, info.activityInfo.packageName);    
            if ( activities.size() > 0 ) {
            	packageName = info.activityInfo.packageName;
            	break;
            }
        }        

        // When no home handler has preferred entries, packageName stays null and the result is
        // false.
        return context.getPackageName().equals(packageName);
	}
	
}
