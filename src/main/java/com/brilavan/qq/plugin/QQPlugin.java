/*
 * Exposes QQ login and QQ or QZone sharing to the Capacitor web layer by forwarding each request
 * to UmengClient and settling the JavaScript call from Umeng's callbacks. Each public method first
 * runs init to check input and set credentials, then stores the call with saveCall, then moves to
 * the main thread. On the main thread it creates the listener and starts the Umeng action. The
 * listeners read the single saved-call slot, resolve or reject it, and then clear it. Only one
 * login or share is awaited at a time, and a newer request replaces the pending one. Activity
 * results, saved state and destruction are passed on to UmengClient.
 */
package com.brilavan.qq.plugin;

import android.Manifest;
import android.content.Intent;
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
 * Declares the storage permissions under the alias publicStorage and lists the two request codes,
 * so that Capacitor hands activity results with those codes to handleOnActivityResult.
 */
@CapacitorPlugin(
    name = "QQ",
    permissionRequestCode = QQPlugin.QQ_REQUEST_ALL_PERMISSIONS,
    permissions = @Permission(
        alias = "publicStorage",
        strings = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }
    ),
    requestCodes = { QQPlugin.QQ_REQUEST_CODE_LOGIN, QQPlugin.QQ_REQUEST_CODE_SHARE }
)
public class QQPlugin extends Plugin {

    // These values are referenced only by the annotation above. Nothing else in this class reads
    // them.
    static final int QQ_REQUEST_CODE_LOGIN = 11101;
    static final int QQ_REQUEST_CODE_SHARE = 10103;
    static final int QQ_REQUEST_ALL_PERMISSIONS = 10004;

    // Created lazily on the main thread and reused by every later login. The listener holds no
    // per-call data because it looks up the saved call when a callback arrives.
    private UmengLogin.OnLoginListener mOnLoginListener;
    private UmengShare.OnShareListener mOnShareListener;

    @Override
    public void load() {
        // Registers QQ with blank credentials when the plugin loads. init replaces them with the
        // call's appId and appKey while either one is still empty.
        PlatformConfig.setQQZone("", "");
    }

    private void setOnLoginListener() {

        if (mOnLoginListener == null) {

            mOnLoginListener = new UmengLogin.OnLoginListener() {

                @Override
                public void onSucceed(SHARE_MEDIA platform, Map<String, String> map) {
                    Logger.debug(getLogTag(), "QQ.onSuccess");

                    // Settles whichever call is saved at the moment the callback fires. If the
                    // slot is empty because the call was already settled, the result is only
                    // logged.
                    PluginCall savedCall = getSavedCall();
                    if (savedCall == null) {
                        Logger.debug(getLogTag(), "No stored plugin call for permissions request result");
                        return;
                    }
                    JSObject ret = new JSObject();
                    // Copies every entry of Umeng's result map into the response as a string
                    // field. For example, a map holding uid=123 resolves the call with {uid:
                    // "123"}.
                    for (String key : map.keySet()) {
                        ret.put(key, map.get(key));
                    }

                    savedCall.resolve(ret);
                    // Clearing the slot makes any later duplicate callback stop at the null check,
                    // so the same call is never settled twice.
                    saveCall(null);
                }

                @Override
                public void onError(SHARE_MEDIA platform, Throwable throwable, String code) {
                    Logger.debug(getLogTag(), "QQ.onError" + throwable.getMessage());

                    PluginCall savedCall = getSavedCall();
                    if (savedCall == null) {
                        Logger.debug(getLogTag(), "No stored plugin call for permissions request result");
                        return;
                    }

                    // Umeng's error code becomes the rejection code, and the throwable's message
                    // becomes the rejection text.
                    savedCall.reject(throwable.getMessage(), code);
                    saveCall(null);
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, String code) {
                    Logger.debug(getLogTag(), "QQ.onCancel");

                    PluginCall savedCall = getSavedCall();
                    if (savedCall == null) {
                        Logger.debug(getLogTag(), "No stored plugin call for permissions request result");
                        return;
                    }
                    // A cancelled login rejects with the fixed message onCancel. It does not
                    // resolve.
                    savedCall.reject("onCancel", code);
                    saveCall(null);
                }
            };
        }
    }

