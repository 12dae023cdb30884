/*
 * Reports whether the app holds storage or phone-state permission, turning any thrown error into
 * false. On Android M and later with a target SDK of M or higher, only the runtime grant counts.
 * Otherwise it goes through PermissionChecker, which also needs the app op to be allowed.
 */
package com.ta.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtil {
    public static boolean hasStoragePermission(Context context) {
        try {
            return hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        } catch (Throwable throwable) {
            return false;
        }
    }

    private static boolean hasPermission(Context context, String permission) {
        if (context == null)
            return false;

        int targetSdkVersion = com.ta.common.util.AppUtils.getTargetSdkVersion(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
            } else {
                // Apps targeting below M are granted at install time, so a user's revocation shows
                // only in the app op. Any nonzero result counts as denied.
                if (PermissionChecker.checkAppPermission(context, permission) != 0)
                    return false;
            }
        } else {
            if (PermissionChecker.checkAppPermission(context, permission) != 0)
                return false;
        }

        return true;
    }

    public static boolean hasPhoneStatePermission(Context context) {
        try {
            return hasPermission(context, "android.permission.READ_PHONE_STATE");
        } catch (Throwable throwable) {
            return false;
        }
    }
}
