// Stand-in for the Aliyun push SDK's service factory.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

/**
 * getCloudPushService returns null until init has run.
 */
public class PushServiceFactory {
  private static CloudPushService service;

  public static void init(Context context) {
    service = new CloudPushService(context.getApplicationContext());
  }

  public static CloudPushService getCloudPushService() {
    return service;
  }
}
