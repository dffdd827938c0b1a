// Stand-in for the Umeng share SDK (QQ and Sina sign-in and share services, not rebuilt): each
// platform's app id, key, redirect URL and file provider.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.Map;

public class PlatformConfig {
    private static final Map<SHARE_MEDIA, APPIDPlatform> configs = new EnumMap<>(SHARE_MEDIA.class);

    public static class APPIDPlatform {
        String appId;
        String appkey;
        String redirectUrl;
        String fileProvider;

        APPIDPlatform(String appId, String appkey, String redirectUrl) {
            this.appId = appId;
            this.appkey = appkey;
            this.redirectUrl = redirectUrl;
        }

        public String getAppid() {
            return appId;
        }

        public String getAppSecret() {
            return appkey;
        }
    }

    /** QQ and QZONE share one configuration. */
    public static void setQQZone(String appId, String appKey) {
        APPIDPlatform qq = new APPIDPlatform(appId, appKey, null);
        configs.put(SHARE_MEDIA.QQ, qq);
        configs.put(SHARE_MEDIA.QZONE, qq);
    }

    public static void setQQFileProvider(String authority) {
        configs.get(SHARE_MEDIA.QQ).fileProvider = authority;
    }

    public static void setSinaWeibo(String appId, String appKey, String redirectUrl) {
        configs.put(SHARE_MEDIA.SINA, new APPIDPlatform(appId, appKey, redirectUrl));
    }

    public static void setSinaFileProvider(String authority) {
        configs.get(SHARE_MEDIA.SINA).fileProvider = authority;
    }

    public static APPIDPlatform getPlatform(SHARE_MEDIA media) {
        return configs.get(media);
    }
}
