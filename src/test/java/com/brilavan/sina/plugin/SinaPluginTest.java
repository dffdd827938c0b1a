/*
 * Drives the Sina plugin through text commands: each Sina line is a call from the web page, and
 * callback ids count from 1 within each test. Each answer line hands back the Sina app's result
 * under a request code, which settles the call that is waiting for it.
 */
package com.brilavan.sina.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.brilavan.example.CallsFixture;

import org.junit.Test;

public class SinaPluginTest extends CallsFixture {

    @Test
    public void loginHandsOnTheManifestRedirectUrlAndResolvesWithTheUser() throws Exception {
        run("Sina.login {\"appId\":\"\",\"appKey\":\"\"}", "Sina.share {\"platform\":\"SINA\",\"shareData\":{}}");
        // Call 2 shares to SINA with an empty shareData object, yet it fails on the same key check
        // as the empty login.
        assertEquals("SINA appId or SINA appKey 不能为空", rejection("1"));
        assertEquals("SINA appId or SINA appKey 不能为空", rejection("2"));
        assertNull(shadowOf(page.activity()).peekNextStartedActivityForResult());

        run("Sina.login {\"appId\":\"3300\",\"appKey\":\"sinakey\"}");
        assertEquals("3300", lastStarted().getStringExtra("app_id"));
        assertEquals("https://api.weibo.com/oauth2/default.html", lastStarted().getStringExtra("redirect_url"));
        // 32973 is UMShareAPI's Sina login request code, and on success its string extras, here
        // uid=77, become the user data that resolves call 3.
        run("answer 32973 ok uid=77");
        assertEquals("77", resolved("3").getString("uid"));
    }

    @Test
    public void shareChecksPlatformAndDataThenSettlesFromTheAnswer() throws Exception {
        run("Sina.share {\"appId\":\"3300\",\"appKey\":\"sinakey\",\"platform\":\"QQ\",\"shareData\":{}}",
                "Sina.share {\"platform\":\"SINA\"}");
        assertEquals("platform 必须 为 SINA ", rejection("1"));
        assertEquals("shareData 不能为空", rejection("2"));

        run("Sina.share {\"platform\":\"SINA\",\"shareData\":{\"title\":\"Hi\",\"image\":\"http://localhost/p.png\"}}");
        assertEquals("http://localhost/p.png", lastStarted().getStringExtra("image"));
        // 10001 is the Sina share request code, so this answer settles the share that call 3
        // started.
        run("answer 10001 ok");
        resolved("3");

        // UMShareAPI checks the error extra before the result code, so error=busy rejects call 4
        // with "busy" even though the answer says ok.
        run("Sina.share {\"platform\":\"SINA\",\"shareData\":{\"text\":\"x\"}}", "answer 10001 error error=busy");
        assertEquals("busy", rejection("4"));
    }
}
