/*
 * Stand-in for React Native's bridge (the real one is native code that cannot run on this machine):
 * only the members this project calls, backed by plain Java.
 */
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    reactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }

  protected final Activity getCurrentActivity() {
    return reactApplicationContext.getCurrentActivity();
  }

  /** Called when the React instance goes away; nothing to release here. */
  public void onCatalystInstanceDestroy() {
  }

  /** Constants JavaScript reads on the module; null when there are none. */
  public Map<String, Object> getConstants() {
    return null;
  }
}
