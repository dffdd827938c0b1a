/*
 * Exposes Sina Weibo login and sharing to the Capacitor web layer by forwarding each request to
 * UmengClient and settling the JavaScript call from Umeng's callbacks. Each public method first
 * runs init to set credentials, including a redirect URL read from the app manifest's meta-data.
 * It then stores the call with saveCall and starts the Umeng action on the main thread. The
 * listeners share the single saved-call slot: they resolve or reject the call and then clear it,
 * so one pending request is held at a time. Activity results, saved state and destruction are
 * passed on to UmengClient.
 */
package com.brilavan.sina.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brilavan.umeng.social.StringUtil;
import com.brilavan.umeng.social.UmengClient;
import com.brilavan.umeng.social.UmengLogin;
import com.brilavan.umeng.social.UmengShare;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * Declares the storage permissions as publicStorage and lists the login and share request codes,
 * so that Capacitor delivers matching activity results to handleOnActivityResult.
 */
@CapacitorPlugin(
    name = "Sina",
    permissionRequestCode = SinaPlugin.SINA_REQUEST_ALL_PERMISSIONS,
    permissions = @Permission(
        alias = "publicStorage",
        strings = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }
    ),
    requestCodes = { SinaPlugin.SINA_REQUEST_CODE_LOGIN, SinaPlugin.SINA_REQUEST_CODE_SHARE }
)
public class SinaPlugin extends Plugin {

    // These values are referenced only by the annotation above and are not compared anywhere in
    // this class.
    static final int SINA_REQUEST_CODE_LOGIN = 32973;
    static final int SINA_REQUEST_CODE_SHARE = 10001;
    static final int SINA_REQUEST_ALL_PERMISSIONS = 10005;

    // The login listener is created once. The share listener below is rebuilt on every share.
    private UmengLogin.OnLoginListener mOnLoginListener;
    private UmengShare.OnShareListener mOnShareListener;

    @Override
    public void load() {
        // Registers Sina with three blank values at load. init fills in the id, key and redirect
        // URL while the id or secret is still empty.
        PlatformConfig.setSinaWeibo("", "", "");
    }

    // Reads the application-level meta-data Bundle from the manifest. It returns null when the
    // package cannot be found, and it can also return null when the app declares no meta-data.
    private static Bundle getMetaData(Context context) {
        try {
            return context
                .getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failure is only logged, and the method falls through to return null.
            Logger.debug(e.toString());
        }
        return null;
    }

    private String getStringValueInMetaData(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // A missing Bundle and a missing key both give null. For example, with no SINA_REDIRECTURL
        // entry the redirect URL passed to setSinaWeibo is null.
        if (metaData == null || !metaData.containsKey(key)) {
            return null;
        } else {
            // getString returns a value only when the stored entry is a string. A non-string entry
            // under the key is not converted.
            return metaData.getString(key);
        }
    }

    private void setOnLoginListener() {
        if (mOnLoginListener == null) {
            mOnLoginListener = new UmengLogin.OnLoginListener() {
                @Override
                public void onSucceed(SHARE_MEDIA platform, Map<String, String> map) {
                    Logger.debug(getLogTag(), "SINA.onSuccess");

                    // Settles the call saved when Umeng reports back. If nothing is stored, the
                    // outcome is only logged.
                    PluginCall savedCall = getSavedCall();
                    if (savedCall == null) {
                        Logger.debug(getLogTag(), "No stored plugin call for permissions request result");
                        return;
                    }
                    JSObject ret = new JSObject();
                    // Each key and value pair from Umeng becomes a string field of the resolved
                    // object.
                    for (String key : map.keySet()) {
                        ret.put(key, map.get(key));
                    }

                    savedCall.resolve(ret);
                    // Clearing the slot makes a second callback for the same request stop at the
                    // null check.
                    saveCall(null);
                }

                @Override
                public void onError(SHARE_MEDIA platform, Throwable throwable, String code) {
                    Logger.debug(getLogTag(), "SINA.onError" + throwable.getMessage());

                    PluginCall savedCall = getSavedCall();
                    if (savedCall == null) {
                        Logger.debug(getLogTag(), "No stored plugin call for permissions request result");
                        return;
                    }

                    // Umeng's error code is passed through as the rejection code.
                    savedCall.reject(throwable.getMessage(), code);
                    saveCall(null);
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, String code) {
                    Logger.debug(getLogTag(), "SINA.onCancel");

                    PluginCall savedCall = getSavedCall();
                    if (savedCall == null) {
                        Logger.debug(getLogTag(), "No stored plugin call for permissions request result");
                        return;
                    }
                    // A cancelled login rejects with the fixed text onCancel.
                    savedCall.reject("onCancel", code);
                    saveCall(null);
                }
            };
        }
    }

