// Plain stand-in for the Aliyun push SDK's Xiaomi channel registration (no Xiaomi device here).
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public class MiPushRegister {
  public static void register(Context context, String appId, String appKey) {
    Log.d("MiPushRegister", "register " + appId);
  }
}
