/*
 * Stand-in for React Native's ReactActivity: it starts the React instance, shows the root view that
 * JavaScript's views go into, and tells the instance which activity is resumed.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.facebook.react.uimanager.UIManagerModule;

public abstract class ReactActivity extends Activity {

  protected String getMainComponentName() {
    return null;
  }

  protected ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout rootView = new FrameLayout(this);
    setContentView(rootView);
    getReactInstanceManager().getCurrentReactContext().getNativeModule(UIManagerModule.class).addRootView(rootView);
    Log.i("ReactNative", "Running application " + getMainComponentName());
  }

  @Override
  protected void onResume() {
    super.onResume();
    getReactInstanceManager().onHostResume(this);
  }

  @Override
  protected void onDestroy() {
    getReactInstanceManager().onHostDestroy(this);
    super.onDestroy();
  }
}
