/*
 * Stand-in for React Native's ReactNativeHost: it builds the instance manager once, from getPackages().
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      // Unlike React Native, this stub never consults getUseDeveloperSupport.
      reactInstanceManager = new ReactInstanceManager(application, getPackages(), getJSBundleFile());
    }
    return reactInstanceManager;
  }

  protected String getJSBundleFile() {
    return null;
  }

  protected abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();
}
