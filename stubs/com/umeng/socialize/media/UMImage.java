// Stand-in for the Umeng share SDK (QQ and Sina sign-in and share services, not rebuilt): an
// image to share, by its URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public String toUrl() {
        return url;
    }
}
