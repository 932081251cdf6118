/*
 * Collects up to two device ids and hands them to an IGetImei callback. Below Android Q it reads
 * TelephonyManager directly, including a reflective per-slot getDeviceId. From Q on it uses the
 * IImei service in the dm_phone package, and only if that package passes Util's certificate check
 * and is the default SMS app. The singleton keeps the bound IImei and the latest callback, so
 * results arrive either immediately or later from onServiceConnected.
 */
package com.dm.telephony;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.elvator.common.Util;

import java.lang.reflect.Method;

public class IImeiManager {
    private static final String dm_phone = "com.elvator.phonepackage";
    public static final String BIND_SERVICE_ACTION = "com.elvator.phonepackage.action.getimei";

    /**
     * Set on connect and cleared on disconnect; while it is non-null, bindService queries it
     * directly instead of binding again.
     */
    private IImei iImei;
    public interface IGetImei {
        void onResult(String phone1,String phone2);
    }

    /**
     * Only the latest callback is kept: getImei overwrites it, so a pending connection reports to
     * whichever callback was set last.
     */
    private IGetImei iGetImei;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            iImei = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Slots 0 and 1 are queried in turn; a RemoteException on either reports (null, null)
            // rather than a partial result.
            iImei = IImei.Stub.asInterface(iBinder);
            if(iGetImei != null){
                try {
                    String sn0 = iImei.getImei(0);
                    String sn1 = iImei.getImei(1);
                    iGetImei.onResult(sn0,sn1);

                } catch (RemoteException e) {
                    e.printStackTrace();
                    iGetImei.onResult(null,null);
                }
            }
        }
    };
    private IImeiManager() {
    }

    private static IImeiManager INSTANCE;

    /**
     * Created on first call and shared afterwards, so the bound service and callback persist
     * across callers.
     */
    public static IImeiManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new IImeiManager();
        }
        return INSTANCE;
    }


    /**
     * A false return means neither the callback nor a bind happened; true means the callback
     * already ran or a bind was requested.
     */
    private boolean bindService(Context context){
        if(!Util.isSignedByDMCertificate(context,dm_phone)) {
            return false;
        }
        if(!dmIsDefaultSmsPackage(context)){
            return false;
        }
        if(iImei != null){
            if(iGetImei != null){
                try {
                    String sn0 = iImei.getImei(0);
                    String sn1 = iImei.getImei(1);
                    iGetImei.onResult(sn0,sn1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    iGetImei.onResult(null,null);
                }
            }
            return true;
        }
        Intent intent = new Intent(BIND_SERVICE_ACTION);
        intent.setPackage(dm_phone);

        // The callback is not called here; it comes later from onServiceConnected if binding
        // succeeds.
        return context.bindService(intent, connection,  Context.BIND_AUTO_CREATE);
    }

    @SuppressWarnings("deprecation")
    public boolean getImei(Context context,IGetImei iGetImei){
        this.iGetImei = iGetImei;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return bindService(context);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = tm.getDeviceId();
        String imei1 = null,imei2 = null;
        try {
            Method method = TelephonyManager.class.getDeclaredMethod("getDeviceId",int.class);
            imei1 = (String) method.invoke(tm,0);
            imei2 = (String) method.invoke(tm,1);
        } catch (Exception e) {
            iGetImei.onResult(deviceId,imei1);
            return true;
        }

        String phoneSn1,phoneSn2;
        // Example: deviceId "A" and imei1 "B" give ("A","B"). deviceId "A", imei1 "A" and imei2
        // "C" give ("A","C"). A null deviceId passes (imei1, imei2) as they are.
        if(deviceId != null){
            if(imei1 != null && !deviceId.equals(imei1)){
                //默认设备号与卡槽0不同，卡槽0作为第二个号码
                phoneSn1 = deviceId;
                phoneSn2 = imei1;
            }else{
                phoneSn1 = deviceId;
                phoneSn2 = imei2;
            }
        }else{
            //无默认设备号，使用两个卡槽的号码
            phoneSn1 = imei1;
            phoneSn2 = imei2;
        }

        iGetImei.onResult(phoneSn1,phoneSn2);
        return true;
    }

    public boolean dmIsDefaultSmsPackage(Context context) {
        // TextUtils.equals treats a null default package as unequal, so this returns false when no
        // default SMS app is set.
        return TextUtils.equals(Telephony.Sms.getDefaultSmsPackage(context), dm_phone);
    }

    public static boolean checkDmPhoneExist(Context context){
        return checkApkExist(context,dm_phone);
    }
    public static boolean checkApkExist(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // MATCH_UNINSTALLED_PACKAGES also finds packages removed but with data kept, and any
            // lookup exception, such as not found, yields false; the log line does not affect the
            // result.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            String dmPhoneStatus = info.packageName == null ? "dm_phone uninstall" : "dm_phone install";
            Log.d("IImeiManager", dmPhoneStatus);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
