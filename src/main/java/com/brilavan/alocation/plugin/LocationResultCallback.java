/*
 * Delivers either a location fix or an error message from Geolocation.
 */
package com.brilavan.alocation.plugin;

import com.amap.api.location.AMapLocation;

public interface LocationResultCallback {
    void success(AMapLocation location);
    void error(String message);
}
