/*
 * Holds share content read from a JSObject, together with an adapter from the SDK's
 * UMShareListener to OnShareListener. setShareData fills ShareData's package-private fields, and
 * UmengClient.share reads them to choose a web, image or text share. The adapter maps a result to
 * onSucceed, an error to onError with code "-1" and a cancel to onCancel with code "0"; the start
 * event is ignored.
 */
package com.brilavan.umeng.social;

import android.content.Context;
import android.text.TextUtils;

import com.getcapacitor.JSObject;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * 第三方分享的内容和回调
 */
public final class UmengShare {

    private UmengShare() {
    }

    public interface OnShareListener {
        void onSucceed(SHARE_MEDIA platform);

        /**
         * @param code 拒绝调用时使用的错误码
         */
        void onError(SHARE_MEDIA platform, Throwable throwable, String code);

        void onCancel(SHARE_MEDIA platform, String code);
    }

    /**
     * 分享内容：有 url 时分享网页（title、text 作标题和描述，image 作缩略图），否则分享文字和图片
     */
    public static final class ShareData {
        /**
         * Used only to build UMImage.
         */
        private final Context context;
        String text;
        UMWeb web;
        UMImage image;

        public ShareData(Context context) {
            this.context = context;
        }

        public void setShareData(JSObject shareData) {
            // A missing key gives null through the fallback.
            text = shareData.optString("text", null);
            String url = shareData.optString("url", null);
            String imageUrl = shareData.optString("image", null);
            // Empty strings count as absent: an empty image gives no UMImage, and an empty url
            // gives no web.
            image = TextUtils.isEmpty(imageUrl) ? null : new UMImage(context, imageUrl);
            if (!TextUtils.isEmpty(url)) {
                web = new UMWeb(url);
                // For {"url":"u","title":"T","text":"Hi","image":"p"}, web gets title T,
                // description Hi and the image as its thumbnail. Without an image the thumbnail is
                // null.
                web.setTitle(shareData.optString("title", null));
                web.setDescription(text);
                web.setThumb(image);
            }
        }
    }

    /**
     * 把 SDK 的分享回调转给 OnShareListener
     */
    static final class ShareListenerWrapper implements UMShareListener {
        private final OnShareListener listener;

        ShareListenerWrapper(OnShareListener listener) {
            this.listener = listener;
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            listener.onSucceed(platform);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            listener.onError(platform, t, UmengClient.ERROR_CODE);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            listener.onCancel(platform, UmengClient.CANCEL_CODE);
        }
    }
}
