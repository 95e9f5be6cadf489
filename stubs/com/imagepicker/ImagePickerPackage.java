/*
 * Stand-in for the React Native image picker package. Its own code needs the real React Native and vendor SDKs, which
 * cannot be had on this machine, so here it registers nothing.
 */
package com.imagepicker;

import com.facebook.react.shell.MainReactPackage;

public class ImagePickerPackage extends MainReactPackage {
}
