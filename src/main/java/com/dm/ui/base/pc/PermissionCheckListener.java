/*
 * Callbacks through which PermissionCheck reports a check's outcome, each carrying the caller's
 * code.
 */
package com.dm.ui.base.pc;

public interface PermissionCheckListener {

    void checkPermissionsSuccess(int code);

    void refusePermissions(int code, String... permission);

    void banPermissions(int code, String... permission);

    void checkPermissionsFailed(int code, String... permission);

}
