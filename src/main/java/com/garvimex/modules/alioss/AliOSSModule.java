/*
 * Bridges JavaScript to object storage file transfers and to the Alibaba cloud push service, under
 * the module name RCTAliyunAPI. uploadFile and downloadFile check the sts_auth credentials and
 * bucket, set up AliOSSHelper, and get results back through the AliOSSCallback methods, which emit
 * an "AliOSS_Resp" event. The static hooks onApplicationCreate and onActivityCreate must run
 * first: they set the shared static cloudPushService and the launch extraMap. Incoming push
 * messages and notifications go to JS as "Ali_Push" events, but are buffered until JS calls
 * setPushListener. Activity resume and pause toggle isActive, which decides whether notifications
 * are handled at all.
 */
package com.garvimex.modules.alioss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.alibaba.sdk.android.push.register.HuaWeiRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.garvimex.jni.JNIKeeper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AliOSSCallback so that AliOSSHelper can report finished transfers back through
 * onUploadComplete and onDownloadComplete.
 */
public class AliOSSModule extends ReactContextBaseJavaModule implements AliOSSCallback {
  private final String TAG = "AliOSSModule";
  /**
   * One helper per module instance; every transfer call binds it again to the current activity and
   * to this module before using it.
   */
  AliOSSHelper _aliOSSHelper;
  /**
   * Static so the static lifecycle hooks can set it before any module exists; it stays null until
   * SDK init and PushServiceFactory.init have both succeeded.
   */
  private static CloudPushService cloudPushService;
  /**
   * False until JS calls setPushListener; while false, onMessage and onNotification buffer instead
   * of emitting. Nothing in this class sets it back to false.
   */
  private boolean hasPushListener;
  /**
   * Messages received before setPushListener, replayed in arrival order and then cleared.
   */
  private ArrayList<CPushMessage> messageList;
  /**
   * Converted extras of notifications received before setPushListener; notifications with a null
   * map are not kept.
   */
  private ArrayList<WritableMap> notificationExtraMaps;
  /**
   * Points to the most recently constructed module, because each constructor call overwrites it.
   */
  public static AliOSSModule instance = null;
  /**
   * Launch extras string captured by onActivityCreate and read once by getPushLaunchOptions, which
   * then resets it to null.
   */
  private static String extraMap = null;
  /**
   * Starts true and is toggled by onActivityResume and onActivityPause; while false,
   * onNotification ignores notifications completely, so nothing is buffered.
   */
  private static boolean isActive = true;

  public AliOSSModule(ReactApplicationContext reactContext) {
    super(reactContext);

    _aliOSSHelper = new AliOSSHelper(this);
    messageList = new ArrayList<>();
    notificationExtraMaps = new ArrayList<>();

    instance = this;

    try {
      reactContext.getPackageManager().getApplicationInfo(reactContext.getPackageName(), PackageManager.GET_META_DATA);
    }
    catch (PackageManager.NameNotFoundException e) {
      // A missing package is rethrown as an unchecked Error, so the module fails at construction
      // instead of continuing.
      throw new Error(e);
    }
  }

  /**
   * Public access to the bridge's current activity, which can be null when no activity is
   * attached.
   */
  public Activity getCurActivity() {
    return getCurrentActivity();
  }

  /**
   * Value of the "type" field in every AliOSS_Resp event.
   */
  private String _getType() {
    return "aliOSSReturn";
  }

  /**
   * Passes both arguments to JNIKeeper.getSomething and hands the returned string straight to the
   * callback, invoked once.
   */
  @ReactMethod
  public void getAppTStr(String encKey, String appKey, Callback promise) {
    String sysKey = JNIKeeper.getSomething(encKey, appKey);

    promise.invoke(sysKey);
  }

