/*
 * Event data that dispatch checks per plugin with accept, passing transform's result as the data.
 */
package com.ut.mini.plugin;

public abstract class PluginResultProcessor {
    
    public boolean accept(Plugin plugin){
        return true;
    }
    
    public Object transform(Plugin plugin){
        return this.value;
    }
    
    private Object value;
}
