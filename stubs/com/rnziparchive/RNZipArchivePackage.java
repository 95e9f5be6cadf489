/*
 * Stand-in for the React Native zip archive package. Its own code needs the real React Native and vendor SDKs, which
 * cannot be had on this machine, so here it registers nothing.
 */
package com.rnziparchive;

import com.facebook.react.shell.MainReactPackage;

public class RNZipArchivePackage extends MainReactPackage {
}