  /**
   * Checks sts_auth (AccessKeyId, AccessKeySecret, Expiration, SecurityToken) and then oss_bucket
   * in that order; at the first missing key it logs and returns. The callback is invoked on no
   * path: the outcome reaches JS only through the AliOSS_Resp event emitted from
   * onDownloadComplete.
   */
  @ReactMethod
  public void downloadFile(ReadableMap options, Callback promise) {
    String accessKeyId;
    String accessKeySecret;
    String securityToken;
    String oss_bucket;

    if (!options.hasKey("sts_auth")) {      Log.d(TAG, "sts_auth not found");      return;    }
    ReadableMap sts_object = options.getMap("sts_auth");
    if (!sts_object.hasKey("AccessKeyId")) {      Log.d(TAG, "AccessKeyId not found");      return;    }
    accessKeyId = sts_object.getString("AccessKeyId");
    if (!sts_object.hasKey("AccessKeySecret")) {      Log.d(TAG, "AccessKeySecret not found");      return;    }
    accessKeySecret = sts_object.getString("AccessKeySecret");
    if (!sts_object.hasKey("Expiration")) {      Log.d(TAG, "Expiration not found");      return;    }
    String expiration = sts_object.getString("Expiration");
    if (!sts_object.hasKey("SecurityToken")) {      Log.d(TAG, "SecurityToken not found");      return;    }
    securityToken = sts_object.getString("SecurityToken");
    if (!options.hasKey("oss_bucket")) {      Log.d(TAG, "oss_bucket not found");      return;    }
    oss_bucket = options.getString("oss_bucket");
    // The helper is rebound to the current activity (possibly null) and to this module, then given
    // the temporary credentials and bucket before the object is requested.
    _aliOSSHelper.onCreate(this.getCurrentActivity());

    _aliOSSHelper.setCallback(this);
    _aliOSSHelper.readyForDownload(accessKeyId, accessKeySecret, securityToken, expiration, oss_bucket);
    _aliOSSHelper.getObject(options.getString("objectKey"));
  }

  /**
   * Runs the same credential and bucket checks as downloadFile and also requires "files". The
   * callback is invoked with no arguments once startUpload has been called, so it signals that the
   * upload started, not that it finished; per-file results arrive through onUploadComplete.
   */
  @ReactMethod
  public void uploadFile(ReadableMap options, Callback promise) {
    String accessKeyId;
    String accessKeySecret;
    String securityToken;
    String oss_bucket;

    if (!options.hasKey("sts_auth")) {      Log.d(TAG, "sts_auth not found");      return;    }
    ReadableMap sts_object = options.getMap("sts_auth");
    if (!sts_object.hasKey("AccessKeyId")) {      Log.d(TAG, "AccessKeyId not found");      return;    }
    accessKeyId = sts_object.getString("AccessKeyId");
    if (!sts_object.hasKey("AccessKeySecret")) {      Log.d(TAG, "AccessKeySecret not found");      return;    }
    accessKeySecret = sts_object.getString("AccessKeySecret");
    if (!sts_object.hasKey("Expiration")) {      Log.d(TAG, "Expiration not found");      return;    }
    String expiration = sts_object.getString("Expiration");
    if (!sts_object.hasKey("SecurityToken")) {      Log.d(TAG, "SecurityToken not found");      return;    }
    securityToken = sts_object.getString("SecurityToken");
    if (!options.hasKey("oss_bucket")) {      Log.d(TAG, "oss_bucket not found");      return;    }
    oss_bucket = options.getString("oss_bucket");
    if (!options.hasKey("files")) {      Log.d(TAG, "files not found");      return;    }

    _aliOSSHelper.onCreate(this.getCurrentActivity());

    _aliOSSHelper.setCallback(this);
    _aliOSSHelper.readyForUpload(accessKeyId, accessKeySecret, securityToken, expiration, oss_bucket);

    // Each value in files is a map with "name" as the local path. Every entry in that map, name
    // included, is copied into the metadata. Example: {"a": {"name": "/x.jpg", "public": true,
    // "size": 12}} gives path "/x.jpg" and metadata {name: "/x.jpg", public: true, size: 12.0}.
    ReadableMap op_files = options.getMap("files");

    ReadableMapKeySetIterator iter = op_files.keySetIterator();

    while (iter.hasNextKey()) {
      String key = iter.nextKey();
      ReadableMap file = op_files.getMap(key);
      String file_path = file.getString("name");

      ReadableMapKeySetIterator fileKey = file.keySetIterator();
      Map<String, Object> objectMetadata = new HashMap<String, Object>();
      while (fileKey.hasNextKey()) {
        String metaKey = fileKey.nextKey();
        // Numbers always become Double, so 12 turns into 12.0. Nested maps and arrays match no
        // branch and are skipped. Null is kept as a key with a null value.
        if (file.getType(metaKey).equals(ReadableType.String)) {
          objectMetadata.put(metaKey, file.getString(metaKey));
        }
        else if (file.getType(metaKey).equals(ReadableType.Boolean)) {
          objectMetadata.put(metaKey, file.getBoolean(metaKey));
        }
        else if (file.getType(metaKey).equals(ReadableType.Number)) {
          objectMetadata.put(metaKey, file.getDouble(metaKey));
        }
        else if (file.getType(metaKey).equals(ReadableType.Null)) {
          objectMetadata.put(metaKey, null);
        }
      }

      // All files are queued before the single startUpload call below.
      _aliOSSHelper.addUploadObject(file_path, objectMetadata);
    }
    _aliOSSHelper.startUpload();

    promise.invoke();
  }