    private void setOnShareListener() {
        // Has no null guard, so each share replaces the previous listener object. Earlier
        // listeners still settle only the current saved call.
        mOnShareListener = new UmengShare.OnShareListener() {
            @Override
            public void onSucceed(SHARE_MEDIA platform) {
                Logger.debug(getLogTag(), "SINA.onSucceedshare");
                PluginCall savedCall = getSavedCall();
                if (savedCall == null) {
                    Logger.debug(getLogTag(), "No stored plugin call for permissions request result");
                    return;
                }

                savedCall.resolve();
                saveCall(null);
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable throwable, String code) {
                Logger.debug(getLogTag(), "SINA.onErrorshare" + throwable.getMessage());
                PluginCall savedCall = getSavedCall();

                if (savedCall == null) {
                    Logger.debug(getLogTag(), "No stored plugin call for permissions request result");
                    return;
                }

                savedCall.reject(throwable.getMessage(), code);
                saveCall(null);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform, String code) {
                Logger.debug(getLogTag(), "SINA.onCancelshare");
                PluginCall savedCall = getSavedCall();

                if (savedCall == null) {
                    Logger.debug(getLogTag(), "No stored plugin call for permissions request result");
                    return;
                }

                // A cancelled share rejects with the platform name, SINA, as its message.
                savedCall.reject(platform.toString(), code);
                saveCall(null);
            }
        };
    }

    // Configures Sina only while the app id or secret is still empty. After the first setup, the
    // call's credentials are no longer consulted.
    // Returns false when it has rejected the call.
    private boolean init(PluginCall call) {
        Logger.debug(getLogTag(), "init()" + call.toString());
        // init reconfigures when either the id or the secret is empty. Once both are set, a call's
        // appId and appKey are no longer read.
        if (
            PlatformConfig.getPlatform(SHARE_MEDIA.SINA).getAppid().isEmpty() ||
            PlatformConfig.getPlatform(SHARE_MEDIA.SINA).getAppSecret().isEmpty()
        ) {
            String appId = call.getString("appId");
            String appKey = call.getString("appKey");
            if (StringUtil.isAnyEmpty(appId, appKey)) {
                call.reject("SINA appId or SINA appKey 不能为空");
                return false;
            }

            // The redirect URL comes from the manifest, not from the call's arguments.
            PlatformConfig.setSinaWeibo(appId, appKey, getStringValueInMetaData(getContext(), "SINA_REDIRECTURL"));
            // The file provider authority is the package name plus .fileprovider, for example
            // com.example.app.fileprovider.
            PlatformConfig.setSinaFileProvider(getContext().getPackageName() + ".fileprovider");
        }
        return true;
    }

    @PluginMethod
    public void login(PluginCall call) {
        Logger.debug(getLogTag(), "login()" + call.toString());

        if (!init(call)) {
            return;
        }

        // The call is saved before the main-thread hop so the login listener can settle it.
        saveCall(call);
        bridge.executeOnMainThread(this::login);
    }

    private void login() {
        setOnLoginListener();
        UmengClient.login(getActivity(), SHARE_MEDIA.SINA, mOnLoginListener);
    }

    @PluginMethod
    public void share(PluginCall call) {
        Logger.debug(getLogTag(), "PluginMethod share()" + call.toString());

        if (!init(call)) {
            return;
        }

        // If platform is missing it becomes an empty string and is rejected below.
        String platform = call.getString("platform", "");
        JSObject shareData = call.getObject("shareData");
        // Only the exact name SINA is accepted. Credentials from init may already be set even if
        // the share is rejected here.
        if (!platform.equals(SHARE_MEDIA.SINA.toString())) {
            call.reject("platform 必须 为 SINA ");
            return;
        }

        if (shareData == null) {
            call.reject("shareData 不能为空");
            return;
        }
        // The call is saved only once both checks pass, so a rejected share leaves any pending
        // call in place.
        saveCall(call);

        bridge.executeOnMainThread(() -> {
            // A fresh listener is created right before the share starts, on the same main-thread
            // task.
            setOnShareListener();
            share(platform, shareData);
        });
    }

    private void share(String platform, JSObject shareData) {
        UmengShare.ShareData data = new UmengShare.ShareData(getContext());
        data.setShareData(shareData);
        // convertToEmun receives only SINA, the name validated above.
        UmengClient.share(getActivity(), SHARE_MEDIA.convertToEmun(platform), data, mOnShareListener);
    }

    @Override
    protected void handleOnActivityResult(PluginCall call, int requestCode, int resultCode, Intent data) {
        // UmengClient receives the result before Capacitor's own handling runs. This is the
        // reverse of the order in the QQ plugin.
        UmengClient.onActivityResult(getActivity(), requestCode, resultCode, data);
        super.handleOnActivityResult(call, requestCode, resultCode, data);
    }

    @Override
    protected Bundle saveInstanceState() {
        // UmengClient receives the Bundle that Capacitor would save and returns the Bundle that is
        // kept.
        return UmengClient.onSaveInstanceState(getContext(), super.saveInstanceState());
    }

    @Override
    protected void handleOnDestroy() {
        // UmengClient is released before the base class teardown.
        UmengClient.onDestroy(getContext());
        super.handleOnDestroy();
    }
}
