/*
 * Forwards each push callback from the push SDK to the live AliOSSModule through its static
 * instance field, and drops the callback when no module exists yet. All four handlers go through
 * module(), which logs each drop.
 */
package com.garvimex.modules.alioss;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

/**
 * The push SDK's receiver (registered in the manifest): hands each push to the running AliOSSModule.
 */
public class AliPushReceiver extends MessageReceiver {
  private static final String TAG = "AliPushReceiver";

  @Override
  protected void onMessage(Context context, CPushMessage message) {
    if (module() != null) {
      module().onMessage(context, message);
    }
  }

  @Override
  protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
    if (module() != null) {
      module().onNotification(context, title, summary, extraMap);
    }
  }

  @Override
  protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
    if (module() != null) {
      module().onNotificationOpened(context, title, summary, extraMap);
    }
  }

  @Override
  protected void onNotificationRemoved(Context context, String messageId) {
    if (module() != null) {
      module().onNotificationRemoved(context, messageId);
    }
  }

  private static AliOSSModule module() {
    // A push that arrives before the module exists is not stored for later; this debug line is its
    // only trace.
    if (AliOSSModule.instance == null) {
      Log.d(TAG, "push before the React module exists, dropped");
    }
    return AliOSSModule.instance;
  }
}
