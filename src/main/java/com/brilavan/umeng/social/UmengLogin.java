/*
 * Defines the login outcome listener and an adapter from the SDK's UMAuthListener. A completed
 * authorization becomes onSucceed with the user data map, an error becomes onError with code "-1",
 * and a cancel becomes onCancel with code "0". The start event is ignored, and the int action
 * argument is dropped.
 */
package com.brilavan.umeng.social;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * 第三方登录回调
 */
public final class UmengLogin {

    private UmengLogin() {
    }

    /**
     * Receives one callback for each outcome the SDK reports through LoginListenerWrapper.
     */
    public interface OnLoginListener {
        /**
         * @param map 平台返回的用户信息
         */
        void onSucceed(SHARE_MEDIA platform, Map<String, String> map);

        /**
         * @param code 拒绝调用时使用的错误码
         */
        void onError(SHARE_MEDIA platform, Throwable throwable, String code);

        void onCancel(SHARE_MEDIA platform, String code);
    }

    /**
     * 把 SDK 的授权回调转给 OnLoginListener
     */
    static final class LoginListenerWrapper implements UMAuthListener {
        private final OnLoginListener listener;

        LoginListenerWrapper(OnLoginListener listener) {
            this.listener = listener;
        }

        /**
         * The start of authorization is not passed on.
         */
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            listener.onSucceed(platform, data);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            listener.onError(platform, t, UmengClient.ERROR_CODE);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            listener.onCancel(platform, UmengClient.CANCEL_CODE);
        }
    }
}
