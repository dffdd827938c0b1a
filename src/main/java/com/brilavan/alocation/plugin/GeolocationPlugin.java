/*
 * Exposes one-shot and continuous location to JavaScript through Capacitor, using two Geolocation
 * helpers. getCurrentPosition and watchPosition check permissions first and request them when
 * missing. onRequestPermissionsResult then picks the saved call by method name and goes on to
 * getPosition or startWatch unless a location permission was denied. Watch calls are saved in
 * watchingCalls by callback id, and one shared client sends each fix or error to all of them;
 * clearWatch removes them and stops the client once none remain. While any watch is active, the
 * lifecycle hooks move the shared client into background mode on stop and out of it on resume.
 */
package com.brilavan.alocation.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;

import com.amap.api.location.AMapLocation;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(
        name = "Geolocation",
        permissions = {
                @Permission(
                        strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
                        alias = "location"
                ),
        },
        permissionRequestCode = GeolocationPlugin.GEOLOCATION_REQUEST_PERMISSIONS
)
public class GeolocationPlugin extends Plugin {
    // The same request code is given to the annotation and to pluginRequestPermissions for the
    // watch permission request.
    public static final int GEOLOCATION_REQUEST_PERMISSIONS = 60001;

    //android 10（Q版本下的后台定位权限）
    private  static String BACKGROUND_LOCATION_PERMISSION = "android.permission.ACCESS_BACKGROUND_LOCATION";

    private Geolocation implementation;

    // One-shot requests get their own client, so they don't replace the client that serves the
    // watches.
    private Geolocation positionImplementation;

    // Keyed by callback id, so a second watch with the same id replaces the first. Calls stay
    // saved until clearWatch releases them.
    private Map<String, PluginCall> watchingCalls = new HashMap<>();

    // 是否开启后台定位
    private boolean isEnableLocInBackground = false;

    // 默认定位间隔（毫秒）
    private int DEFAULT_INTERVAL = 2000;

    // 默认定位超时间隔（毫秒）
    private int DEFAULT_TIMEOUT = 20000;

    //是否需要检查后台定位权限
    private boolean needCheckBackLocation = false;


