// Stand-in for the plugin runtime: the activity that hosts the web page's plugins. It registers
// plugin classes by their @CapacitorPlugin name, routes each call to the @PluginMethod of that
// name, and passes activity results to the plugin that started the activity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Plugin> resultPlugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.attach(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load plugin " + pluginClass.getName(), e);
            }
        }
    }

    /** Sends a call from the web page to a plugin method; its answers go to the listener. */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject data, PluginCall.Listener listener) {
        // Capacitor's BridgeActivity has no such method; there, calls come from the web view
        // through its Bridge.
        PluginCall call = new PluginCall(methodName, data, listener);
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : findMethod(plugin, methodName);
        if (method == null) {
            call.reject("Method " + pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED", null);
            return call;
        }
        try {
            // The plugin method runs at once on the caller's thread, whereas Capacitor queues
            // plugin methods on its own background thread.
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            call.reject(String.valueOf(cause.getMessage()), null, cause instanceof Exception ? (Exception) cause : null);
        } catch (IllegalAccessException e) {
            call.reject(e.getMessage(), null, e);
        }
        return call;
    }

    private static Method findMethod(Plugin plugin, String methodName) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                return method;
            }
        }
        return null;
    }

    void startActivityForResult(Plugin plugin, Intent intent, int requestCode) {
        resultPlugins.put(requestCode, plugin);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Plugin plugin = resultPlugins.remove(requestCode);
        if (plugin != null) {
            plugin.handleOnActivityResult(requestCode, resultCode, data);
        }
    }
}
