/*
 * Stand-in for the React Native device info package. Its own code needs the real React Native and vendor SDKs, which
 * cannot be had on this machine, so here it registers nothing.
 */
package com.learnium.RNDeviceInfo;

import com.facebook.react.shell.MainReactPackage;

public class RNDeviceInfo extends MainReactPackage {
}
