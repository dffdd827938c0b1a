/*
 * Forwards login, share and lifecycle calls to the Umeng SDK through static methods. login asks
 * UMShareAPI for platform user info. share builds a ShareAction from ShareData. The other methods
 * pass activity results, saved state and release to the SDK instance for the given context. SDK
 * callbacks reach OnLoginListener or OnShareListener through wrappers, which attach ERROR_CODE or
 * CANCEL_CODE.
 */
package com.brilavan.umeng.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 友盟登录和分享的入口，每一步都交给友盟 SDK
 */
public final class UmengClient {

    /** 登录或分享失败时的错误码 */
    static final String ERROR_CODE = "-1";
    /** 用户取消时的错误码 */
    static final String CANCEL_CODE = "0";

    private UmengClient() {
    }

    public static void login(Activity activity, SHARE_MEDIA platform, UmengLogin.OnLoginListener listener) {
        UMShareAPI.get(activity).getPlatformInfo(activity, platform, new UmengLogin.LoginListenerWrapper(listener));
    }

    public static void share(Activity activity, SHARE_MEDIA platform, UmengShare.ShareData data,
            UmengShare.OnShareListener listener) {
        ShareAction action = new ShareAction(activity)
                .setPlatform(platform)
                .setCallback(new UmengShare.ShareListenerWrapper(listener))
                .withText(data.text);
        // A web page takes priority. When a url was given, the image is already the page's
        // thumbnail, so it is not attached a second time. The text is always set, even when null.
        if (data.web != null) {
            action.withMedia(data.web);
        } else if (data.image != null) {
            action.withMedia(data.image);
        }
        action.share();
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Passes the activity's result on to the SDK instance for this activity.
        UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
    }

    public static Bundle onSaveInstanceState(Context context, Bundle bundle) {
        // The SDK writes its state into the given bundle, and the same bundle is returned.
        UMShareAPI.get(context).onSaveInstanceState(bundle);
        return bundle;
    }

    public static void onDestroy(Context context) {
        UMShareAPI.get(context).release();
    }
}
