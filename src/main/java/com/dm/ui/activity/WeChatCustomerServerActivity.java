/*
 * Hosts the WeChat customer-service screen: it inflates the layout, gets the view model, asks for
 * audio and storage permissions on API 23 and above, and stores the permission outcome in the view
 * model's hasPermission flag. When destroyed, it reports RESULT_CANCELED as its result.
 */
package com.dm.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Build;
import android.os.Bundle;

import com.dm.mmc.R;
import com.dm.ui.activity.model.WeChatCustomerServerViewModel;
import com.dm.ui.base.PCActivity;

/**
 * 微信在线客服
 */
public class WeChatCustomerServerActivity extends PCActivity {
    public static int REQUEST_CODE = 240;
    private WeChatCustomerServerViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_customer_server);
        initialize();
    }

    private void initialize() {
        // The view model is scoped to this activity, so its state outlives configuration changes.
        viewModel = ViewModelProviders.of(this).get(WeChatCustomerServerViewModel.class);

        if (Build.VERSION.SDK_INT >= 23) {
            //音频、外部存储权限
            checkPermission(0, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onDestroy() {
        setResult(Activity.RESULT_CANCELED);
        super.onDestroy();
    }

    @Override
    public void checkPermissionsFailed(int code, String... permissions) {
        // The permission callbacks only write this flag; code that reads hasPermission sees false
        // until a success arrives.
        viewModel.hasPermission = false;
    }

    @Override
    public void checkPermissionsSuccess(int code) {
        viewModel.hasPermission = true;
    }
}
