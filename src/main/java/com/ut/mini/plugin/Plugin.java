/*
 * The event data arrives as Object, so each handler must cast it itself.
 */
package com.ut.mini.plugin;

/**
 * A plugin: the event types it takes, and the handler PluginManager calls for each.
 */
public interface Plugin {
    int[] getEventTypes();

    void onEvent(int eventType, Object data);
}
