package com.brilavan.example;

import android.os.Bundle;

import com.brilavan.alocation.plugin.GeolocationPlugin;
import com.brilavan.audio.plugin.AudioPlugin;
import com.brilavan.qq.plugin.QQPlugin;
import com.brilavan.sina.plugin.SinaPlugin;
import com.getcapacitor.BridgeActivity;

/** The app's main activity: loads the four plugins, as a Capacitor app does. */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each registered plugin answers lines of the form Plugin.method JSON, such as
        // "Geolocation.watchPosition {}".
        registerPlugin(GeolocationPlugin.class);
        registerPlugin(AudioPlugin.class);
        registerPlugin(QQPlugin.class);
        registerPlugin(SinaPlugin.class);
    }
}
