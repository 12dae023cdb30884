/*
 * Holds a process-wide list of AppStatusCallbacks. Registration is synchronized on the class and
 * ignores null and repeated objects.
 */
package com.ut.mini.core.appstatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered app status callbacks.
 */
public class AppStatusRegistrar {
    private static final List<AppStatusCallbacks> callbacks = new ArrayList<>();

    public static synchronized void registerAppStatusCallbacks(AppStatusCallbacks callback) {
        // contains() uses equals, so an object already in the list is not added twice.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }
}
