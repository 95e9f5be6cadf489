/*
 * Stand-in for the React Native WebView bridge package. Its own code needs the real React Native and vendor SDKs, which
 * cannot be had on this machine, so here it registers nothing.
 */
package com.github.alinz.reactnativewebviewbridge;

import com.facebook.react.shell.MainReactPackage;

public class WebViewBridgePackage extends MainReactPackage {
}
