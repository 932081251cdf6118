/*
 * Checks Android runtime permissions for an activity and reports the outcome through a
 * PermissionCheckListener. checkPermissions remembers the caller's code, then either reports
 * success at once or requests the missing permissions under a fixed request code. The owner's
 * onRequestPermissionsResult must then pass the permissions to handleResult. handleResult re-reads
 * the current grant state and sorts the still-missing permissions by whether a rationale should be
 * shown.
 */
package com.dm.ui.base.pc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionCheck {

    private final Activity context;

    private PermissionCheckListener listener;

    /**
     * Holds one pending code, -1 before the first check. A second check before the first result
     * arrives overwrites it, so both results are reported with the later code.
     */
    private int check_code = -1;

    public static final int PERMISSION_REQUEST_CODE = 7;

    private PermissionCheck(Activity context) {
        this.context = context;
    }

    public static PermissionCheck newInstance(Activity context,
                                              PermissionCheckListener listener) {
        PermissionCheck permissionCheck;
        // The lock covers only the constructor. Each call still returns a separate instance with
        // its own listener.
        synchronized (PermissionCheck.class) {
            permissionCheck = new PermissionCheck(context);
        }
        permissionCheck.listener = listener;
        return permissionCheck;
    }

    public void checkPermissions(int code, String... permission) {
        check_code = code;
        // Despite its name, this keeps only the permissions not yet granted, because
        // checkPermission returns true for denial.
        String[] missing = toPermissionList(permission);
        if (missing.length == 0) {
            listener.checkPermissionsSuccess(check_code);
        } else {
            // Activity.requestPermissions exists from API 23. The result arrives with this fixed
            // code in the listener's onRequestPermissionsResult: a fragment listener asks through
            // the fragment, since its host activity would keep the result to itself.
            if (listener instanceof Fragment) {
                ((Fragment) listener).requestPermissions(missing, PERMISSION_REQUEST_CODE);
            } else {
                context.requestPermissions(missing, PERMISSION_REQUEST_CODE);
            }
        }
    }

    public void handleResult(String[] permission) {
        if (listener == null) {
            return;
        }
        // grantResults is not used. The grant state is queried again for each permission in the
        // result.
        String[] missing = toPermissionList(permission);
        if (missing.length == 0) {
            listener.checkPermissionsSuccess(check_code);
        } else {
            // Refused means still denied with a rationale suggested. Banned means still denied
            // with no rationale, as after "don't ask again". For example, a request for CAMERA and
            // LOCATION where only CAMERA is denied, with a rationale, gives missing=[CAMERA],
            // refuse=[CAMERA], ban=[]. All three callbacks fire, even with empty arrays.
            String[] refuse = toRefusePermissionList(permission);
            String[] ban = toBanPermissionList(permission);
            listener.refusePermissions(check_code, refuse);
            listener.banPermissions(check_code, ban);
            listener.checkPermissionsFailed(check_code, missing);
        }
    }

    public String[] toPermissionList(String... permission) {
        List<String> list = new ArrayList<>();
        for (String p : permission) {
            if (checkPermission(p)) {
                list.add(p);
            }
        }
        return list.toArray(new String[0]);
    }

    public String[] toRefusePermissionList(String... permission) {
        List<String> list = new ArrayList<>();
        for (String p : permission) {
            if (checkPermission(p) && shouldShowRequestPermissionRationale(p)) {
                list.add(p);
            }
        }
        return list.toArray(new String[0]);
    }

    public String[] toBanPermissionList(String... permission) {
        List<String> list = new ArrayList<>();
        for (String p : permission) {
            if (checkPermission(p) && !shouldShowRequestPermissionRationale(p)) {
                list.add(p);
            }
        }
        return list.toArray(new String[0]);
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        return context.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Returns true when the permission is NOT granted. The list filters above depend on this
     * inverted sense.
     */
    public boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only if every permission is granted. An empty argument list yields true.
     */
    public static boolean checkPermissionsEnable(Context context, String... permission) {
        for (String p : permission) {
            if (!checkPermissionEnable(context, p)) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkPermissionEnable(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

}