  /**
   * JS reaches this module under this name.
   */
  @Override
  public String getName() {
    return "RCTAliyunAPI";
  }

  @Override
  public void onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy();
  }

  @Override
  public void onUploadComplete(Map<String, String> uploadResults) {
    emitResults(uploadResults, "Fali to upload :");
  }

  /**
   * Builds {type: "aliOSSReturn", errCode, errMsg?, results}, where results mirrors every key and
   * status. Example: statuses {a: ok, b: failure, c: failure} give errCode "1" and errMsg =
   * failurePrefix + "b,c". The order of the keys follows the map's iteration order.
   */
  private void emitResults(Map<String, String> results, String failurePrefix) {
    WritableMap writableMap = Arguments.createMap();
    writableMap.putString("type", _getType());
    writableMap.putString("errCode", "0");

    WritableMap writableMap_results = Arguments.createMap();
    Iterator<Map.Entry<String, String>> iterator = results.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, String> kv = iterator.next();
      writableMap_results.putString(kv.getKey(), kv.getValue());
      // Any failed entry sets errCode to "1". errMsg collects the failing keys, joined by commas.
      if (kv.getValue().equals(AliOSSHelper.UPLOAD_RESULT_FAILURE)) {
        writableMap.putString("errCode", "1");
        if (!writableMap.hasKey("errMsg")) {
          writableMap.putString("errMsg", failurePrefix + kv.getKey());
        }
        else {
          String errMsg = writableMap.getString("errMsg");
          errMsg = errMsg + "," + kv.getKey();
          writableMap.putString("errMsg", errMsg);
        }
      }

    }

    writableMap.putMap("results", writableMap_results);

    // Sent through RCTNativeAppEventEmitter, so JS must subscribe to "AliOSS_Resp" to see transfer
    // results.
    getReactApplicationContext().
        getJSModule(RCTNativeAppEventEmitter.class).
        emit("AliOSS_Resp", writableMap);


  }

  @Override
  public void onDownloadComplete(Map<String, String> downloadResults) {
    emitResults(downloadResults, "Fail to download :");
  }

  /**
   * Static and meant for application startup. It registers the MiPushRegister and HuaWeiRegister
   * channels and starts the SDK init asynchronously. Only a successful init calls
   * initCloudPushService; on failure cloudPushService stays null and the push methods answer with
   * their fallbacks.
   */
  public static void onApplicationCreate(final Context applicationContext) {
    MiPushRegister.register(applicationContext, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
    HuaWeiRegister.register(applicationContext);
    AlibabaSDK.asyncInit(applicationContext, new InitResultCallback() {
      @Override
      public void onSuccess() {
        Log.d(TAG_ONESDK, "init onesdk success");
        initCloudPushService(applicationContext);
      }

      @Override
      public void onFailure(int errorCode, String message) {
        Log.e(TAG_ONESDK, "init onesdk failed : " + message);
      }
    });
  }

  /**
   * Reads the "extraMap" string from the launching intent's extras. If the activity, the intent or
   * the extras are null, the stored value is left unchanged.
   */
  public static void onActivityCreate(Activity activity) {
    if (activity != null) {
      Intent intent = activity.getIntent();
      if (intent == null) {
        Log.d(TAG_ONESDK, "onActivityCreate : intent is null");
        return;
      }
      if (intent.getExtras() == null) {
        Log.d(TAG_ONESDK, "onActivityCreate : extra is null");
        return;
      }
      String extraMap = intent.getExtras().getString("extraMap", null);
      if (extraMap == null) {
        // A missing key becomes the literal string "null". In getPushLaunchOptions, new
        // JSONObject("null") throws, so the callback then gets no arguments.
        extraMap = "null";
      }
      Log.d(TAG_ONESDK, "onActivityCreate : extraMap is " + extraMap);
      // Qualified with the class name because the local variable hides the static field.
      AliOSSModule.extraMap = extraMap;
    }
  }

  private static void initCloudPushService(Context applicationContext) {
    // 通过请求CloudPushService服务实现对推送功能的各种操作。
    PushServiceFactory.init(applicationContext);
    // Must come after PushServiceFactory.init. Register's callbacks only log, and the device IDs
    // are read once registration succeeds.
    cloudPushService = PushServiceFactory.getCloudPushService();
    if (cloudPushService != null) {
      cloudPushService.register(applicationContext, new CommonCallback() {
        @Override
        public void onSuccess(String response) {
          String deviceId = cloudPushService.getDeviceId();
          String utDeviceId = cloudPushService.getUTDeviceId();
          String log = "init cloudchannel success" + "\nDevice ID: " + deviceId + "\nUTDevice ID: " + utDeviceId + "\n";
          Log.d(TAG_ONESDK, log);
        }

        @Override
        public void onFailed(String errorCode, String errorMessage) {
          Log.d(TAG_ONESDK, "init cloudchannel failerr:" + errorCode + " - message:" + errorMessage);
        }
      });
    }
    else {
      Log.i(TAG_ONESDK, "CloudPushService is null");
    }
  }

  /**
   * Each value is read as a double and truncated by the cast, so 22.9 becomes 22. The callback is
   * invoked once with {errCode, msg}: "0" and "" on success, or the SDK's code and message on
   * failure.
   */
  @ReactMethod
  public void setDoNotDisturb(ReadableMap readableMap, final Callback callback) {
    int startHour = (int) readableMap.getDouble("startHour");
    int startMinute = (int) readableMap.getDouble("startMinute");
    int endHour = (int) readableMap.getDouble("endHour");
    int endMinute = (int) readableMap.getDouble("endMinute");
    // Before AlibabaSDK init and PushServiceFactory.init have run, cloudPushService is null and the
    // call answers errCode "-1" and msg "fail", as bindAccount does.
    if (cloudPushService == null) {
      callback.invoke(getWritableMap("-1", "fail"));
      return;
    }
    cloudPushService.setDoNotDisturb(startHour, startMinute, endHour, endMinute, new CommonCallback() {
      @Override
      public void onSuccess(String s) {
        WritableMap writableMap = getWritableMap("0", "");
        callback.invoke(writableMap);
      }

      @Override
      public void onFailed(String errCode, String errMsg) {
        WritableMap writableMap = getWritableMap(errCode, errMsg);
        callback.invoke(writableMap);
      }
    });
  }

  /**
   * Alias, so that JS can use either spelling.
   */
  @ReactMethod
  public void getDeviceID(Callback callback) {
    getDeviceId(callback);
  }

  /**
   * Before push init, the callback is invoked with no arguments, which reads as undefined in JS.
   */
  @ReactMethod
  public void getDeviceId(Callback callback) {
    if (cloudPushService == null) {
      callback.invoke();
    }
    else {
      callback.invoke(cloudPushService.getDeviceId());
    }
  }

  @ReactMethod
  public void getUTDeviceID(Callback callback) {
    getUTDeviceId(callback);
  }

  @ReactMethod
  public void getUTDeviceId(Callback callback) {
    if (cloudPushService == null) {
      callback.invoke();
    }
    else {
      callback.invoke(cloudPushService.getUTDeviceId());
    }
  }

  /**
   * Falls back to errCode "-1" and msg "fail" when push is not initialized or accountName is null.
   * Otherwise the SDK's result is relayed once.
   */
  @ReactMethod
  public void bindAccount(String accountName, final Callback callback) {
    if (cloudPushService != null && accountName != null) {
      cloudPushService.bindAccount(accountName, new CommonCallback() {
        @Override
        public void onSuccess(String s) {
          WritableMap writableMap = getWritableMap("0", "");
          callback.invoke(writableMap);
        }

        @Override
        public void onFailed(String errCode, String errMsg) {
          WritableMap writableMap = getWritableMap(errCode, errMsg);
          callback.invoke(writableMap);
        }
      });
    }
    else {
      callback.invoke(getWritableMap("-1", "fail"));
    }
  }

  /**
   * The SDK call takes no account argument; accountName is only checked for null before the call
   * is made.
   */
  @ReactMethod
  public void unbindAccount(String accountName, final Callback callback) {
    if (cloudPushService != null && accountName != null) {
      cloudPushService.unbindAccount(new CommonCallback() {
        @Override
        public void onSuccess(String s) {
          WritableMap writableMap = getWritableMap("0", "");
          callback.invoke(writableMap);
        }

        @Override
        public void onFailed(String errCode, String errMsg) {
          WritableMap writableMap = getWritableMap(errCode, errMsg);
          callback.invoke(writableMap);
        }
      });
    }
    else {
      callback.invoke(getWritableMap("-1", "fail"));
    }
  }

  /**
   * Shared {errCode, msg} shape, used both for callback results and as the base of each Ali_Push
   * event, to which type and data are added.
   */
  static WritableMap getWritableMap(String errCode, String errMsg) {
    WritableMap writableMap = Arguments.createMap();
    writableMap.putString("errCode", errCode);
    writableMap.putString("msg", errMsg);
    return writableMap;
  }

  /**
   * Also reused by setPushListener to replay buffered messages. The content is parsed as a JSON
   * object; when it is null, empty or not valid JSON, the event is sent without "data".
   */
  public void onMessage(Context context, CPushMessage cPushMessage) {
    Log.d(TAG_ONESDK, "onMessage");
    // Until JS calls setPushListener, each message is only kept for replay.
    if (!hasPushListener) {
      messageList.add(cPushMessage);
      return;
    }
    WritableMap args = getWritableMap("0", "");
    args.putString("type", "onMessage");

    if (cPushMessage != null && cPushMessage.getContent() != null && !cPushMessage.getContent().isEmpty()) {
      try {
        JSONObject jsonObject = new JSONObject(cPushMessage.getContent());
        args.putMap("data", change(jsonObject));
      }
      catch (JSONException ex) {
        ex.printStackTrace();
      }
    }

    getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class).emit("Ali_Push", args);
  }

  /**
   * Title and summary are not forwarded; only the map extras become "data".
   */
  public void onNotification(Context context, String title, String summary, Map map) {
    Log.d(TAG_ONESDK, "onNotification");
    if (isActive) {
      if (!hasPushListener) {
        if (map != null) {
          notificationExtraMaps.add(change(map));
        }
      }
      else {
        WritableMap args = getWritableMap("0", "");
        args.putString("type", "onNotification");
        if (map != null) {
          args.putMap("data", change(map));
        }

        getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class).emit("Ali_Push", args);
      }
    }
  }

  /**
   * Emits right away, whatever the values of isActive and hasPushListener, so an event sent before
   * JS subscribes is not kept. The parameter hides the static extraMap field.
   */
  public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
    Log.d(TAG_ONESDK, "onNotificationOpened");
    WritableMap args = getWritableMap("0", "");
    args.putString("type", "onNotificationOpened");
    if (extraMap != null && !extraMap.isEmpty()) {
      try {
        JSONObject jsonObject = new JSONObject(extraMap);
        args.putMap("data", change(jsonObject));
      }
      catch (JSONException ex) {
        ex.printStackTrace();
      }
    }
    getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class).emit("Ali_Push", args);
  }

  /**
   * Converts recursively. Values of types not listed, such as JSON null, are skipped. Example:
   * {"a":1,"b":"x","c":null} becomes {a: 1 as int, b: "x"}.
   */
  public WritableMap change(JSONObject jsonObject) {
    WritableMap writableMap = Arguments.createMap();
    if (jsonObject == null)
      return writableMap;
    Iterator<String> iterator = jsonObject.keys();
    while (iterator.hasNext()) {
      String key = iterator.next();
      try {
        Object obj = jsonObject.get(key);
        if (obj.getClass().equals(String.class)) {
          writableMap.putString(key, (String) obj);
        }
        else if (obj.getClass().equals(Double.class)) {
          writableMap.putDouble(key, (Double) obj);
        }
        else if (obj.getClass().equals(Integer.class)) {
          writableMap.putInt(key, (Integer) obj);
        }
        else if (obj.getClass().equals(Long.class)) {
          // Long goes as a double, so values beyond int range such as millisecond times stay whole.
          writableMap.putDouble(key, ((Long) obj).doubleValue());
        }
        else if (obj.getClass().equals(Boolean.class)) {
          writableMap.putBoolean(key, (Boolean) obj);
        }
        else if (obj.getClass().equals(JSONObject.class)) {
          writableMap.putMap(key, change((JSONObject) obj));
        }
        else if (obj.getClass().equals(JSONArray.class)) {
          writableMap.putArray(key, change((JSONArray) obj));
        }
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return writableMap;
  }

  /**
   * Converts element by element, using the same type rules as the object version and recursing
   * into nested objects and arrays.
   */
  public WritableArray change(JSONArray jsonArray) {
    WritableArray writableArray = Arguments.createArray();
    for (int i = 0; i < jsonArray.length(); i++) {
      try {
        Object obj = jsonArray.get(i);
        if (obj.getClass().equals(String.class)) {
          writableArray.pushString((String) obj);
        }
        else if (obj.getClass().equals(Double.class)) {
          writableArray.pushDouble((Double) obj);
        }
        else if (obj.getClass().equals(Integer.class)) {
          writableArray.pushInt((Integer) obj);
        }
        else if (obj.getClass().equals(Long.class)) {
          // As in the object version, Long goes as a double. Unmatched elements are dropped, which
          // shifts later indices down.
          writableArray.pushDouble(((Long) obj).doubleValue());
        }
        else if (obj.getClass().equals(Boolean.class)) {
          writableArray.pushBoolean((Boolean) obj);
        }
        else if (obj.getClass().equals(JSONObject.class)) {
          writableArray.pushMap(change((JSONObject) obj));
        }
        else if (obj.getClass().equals(JSONArray.class)) {
          writableArray.pushArray(change((JSONArray) obj));
        }
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return writableArray;
  }

  /**
   * Converts one level only: String, Integer, Double, Float and Boolean are kept, and values of
   * any other class are dropped. A Float is widened to a double, so 0.1f arrives as
   * 0.10000000149011612.
   */
  public WritableMap change(Map map) {

    Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
    WritableMap writableMap = Arguments.createMap();
    while (iterator.hasNext()) {
      Map.Entry<String, Object> entry = iterator.next();
      String entryKey = entry.getKey();
      Object entryValue = entry.getValue();
      if (entryValue.getClass().equals(String.class)) {
        writableMap.putString(entryKey, (String) entryValue);
      }
      else if (entryValue.getClass().equals(Integer.class)) {
        writableMap.putInt(entryKey, (Integer) entryValue);
      }
      else if (entryValue.getClass().equals(Double.class)) {
        writableMap.putDouble(entryKey, (Double) entryValue);
      }
      else if (entryValue.getClass().equals(Float.class)) {
        writableMap.putDouble(entryKey, (Float) entryValue);
      }
      else if (entryValue.getClass().equals(Boolean.class)) {
        writableMap.putBoolean(entryKey, (Boolean) entryValue);
      }
    }
    return writableMap;
  }

  /**
   * Emitted right away with the message ID and no data, with no isActive or listener check.
   */
  public void onNotificationRemoved(Context context, String messageId) {
    Log.d(TAG_ONESDK, "onNotificationRemoved");

    WritableMap args = getWritableMap("0", "");
    args.putString("type", "onNotificationRemoved");
    args.putString("messageId", messageId);
    getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class).emit("Ali_Push", args);
  }

  /**
   * Read once: every path ends by clearing extraMap, so a second call invokes the callback with no
   * arguments. A string that does not parse as a JSON object also gives a call with no arguments.
   */
  @ReactMethod
  public void getPushLaunchOptions(final Callback callback) {
    if (extraMap == null) {
      callback.invoke();
    }
    else {
      if (extraMap.getClass().equals(String.class)) {
        try {
          JSONObject jsonObject = new JSONObject(extraMap);
          WritableMap map = change(jsonObject);
          callback.invoke(map);

        }
        catch (JSONException ex) {
          callback.invoke();
          ex.printStackTrace();
        }
      }
      else {
        callback.invoke();
      }
    }
    extraMap = null;
  }

  /**
   * Flushes buffered messages first and then buffered notifications, each in arrival order, and
   * finally invokes the callback with no arguments. Later calls find both lists empty and only
   * invoke the callback.
   */
  @ReactMethod
  public void setPushListener(Callback callback) {
    // Set before the replay loop so that each onMessage call emits the message instead of
    // buffering it again.
    hasPushListener = true;
    if (messageList != null && messageList.size() > 0) {
      for (int index = 0; index < messageList.size(); index++) {
        onMessage(getCurrentActivity(), messageList.get(index));
      }
      messageList.clear();
    }
    if (notificationExtraMaps != null && notificationExtraMaps.size() > 0) {
      for (int index = 0; index < notificationExtraMaps.size(); index++) {
        WritableMap args = getWritableMap("0", "");
        args.putString("type", "onNotification");
        args.putMap("data", notificationExtraMaps.get(index));
        getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class).emit("Ali_Push", args);
      }
      notificationExtraMaps.clear();
    }
    callback.invoke();

  }

  /**
   * Static activity lifecycle hook. isActive affects only onNotification.
   */
  public static void onActivityResume() {
    isActive = true;
  }

  public static void onActivityPause() {
    isActive = false;
  }

  /**
   * Log tag for all push-related logging, including in the static hooks.
   */
  public static String TAG_ONESDK = "oneSdk";
}
