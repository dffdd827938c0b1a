/*
 * Tests the QQ plugin. Login and share start another app for a result, which the "answer CODE"
 * line settles: 11101 for login and 10103 for share. The credentials from the first successful
 * login stay in use. Missing credentials, a wrong platform or missing share data reject before
 * anything starts.
 */
package com.brilavan.qq.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.brilavan.example.CallsFixture;

import org.json.JSONObject;
import org.junit.Test;

public class QQPluginTest extends CallsFixture {

    @Test
    public void loginResolvesWithTheUserAndKeepsTheFirstCredentials() throws Exception {
        run("QQ.login {\"appId\":\"1101\",\"appKey\":\"qqkey\"}");
        // The appKey reaches the started app as the extra app_key.
        assertEquals("qqkey", lastStarted().getStringExtra("app_key"));
        run("answer 11101 ok uid=9001 name=Lin");
        JSONObject user = resolved("1");
        assertEquals("9001", user.getString("uid"));
        assertEquals("Lin", user.getString("name"));

        run("QQ.login {\"appId\":\"2202\",\"appKey\":\"other\"}");
        // The second login still sends the first appId, not 2202.
        assertEquals("1101", lastStarted().getStringExtra("app_id"));
        run("answer 11101 cancel");
        // A cancelled login rejects with the message "onCancel".
        assertEquals("onCancel", rejection("2"));
    }

    @Test
    public void loginNeedsCredentialsAndRejectsAnError() throws Exception {
        // Login lacks appKey. Share gives none, and no earlier login in this fresh session
        // supplied any, so both reject with the same message.
        run("QQ.login {\"appId\":\"1101\"}", "QQ.share {\"platform\":\"QQ\",\"shareData\":{}}");
        assertEquals("QQ appId or QQ appKey 不能为空", rejection("1"));
        assertEquals("QQ appId or QQ appKey 不能为空", rejection("2"));
        // Neither rejected call started an app.
        assertNull(shadowOf(page.activity()).peekNextStartedActivityForResult());

        // The error answer's extra error=expired becomes the rejection message.
        run("QQ.login {\"appId\":\"1101\",\"appKey\":\"qqkey\"}", "answer 11101 error error=expired");
        assertEquals("expired", rejection("3"));
    }

    @Test
    public void shareChecksPlatformAndDataThenSettlesFromTheAnswer() throws Exception {
        // Call 1 names a platform other than QQ or QZONE, and call 2 has no shareData; each
        // rejects with its own message.
        run("QQ.share {\"appId\":\"1101\",\"appKey\":\"qqkey\",\"platform\":\"WEIXIN\",\"shareData\":{}}",
                "QQ.share {\"platform\":\"QQ\"}");
        assertEquals("platform 必须 为 QQ 或者 QZONE ", rejection("1"));
        assertEquals("shareData 不能为空", rejection("2"));

        run("QQ.share {\"platform\":\"QZONE\",\"shareData\":{\"title\":\"Hi\",\"url\":\"http://localhost/a\"}}");
        // The url and title from shareData reach the started app as extras.
        assertEquals("http://localhost/a", lastStarted().getStringExtra("url"));
        assertEquals("Hi", lastStarted().getStringExtra("title"));
        run("answer 10103 cancel");
        // A cancelled share rejects with the platform's name.
        assertEquals("QZONE", rejection("3"));

        run("QQ.share {\"platform\":\"QQ\",\"shareData\":{\"text\":\"From the app\"}}", "answer 10103 ok");
        resolved("4");
    }
}
