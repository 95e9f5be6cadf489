/*
 * Stand-in for the Bugtags SDK. Bugtags is a bug-reporting service that cannot be reached from this
 * machine: starting it only logs the key and the invocation mode it was given.
 */
package com.bugtags.library;

import android.app.Application;
import android.util.Log;

public class Bugtags {
  public static void start(String appKey, Application application, int invocationEvent) {
    Log.i("Bugtags", "start key=" + appKey + " mode=" + invocationEvent);
  }
}
