// Stand-in for Capacitor, the host program that loads these plugins: loads plugins, calls their
// methods from the web page, passes each result back to it, and routes the activity's permission
// results, activity results, lifecycle and saved state to the plugins.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    // The call each plugin last save()d, by plugin name.
    private final Map<String, PluginCall> savedCalls = new HashMap<>();
    // Who asked for permissions, by request code.
    private final Map<Integer, PermissionRequest> permissionRequests = new HashMap<>();
    private int lastCallbackId;
    private Consumer<String> webView = Logger::debug;

    private static class PermissionRequest {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;

        PermissionRequest(Plugin plugin, PluginCall call, String callbackName) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
        }
    }

    public Bridge(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The web page's side: it receives every result as one JSON message. */
    public void setWebView(Consumer<String> webView) {
        this.webView = webView;
    }

    public void executeOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugin.load();
            plugins.put(plugin.annotation().name(), plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
        }
    }

    /** A call from the web page; returns its callback id. */
    public String callPluginMethod(String pluginName, String methodName, String options) throws JSONException {
        PluginCall call = new PluginCall(this, pluginName, String.valueOf(++lastCallbackId), methodName,
                new JSObject(options.isEmpty() ? "{}" : options));
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : findMethod(plugin, methodName, PluginMethod.class);
        if (method == null) {
            call.reject(pluginName + "." + methodName + " is not implemented");
        } else {
            // The plugin method runs at once on the caller's thread in this stub, unlike
            // Capacitor, which posts each plugin call to its own background handler thread.
            invoke(plugin, method, call);
        }
        return call.getCallbackId();
    }

    private static Method findMethod(Plugin plugin, String name, Class<? extends java.lang.annotation.Annotation> marker) {
        for (Class<?> c = plugin.getClass(); c != Plugin.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.setAccessible(true);
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(call + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void sendResult(PluginCall call, boolean success, JSObject data) {
        if (call.settled && !call.keepAlive) {
            // the web page has already taken this call's only result
            return;
        }
        call.settled = true;
        JSObject message = new JSObject();
        message.put("callbackId", call.getCallbackId());
        message.put("pluginId", call.pluginId);
        message.put("methodName", call.getMethodName());
        message.put("success", success);
        message.put(success ? "data" : "error", data);
        webView.accept(message.toString());
    }

    void saveCall(PluginCall call) {
        savedCalls.put(call.pluginId, call);
    }

    void releaseCall(PluginCall call) {
        savedCalls.remove(call.pluginId, call);
    }

    void requestPermissions(Plugin plugin, PluginCall call, String callbackName, String[] permissions, int requestCode) {
        permissionRequests.put(requestCode, new PermissionRequest(plugin, call, callbackName));
        activity.requestPermissions(permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequest request = permissionRequests.remove(requestCode);
        if (request == null) {
            return;
        }
        Plugin plugin = request.plugin;
        if (request.callbackName != null) {
            Method callback = findMethod(plugin, request.callbackName, PermissionCallback.class);
            if (callback == null) {
                throw new IllegalStateException("No @PermissionCallback " + request.callbackName);
            }
            invoke(plugin, callback, request.call);
            return;
        }
        PluginCall call = request.call != null ? request.call : savedCalls.get(plugin.annotation().name());
        if (call != null) {
            plugin.onRequestPermissionsResult(call, requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Plugin plugin : plugins.values()) {
            for (int code : plugin.annotation().requestCodes()) {
                if (code == requestCode) {
                    plugin.handleOnActivityResult(plugin.getSavedCall(), requestCode, resultCode, data);
                }
            }
        }
    }

    public void onResume() {
        plugins.values().forEach(Plugin::handleOnResume);
    }

    public void onStop() {
        plugins.values().forEach(Plugin::handleOnStop);
    }

    public void onDestroy() {
        plugins.values().forEach(Plugin::handleOnDestroy);
    }

    public void saveInstanceState(Bundle outState) {
        for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
            Bundle state = entry.getValue().saveInstanceState();
            if (state != null) {
                outState.putBundle(entry.getKey(), state);
            }
        }
    }
}
