/*
 * Wraps an AMap location client for one Android context and reports each fix or failure through a
 * LocationResultCallback. requestLocationUpdates first tears down any earlier client, then builds
 * a new one whose options depend on the one-shot flag, and starts it. The listener either stops
 * the client on the first report (one-shot) or keeps reporting at the set interval.
 * clearLocationUpdates and onDestroy release the current client, and the two background methods
 * switch that client into or out of background mode with a notification from buildNotification.
 */
package com.brilavan.alocation.plugin;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.getcapacitor.Logger;

public class Geolocation {
    // Notification id.
    static final int LOCATION_NOTIFICATION_ID = 2021;
    // 前台通知栏的渠道名称。
    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";
    private Context context;


    /**
     * Replaced on every requestLocationUpdates call and null until the first one, which is why the
     * background and destroy methods check it first.
     */
    private AMapLocationClient locationClient;

    private AMapLocationListener locationListener;

    // 创建通知渠道
    private NotificationManager notificationManager = null;
    /**
     * Set once the channel is registered, so later notifications from this instance on API 26+
     * reuse it without creating it again.
     */
    boolean isCreateChannel = false;

    public Geolocation(Context context) {
        this.context = context;
    }


    /**
     * Forwards unchanged to requestLocationUpdates: isClear true gives a single report, false a
     * continuous stream.
     */
    public void sendLocation(boolean enableHighAccuracy, int timeout,int interval,boolean isClear, LocationResultCallback callback){
        requestLocationUpdates( enableHighAccuracy,timeout,interval,isClear,callback);

    }
    /**
     * 请求连续的位置信息更新。
     */

    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(boolean enableHighAccuracy, int timeout,int interval,boolean isClear, LocationResultCallback callback) {
        // Clear out existing location callbacks
        clearLocationUpdates();

        // 声明定位客户端
        locationClient = new AMapLocationClient(context);
        // 声明定位客户端属性
        AMapLocationClientOption clientOption = new AMapLocationClientOption();
        // 首次GPS定位超时时间
        clientOption.setGpsFirstTimeout(timeout);

        // isClear selects a one-shot request, which uses the sign-in purpose and sets no interval.
        // Otherwise the transport purpose is used and interval is in milliseconds, so 2000 gives a
        // report about every two seconds.
        if(isClear){
            clientOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
        } else {
            // 设置定位场景
            clientOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
            // 设置定位间隔,单位毫秒
            clientOption.setInterval(interval);
        }

        // 创建一个位置回调
        locationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // For one-shot requests the client is torn down as soon as the first callback
                // arrives, before the result is checked, so it is stopped once that first success
                // or error is handled.
                if(isClear) {
                    clearLocationUpdates();
                }
                if (location != null) {
                    //errCode等于0代表定位成功，其他的为定位失败
                    if(location.getErrorCode() == 0){
                        // 获取当前位置
                        Logger.debug("onReceiveLocation:", String.format("Longitude = %f, Latitude = %f,",location.getLongitude(),location.getLatitude())  );
                        // 位置信息回调给js层面
                        callback.success(location);

                    }else {
                        // A nonzero error code gives the same message as a null location, and the
                        // code itself is not passed on. A continuous request keeps running after
                        // such an error.
                        callback.error("location unavailable");
                    }
                } else {
                    // 如果定位失败，也通知js
                    callback.error("location unavailable");
                    clearLocationUpdates();
                }

            }
        };


        // 设置定位回调监听
        locationClient.setLocationListener(locationListener);
        // 设置定位参数
        locationClient.setLocationOption(clientOption);

        //启动定位
        locationClient.stopLocation();

        locationClient.startLocation();

    }

    /**
     * 移除位置请求。
     */
    public void clearLocationUpdates() {
        // Both fields must be set, so a call made before any request does nothing. The fields keep
        // pointing at the destroyed client until the next request replaces them.
        if (locationListener != null && locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
    }

    /**
     * 后台定位时关闭通知栏
     */
    void disableBackgroundLocation(boolean removeNotification) {
        if (locationClient != null) {
            // With removeNotification true, the foreground notification shown by
            // enableBackgroundLocation is removed as well.
            locationClient.disableBackgroundLocation(removeNotification);

        }
    }

    /*
    后台定位时启用通知栏，开启服务，维持应用在后台的能力
    适用于App切后台时使用
     */
    void enableBackgroundLocation() {
        if (locationClient != null) {
            try {
                // The notification is rebuilt each time background mode starts. If the package
                // lookup in buildNotification fails, only the stack trace is printed and
                // background mode is not enabled.
                locationClient.enableBackgroundLocation(LOCATION_NOTIFICATION_ID, buildNotification());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    void onDestroy() {
        if (locationClient != null) {
            locationClient.onDestroy();

        }

    }

    /**
     * 创建通知栏通知
     * @return Notification
     */
    private Notification buildNotification() throws PackageManager.NameNotFoundException {
        Notification.Builder builder = null;
        PackageManager packageManager = context.getPackageManager();
        // Looks up this app's own package to read its icon, logo and label for the notification.
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        // Uses the application logo as the small icon, or the app icon when the manifest declares
        // no logo.
        int iconId = applicationInfo.logo != 0 ? applicationInfo.logo : applicationInfo.icon;
        String appName = applicationInfo.loadLabel(packageManager).toString();

        // Android 8.0 (API 26) and later require a channel for every notification, so one is
        // registered before the channel-aware builder is used. Older versions use the plain
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == notificationManager) {
                notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // The channel id is the package name plus a suffix, so com.example.app gives
            // com.example.app.capacitor.
            String channelId = context.getPackageName() + ".capacitor";
            if (!isCreateChannel) {
                // 创建通知渠道
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);//开启通知指示灯
                notificationChannel.setLightColor(Color.RED);//指示灯颜色
                notificationChannel.setShowBadge(true); //在桌面图标上显示角标
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }

        // 构建状态通知
        builder.setSmallIcon(iconId).setContentTitle(appName).setContentText("正在后台运行").setWhen(System.currentTimeMillis());
        return builder.build();
    }


}
