/*
 * Declares seven callbacks: a, b and c, overloaded by taking an Activity and Bundle, an Activity,
 * or nothing.
 */
package com.ut.mini.core.appstatus;

import android.app.Activity;
import android.os.Bundle;

/**
 * App status callbacks, registered with AppStatusRegistrar.
 */
public interface AppStatusCallbacks {
    void a(Activity activity, Bundle bundle);

    void a();

    void b(Activity activity, Bundle bundle);

    void b();

    void a(Activity activity);

    void b(Activity activity);

    void c(Activity activity);
}
