/*
 * Exposes the AudioPlayer singleton to the web layer as the Capacitor plugin "Audio". startRecord
 * and startPlay keep their calls alive and check the "audio" permission alias. If it is missing,
 * they request it and resume in the matching permission callback. They then start AudioPlayer with
 * a lambda that resolves the kept call for each progress or final event and rejects it on failure.
 * Kept calls are stored by callback id, so the stop methods, given that id as "id", can release
 * them from the bridge.
 */
package com.brilavan.audio.plugin;

import android.Manifest;
import android.text.TextUtils;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(
        name = "Audio",
        permissions = {
                @Permission(
                        alias = "audio",
                        strings = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                )
        }
)

public class AudioPlugin extends Plugin {

    // Default amplitude tick period in milliseconds when the caller passes no interval.
    private final int DEFAULT_INTERVAL = 500;

    // Maps a callback id to its kept-alive start call; entries are removed only by stopRecord or
    // stopPlay with a matching id.
    private Map<String, PluginCall> audioCalls = new HashMap<>(16);

    @Override
    public void load() {

    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void startRecord(PluginCall call) {
        // Keep-alive lets the same call be resolved repeatedly for START, each tick and STOP,
        // instead of ending at the first resolve.
        call.setKeepAlive(true);
        if (getPermissionState("audio") != PermissionState.GRANTED) {
            // The string names the PermissionCallback method that resumes this call once the user
            // answers; both permissions of the alias are requested.
            requestAllPermissions(call, "startRecordingPermission");
        } else {
            startRecording(call);
        }
    }

    @PermissionCallback
    private void startRecordingPermission(PluginCall call) {
        if (getPermissionState("audio") == PermissionState.GRANTED) {
            startRecording(call);
        } else {
            call.reject("Audio permission was denied");
        }
    }

    private void startRecording(PluginCall call) {
        int interval = call.getInt("interval", DEFAULT_INTERVAL); //默认0.5s返回振幅
        String suffix = call.getString("format", ".m4a");

        try {
            // 创建音频录制文件
            File audioFile = AudioUtils.createAudioFile(getActivity(), suffix);
            String filename = audioFile.getAbsolutePath();

            AudioPlayer.getInstance().startRecord(filename, interval, suffix, (success, result) -> {
                if (success) {
                    call.resolve(result);
                } else {
                    // Failure results carry "message" and "code", which become the rejection's
                    // message and code.
                    call.reject(result.optString("message"), result.optString("code"));
                }
            });
            audioCalls.put(call.getCallbackId(), call);
        } catch (IOException e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void stopRecord(PluginCall call) {
        // "id" is the callback id of the earlier startRecord call. A missing or unknown id still
        // stops recording; it only skips releasing the stored call.
        String callbackId = call.getString("id");
        if (callbackId != null) {
            PluginCall audioCall = audioCalls.remove(callbackId);
            if (audioCall != null) {
                audioCall.release(bridge);
            }
        }
        AudioPlayer.getInstance().stopRecord();
        call.resolve();
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void startPlay(PluginCall call) {
        call.setKeepAlive(true);
        if (getPermissionState("audio") != PermissionState.GRANTED) {
            requestAllPermissions(call, "startPlayingPermission");
        } else {
            startPlaying(call);
        }
    }

    @PermissionCallback
    private void startPlayingPermission(PluginCall call) {
        if (getPermissionState("audio") == PermissionState.GRANTED) {
            startPlaying(call);
        } else {
            call.reject("Audio permission was denied");
        }
    }

    private void startPlaying(PluginCall call) {
        String filepath = call.getString("path");
        if (TextUtils.isEmpty(filepath)) {
            call.reject("filepath 不能为null");
            return;
        }
        //停止正在播放的语音
        if (AudioPlayer.getInstance().isPlaying())
            AudioPlayer.getInstance().stopPlay();

        AudioPlayer.getInstance().startPlay(filepath, (success, result) -> {
            if (success) {
                call.resolve(result);
            } else {
                call.reject(result.optString("message"), result.optString("code"));
            }
        });
        audioCalls.put(call.getCallbackId(), call);
    }

    @PluginMethod
    public void stopPlay(PluginCall call) {
        // Unlike stopRecord, this requires an id; without one, the call is rejected and playback
        // keeps running.
        String callbackId = call.getString("id");
        if (callbackId != null) {
            PluginCall audioCall = audioCalls.remove(callbackId);
            if (audioCall != null) {
                audioCall.release(bridge);
            }
            AudioPlayer.getInstance().stopPlay();
            call.resolve();
        } else {
            call.reject("callbackId 不存在");
        }
    }

    @PluginMethod
    public void release(PluginCall call) {
        AudioPlayer.getInstance().release();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Frees the native recorder and player before the base class finishes tearing down the
        // plugin.
        AudioPlayer.getInstance().release();
        super.handleOnDestroy();
    }
}
