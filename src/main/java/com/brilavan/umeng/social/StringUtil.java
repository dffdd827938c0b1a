/*
 * Checks whether any of several strings is null or empty, for validating request parameters.
 */
package com.brilavan.umeng.social;

import android.text.TextUtils;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * 任意一个参数为 null 或空字符串时返回 true，调用方据此拒绝请求。
     */
    public static boolean isAnyEmpty(String... values) {
        // With no arguments the loop does not run and the result is false.
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }
}
