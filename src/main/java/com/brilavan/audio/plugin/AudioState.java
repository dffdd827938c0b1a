/*
 * Holds the two values of the state field sent to the web page; the class cannot be instantiated.
 */
package com.brilavan.audio.plugin;

/**
 * 录制和播放时回传给 js 的 state
 */
public final class AudioState {
    public static final String START = "START";
    public static final String STOP = "STOP";

    private AudioState() {
    }
}
