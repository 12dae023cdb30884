/*
 * Reads the targetSdkVersion that the app's ApplicationInfo reports.
 */
package com.ta.common.util;

import android.content.Context;

public class AppUtils {
    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }
}
