/*
 * Wraps the two AppOpsManager calls marked for Android M, letting PermissionChecker map a
 * permission to its app op and note that op for a package.
 */
package com.ta.permission;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
class AppOpsHelper {
    public static int notePermissionOp(Context context, String op, String proxiedPackageName) {
        AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
        return appOpsManager.noteProxyOp(op, proxiedPackageName);
    }

    public static String toAppOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }
}
