/*
 * Stand-in for the React Native toast package. Its own code needs the real React Native and vendor SDKs, which
 * cannot be had on this machine, so here it registers nothing.
 */
package com.remobile.toast;

import com.facebook.react.shell.MainReactPackage;

public class RCTToastPackage extends MainReactPackage {
}
