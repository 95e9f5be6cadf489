/*
 * Stand-in for React Native's bridge (the real one is native code that cannot run on this machine):
 * only the members this project calls, backed by plain Java.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the native modules and the current activity. What a module sends to JavaScript through
 * getJSModule is written to the log under the tag ReactNativeJS, one line a call.
 */
public class ReactContext extends ContextWrapper {
  public static final String JS_LOG_TAG = "ReactNativeJS";

  private final Map<Class<?>, NativeModule> nativeModules = new LinkedHashMap<>();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    Object proxy = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (self, method, args) -> {
          if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
          // emit(name, data) logs "name data"; receiveEvent(tag, name, data) logs "name tag data".
          String line = args.length == 3 ? args[1] + " " + args[0] + " " + args[2] : args[0] + " " + args[1];
          Log.i(JS_LOG_TAG, line);
          return null;
        });
    return jsInterface.cast(proxy);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
    return moduleInterface.cast(nativeModules.get(moduleInterface));
  }

  public Map<Class<?>, NativeModule> getNativeModules() {
    return nativeModules;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }
}
