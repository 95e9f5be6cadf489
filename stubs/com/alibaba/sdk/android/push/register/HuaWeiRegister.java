// Plain stand-in for the Aliyun push SDK's Huawei channel registration (no Huawei device here).
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public class HuaWeiRegister {
  public static void register(Context context) {
    Log.d("HuaWeiRegister", "register");
  }
}
