/*
 * Gates login on privacy consent and Bluetooth permissions, then settles a device identifier
 * before letting the login view model auto-login. onCreate wires the toolbar to the navigation
 * graph, sets the server URL and starts SmsService. It then runs checkPermission, first showing a
 * consent dialog if needed and finishing on refusal. The permission callbacks lead into resetIMEI
 * or androidIdToIMEI, and both can end in autoLogin, which passes the flag to the activity-scoped
 * LoginActivityViewModel. The chosen identifier lands in the shared static MMCUtil.qDeviceIMEI.
 */
package com.dm.ui.activity;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.elvator.support.app.SimpleConfirmDialog;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.smsservice.SmsService;
import com.dm.telephony.IImeiManager;
import com.dm.ui.activity.model.LoginActivityViewModel;
import com.dm.ui.base.PCActivity;
import com.dm.xprinter.XPrinterHelper;

import java.io.File;
import java.util.UUID;

public class Login3rdActivity extends PCActivity {

    /**
     * Boolean extra read in onCreate; when absent it defaults to true, so callers must pass false
     * to suppress auto-login.
     */
    public static final String INTENT_KEY_AUTO_LOGIN = "INTENT_KEY_AUTO_LOGIN";

    /**
     * Request code passed to checkPermission and compared in both callbacks, so only this request
     * drives the identifier flow.
     */
    private final int permission_ck_code = 1;
    private final String[] login_permissions = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    /**
     * Gates every call to autoLogin and is also the value forwarded to the view model.
     */
    private boolean autoLogin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_3rd);

        autoLogin = getIntent().getBooleanExtra(INTENT_KEY_AUTO_LOGIN, true);

        // ViewModelProviders scopes the model to this activity, so autoLogin later retrieves this
        // same initialized instance.
        LoginActivityViewModel vm = ViewModelProviders.of(this).get(LoginActivityViewModel.class);
        vm.initialize();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        // Must follow setContentView, because the nav host fragment is looked up inside the
        // inflated layout.
        NavController navController = Navigation.findNavController(Login3rdActivity.this, R.id.navigation_fragment);
        NavigationUI.setupWithNavController(toolbar, navController);

        // Sets the login server URL before the permission flow can trigger any login.
        initialize();

        Intent intent = new Intent(DmBTSPPApplication.getContext(), SmsService.class);
        DmBTSPPApplication.getContext().startService(intent);

        // Consent is persisted, so the dialog appears only until the user agrees once; refusing
        // closes the screen without requesting permissions.
        if (PreferenceCache.isAgreePrivacy(this.getApplicationContext())) {
            this.checkPermission();
        } else {
            this.popUserPrivacyCheckDialog(yes -> {
                if (yes) {
                    PreferenceCache.setAgreePrivacy(this.getApplicationContext(), true);
                    this.checkPermission();
                } else {
                    this.finish();
                }
            });
        }
    }

    private void checkPermission() {
        // Runtime requests apply only from API 24; older devices go straight to the identifier
        // step.
        if (Build.VERSION.SDK_INT > 23) {
            String[] need_permissions = this.getPermissionCheck().toPermissionList(login_permissions);
            // When toPermissionList yields nothing, no request is made and resetIMEI runs at once.
            if (need_permissions.length > 0) {
                this.checkPermission(permission_ck_code, need_permissions);
            } else {
                this.resetIMEI();
            }
        } else {
            this.resetIMEI();
        }
    }

    @Override
    public void checkPermissionsSuccess(int code) {
        if (code == permission_ck_code) {
            this.resetIMEI();
        }
    }

    @Override
    public void checkPermissionsFailed(int code, String... permission) {
        if (code == permission_ck_code) {
            // Denied permissions fall back to the derived identifier instead of stopping login.
            this.androidIdToIMEI();
        }
    }

    private void popUserPrivacyCheckDialog(SimpleConfirmDialog.OnSimpleDialogResult onSimpleDialogResult) {
        // Shows the HTML privacy prompt with agree and disagree buttons; the callback receives
        // which one was chosen.
        SimpleConfirmDialog dialog = new SimpleConfirmDialog(this, onSimpleDialogResult);
        dialog.setHtml(true);
        dialog.setContent("<html><body>云记账于2023年2月1号更新了<a href='http://www.ledger.example/view/privacy.html'>《隐私政策》</a>" +
                "请您详细阅读，理解后同意该隐私政策后才能继续使用云记账。" +
                "您是否同意云记账<a href='http://www.ledger.example/view/privacy.html'>《隐私政策》</a>？</body></html>");
        dialog.setSubmitString("同意");
        dialog.setCancelString("不同意");
        dialog.show();
    }

    private void resetIMEI() {
        // The IMEI service is used only on API 28 when checkDmPhoneExist reports it; the callback
        // prefers the first non-empty IMEI and leaves the value untouched if both are empty.
        // Auto-login fires as soon as getImei returns, without waiting on the callback here.
        if (IImeiManager.checkDmPhoneExist(this.getApplicationContext()) && Build.VERSION.SDK_INT == 28) {
            try {
                IImeiManager.getInstance().getImei(this.getApplicationContext(), (imei1, imei2) -> {
                    if (imei1 != null && !imei1.isEmpty()) {
                        MMCUtil.qDeviceIMEI = imei1;
                    } else if (imei2 != null && !imei2.isEmpty()) {
                        MMCUtil.qDeviceIMEI = imei2;
                    }
                });
                if (autoLogin) {
                    autoLogin();
                }
            } catch (Exception ex) {
                // Any failure from the IMEI service is logged and replaced by the derived
                // identifier, which also performs the auto-login.
                Log.d("DM_DEBUG", ex.toString(), ex);
                this.androidIdToIMEI();
            }
        } else if (Build.VERSION.SDK_INT > 28) {
            // Above API 28 the derived identifier is always used; below 28, or on 28 without the
            // service, the existing value is kept and only auto-login runs.
            this.androidIdToIMEI();
        } else if (autoLogin) {
            autoLogin();
        }
    }

    private void androidIdToIMEI() {
        String CPU_ABI = Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE + "/" + Build.ID
                + "/" + Build.VERSION.INCREMENTAL;
        final String ANDROID_ID = Settings.System.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Each int hash is sign-extended to long, so a hash of 7 gives the half 0000000000000007,
        // while a negative hash fills the upper 32 bits with f.
        MMCUtil.qDeviceIMEI = new UUID(ANDROID_ID.hashCode(), CPU_ABI.hashCode()).toString();
        if (autoLogin) {
            autoLogin();
        }
    }

    private void autoLogin() {
        LoginActivityViewModel vm = ViewModelProviders.of(this).get(LoginActivityViewModel.class);
        // Setting this flag on the shared view model is what lets it start logging in.
        vm.setAutoLogin(autoLogin);
    }

    /**
     * Same slash-joined string that androidIdToIMEI hashes, in the order
     * brand/product/device/id/incremental.
     */
    public static String getBuildInfo() {
        return Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE + "/" + Build.ID
                + "/" + Build.VERSION.INCREMENTAL;
    }

    private void initialize() {
        // A debug.mmc file at the external-storage root turns on debug mode and points login at
        // the test server; otherwise the account service URL saved in preferences is used.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/debug.mmc";
        MMCUtil.isDebug = new File(path).exists();
        if (MMCUtil.isDebug) {
            MMCUtil.initLoginServerUrl("https://test.ledger.example/mml/");
        } else {
            MMCUtil.initLoginServerUrl(PreferenceCache.getAccountService(this));
        }
        MmcInputDialog.setBackConfirm(false);
        XPrinterHelper.getInstance().setBluetoothInputDevice();
    }
}
