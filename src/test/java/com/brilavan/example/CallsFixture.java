package com.brilavan.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Starts MainActivity for each test and keeps what the web page receives. */
@RunWith(RobolectricTestRunner.class)
public abstract class CallsFixture {
    /**
     * Results and notification messages are kept together in arrival order.
     */
    protected final List<JSObject> received = new ArrayList<>();
    protected ExampleSession page;

    @Before
    public void startApp() {
        // A new session per test restarts callback ids at "1".
        page = new ExampleSession(this::receive);
    }

    private void receive(String message) {
        try {
            received.add(new JSObject(message));
        } catch (JSONException e) {
            // A message that is not JSON fails the test, with the message shown.
            throw new AssertionError(message, e);
        }
    }

    protected void run(String... lines) throws Exception {
        for (String line : lines) {
            page.run(line);
        }
    }

    /** The intent the app last started for a result. */
    protected Intent lastStarted() {
        // Peeking leaves the start queued, so a later "answer" line can still find it. This throws
        // when nothing was started.
        return shadowOf(page.activity()).peekNextStartedActivityForResult().intent;
    }

    /** The results the web page received for this call, in order. */
    protected List<JSObject> results(String callbackId) {
        List<JSObject> results = new ArrayList<>();
        for (JSObject message : received) {
            // Notification messages have no callbackId and never match.
            if (callbackId.equals(message.optString("callbackId"))) {
                results.add(message);
            }
        }
        return results;
    }

    /** The one result of this call, which must have resolved. */
    protected JSONObject resolved(String callbackId) throws JSONException {
        List<JSObject> results = results(callbackId);
        // Exactly one result is allowed, and the failure message lists them all.
        assertEquals(results.toString(), 1, results.size());
        assertEquals(results.toString(), true, results.get(0).getBoolean("success"));
        return results.get(0).getJSONObject("data");
    }

    /** The message of this call's one result, which must have rejected. */
    protected String rejection(String callbackId) throws JSONException {
        List<JSObject> results = results(callbackId);
        assertEquals(results.toString(), 1, results.size());
        assertEquals(results.toString(), false, results.get(0).getBoolean("success"));
        return results.get(0).getJSONObject("error").getString("message");
    }
}
