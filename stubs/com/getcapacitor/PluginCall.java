// Stand-in for Capacitor, the host program that loads these plugins: one call from the web page,
// with its options, that hands each result to the bridge.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;
    boolean keepAlive;
    boolean settled;

    public PluginCall(Bridge bridge, String pluginId, String callbackId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        // A fractional number such as 2.7 comes back as 2 in this stub, while Capacitor gives the
        // default for any value that is not an Integer.
        return value instanceof Number ? (Integer) ((Number) value).intValue() : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String name) {
        JSONObject value = data.optJSONObject(name);
        try {
            return value == null ? null : new JSObject(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void setKeepAlive(Boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /** Keeps the call for later results; the plugin's permission result then comes back to it. */
    public void save() {
        setKeepAlive(true);
        bridge.saveCall(this);
    }

    public void release(Bridge bridge) {
        bridge.releaseCall(this);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        bridge.sendResult(this, true, data);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        JSObject error = new JSObject();
        error.put("message", message);
        error.put("code", code);
        bridge.sendResult(this, false, error);
    }

    @Override
    public String toString() {
        return pluginId + "." + methodName + " " + data;
    }
}
