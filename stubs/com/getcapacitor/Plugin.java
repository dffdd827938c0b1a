// Stand-in for Capacitor, the host program that loads these plugins: the base class of a plugin,
// with its context, saved call and permission helpers.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Plugin {
    protected Bridge bridge;
    private PluginCall savedLastCall;

    public void load() {
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    protected String getLogTag() {
        return "Capacitor/" + getClass().getSimpleName();
    }

    public void saveCall(PluginCall call) {
        savedLastCall = call;
    }

    public PluginCall getSavedCall() {
        return savedLastCall;
    }

    CapacitorPlugin annotation() {
        return getClass().getAnnotation(CapacitorPlugin.class);
    }

    private boolean granted(String[] permissions) {
        for (String permission : permissions) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** True when every permission of every alias is granted. */
    public boolean hasRequiredPermissions() {
        for (Permission permission : annotation().permissions()) {
            if (!granted(permission.strings())) {
                return false;
            }
        }
        return true;
    }

    public PermissionState getPermissionState(String alias) {
        for (Permission permission : annotation().permissions()) {
            if (permission.alias().equals(alias) && !granted(permission.strings())) {
                return PermissionState.DENIED;
            }
        }
        // An alias that no Permission names gives GRANTED in this stub, unlike Capacitor, which
        // gives null. Any alias that is not fully granted is DENIED here, never a prompt state.
        return PermissionState.GRANTED;
    }

    /** True when the app's manifest declares every one of these permissions. */
    public boolean hasDefinedPermissions(String[] permissions) {
        try {
            String[] declared = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
            return declared != null && Arrays.asList(declared).containsAll(Arrays.asList(permissions));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected void requestAllPermissions(PluginCall call) {
        requestAllPermissions(call, null);
    }

    protected void requestAllPermissions(PluginCall call, String callbackName) {
        List<String> strings = new ArrayList<>();
        for (Permission permission : annotation().permissions()) {
            strings.addAll(Arrays.asList(permission.strings()));
        }
        bridge.requestPermissions(this, call, callbackName, strings.toArray(new String[0]),
                annotation().permissionRequestCode());
    }

    public void pluginRequestPermissions(String[] permissions, int requestCode) {
        bridge.requestPermissions(this, null, null, permissions, requestCode);
    }

    protected void onRequestPermissionsResult(PluginCall savedCall, int requestCode, String[] permissions,
            int[] grantResults) {
    }

    protected void handleOnResume() {
    }

    protected void handleOnStop() {
    }

    protected void handleOnDestroy() {
    }

    protected void handleOnActivityResult(PluginCall call, int requestCode, int resultCode, Intent data) {
    }

    protected Bundle saveInstanceState() {
        // This stub always returns an empty bundle, so Bridge stores one for every plugin.
        // Capacitor returns null when no call is saved and otherwise keeps the saved call's
        // options.
        return new Bundle();
    }
}
