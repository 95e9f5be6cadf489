/*
 * Stand-in for the React Native WeChat package. Its own code needs the real React Native and vendor SDKs, which
 * cannot be had on this machine, so here it registers nothing.
 */
package cn.reactnative.modules.wx;

import com.facebook.react.shell.MainReactPackage;

public class WeChatPackage extends MainReactPackage {
}