    private void setOnShareListener() {
        // Built only once, the same way as the login listener, and shared by all later shares.
        if (mOnShareListener == null) {
            mOnShareListener = new UmengShare.OnShareListener() {
                @Override
                public void onSucceed(SHARE_MEDIA platform) {
                    Logger.debug(getLogTag(), "QQ.onSucceedshare");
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
                    Logger.debug(getLogTag(), "QQ.onErrorshare" + throwable.getMessage());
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
                    Logger.debug(getLogTag(), "QQ.onCancelshare");
                    PluginCall savedCall = getSavedCall();

                    if (savedCall == null) {
                        Logger.debug(getLogTag(), "No stored plugin call for permissions request result");
                        return;
                    }

                    // A cancelled share rejects with the platform's name as the message, such as
                    // QZONE. This differs from a cancelled login, which uses onCancel.
                    savedCall.reject(platform.toString(), code);
                    saveCall(null);
                }
            };
        }
    }

    // Configures QQ only while the platform's app id or secret is still empty. After the first
    // successful setup, later appId/appKey arguments are ignored.
    // Returns false when it has rejected the call.
    private boolean init(PluginCall call) {
        Logger.debug(getLogTag(), "init()" + call.toString());
        if (
            PlatformConfig.getPlatform(SHARE_MEDIA.QQ).getAppid().isEmpty() ||
            PlatformConfig.getPlatform(SHARE_MEDIA.QQ).getAppSecret().isEmpty()
        ) {
            String appId = call.getString("appId");
            String appKey = call.getString("appKey");
            if (StringUtil.isAnyEmpty(appId, appKey)) {
                call.reject("QQ appId or QQ appKey 不能为空");
                return false;
            }

            PlatformConfig.setQQZone(appId, appKey);
            // Builds the file provider authority from the package name. For example,
            // com.example.app becomes com.example.app.fileprovider.
            PlatformConfig.setQQFileProvider(getContext().getPackageName() + ".fileprovider");
        }
        return true;
    }

    @PluginMethod
    public void login(PluginCall call) {
        Logger.debug(getLogTag(), "login()" + call.toString());
        if (!init(call)) {
            return;
        }

        // The call must be saved before the main-thread hop so the listener can find it when Umeng
        // reports back.
        saveCall(call);
        // Starts the Umeng login through the private no-argument overload, which runs on the main
        // thread.
        bridge.executeOnMainThread(this::login);
    }

    private void login() {
        setOnLoginListener();
        UmengClient.login(getActivity(), SHARE_MEDIA.QQ, mOnLoginListener);
    }

    @PluginMethod
    public void share(PluginCall call) {
        Logger.debug(getLogTag(), "PluginMethod share()" + call.toString());
        if (!init(call)) {
            return;
        }

        // If platform is missing it defaults to an empty string, which then fails the check below.
        String platform = call.getString("platform", "");
        JSObject shareData = call.getObject("shareData");
        // The value must equal the SHARE_MEDIA name exactly, so only QQ or QZONE pass. init has
        // already run, so credentials can be set even when this check rejects the share.
        if (!platform.equals(SHARE_MEDIA.QQ.toString()) && !platform.equals(SHARE_MEDIA.QZONE.toString())) {
            call.reject("platform 必须 为 QQ 或者 QZONE ");
            return;
        }

        if (shareData == null) {
            call.reject("shareData 不能为空");
            return;
        }

        // The call is saved only after both validations pass. A rejected share therefore never
        // takes over the slot held by a pending call.
        saveCall(call);

        bridge.executeOnMainThread(() -> {
            setOnShareListener();
            share(platform, shareData);
        });
    }

    private void share(String platform, JSObject shareData) {
        UmengShare.ShareData data = new UmengShare.ShareData(getContext());
        data.setShareData(shareData);
        // convertToEmun receives only the two names validated above.
        UmengClient.share(getActivity(), SHARE_MEDIA.convertToEmun(platform), data, mOnShareListener);
    }

    @Override
    protected void handleOnActivityResult(PluginCall call, int requestCode, int resultCode, Intent data) {
        // Capacitor's own handling runs first. The same request code, result code and intent are
        // then passed unchanged to UmengClient.
        super.handleOnActivityResult(call, requestCode, resultCode, data);
        UmengClient.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    protected Bundle saveInstanceState() {
        // UmengClient receives the Bundle that Capacitor would save and returns the Bundle that is
        // actually kept.
        return UmengClient.onSaveInstanceState(getContext(), super.saveInstanceState());
    }

    @Override
    protected void handleOnDestroy() {
        // UmengClient is released before the base class finishes its own teardown.
        UmengClient.onDestroy(getContext());
        super.handleOnDestroy();
    }
}
