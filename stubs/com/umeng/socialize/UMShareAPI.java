// Stand-in for the Umeng share SDK (QQ and Sina sign-in and share services, not rebuilt): login
// and share start the platform app for a result, and the app's answer, handed back through
// onActivityResult, completes (RESULT_OK), cancels (RESULT_CANCELED) or fails (an "error" extra).
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    static final int QQ_LOGIN = 11101;
    static final int QQ_SHARE = 10103;
    static final int SINA_LOGIN = 32973;
    static final int SINA_SHARE = 10001;

    private static UMShareAPI instance;

    // What each started request waits for, by request code.
    private final Map<Integer, Pending> pending = new HashMap<>();

    private static class Pending {
        final SHARE_MEDIA platform;
        final UMAuthListener auth;
        final UMShareListener share;

        Pending(SHARE_MEDIA platform, UMAuthListener auth, UMShareListener share) {
            this.platform = platform;
            this.auth = auth;
            this.share = share;
        }
    }

    public static UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        int code = platform == SHARE_MEDIA.SINA ? SINA_LOGIN : QQ_LOGIN;
        start(activity, platform, code, new Intent("com.umeng.socialize.AUTH"), new Pending(platform, listener, null));
    }

    void share(Activity activity, SHARE_MEDIA platform, Intent content, UMShareListener listener) {
        int code = platform == SHARE_MEDIA.SINA ? SINA_SHARE : QQ_SHARE;
        start(activity, platform, code, content, new Pending(platform, null, listener));
    }

    private void start(Activity activity, SHARE_MEDIA platform, int code, Intent intent, Pending request) {
        PlatformConfig.APPIDPlatform config = PlatformConfig.getPlatform(platform);
        intent.setPackage(platform == SHARE_MEDIA.SINA ? "com.sina.weibo" : "com.tencent.mobileqq")
                .putExtra("platform", platform.toString())
                .putExtra("app_id", config.appId)
                .putExtra("app_key", config.appkey)
                .putExtra("redirect_url", config.redirectUrl)
                .putExtra("file_provider", config.fileProvider);
        pending.put(code, request);
        if (request.auth != null) {
            request.auth.onStart(platform);
        } else {
            request.share.onStart(platform);
        }
        activity.startActivityForResult(intent, code);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Pending request = pending.remove(requestCode);
        if (request == null) {
            return;
        }
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) {
            if (request.auth != null) {
                request.auth.onError(request.platform, UMAuthListener.ACTION_GET_PROFILE, new Throwable(error));
            } else {
                request.share.onError(request.platform, new Throwable(error));
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (request.auth != null) {
                Map<String, String> user = new HashMap<>();
                Bundle extras = data == null ? null : data.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        if (extras.get(key) instanceof String) {
                            user.put(key, extras.getString(key));
                        }
                    }
                }
                request.auth.onComplete(request.platform, UMAuthListener.ACTION_GET_PROFILE, user);
            } else {
                request.share.onResult(request.platform);
            }
        } else if (request.auth != null) {
            request.auth.onCancel(request.platform, UMAuthListener.ACTION_GET_PROFILE);
        } else {
            request.share.onCancel(request.platform);
        }
    }

    /** The platforms' state lives in their own apps: nothing to keep. */
    public void onSaveInstanceState(Bundle outState) {
    }

    /** Drops the requests still waiting for an answer. */
    public void release() {
        pending.clear();
    }
}
