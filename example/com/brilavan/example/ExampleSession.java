/*
 * Starts MainActivity under Robolectric and plays one text line per call to run. The first word
 * picks a device event: a permission answer, a location fix, a clock advance, a lifecycle step, a
 * media length or another app's answer; anything else is a "Plugin.method JSON" call sent into the
 * bridge. After each handled line the main looper is drained. The active notifications are then
 * compared with those seen after the previous line, and each difference is written to the output.
 * Intents started for a result are collected by request code so that a later line can answer them.
 */
package com.brilavan.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Runs MainActivity under Robolectric and plays one line at a time: calls from the web page, and
 * what the user, the device and the other apps do. Every result the bridge passes to the web page,
 * and every notification shown or removed, goes to the output as one JSON object.
 */
public class ExampleSession {
    /**
     * One controller per session; the activity it builds lives for the whole session.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private final Consumer<String> output;
    /**
     * Intents started for a result, keyed by request code. takeStarted fills the map and started
     * removes an entry, so each request can be answered once. A newer start with the same code
     * replaces the older one.
     */
    private final Map<Integer, Intent> startedForResult = new HashMap<>();
    /**
     * Ids of the notifications that were active after the previous line; reportNotifications
     * replaces this set each time.
     */
    private Set<Integer> shownNotifications = new HashSet<>();

    public ExampleSession(Consumer<String> output) {
        this.output = output;
        // setup takes the activity through create and resume, so getBridge is reached only after
        // onCreate has run.
        controller.setup();
        activity().getBridge().setWebView(output);
    }

    public MainActivity activity() {
        return controller.get();
    }

    public void run(String line) throws Exception {
        // The limit of 2 keeps everything after the first word in one string. For example, "fix
        // 31.2 121.4" gives the word "fix" and rest "31.2 121.4". An empty or blank line becomes
        // [""], and rest is "".
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "":
                // Blank lines and "#" lines return before the idle and the notification report, so
                // they change nothing.
                return;
            case "grant":
            case "deny":
                answerPermissions(words[0].equals("grant"), rest);
                break;
            case "fix":
                fix(rest.split("\\s+"));
                break;
            case "wait":
                // Advances the main looper clock by that many milliseconds and runs each task that
                // falls due within that span.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
                break;
            case "stop":
                controller.pause().stop();
                break;
            case "resume":
                controller.restart().resume();
                break;
            case "media":
                int length = Integer.parseInt(rest);
                // Every media source prepared after this reports a duration of this many
                // milliseconds, with no preparation delay.
                ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(length, 0));
                break;
            case "answer":
                answer(rest.split("\\s+"));
                break;
            default:
                if (words[0].startsWith("#")) {
                    return;
                }
                // "Geolocation.getCurrentPosition" splits at its first dot into plugin
                // "Geolocation" and method "getCurrentPosition", and rest carries the JSON
                // options. A first word without a dot leaves target with one element, and
                // target[1] then throws ArrayIndexOutOfBoundsException.
                String[] target = words[0].split("\\.", 2);
                activity().getBridge().callPluginMethod(target[0], target[1], rest);
        }
        // Runs everything the line posted before notifications are read, so a notification posted
        // from a callback is reported on the same line.
        shadowOf(getMainLooper()).idle();
        reportNotifications();
    }

    /**
     * The user answers the pending permission dialog, for everything it asked; "deny NAME ..."
     * denies only the permissions named and grants the rest.
     */
    private void answerPermissions(boolean grant, String denied) {
        // Reads the newest permission request; when none has been made, request is null and the
        // array access below fails.
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        List<String> named = Arrays.asList(denied.split("\\s+"));
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            // && binds tighter than ||. "grant" grants all. "deny" with no names denies all. "deny
            // A B" denies only A and B. For a request [COARSE, FINE, WRITE] with "deny WRITE",
            // COARSE and FINE are granted and WRITE is denied.
            if (grant || !denied.isEmpty() && !named.contains(permission)) {
                // Granting in the shadow application as well makes later permission checks pass
                // without a new dialog.
                shadowOf(activity().getApplication()).grantPermissions(permission);
                results[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // receiveResult needs the very intent that was started for this request code, which
        // started looks up.
        shadowOf(activity()).receiveResult(started(request.requestCode), Activity.RESULT_OK, answer);
    }

    /** The intent the activity last started for a result with this request code. */
    private Intent started(int requestCode) {
        // Moves everything Robolectric has queued into the map first, so a request started several
        // lines earlier is still found.
        takeStarted();
        Intent request = startedForResult.remove(requestCode);
        if (request == null) {
            throw new IllegalStateException("Nothing waits for an answer to request " + requestCode);
        }
        return request;
    }

    private void takeStarted() {
        // Robolectric hands out the newest first: older ones go in first, so the newest stays.
        ShadowActivity.IntentForResult started = shadowOf(activity()).getNextStartedActivityForResult();
        // Recursion ends when the queue returns null; its depth equals the number of intents
        // queued.
        if (started != null) {
            takeStarted();
            startedForResult.put(started.requestCode, started.intent);
        }
    }

    private void fix(String[] latLon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(latLon[0]));
        fix.setLongitude(Double.parseDouble(latLon[1]));
        // Both timestamps come from the shadow clocks, so the fix is dated at the current
        // simulated time.
        fix.setTime(ShadowSystem.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) activity().getSystemService(Context.LOCATION_SERVICE);
        // The fix goes to the listeners the location manager holds at this moment.
        shadowOf(locationManager).simulateLocation(fix);
    }

    /** answer CODE ok|cancel|error [key=value ...]: the other app answers the request it was started for. */
    private void answer(String[] words) {
        // For example, "answer 11101 ok uid=9001 name=Lin" answers request 11101 with RESULT_OK
        // and the extras uid and name. Any word other than "ok", including "error", gives
        // RESULT_CANCELED.
        Intent request = started(Integer.parseInt(words[0]));
        Intent data = new Intent();
        for (String pair : Arrays.copyOfRange(words, 2, words.length)) {
            String[] keyValue = pair.split("=", 2);
            // A word without "=" becomes a key with an empty value.
            data.putExtra(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        if (words[1].equals("error") && !data.hasExtra("error")) {
            // An "error" answer always carries an error extra; an error=... word overrides the
            // default value.
            data.putExtra("error", "error");
        }
        shadowOf(activity()).receiveResult(request, words[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /**
     * A new id is reported with shown=true together with its channel, title and text. An id that
     * has gone is reported with shown=false. An id still active under the same number is not
     * reported again, even if its content changed.
     */
    private void reportNotifications() {
        NotificationManager manager = (NotificationManager) activity().getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Integer> shown = new HashSet<>();
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            shown.add(active.getId());
            if (!shownNotifications.contains(active.getId())) {
                Notification notification = active.getNotification();
                output.accept(notice(active.getId(), true)
                        .put("channel", notification.getChannelId())
                        .put("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                        .put("text", notification.extras.getCharSequence(Notification.EXTRA_TEXT)).toString());
            }
        }
        for (int id : shownNotifications) {
            if (!shown.contains(id)) {
                output.accept(notice(id, false).toString());
            }
        }
        shownNotifications = shown;
    }

    private static JSObject notice(int id, boolean shown) {
        return new JSObject().put("notification", id).put("shown", shown);
    }
}
