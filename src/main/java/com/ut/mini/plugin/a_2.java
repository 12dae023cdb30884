package com.ut.mini.plugin;

/**
 * A plugin: the event types it takes, and the handler PluginManager calls for each.
 */
public interface a_2 {
    int[] a();

    void a(int eventType, Object data);
}
