// Stand-in for the Aliyun push SDK's message receiver base class. The push channel (here: whoever
// sends the broadcast) delivers:
//   ACTION_RECEIVE, extra "type" = "message": "content"                 -> onMessage
//   ACTION_RECEIVE, extra "type" = "notification": "title", "summary",
//                   "extraMap" (JSON object text)                      -> onNotification
//   ACTION_OPENED: "title", "summary", "extraMap"                      -> onNotificationOpened
//   ACTION_REMOVED: "messageId"                                        -> onNotificationRemoved
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns broadcast intents into the four abstract callbacks by action and the type extra. Any
 * RECEIVE intent whose type is not "message" counts as a notification. extraMap reaches
 * onNotification as a String map, which is empty when the extra is absent or unparseable, but
 * reaches onNotificationOpened as raw JSON text.
 */
public abstract class MessageReceiver extends BroadcastReceiver {
  public static final String ACTION_RECEIVE = "com.alibaba.sdk.android.push.RECEIVE";
  public static final String ACTION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";
  public static final String ACTION_REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (ACTION_RECEIVE.equals(action)) {
      if ("message".equals(intent.getStringExtra("type"))) {
        onMessage(context, new CPushMessage(intent.getStringExtra("content")));
      } else {
        onNotification(context, intent.getStringExtra("title"), intent.getStringExtra("summary"),
            toMap(intent.getStringExtra("extraMap")));
      }
    } else if (ACTION_OPENED.equals(action)) {
      onNotificationOpened(context, intent.getStringExtra("title"), intent.getStringExtra("summary"),
          intent.getStringExtra("extraMap"));
    } else if (ACTION_REMOVED.equals(action)) {
      onNotificationRemoved(context, intent.getStringExtra("messageId"));
    }
  }

  private static Map<String, String> toMap(String json) {
    Map<String, String> map = new HashMap<String, String>();
    if (json == null) {
      return map;
    }
    try {
      JSONObject object = new JSONObject(json);
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, object.getString(key));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return map;
  }

  protected abstract void onMessage(Context context, CPushMessage message);

  protected abstract void onNotification(Context context, String title, String summary, Map<String, String> extraMap);

  protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);

  protected abstract void onNotificationRemoved(Context context, String messageId);
}
