/*
 * Fragment base that runs runtime-permission checks through a PermissionCheck tied to its host
 * activity, with the fragment itself as listener. The checker is created in onAttach, so
 * checkPermission and getPermissionCheck find it null before the fragment is attached. Results
 * that carry the checker's request code go to handleResult. That method then calls the listener
 * methods, which are empty here so subclasses can override them.
 */
package com.dm.ui.base;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.dm.ui.base.pc.PermissionCheck;
import com.dm.ui.base.pc.PermissionCheckListener;

public class PCFragment extends Fragment implements PermissionCheckListener {

    private PermissionCheck permissionCheck;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new checker is built on every attach. The host activity is the context it queries for
        // grant state and rationale.
        permissionCheck = PermissionCheck.newInstance(getActivity(), this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every request made through PermissionCheck uses PERMISSION_REQUEST_CODE, whatever
        // code the caller passed; that caller code is kept inside the checker instead.
        if (requestCode == PermissionCheck.PERMISSION_REQUEST_CODE) {
            permissionCheck.handleResult(permissions);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The code is stored in the checker and passed back through whichever callback reports the
     * outcome.
     */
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
