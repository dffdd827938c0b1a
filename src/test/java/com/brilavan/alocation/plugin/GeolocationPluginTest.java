/*
 * Tests the Geolocation plugin by playing session lines and checking what the web page received.
 * The tests cover asking for permission, rejecting on denial, ignoring denied permissions other
 * than location, rejecting on timeout, sending every fix to a watch until it is cleared, and
 * keeping a notification while a watch runs in the background. Call ids count from "1" in the
 * order the calls are played in each test, and the checks use those ids to find each call's
 * results.
 */
package com.brilavan.alocation.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.brilavan.example.CallsFixture;
import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;

public class GeolocationPluginTest extends CallsFixture {

    /**
     * Grants directly, so no permission dialog appears.
     */
    private void grantLocation() {
        shadowOf(page.activity().getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void currentPositionAsksPermissionThenResolvesWithTheFix() throws Exception {
        run("Geolocation.getCurrentPosition {\"timeout\":3000}");
        assertEquals(GeolocationPlugin.GEOLOCATION_REQUEST_PERMISSIONS,
                shadowOf(page.activity()).getLastRequestedPermission().requestCode);
        // Until the dialog is answered, the page has received nothing.
        assertTrue(received.isEmpty());

        // The call resolves once, with the first fix; the second fix adds no result, since
        // resolved demands exactly one.
        run("grant", "fix 31.2304 121.4737", "fix 40.0 116.0");
        JSONObject position = resolved("1");
        assertEquals(31.2304, position.getJSONObject("coords").getDouble("latitude"), 1e-9);
        assertEquals(121.4737, position.getJSONObject("coords").getDouble("longitude"), 1e-9);
        // fix dates each location with ShadowSystem.currentTimeMillis, and the plugin sends that
        // time back.
        assertEquals(ShadowSystem.currentTimeMillis(), position.getLong("timestamp"));
    }

    @Test
    public void grantedPermissionIsNotAskedAgainAndDeniedRejects() throws Exception {
        // "deny" without names denies every requested permission.
        run("Geolocation.getCurrentPosition {}", "deny");
        assertEquals("Location permission was denied", rejection("1"));

        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity()).getLastRequestedPermission();
        grantLocation();
        run("Geolocation.getCurrentPosition {}", "fix 31.2304 121.4737");
        resolved("2");
        // The newest request is still the first one, so the second call did not ask again.
        assertSame(asked, shadowOf(page.activity()).getLastRequestedPermission());
    }

    /**
     * The package info Robolectric holds for the app; changing it alters declared permissions and
     * application info for later calls.
     */
    private PackageInfo manifest() {
        return shadowOf(page.activity().getPackageManager())
                .getInternalMutablePackageInfo(page.activity().getPackageName());
    }

    @Test
    public void aWatchStartsWhenOnlyPermissionsBesideLocationAreDenied() throws Exception {
        // The app declares no storage permission, so the system denies it.
        manifest().requestedPermissions = new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
        // "deny" with names grants every permission it does not name, so location is granted and
        // only storage comes back denied; the watch still delivers its fix.
        run("Geolocation.watchPosition {}",
                "deny android.permission.WRITE_EXTERNAL_STORAGE android.permission.READ_EXTERNAL_STORAGE",
                "fix 39.9042 116.4074");
        resolved("1");
    }

    @Test
    public void noFixBeforeTheTimeoutRejects() throws Exception {
        grantLocation();
        // With a 2000 ms timeout, nothing has arrived at 1999 ms.
        run("Geolocation.getCurrentPosition {\"timeout\":2000}", "wait 1999");
        assertTrue(received.isEmpty());
        // The extra 1 ms reaches 2000, so the call rejects before the fix. The 30000 ms wait shows
        // that no second result follows, because rejection demands exactly one.
        run("wait 1", "fix 31.2304 121.4737", "wait 30000");
        assertEquals("location unavailable", rejection("1"));
    }

    @Test
    public void watchResolvesEveryFixUntilCleared() throws Exception {
        grantLocation();
        // Call 1 is the watch and receives fixes 39.9042 and 39.9050. Call 2 is clearWatch without
        // an id, which rejects.
        run("Geolocation.watchPosition {\"interval\":1000}", "fix 39.9042 116.4074", "wait 1000",
                "fix 39.9050 116.4080", "Geolocation.clearWatch {}");
        assertEquals("Watch call id must be provided", rejection("2"));

        // Fix 39.9060 is the watch's third result. Call 3 then clears watch "1", so the fix 40.0
        // adds nothing, and call 3 resolves.
        run("wait 1000", "fix 39.9060 116.4090", "Geolocation.clearWatch {\"id\":\"1\"}", "wait 1000",
                "fix 40.0 116.0", "wait 30000");
        List<JSObject> fixes = results("1");
        assertEquals(fixes.toString(), 3, fixes.size());
        assertEquals(39.9050, fixes.get(1).getJSONObject("data").getJSONObject("coords").getDouble("latitude"), 1e-9);
        resolved("3");
    }

    @Test
    public void aPositionRequestOrClearingTheNewestWatchLeavesTheOtherWatchRunning() throws Exception {
        grantLocation();
        // Calls: 1 watch, 2 position, 3 watch, 4 clears "3". The first fix settles call 2 and
        // reaches watch 1. The second fix reaches only watch 1, giving it 2 results and watch 3
        // none.
        run("Geolocation.watchPosition {}", "Geolocation.getCurrentPosition {}", "fix 39.9042 116.4074",
                "Geolocation.watchPosition {}", "Geolocation.clearWatch {\"id\":\"3\"}", "fix 39.9050 116.4080");
        resolved("2");
        assertEquals(2, results("1").size());
        assertTrue(results("3").isEmpty());

        // Watch 1 still runs, so going to the background shows the notification as the last
        // message.
        run("stop");
        assertEquals(Geolocation.LOCATION_NOTIFICATION_ID, received.get(received.size() - 1).getInt("notification"));
    }

    @Test
    public void aRunningWatchKeepsANotificationWhileInTheBackground() throws Exception {
        grantLocation();
        // Without a watch, stop and resume show no notification.
        run("stop", "resume");
        assertTrue(received.isEmpty());

        run("Geolocation.watchPosition {}", "stop");
        JSObject shown = received.get(0);
        assertEquals(Geolocation.LOCATION_NOTIFICATION_ID, shown.getInt("notification"));
        assertEquals("com.brilavan.example.capacitor", shown.getString("channel"));

        run("resume");
        // Returning to the foreground removes the notification, which is reported with
        // shown=false.
        assertEquals(Geolocation.LOCATION_NOTIFICATION_ID, received.get(1).getInt("notification"));
        assertEquals(false, received.get(1).getBoolean("shown"));

        // An app without a logo shows its icon.
        ApplicationInfo app = manifest().applicationInfo;
        // With logo 0, the notification icon falls back to the app icon.
        app.logo = 0;
        app.icon = android.R.drawable.ic_menu_mylocation;
        run("stop");
        NotificationManager manager = (NotificationManager) page.activity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification shown earlier was removed on resume, so the only active one is the new
        // one.
        assertEquals(app.icon, manager.getActiveNotifications()[0].getNotification().icon);
    }
}
