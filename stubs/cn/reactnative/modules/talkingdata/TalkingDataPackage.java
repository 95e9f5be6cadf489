/*
 * Stand-in for the React Native TalkingData package. Its own code needs the real React Native and vendor SDKs, which
 * cannot be had on this machine, so here it registers nothing.
 */
package cn.reactnative.modules.talkingdata;

import com.facebook.react.shell.MainReactPackage;

public class TalkingDataPackage extends MainReactPackage {
}