    // 所需权限数组（Android9，API28版本及以下）
    private String[] needPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };


    // Runs once when the plugin loads and creates both helpers. Only on Android 10 with a target
    // SDK above 28 does it add the background location permission to the list that watchPosition
    // requests; on every other version the four-entry list stays.
    @Override
    public void load() {
        implementation = new Geolocation(getContext());
        positionImplementation = new Geolocation(getContext());

        // 如果targetSdkVersion < 29,即使机型是Android 10 依然检查不到后台定位权限
        // 当前手机版本为10及target版本在28以上才添加后台定位权限；Android 11起与前台定位权限一起申请的后台定位权限会被拒绝
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && getContext().getApplicationInfo().targetSdkVersion > 28) {
            //Android 10下的数组
                Logger.debug("我是AndroidQ");
                needPermissions = new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        BACKGROUND_LOCATION_PERMISSION
                };

        }
    }

    /**
     * 单次获取定位
     */
    @PluginMethod
    public void getCurrentPosition(PluginCall call) {

        // One-shot requests check the permissions declared in the annotation (coarse and fine
        // location), not needPermissions.
        if (!hasRequiredPermissions()) {
            // 没有权限进行申请
            requestAllPermissions(call);
        } else {
            // 获取定位
            getPosition(call);
        }
    }

    // Reads the options with their defaults (no high accuracy, 20000 ms first-fix timeout, 2000 ms
    // interval) and asks the one-shot helper, so the first report resolves or rejects the call.
    private void getPosition(PluginCall call) {

        boolean enableHighAccuracy = call.getBoolean("enableHighAccuracy", false);

        int timeout = call.getInt("timeout", DEFAULT_TIMEOUT);

        int interval = call.getInt("interval",DEFAULT_INTERVAL);

        positionImplementation.sendLocation(enableHighAccuracy, timeout,interval,true,new LocationResultCallback() {
            @Override
            public void success(AMapLocation location) {
                call.resolve(getJSObjectForLocation(location));
            }

            @Override
            public void error(String message) {
                call.reject(message);
            }
        });
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void watchPosition(PluginCall call) {
        // The call is saved before the permission check, so it survives until
        // onRequestPermissionsResult and can keep receiving repeated results afterwards.
        call.save();

        //  没有权限需提交申请
        if (!hasDefinedPermissions(needPermissions)) {

            // AndroidManifest中将targetVersion设置为28及以上，但机型是Android 10时会造成检查不到后台定位权限
             pluginRequestPermissions(needPermissions, GEOLOCATION_REQUEST_PERMISSIONS);
        }
        // 有权限可直接获取定位
        else {
            startWatch(call);
        }
    }

    @SuppressLint("MissingPermission")
    private void startWatch(PluginCall call) {
        // 开启后台服务
        isEnableLocInBackground = true;
        boolean enableHighAccuracy = call.getBoolean("enableHighAccuracy", false);
        int timeout = call.getInt("timeout", DEFAULT_TIMEOUT);

        int interval = call.getInt("interval",DEFAULT_INTERVAL);
        // With isClear false the client keeps reporting at the interval. Each report resolves
        // every saved watch call, and any error rejects all of them.
        implementation.requestLocationUpdates(
                enableHighAccuracy,
                timeout,
                interval,
                false,
                new LocationResultCallback() {
                    @Override
                    public void success(AMapLocation location) {
                        for (PluginCall watchingCall : watchingCalls.values()) {
                            watchingCall.resolve(getJSObjectForLocation(location));
                        }
                    }
                    @Override
                    public void error(String message) {
                        for (PluginCall watchingCall : watchingCalls.values()) {
                            watchingCall.reject(message);
                        }
                    }
                }
        );
        // Each startWatch replaces the shared client with one for the newest options; the client
        // reports to every watch kept here.
        watchingCalls.put(call.getCallbackId(), call);
    }

    /**
     * 清除定位监听
     * @param call 回调
     */
    @PluginMethod
    public void clearWatch(PluginCall call) {
        // Must match the callback id under which startWatch stored the watch.
        String callbackId = call.getString("id");
        if (callbackId != null) {
            PluginCall removed = watchingCalls.remove(callbackId);
            // An unknown id removes nothing but is still resolved, and it still stops the client
            // if the map happens to be empty.
            if (removed != null) {
                removed.release(bridge);
            }
            // The client is shared, so it and background mode are stopped only after the last watch
            // is removed.
            if (watchingCalls.size() == 0) {
                isEnableLocInBackground = false;
                implementation.clearLocationUpdates();
            }
            call.resolve();
        } else {
            call.reject("Watch call id must be provided");
        }
    }

    @Override
     protected void onRequestPermissionsResult(
            PluginCall savedCall,
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // The saved call's method name decides how to resume after the permission dialog; calls to
        // any other method are ignored here.
        if (savedCall.getMethodName().equals("getCurrentPosition")) {
            if (!handleDenied(savedCall,permissions,grantResults)) {
                getPosition(savedCall);
            }
        }
        else if (savedCall.getMethodName().equals("watchPosition")) {
            // Only a location denial rejects the watch; storage and background location may be
            // denied without asking on recent Android.
            if (!handleDenied(savedCall, permissions, grantResults)) {
                startWatch(savedCall);
            }

        }
    }


    /**
     * Check to see if any location permission in the given list was denied
     */
    private boolean handleDenied(PluginCall savedCall, String[] permissions, int[] grantResults) {

        // An empty result array, for example after a cancelled dialog, counts as denied.
        boolean locPermissionsDenied = grantResults.length == 0;
        // Walks permissions and grantResults in parallel, and only coarse or fine location denials
        // count. For example, [COARSE, FINE, WRITE_EXTERNAL_STORAGE] with [granted, denied,
        // denied] stops at index 1 and rejects, while a storage denial alone would return false.
        for (int i = 0; i < grantResults.length; i++) {
            boolean location = permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                    || permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION);
            if (location && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                locPermissionsDenied = true;
                break;
            }
        }

        // Returns true after rejecting, so callers skip resuming; false means the caller carries
        // on.
        if (locPermissionsDenied) {
            savedCall.reject("Location permission was denied");
            return true;
        }

        return false;
    }

    /**
     * Returns the JSObject for use in the success callback to JS.
     * @param location The AMap location for the current phone's location
     * @return JSObject with a coords key that is an object that mimics the W3C Coordinates interface
     */
    private JSObject getJSObjectForLocation(AMapLocation location) {
        JSObject ret = new JSObject();
        JSObject coords = new JSObject();
        ret.put("coords", coords);
        // The timestamp sits at the top level next to coords, and coords holds the position,
        // address and motion fields read from the AMap location.
        ret.put("timestamp", location.getTime());
        coords.put("longitude", location.getLongitude());
        coords.put("latitude", location.getLatitude());
        coords.put("address", location.getAddress());
        coords.put("country", location.getCountry());
        coords.put("province", location.getProvince());

        coords.put("city", location.getCity());
        coords.put("district", location.getDistrict());
        coords.put("poiName", location.getPoiName());
        coords.put("cityCode", location.getCityCode());
        coords.put("adCode", location.getAdCode());

        coords.put("accuracy", location.getAccuracy());
        coords.put("altitude", location.getAltitude());
        coords.put("speed", location.getSpeed());
        coords.put("bearing", location.getBearing());


        return ret;
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();

        // Only while a watch is active: coming back to the foreground turns off background mode
        // and removes its notification.
        if (isEnableLocInBackground) {
            // 关闭通知
            implementation.disableBackgroundLocation(true);
        }
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();

        // Leaving the foreground with an active watch starts background mode, which shows the
        // notification built by Geolocation.
        if (isEnableLocInBackground) {
            // 开启后台服务
            implementation.enableBackgroundLocation();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // 销毁定位客户端
        implementation.onDestroy();
        // Each helper holds its own client, so both are destroyed before the plugin's own
        // teardown.
        positionImplementation.onDestroy();

        super.handleOnDestroy();
    }

}
