// Stand-in for the AMap location SDK (not served by any registry): the device's own
// LocationManager does the locating, and background mode posts the notification that the SDK's
// foreground service shows.
package com.amap.api.location;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean fixed;
    private int notificationId;

    private final LocationListener gpsListener = this::deliver;

    private final Runnable firstFixTimeout = () -> {
        if (!fixed) {
            report(new AMapLocation(new Location(LocationManager.GPS_PROVIDER),
                    AMapLocation.ERROR_CODE_FAILURE_LOCATION));
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    @SuppressLint("MissingPermission")
    public void startLocation() {
        fixed = false;
        // Only the GPS provider is asked here. The AMap SDK also locates by network.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0f, gpsListener,
                Looper.getMainLooper());
        handler.postDelayed(firstFixTimeout, option.gpsFirstTimeout);
    }

    public void stopLocation() {
        handler.removeCallbacks(firstFixTimeout);
        locationManager.removeUpdates(gpsListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(Location fix) {
        fixed = true;
        report(AMapLocation.fromFix(context, fix));
    }

    private void report(AMapLocation location) {
        if (option.purpose == AMapLocationClientOption.AMapLocationPurpose.SignIn) {
            stopLocation();
        }
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    public void enableBackgroundLocation(int notificationId, Notification notification) {
        this.notificationId = notificationId;
        notificationManager().notify(notificationId, notification);
    }

    public void disableBackgroundLocation(boolean removeNotification) {
        if (removeNotification) {
            notificationManager().cancel(notificationId);
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
