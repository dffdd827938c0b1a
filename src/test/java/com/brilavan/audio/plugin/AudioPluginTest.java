/*
 * Tests the Audio plugin by playing session lines. Recording sends START updates with an
 * amplitude, then a STOP with the file's path and duration. Starting again releases the previous
 * recorder, and a permission denial rejects. Playback reports its position each second and then
 * STOP. Bad paths reject, stopPlay needs an id, and release ends both recording and playback.
 * "media N" sets the duration in milliseconds that every player reports.
 */
package com.brilavan.audio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;

import com.brilavan.example.CallsFixture;
import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AudioPluginTest extends CallsFixture {

    private void grantAudio() {
        shadowOf(page.activity().getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Collects data.key from each result of the call, in order; a key that is absent adds Java
     * null.
     */
    private List<Object> values(String callbackId, String key) {
        List<Object> values = new ArrayList<>();
        for (JSObject result : results(callbackId)) {
            values.add(result.optJSONObject("data").opt(key));
        }
        return values;
    }

    @Test
    public void recordReportsAmplitudeThenThePathAndDurationOfTheFile() throws Exception {
        grantAudio();
        run("Audio.startRecord {\"interval\":500}", "wait 1200");
        List<JSObject> updates = results("1");
        // With an interval of 500, four START updates have arrived within 1200 ms, and the last
        // one carries an amplitude.
        assertEquals(updates.toString(), 4, updates.size());
        assertEquals(AudioState.START, updates.get(3).getJSONObject("data").getString("state"));
        assertTrue(updates.get(3).getJSONObject("data").has("amplitude"));

        // Stop is call 2. The 2600 ms file then produces a fifth result on call 1, with duration
        // 3.
        run("media 2600", "Audio.stopRecord {\"id\":\"1\"}", "wait 2000");
        List<JSObject> all = results("1");
        assertEquals(5, all.size());
        JSONObject stopped = all.get(4).getJSONObject("data");
        assertEquals(AudioState.STOP, stopped.getString("state"));
        File file = new File(stopped.getJSONObject("data").getString("path"));
        assertTrue(file.getName().endsWith(".m4a"));
        // The file lies in the app's files directory, where AudioUtils creates it, with the suffix
        // ".m4a".
        assertEquals(page.activity().getFilesDir(), file.getParentFile());
        assertTrue(file.exists());
        assertEquals(3, stopped.getJSONObject("data").getInt("duration"));
        resolved("2");
    }

    private MediaRecorder recorder() throws Exception {
        // Reads the private field mRecorder of the AudioPlayer singleton by reflection, so
        // renaming that field breaks this test.
        Field recorder = AudioPlayer.class.getDeclaredField("mRecorder");
        recorder.setAccessible(true);
        return (MediaRecorder) recorder.get(AudioPlayer.getInstance());
    }

    @Test
    public void recordingAgainReleasesTheRecorderAndStoppingReleasesThePlayerThatMeasures() throws Exception {
        grantAudio();
        run("Audio.startRecord {}");
        MediaRecorder first = recorder();
        run("Audio.startRecord {}");
        // The second startRecord has released the first recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Registered after recording began, so it counts only the players that stopRecord creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        run("media 2600", "Audio.stopRecord {\"id\":\"2\"}");
        assertEquals(1, players.size());
        // Exactly one player measured the file, and it has been released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void permissionIsAskedAndADenialRejects() throws Exception {
        // Call 1 asks for permission, and the denial rejects it.
        run("Audio.startRecord {}", "deny");
        assertEquals("Audio permission was denied", rejection("1"));

        // Call 2 asks again. After the grant, the 1000 ms file plays through, giving START and
        // then STOP within 2000 ms.
        run("media 1000", "Audio.startPlay {\"path\":\"/sdcard/song.m4a\"}", "grant", "wait 2000");
        assertEquals(List.of(AudioState.START, AudioState.STOP), values("2", "state"));
    }

    @Test
    public void playReportsItsPositionEachSecondThenStops() throws Exception {
        grantAudio();
        run("media 2600", "Audio.startPlay {\"path\":\"/sdcard/song.m4a\"}", "wait 3000");
        // For a 2600 ms file, positions 0, 1 and 2 come a second apart, then a fourth result,
        // STOP, with a null position.
        assertEquals(List.of(0, 1, 2, JSONObject.NULL), values("1", "currentPosition"));
        assertEquals(AudioState.STOP, values("1", "state").get(3));
    }

    @Test
    public void playRejectsAnEmptyPathAndAFileTheDeviceCannotPlay() throws Exception {
        grantAudio();
        // An empty path rejects call 1 with one message, and a path to no file rejects call 2 with
        // another.
        run("Audio.startPlay {\"path\":\"\"}", "Audio.startPlay {\"path\":\"/no/such/file.m4a\"}");
        assertEquals("filepath 不能为null", rejection("1"));
        assertEquals("语音文件已损坏或不存在", rejection("2"));
    }

    @Test
    public void stopPlayNeedsTheCallId() throws Exception {
        grantAudio();
        // stopPlay without an id is call 2 and rejects, while playback goes on and reports
        // positions 0 and 1.
        run("media 10000", "Audio.startPlay {\"path\":\"/sdcard/song.m4a\"}", "Audio.stopPlay {}", "wait 1000");
        assertEquals("callbackId 不存在", rejection("2"));
        assertEquals(List.of(0, 1), values("1", "currentPosition"));

        // stopPlay with id "1" is call 3 and resolves; playback then sends STOP as its third
        // result.
        run("Audio.stopPlay {\"id\":\"1\"}", "wait 3000");
        resolved("3");
        assertEquals(List.of(AudioState.START, AudioState.START, AudioState.STOP), values("1", "state"));
    }

    @Test
    public void releaseStopsRecordingAndPlaying() throws Exception {
        grantAudio();
        // Call 2, release, resolves; recording call 1 ends with exactly two results, and no more
        // updates come during the 2000 ms.
        run("Audio.startRecord {\"interval\":500}", "Audio.release {}", "wait 2000");
        resolved("2");
        assertEquals(2, results("1").size());

        // Calls 3 and 4: release resolves, and the play call has only one result.
        run("media 10000", "Audio.startPlay {\"path\":\"/sdcard/song.m4a\"}", "Audio.release {}", "wait 3000");
        resolved("4");
        assertEquals(1, results("3").size());
    }
}
