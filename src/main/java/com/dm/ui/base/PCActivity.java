package com.dm.ui.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dm.ui.base.pc.PermissionCheck;
import com.dm.ui.base.pc.PermissionCheckListener;

/**
 * Base AppCompat activity that owns a PermissionCheck and routes its permission results to it,
 * like PCListActivity and PCFragment.
 */
public class PCActivity extends AppCompatActivity implements PermissionCheckListener {

    private PermissionCheck permissionCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionCheck = PermissionCheck.newInstance(this, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the checker's fixed request code goes to handleResult; other codes go to the
        // superclass.
        if (requestCode == PermissionCheck.PERMISSION_REQUEST_CODE) {
            permissionCheck.handleResult(permissions);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void checkPermission(int code, String... permissions) {
        permissionCheck.checkPermissions(code, permissions);
    }

    public PermissionCheck getPermissionCheck() {
        return permissionCheck;
    }

    @Override
    public void checkPermissionsSuccess(int code) {
    }

    @Override
    public void refusePermissions(int code, String... permissions) {
    }

    @Override
    public void banPermissions(int code, String... permissions) {
    }

    @Override
    public void checkPermissionsFailed(int code, String... permissions) {
    }
}
