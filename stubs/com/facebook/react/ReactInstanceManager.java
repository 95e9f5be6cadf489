/*
 * Stand-in for React Native's ReactInstanceManager: it makes the React context with every package's
 * native modules and the UIManagerModule holding their view managers, and tracks the resumed activity.
 * The JS bundle cannot run on this machine: its path is only logged.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final ReactApplicationContext reactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages, String jsBundleFile) {
    reactContext = new ReactApplicationContext(application);
    List<ViewManager> viewManagers = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        reactContext.getNativeModules().put(module.getClass(), module);
      }
      viewManagers.addAll(reactPackage.createViewManagers(reactContext));
    }
    UIManagerModule uiManager = new UIManagerModule(reactContext, viewManagers);
    reactContext.getNativeModules().put(UIManagerModule.class, uiManager);
    Log.i("ReactNative", "Loading JS bundle: " + jsBundleFile);
  }

  public ReactContext getCurrentReactContext() {
    return reactContext;
  }

  public void onHostResume(Activity activity) {
    reactContext.setCurrentActivity(activity);
  }

  public void onHostDestroy(Activity activity) {
    if (reactContext.getCurrentActivity() == activity) {
      reactContext.setCurrentActivity(null);
    }
  }
}
