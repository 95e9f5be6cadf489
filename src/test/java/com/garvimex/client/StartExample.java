/*
 * Runs as a JUnit test and asserts nothing: it starts MainActivity under Robolectric, prints the
 * name of every registered native module, then calls AMapModule.getDistance with a two-point path
 * as JavaScript would, and prints the callback's arguments and whatever was logged under the
 * ReactNativeJS tag during that call.
 */
package com.garvimex.client;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.garvimex.module.amap.AMapModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The start: launches MainActivity under Robolectric, which plays Android, and plays the app's
 * JavaScript for one call. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactContext context = ((MainApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        System.out.println("Registered native modules:");
        for (NativeModule module : context.getNativeModules().values()) {
            System.out.println("  " + module.getName());
        }
        // Clearing the log just before the call means only lines produced by getDistance are
        // echoed afterwards.
        ShadowLog.clear();
        // JavaScript: AMapAPI.getDistance([{latitude: 39.9, longitude: 116.4}, ...], callback)
        JavaOnlyArray path = JavaOnlyArray.of(
                JavaOnlyMap.of("latitude", 39.9087, "longitude", 116.3975),
                JavaOnlyMap.of("latitude", 31.2304, "longitude", 121.4737));
        // The points are maps with numeric latitude and longitude, the shape JS sends, and the
        // callback prints its arguments as they arrive.
        context.getNativeModule(AMapModule.class).getDistance(path,
                args -> System.out.println("getDistance callback: " + Arrays.toString(args)));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
            System.out.println("ReactNativeJS: " + item.msg);
        }
    }
}
