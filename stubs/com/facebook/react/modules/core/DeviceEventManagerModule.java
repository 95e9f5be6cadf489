/*
 * Stand-in for React Native's DeviceEventManagerModule: calls are written to the log (tag ReactNativeJS).
 */
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }
}
