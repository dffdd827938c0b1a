// Stand-in for the Umeng share SDK (QQ and Sina sign-in and share services, not rebuilt): the
// platforms these plugins use.
package com.umeng.socialize.bean;

/**
 * Umeng lists many more.
 */
public enum SHARE_MEDIA {
    QQ,
    QZONE,
    SINA;

    /** The platform with this name, or null. */
    public static SHARE_MEDIA convertToEmun(String name) {
        for (SHARE_MEDIA media : values()) {
            if (media.name().equals(name)) {
                return media;
            }
        }
        return null;
    }
}
