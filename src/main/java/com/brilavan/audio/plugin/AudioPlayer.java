/*
 * Records microphone audio to a file and plays audio files through one process-wide instance,
 * reporting to Callback objects. Each start method configures and starts the native recorder or
 * player. It then posts a self-repeating Runnable on the shared Handler that pushes amplitude or
 * playback position to the current callback. Stop and error paths release the native object, build
 * a final result and pass it to a completion helper that delivers it once and clears the callback.
 * Recording and playback share the Handler and the ret object, so starting one removes the other's
 * pending ticks.
 */
package com.brilavan.audio.plugin;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.text.TextUtils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;

/**
 * @Description 语音录制和播放封装类
 */
public class AudioPlayer {

    private static final String TAG = AudioPlayer.class.getSimpleName();

    /**
     * Capacitor 文件路径前缀
     */
    public static final String CAPACITOR_FILE_START = "/_capacitor_file_";

    /**
     * Period in milliseconds of playback position ticks; recording ticks use the caller's interval
     * instead.
     */
    private static final int INTERVAL_ONE_SECOND = 1000;

    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;

    private String mAudioRecordPath;

    private Callback mRecordCallback;
    private Callback mPlayCallback;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the singleton, so
     * every tick runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Reused by start and tick code: ticks add amplitude or currentPosition to this same object in
     * place, so each progress event re-sends its earlier keys, such as state START, alongside the
     * new value.
     */
    private JSObject ret = new JSObject();

    /**
     * True only between a successful recorder start and onRecordCompleted; gates both amplitude
     * reads and record progress delivery.
     */
    private boolean isPrepared;

    public static AudioPlayer getInstance() {
        return sInstance;
    }

    private AudioPlayer() {
    }

    private static AudioPlayer sInstance = new AudioPlayer();

    /**
     * Half a second added to raw millisecond values so that later integer division by 1000 rounds
     * to the nearest second instead of truncating.
     */
    private static int HALF_SECOND = 500;
    /**
     * Recordings shorter than this many milliseconds report a duration of 0.
     */
    private static int MIN_RECORD_DURATION = 1000;

