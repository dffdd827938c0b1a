// Stand-in for the AMap location SDK (not served by any registry): how a client locates.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationPurpose {
        /** One fix, then the client stops. */
        SignIn,
        /** A fix every interval. */
        Transport
    }

    long gpsFirstTimeout = 30000;
    long interval = 2000;
    AMapLocationPurpose purpose;

    public AMapLocationClientOption setGpsFirstTimeout(long timeout) {
        gpsFirstTimeout = timeout;
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public AMapLocationClientOption setLocationPurpose(AMapLocationPurpose purpose) {
        this.purpose = purpose;
        return this;
    }
}
