/*
 * Configures the login server URL, starts SmsService, asks for READ_PHONE_STATE from API 24, and
 * then enters LoginListFragment. A granted permission first refreshes MMCUtil.qDeviceIMEI through
 * resetIMEI and then logs in. A denial, or API 23 and below, logs in without touching the
 * identifier.
 */
package com.dm.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.smsservice.SmsService;
import com.dm.telephony.IImeiManager;
import com.dm.ui.base.PCListActivity;
import com.dm.ui.fragment.mmc.LoginListFragment;
import com.dm.xprinter.XPrinterHelper;

import java.io.File;
import java.util.UUID;

public class LoginActivity extends PCListActivity {

    private final int permission_ck_code = 1;
    /**
     * Single permission requested here; its outcome decides whether resetIMEI runs before login.
     */
    private final String[] login_permissions = new String[]{Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so the server URL is set before LoginListFragment can be entered.
        this.initialize();
        Intent intent = new Intent(DmBTSPPApplication.getContext(), SmsService.class);
        DmBTSPPApplication.getContext().startService(intent);

        // On API 23 and below the permission step and resetIMEI are skipped entirely.
        if (Build.VERSION.SDK_INT > 23) {
            this.checkPermission(permission_ck_code, login_permissions);
        } else {
            this.login();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void checkPermissionsSuccess(int code) {
        if (code == permission_ck_code) {
            // resetIMEI runs before login, but on API 28 whether the IMEI callback has already
            // fired when login starts depends on getImei.
            this.resetIMEI();
            this.login();
        }
    }

    @Override
    public void checkPermissionsFailed(int code, String... permission) {
        if (code == permission_ck_code) {
            // Denial still logs in; qDeviceIMEI keeps whatever value it already had.
            this.login();
        }
    }

    private void resetIMEI() {
        // Only API 28 devices with the phone service query the IMEI, taking the first non-empty
        // one; API 29 and above use the derived identifier; other versions leave qDeviceIMEI as
        // is.
        if (IImeiManager.checkDmPhoneExist(this.getApplicationContext()) && Build.VERSION.SDK_INT == 28) {
            try {
                IImeiManager.getInstance().getImei(this.getApplicationContext(), (imei1, imei2) -> {
                    if (imei1 != null && !imei1.isEmpty()) {
                        MMCUtil.qDeviceIMEI = imei1;
                    } else if (imei2 != null && !imei2.isEmpty()) {
                        MMCUtil.qDeviceIMEI = imei2;
                    }
                });
            } catch (Exception ex) {
                Log.d("DM_DEBUG", ex.toString(), ex);
                this.androidIdToIMEI();
            }
        } else if (Build.VERSION.SDK_INT > 28) {
            this.androidIdToIMEI();
        }
    }

    private void androidIdToIMEI() {
        //IMEI获取失败，客户端设备标识符使用android_id
        String CPU_ABI = Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE + "/" + Build.ID
                + "/" + Build.VERSION.INCREMENTAL;
        final String ANDROID_ID = Settings.System.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Both int hashes are sign-extended to long, so a hash of 7 yields the half
        // 0000000000000007 and a negative hash fills the upper 32 bits with f.
        MMCUtil.qDeviceIMEI = new UUID(ANDROID_ID.hashCode(), CPU_ABI.hashCode()).toString();
    }

    /**
     * Returns the same build string that androidIdToIMEI hashes.
     */
    public static String getBuildInfo() {
        return Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE + "/" + Build.ID
                + "/" + Build.VERSION.INCREMENTAL;
    }

    private void initialize() {
        // A debug.mmc file on external storage selects the test server; otherwise the saved
        // account service URL is used.
        MMCUtil.isDebug = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/debug.mmc").exists();
        if (MMCUtil.isDebug) {
            MMCUtil.initLoginServerUrl("https://test.ledger.example/mml/");
        } else {
            MMCUtil.initLoginServerUrl(PreferenceCache.getAccountService(this));
        }

        MmcInputDialog.setBackConfirm(false);
        XPrinterHelper.getInstance().setBluetoothInputDevice();
    }

    private void login() {
        // Each call enters a new LoginListFragment built with this activity.
        enter(new LoginListFragment(this));
    }
}
