// Stand-in for the Aliyun push service (its server can't be had): register gives this install
// ids kept in SharedPreferences, accounts are kept, do-not-disturb hours are checked.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps push state in the aliyun_push preferences. register creates the ids once and marks this
 * instance registered, which the getters need. Every callback runs at once on the caller's thread,
 * with no server involved.
 */
public class CloudPushService {
  private final SharedPreferences prefs;
  private boolean registered;

  public CloudPushService(Context context) {
    prefs = context.getSharedPreferences("aliyun_push", Context.MODE_PRIVATE);
  }

  public void register(Context context, CommonCallback callback) {
    if (!prefs.contains("deviceId")) {
      prefs.edit().putString("deviceId", UUID.randomUUID().toString().replace("-", ""))
          .putString("utDeviceId", UUID.randomUUID().toString()).commit();
    }
    registered = true;
    callback.onSuccess("success");
  }

  public String getDeviceId() {
    return registered ? prefs.getString("deviceId", null) : null;
  }

  public String getUTDeviceId() {
    return registered ? prefs.getString("utDeviceId", null) : null;
  }

  public void bindAccount(String account, CommonCallback callback) {
    prefs.edit().putString("account", account).commit();
    callback.onSuccess("success");
  }

  public void unbindAccount(CommonCallback callback) {
    prefs.edit().remove("account").commit();
    callback.onSuccess("success");
  }

  public void setDoNotDisturb(int startHour, int startMinute, int endHour, int endMinute, CommonCallback callback) {
    if (startHour < 0 || startHour > 23 || endHour < 0 || endHour > 23
        || startMinute < 0 || startMinute > 59 || endMinute < 0 || endMinute > 59) {
      callback.onFailed("-2", "invalid do-not-disturb time");
      return;
    }
    prefs.edit().putString("doNotDisturb", startHour + ":" + startMinute + "-" + endHour + ":" + endMinute).commit();
    callback.onSuccess("success");
  }
}
