/*
 * Stand-in for the CodePush React Native package. The update server cannot be reached from this
 * machine, so no update is ever installed: the bundle is the one shipped with the app, and the
 * package registers no module here.
 */
package com.microsoft.codepush.react;

import android.content.Context;

import com.facebook.react.shell.MainReactPackage;

public class CodePush extends MainReactPackage {
  public CodePush(String deploymentKey, Context context, boolean isDebugMode) {
  }

  public static String getJSBundleFile() {
    return "assets://index.android.bundle";
  }
}