    /**
     * 开始录制音频，若文件已存在，将重新录制并覆盖。
     *
     * @param filepath    音频输出文件
     * @param interval    振幅回调间隔（毫秒）
     * @param suffix      音频格式
     * @param callback    返回对象
     */
    public void startRecord(final String filepath, final int interval, final String suffix,Callback callback) {

        // Recording and playback share one handler, so any playback is released before the
        // recorder takes over the ticking callbacks. A recorder still running is released too, so
        // it doesn't keep holding the microphone.
        stopInternalPlay();
        stopInternalRecord();

        mRecordCallback = callback;
        try {
            this.mAudioRecordPath = filepath;
            mRecorder = new MediaRecorder();
            // MediaRecorder must be configured in this order: source, output format, then file and
            // encoder, then prepare and start; any call out of order throws and lands in the catch
            // block.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            String fileSuffix = ".m4a";
            // Only the exact suffix ".m4a" selects the MPEG-4 container; any other suffix gets
            // 3GPP, and both use AAC. A null suffix throws here and takes the failure path.
            if (suffix.equals(fileSuffix)) {
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            } else {
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            }
            mRecorder.setOutputFile(mAudioRecordPath);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); //设置音频编码类型
            mRecorder.prepare();
            mRecorder.start();
            // The flag is set only after start() succeeds; the amplitude loop and onRecordProgress
            // both check it, so nothing reaches the callback before the recorder runs or after
            // onRecordCompleted clears it.
            isPrepared = true;

            ret = new JSObject();
            ret.put("state", AudioState.START);
            // The START event reaches the callback before the first amplitude tick.
            onRecordProgress(ret);

            mHandler.removeCallbacksAndMessages(null);
            // The first run happens as soon as the looper gets to it, then the Runnable reposts
            // itself every interval milliseconds until isPrepared drops or stopInternalRecord
            // removes it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isPrepared) { //加上一个判断，以保证在release之后不会再次被调用
                        ret.put("amplitude", getCurrentAmplitude());
                        onRecordProgress(ret); //返回振幅
                        mHandler.postDelayed(this, interval);
                    }
                }
            });
        } catch (Exception e) {
            // Failure path: cancels ticks, releases the recorder, then reports code "-1" with the
            // exception message. The completion helper also clears the callback and the flag.
            JSObject result = new JSObject();
            result.put("code", "-1");
            result.put("message", e.getMessage());
            Logger.error(TAG, "startRecord failed", e);
            stopInternalRecord();
            onRecordCompleted(false, result);
        }
    }

    /**
     * Progress events report success and leave the callback in place, so it can fire many times.
     */
    private void onRecordProgress(JSObject obj) {
        Logger.debug(TAG, "startRecord:" + obj.toString());
        if (mRecordCallback != null && isPrepared)
            mRecordCallback.onCompletion(true, obj);
    }

    /**
     * 获取当前音频振幅
     */
    private int getCurrentAmplitude() {
        int amplitude = 0;
        if (mRecorder != null && isPrepared) {
            try {
                float max = mRecorder.getMaxAmplitude(); //0~32767 [0x0-0x7fff]
                // getMaxAmplitude reports the peak since the previous call, scaled to roughly 0 to
                // 100: 16381 gives 16381 / 32762 * 100 = 50, and 32767 gives 100.015, which rounds
                // to 100.
                amplitude = Math.round(max / 32762F * 100F);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return amplitude;
    }

    /**
     * 停止录制音频。
     */
    public void stopRecord() {
        // Ticks stop and the recorder is released before the written file is opened to measure its
        // length.
        stopInternalRecord();
        String path = getPath();
        int duration = getDuration();

        JSObject dataJSON = new JSObject();
        dataJSON.put("path", path);
        // Seconds by integer division of the padded milliseconds: raw 1500 ms becomes 2000 and
        // reports 2, raw 1400 becomes 1900 and reports 1.
        dataJSON.put("duration", duration / 1000);

        ret = new JSObject();
        ret.put("data", dataJSON);
        ret.put("state", AudioState.STOP);
        onRecordCompleted(true, ret);
    }

    /**
     * Always removes every pending Handler message, including playback ticks, even when no
     * recorder exists.
     */
    private void stopInternalRecord() {
        mHandler.removeCallbacksAndMessages(null);
        if (mRecorder == null) {
            return;
        }
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * 播放音频
     */
    public void startPlay(final String filepath, Callback callback) {
        // Playback reuses the recording path field, so getPath and getDuration afterwards refer to
        // the played file.
        mAudioRecordPath = filepath;
        mPlayCallback = callback;

        try {
            mPlayer = new MediaPlayer();
            mPlayer.reset();
            mPlayer.setDataSource(filepath);
            // Returning true marks the error handled, so MediaPlayer does not also invoke the
            // completion listener. The message carries the extra code.
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.debug("getCurrentPositiononError:" + getCurrentPosition());
                    JSObject jsObject = new JSObject();
                    jsObject.put("code", "-1");
                    jsObject.put("message", extra);
                    onPlayCompleted(false, jsObject);
                    return true;
                }
            });

            // On natural end, the player is released first so the tick loop stops, then a final
            // STOP result is sent.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopInternalPlay();

                    JSObject jsObject = new JSObject();
                    jsObject.put("state", AudioState.STOP);
                    onPlayCompleted(true, jsObject);
                }
            });
            // A synchronous prepare blocks until the data source is ready and throws on an
            // unreadable file, which takes the catch path.
            mPlayer.prepare();
            mPlayer.start();
            ret = new JSObject();
            ret.put("state", AudioState.START);

            mHandler.removeCallbacksAndMessages(null);
            // Ticks once per second while the player reports playing. After release, completion or
            // error, isPlaying is false and the loop stops reposting. Example: position 2600 ms
            // plus 500 gives 3 seconds.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isPlaying()) {
                        ret.put("currentPosition", getCurrentPosition() / 1000);
                        onPlayProgress(true, ret);
                        mHandler.postDelayed(this, INTERVAL_ONE_SECOND);
                    }
                }
            });

        } catch (Exception e) {
            Logger.error(TAG, "startPlay failed", e);
            JSObject result = new JSObject();
            result.put("code", "-1");
            result.put("message", "语音文件已损坏或不存在");
            stopInternalPlay();
            onPlayCompleted(false, result);
        }
    }

    /**
     * Unlike onPlayCompleted, keeps the callback so later ticks still arrive.
     */
    private void onPlayProgress(Boolean success, JSObject ret) {
        if (mPlayCallback != null)
            mPlayCallback.onCompletion(success, ret);
    }

    /**
     * 停止播放音频。
     */
    public void stopPlay() {
        stopInternalPlay();
        // STOP is written into the shared ret, so the final event may still carry the last tick's
        // currentPosition.
        ret.put("state", AudioState.STOP);
        onPlayCompleted(true, ret);
    }

    private void stopInternalPlay() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.release();
        mPlayer = null;
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * Delivers the final result once and then nulls the callback, so later events for this
     * playback are dropped.
     */
    private void onPlayCompleted(Boolean success, JSObject ret) {
        if (mPlayCallback != null) {
            mPlayCallback.onCompletion(success, ret);
            mPlayCallback = null;
        }
        // Releases a player that an error ended; after a stop or completion there is none left.
        stopInternalPlay();
    }

    private void onRecordCompleted(Boolean success, JSObject ret) {
        if (mRecordCallback != null) {
            mRecordCallback.onCompletion(success, ret);
            mRecordCallback = null;
        }
        // The reference is only dropped here, not released; both callers release the recorder
        // first through stopInternalRecord.
        mRecorder = null;
        isPrepared = false;
    }

    /**
     * @return 录制音频路径
     */
    public String getPath() {
        return this.mAudioRecordPath;
    }

    /**
     * @return 录制音频的时间长度，以毫秒为单位
     */
    public int getDuration() {
        // A null or empty path returns 0 without opening a player.
        if (TextUtils.isEmpty(mAudioRecordPath))
            return 0;

        int duration = 0;
        // A temporary player is opened only to read the file length, and released afterwards.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(mAudioRecordPath);
            player.prepare();
            duration = player.getDuration(); //毫秒
            // Example: 800 ms becomes 0, 1000 ms becomes 1500; if preparing throws, duration stays
            // 0.
            if (duration < MIN_RECORD_DURATION) // 录制的音频时长要大于等于1s
                duration = 0;
            else
                duration = duration + HALF_SECOND; //增加0.5s
        } catch (Exception e) {
            Logger.error(TAG, "getDuration failed", e);
        } finally {
            player.release();
        }
        return duration >= 0 ? duration : 0;
    }

    /**
     * @return 当前播放位置，单位为毫秒。
     */
    private int getCurrentPosition() {
        // Returns 0 whenever nothing is playing; a negative position also yields 0.
        int position = 0;
        if (isPlaying()) {
            try {
                position = mPlayer.getCurrentPosition();
                if (position < 0)
                    return 0;
                else
                    position = position + HALF_SECOND; //增加0.5s
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return position;
    }

    /**
     * Cancels ticks and frees both native objects, dropping the callbacks without notifying them
     * of a final state.
     */
    public void release() {
        stopInternalRecord();
        stopInternalPlay();

        mRecordCallback = null;
        mPlayCallback = null;
    }

    /**
     * 音频操作回调。
     */
    public interface Callback {
        /**
         * @param success 成功/异常
         * @param result  结果
         */
        void onCompletion(Boolean success, JSObject result);
    }
}
