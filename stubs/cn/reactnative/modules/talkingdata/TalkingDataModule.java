/*
 * Stand-in for the React Native TalkingData module. TalkingData is an analytics service that cannot
 * be reached from this machine: starting it only logs the app id and channel it was given.
 */
package cn.reactnative.modules.talkingdata;

import android.content.Context;
import android.util.Log;

public class TalkingDataModule {
  public static void onApplicationCreate(Context context, String appId, String channelId, boolean debug) {
    Log.i("TalkingData", "start appId=" + appId + " channel=" + channelId + " debug=" + debug);
  }
}
