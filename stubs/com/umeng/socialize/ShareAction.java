// Stand-in for the Umeng share SDK (QQ and Sina sign-in and share services, not rebuilt): shares
// text, a web page or an image by starting the platform app with the content.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private final Intent content = new Intent("com.umeng.socialize.SHARE");
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction withText(String text) {
        content.putExtra("text", text);
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        content.putExtra("url", web.toUrl())
                .putExtra("title", web.getTitle())
                .putExtra("description", web.getDescription());
        if (web.getThumbImage() != null) {
            content.putExtra("image", web.getThumbImage().toUrl());
        }
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        content.putExtra("image", image.toUrl());
        return this;
    }

    public void share() {
        UMShareAPI.get(activity).share(activity, platform, content, listener);
    }
}
