/*
 * Stand-in for React Native's bridge (the real one is native code that cannot run on this machine):
 * only the members this project calls, backed by plain Java.
 */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
