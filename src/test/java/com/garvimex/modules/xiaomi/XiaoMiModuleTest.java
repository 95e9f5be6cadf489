/*
 * Checks the Xiaomi OAuth bridge under Robolectric. Each test boots MainActivity to get the module
 * from the React context, then fires getAccessToken or the private handleError. Results are read
 * from ReactNativeJS log lines that start with "getAccessTokenResp ", gathered by responses()
 * after draining the main looper. The callbacks passed in are empty and are not what the tests
 * judge.
 */
package com.garvimex.modules.xiaomi;

import static org.junit.Assert.*;

import android.os.OperationCanceledException;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.garvimex.client.MainActivity;
import com.garvimex.client.MainApplication;
import com.xiaomi.account.openauth.XMAuthericationException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XiaoMiModuleTest {

    /**
     * Kept so a test can drive the activity through pause, stop and destroy after the module has
     * been obtained.
     */
    private ActivityController<MainActivity> activity;

    private XiaoMiModule module() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        ReactContext ctx = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        return ctx.getNativeModule(XiaoMiModule.class);
    }

    /**
     * Re-scans the whole log each round after clearing the list, so no line is counted twice. It
     * stops once count answers exist or after 500 rounds of 10 ms, then asserts exactly count were
     * found.
     */
    private List<String> responses(int count) throws InterruptedException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 500 && out.size() < count; i++) {
            // Runs work posted to the main looper before each scan, so answers produced there get
            // logged.
            ShadowLooper.idleMainLooper();
            out.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
                if (item.msg.startsWith("getAccessTokenResp ")) {
                    out.add(item.msg);
                }
            }
            Thread.sleep(10);
        }
        assertEquals(count, out.size());
        return out;
    }

    @Test
    public void getAccessTokenAnswersATokenForEachAppIdAndRefusesARequestWithoutRedirectUrl() throws Exception {
        XiaoMiModule m = module();
        // Three requests go out before any answer is read; the loop below matches answers to
        // requests by log order and so expects it to follow call order.
        m.getAccessToken(JavaOnlyMap.of("appID", "2882303761517000001", "redirectUrl", "http://m.sample-app.example"),
                args -> { });
        m.getAccessToken(JavaOnlyMap.of("appID", "2882303761517000002", "redirectUrl", "http://m.sample-app.example",
                "isFastOAuth", true), args -> { });
        // An empty redirectUrl is expected to come back with errCode 400 and a message about the
        // redirect URL.
        m.getAccessToken(JavaOnlyMap.of("appID", "2882303761517000003", "redirectUrl", ""), args -> { });
        List<String> resp = responses(3);
        for (int i = 0; i < 2; i++) {
            JSONObject token = new JSONObject(resp.get(i).substring("getAccessTokenResp ".length()));
            assertEquals(0, token.getInt("errCode"));
            // Each token starts with its request's appID and a dot, e.g. the second request yields
            // "2882303761517000002.".
            assertTrue(token.getString("accessToken").startsWith("288230376151700000" + (i + 1) + "."));
            assertEquals("mac", token.getString("tokenType"));
            assertFalse(token.getString("macKey").isEmpty());
            assertFalse(token.getString("expiresIn").isEmpty());
        }
        JSONObject refused = new JSONObject(resp.get(2).substring("getAccessTokenResp ".length()));
        assertEquals(400, refused.getInt("errCode"));
        assertTrue(refused.getString("errMsg"), refused.getString("errMsg").contains("redirect URL"));
    }

    @Test
    public void getAccessTokenWithoutActivityReportsNullActivity() throws Exception {
        XiaoMiModule m = module();
        // Tearing the activity down leaves the module without a current activity, which it reports
        // as errCode -1.
        activity.pause().stop().destroy();
        m.getAccessToken(JavaOnlyMap.of("appID", "1", "redirectUrl", "http://m.sample-app.example"), args -> { });
        String resp = responses(1).get(0);
        assertTrue(resp, resp.contains("\"errCode\":-1"));
        assertTrue(resp, resp.contains("\"errMsg\":\"activity in null!\""));
    }

    @Test
    public void getAccessTokenWithoutStringAppIdReportsAppIdNotFound() throws Exception {
        XiaoMiModule m = module();
        // A missing appID and a numeric 1.0 both fail the string lookup with errCode -3.
        m.getAccessToken(JavaOnlyMap.of("redirectUrl", "http://m.sample-app.example"), args -> { });
        m.getAccessToken(JavaOnlyMap.of("appID", 1.0, "redirectUrl", "http://m.sample-app.example"), args -> { });
        for (String resp : responses(2)) {
            assertTrue(resp, resp.contains("\"errCode\":-3,\"errMsg\":\"appID not found!\""));
        }
    }

    @Test
    public void eachFailureHasItsOwnCode() throws Exception {
        XiaoMiModule m = module();
        // handleError is private, so it is reached by reflection. It gives each exception class
        // its own code, telling apart the android.os and android.accounts
        // OperationCanceledException classes.
        Method handle = XiaoMiModule.class.getDeclaredMethod("handleError", Exception.class);
        handle.setAccessible(true);
        handle.invoke(m, new XMAuthericationException("x"));
        handle.invoke(m, new OperationCanceledException("x"));
        handle.invoke(m, new android.accounts.OperationCanceledException("x"));
        handle.invoke(m, new IOException("x"));
        handle.invoke(m, new IllegalStateException("x"));
        List<String> resp = responses(5);
        // Codes in call order: Xiaomi auth error -51, os cancel -52, accounts cancel -53, IO -54,
        // and any other exception, such as IllegalStateException, -55.
        String[] codes = {"-51", "-52", "-53", "-54", "-55"};
        for (int i = 0; i < 5; i++) {
            // The trailing comma stops a shorter code from matching a longer one, e.g. -5 inside
            // -51.
            assertTrue(resp.get(i), resp.get(i).contains("\"errCode\":" + codes[i] + ","));
        }
    }
}
