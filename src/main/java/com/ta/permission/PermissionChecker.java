package com.ta.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

final class PermissionChecker {
    public static int checkAppPermission(Context context, String permission) {
        int pid = Process.myPid();
        int uid = Process.myUid();
        String packageName = context.getPackageName();
        return checkPermissionWithOp(context, permission, pid, uid, packageName);
    }

    // Returns 0 when granted, -1 when the permission is denied, -2 when the app op is denied.
    public static int checkPermissionWithOp(Context context, String permission, int pid, int uid, String packageName) {
        // The app op is consulted only after the runtime grant passes.
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return -1;
        } else {
            String op = AppOpsHelper.toAppOp(permission);
            if (op == null) {
                return 0;
            } else {
                // Without a package name, the first package sharing the uid is used. A uid with no
                // packages counts as denied.
                if (packageName == null) {
                    String[] packages = context.getPackageManager().getPackagesForUid(uid);
                    if (packages == null) {
                        return -1;
                    }

                    if (packages.length <= 0) {
                        return -1;
                    }

                    packageName = packages[0];
                }

                // Any app-op mode other than allowed is reported as -2.
                return AppOpsHelper.notePermissionOp(context, op, packageName) != AppOpsManager.MODE_ALLOWED ? -2 : 0;
            }
        }
    }
}
