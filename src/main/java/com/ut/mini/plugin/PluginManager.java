/*
 * Dispatches integer event types to Plugin objects, either on the caller's thread or on a
 * dedicated HandlerThread. A single eagerly created instance registers itself for app status
 * callbacks, and two of those callbacks become events 2 and 8 through dispatchEvent. dispatchEvent
 * is synchronized and creates the worker thread on first use. For each plugin listing the event,
 * it either calls onEvent directly or wraps plugin, type and data in a PluginMessage sent to the
 * worker. On both paths, data that is a PluginResultProcessor is checked with accept and replaced
 * by transform for each plugin.
 */
package com.ut.mini.plugin;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 插件管理类：将事件分发给插件，由插件同步处理或在异步线程中处理。
 */
public class PluginManager implements com.ut.mini.core.appstatus.AppStatusCallbacks {
    
    private static PluginManager instance = new PluginManager();
    
    /**
     * Created lazily in initHandler; only dispatchEvent calls it, and that method is synchronized,
     * so at most one worker thread is started.
     */
    private HandlerThread handlerThread = null;
    
    private Handler handler = null;
    
    /**
     * Plugins in this list get all their events on the caller's thread; others get only event 1
     * there and the rest through the worker.
     */
    private List<Plugin> syncPlugins = new LinkedList<Plugin>();
    
    private List<String> pluginNames = new ArrayList<String>();
    
    private void initHandler() {
        handlerThread = new HandlerThread("UT-PLUGIN-ASYNC");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            // Runs on the worker thread; what 1 carries a PluginMessage, and any other what is
            // ignored.
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        Object obj = message.obj;
                        if (obj instanceof PluginMessage) {
                            PluginMessage pluginMessage = (PluginMessage) obj;
                            Plugin plugin = pluginMessage.getPlugin();
                            int et = pluginMessage.getEventType();
                            Object data = pluginMessage.getData();
                            if (plugin != null) {
                                try {
                                    Object transformedData = data;
                                    if (data instanceof PluginResultProcessor) {
                                        PluginResultProcessor p = (PluginResultProcessor) data;
                                        if(p.accept(plugin)){
                                            transformedData = p.transform(plugin);
                                        }else{
                                            // This break leaves the switch, so a plugin whose
                                            // processor declines is not called.
                                            break;
                                        }
                                    }
                                    plugin.onEvent(et, transformedData);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }
    
    /**
     * 插件列表
     */
    private List<Plugin> plugins = new LinkedList<Plugin>();
    
    /**
     * 默认的插件列表
     */
    private List<String> defaultPlugins = new ArrayList<String>() {
        {
            add("com.ut.mini.perf.UTPerfPlugin");
        }
    };
    
    private PluginManager() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            com.ut.mini.core.appstatus.AppStatusRegistrar.registerAppStatusCallbacks(this);
        }
    }
    
    /**
     * 分发事件
     * 
     * @param eventType 事件ID
     * @param data 事件数据
     * @return 是否有插件处理了该事件
     */
    public synchronized boolean dispatchEvent(int eventType, Object data) {
        if (handler == null) {
            initHandler();
        }
        boolean processed = false;
        if (plugins.size() > 0) {
            for (Plugin plugin : plugins) {
                int events[] = plugin.getEventTypes();
                if (events != null && containsEventType(eventType, events)) {
                    // 非事件1且插件不在同步列表中时，交给异步线程处理
                    if (eventType != 1 && (syncPlugins == null || !syncPlugins.contains(plugin))) {
                        PluginMessage message = new PluginMessage();
                        message.setEventType(eventType);
                        message.setData(data);
                        message.setPlugin(plugin);
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = message;
                        handler.sendMessage(msg);
                    } else {
                        try {
                            if(data instanceof PluginResultProcessor){
                                PluginResultProcessor p = (PluginResultProcessor) data;
                                if(p.accept(plugin)){                                    
                                    plugin.onEvent(eventType, p.transform(plugin));
                                }
                            }else{
                                plugin.onEvent(eventType, data);
                            }

                        } catch (Throwable e) {
                            e.printStackTrace();
                            // A synchronous plugin that throws is skipped without counting toward
                            // the result; a queued one counts once the message is sent, whatever
                            // happens on the worker.
                            continue;
                        }
                    }
                    // Also reached when a processor declined the plugin on the synchronous path,
                    // so such a plugin still makes the result true.
                    processed = true;
                }
            }
        }
        return processed;
    }
    
    /**
     * eventType是否在supportEvents中，如果存在，则返回true
     * 
     * @param eventType 事件ID
     * @param supportEvents 插件支持的事件
     * @return 是否包含
     */
    private boolean containsEventType(int eventType, int[] supportEvents) {
        // Scans the whole array without stopping at the first match; for example 8 against {2, 8}
        // returns true, and a null array returns false.
        boolean isContain = false;
        if (supportEvents != null) {
            for (int event : supportEvents) {
                if (event == eventType) {
                    isContain = true;
                }
            }
        }
        return isContain;
    }
    
    /**
     * Carries one plugin's delivery from the dispatching thread to the worker in Message.obj.
     */
    private static class PluginMessage {
        private int eventType = 0;
        
        private Object data = null;
        
        private Plugin plugin = null;
        
        public int getEventType() {
            return eventType;
        }
        
        public void setEventType(int eventType) {
            this.eventType = eventType;
        }
        
        public void setPlugin(Plugin plugin) {
            this.plugin = plugin;
        }
        
        public void setData(Object data) {
            this.data = data;
        }
        
        public Object getData() {
            return data;
        }
        
        public Plugin getPlugin() {
            return plugin;
        }
    }
    
    @Override
    public void a(Activity activity, Bundle bundle) {
        
    }
    
    /**
     * Sends event 2 with null data; the (Activity, Bundle) and (Activity) overloads do nothing.
     */
    @Override
    public void a() {
        dispatchEvent(2, null);
    }
    
    @Override
    public void b(Activity activity, Bundle bundle) {
        
    }
    
    @Override
    public void b() {
        // Sends event 8 with null data through the same dispatch.
        dispatchEvent(8, null);
    }
    
    @Override
    public void a(Activity activity) {
        
    }
    
    @Override
    public void b(Activity activity) {
    }
    
    @Override
    public void c(Activity activity) {
        
    }
    
}
