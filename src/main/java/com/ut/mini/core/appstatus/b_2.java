package com.ut.mini.core.appstatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered app status callbacks.
 */
public class b_2 {
    private static final List<a_2> callbacks = new ArrayList<>();

    public static synchronized void a(a_2 callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }
}
