/*
 * Plugs the IM module into React Native: a static hook starts the IM SDK from the application's
 * onCreate, before any React context exists, and createNativeModules later supplies one
 * ImkitModule per React context, with no view managers.
 */
package io.rong.imkit;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ImkitPackage implements ReactPackage {

    /* 在 application 的 onCreate 里调用, appKeyType 为 "testing" 或 "production" */
    public static void onApplicationCreate(Application application, String appKeyType) {
        ImkitModule.initRongCloud(application, appKeyType);
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new ImkitModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
