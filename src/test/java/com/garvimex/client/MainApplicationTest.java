/*
 * Robolectric tests of application start-up. With the default setup the app shows a TEST toast and
 * logs Bugtags mode 2, and once MainActivity runs every native module and the RCTAMap view manager
 * are registered. With the channelID meta-data set to s1 and onCreate run again, it starts in
 * production mode, and the IM module connects with a production token.
 */
package com.garvimex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.garvimex.module.amap.AMapModule;
import com.garvimex.modules.alioss.AliOSSModule;
import com.garvimex.modules.alipay.AlipayModule;
import com.garvimex.modules.xiaomi.XiaoMiModule;

import io.rong.imkit.ImkitModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    /**
     * Matches a substring of each message logged under the tag, so callers check one fragment and
     * not a whole line.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void startsAsTestChannelAndRegistersEveryModule() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertTrue(ShadowToast.showedToast("TEST"));
        assertTrue(logged("Bugtags", "mode=2"));

        // setup() takes the activity through create, start and resume, after which the React
        // context exists with this activity as current.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactContext context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        assertEquals(activity, context.getCurrentActivity());
        assertNotNull(context.getNativeModule(AMapModule.class));
        assertNotNull(context.getNativeModule(AliOSSModule.class));
        assertNotNull(context.getNativeModule(AlipayModule.class));
        assertNotNull(context.getNativeModule(XiaoMiModule.class));
        assertNotNull(context.getNativeModule(ImkitModule.class));
        // The foreground notification's icon constant must be the launcher icon, the same icon the
        // service test finds on the built notification.
        assertEquals(R.mipmap.ic_launcher, AMapModule.ICON);
        assertNotNull(context.getNativeModule(UIManagerModule.class).getViewManager("RCTAMap"));
    }

    @Test
    public void otherChannelStartsInProductionMode() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Edits the installed package's metadata in place so the second onCreate reads s1 as the
        // channel; the toast and log are cleared first so only this start is checked.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("channelID", "s1");
        ShadowToast.reset();
        ShadowLog.clear();
        app.onCreate();
        assertFalse(ShadowToast.showedToast("TEST"));
        assertTrue(logged("Bugtags", "mode=0"));
        assertTrue(logged("initBugtags", "channel's id: s1"));

        // The IM SDK was started with the production key: a production token connects.
        Robolectric.buildActivity(MainActivity.class).setup();
        ImkitModule im = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(ImkitModule.class);
        List<Object> answer = new ArrayList<>();
        im.initRongCloudWithAppKey(JavaOnlyMap.of("appKeyType", "production"), args -> { });
        // The expected answer is "succeed" followed by u1, the part of the token before the @.
        im.loginRongCloud(JavaOnlyMap.of("token", "u1@YOUR_PRODUCTION_APP_KEY"), args -> answer.addAll(Arrays.asList(args)));
        assertEquals(Arrays.asList("succeed", "u1"), answer);
    }
}
