/*
 * Robolectric tests for AliOSSModule's object storage and push functions. Uploads and downloads
 * reach a local replacement server over HTTPS: startServer points the HTTPS proxy host at
 * localhost and the trust store at the server's own, and startApp starts the server on a free port
 * on first use and sets the proxy port. Module results are read from log lines tagged
 * ReactNativeJS in the form "<name> <json>", and awaitEvent polls for them while idling the main
 * looper. Callbacks are captured synchronously with call, and push intents are broadcast to the
 * app's own package.
 */
package com.garvimex.modules.alioss;

import android.app.Application;
import android.content.Intent;

import com.alibaba.sdk.android.ossserver.OSSReplacementServer;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.garvimex.client.MainActivity;
import com.garvimex.client.MainApplication;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AliOSSModuleTest {
  /**
   * Shared by every test in the class: created on first use in startApp and closed in stopServer.
   */
  private static ServerSocket server;
  private static final String BUCKET = "test-bucket";
  private Application app;
  private ActivityController<MainActivity> controller;
  private AliOSSModule module;

  @BeforeClass
  public static void startServer() throws Exception {
    // Only the host can be set here, because the port is known only once the server starts.
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("javax.net.ssl.trustStore", OSSReplacementServer.TRUST_STORE);
    System.setProperty("javax.net.ssl.trustStorePassword", OSSReplacementServer.TRUST_STORE_PASSWORD);
  }

  @AfterClass
  public static void stopServer() throws Exception {
    // Cleared so later test classes do not inherit the proxy or the trust store.
    for (String name : new String[] {"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
        "javax.net.ssl.trustStorePassword"}) {
      System.clearProperty(name);
    }
    server.close();
  }

  @Before
  public void startApp() throws Exception {
    if (server == null) {
      // started inside a test, once Robolectric's TLS provider is in place
      server = OSSReplacementServer.start(0);
      // Points the HTTPS proxy, whose host was set in startServer, at the port the server actually
      // got.
      System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
    }
    app = RuntimeEnvironment.getApplication();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    ReactContext ctx = ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    module = ctx.getNativeModule(AliOSSModule.class);
  }

  // ---- jobs ----

  @Test
  public void uploadFileStoresEachObjectWithItsContentType() throws Exception {
    JavaOnlyMap files = JavaOnlyMap.of(
        "a", JavaOnlyMap.of("name", "up/photo.png", "path", tempFile("photo.png", "PNGDATA")),
        "b", JavaOnlyMap.of("name", "up/note.txt", "path", tempFile("note.txt", "hello"), "contentType", "text/plain"));
    // The callback gets no arguments straight away; the outcome comes later as an AliOSS_Resp
    // event.
    assertEquals(0, call(cb -> module.uploadFile(options(files), cb)).length);

    JSONObject resp = awaitEvent("AliOSS_Resp");
    assertEquals("0", resp.getString("errCode"));
    assertEquals("success", resp.getJSONObject("results").getString("up/photo.png"));
    assertEquals("success", resp.getJSONObject("results").getString("up/note.txt"));
    // Photo gives no contentType but is expected to be stored as image/png, matching its .png
    // name; note's explicit text/plain is kept.
    assertEquals("image/png PNGDATA", fetch("up/photo.png"));
    assertEquals("text/plain hello", fetch("up/note.txt"));
  }

  @Test
  public void downloadFileWritesTheObjectUnderSdcardAndReportsIt() throws Exception {
    File target = new File("/sdcard/alioss-test-download.bin");
    // Deleted first so a file left over from an earlier run cannot pass the test.
    target.delete();
    store(BUCKET, "alioss-test-download.bin", "downloaded bytes");

    JSONObject resp = download(BUCKET, "alioss-test-download.bin");
    assertEquals("0", resp.getString("errCode"));
    assertEquals("success", resp.getJSONObject("results").getString("alioss-test-download.bin"));
    assertEquals("downloaded bytes", read(target));
    target.delete();
  }

  @Test
  public void deviceIdsOnlyOncePushHasStarted() throws Exception {
    Field service = AliOSSModule.class.getDeclaredField("cloudPushService");
    service.setAccessible(true);
    // Clearing the static push service makes push count as not started. Do-not-disturb then
    // answers -1 and the device id getters call back with no arguments.
    service.set(null, null);
    assertEquals("-1", code(call(cb -> module.setDoNotDisturb(dnd(22, 30, 7, 0), cb))));
    assertEquals(0, call(module::getDeviceId).length);
    assertEquals(0, call(module::getUTDeviceID).length);

    // Starting push and idling the looper is enough for both spellings of each id getter to return
    // the same value.
    AliOSSModule.onApplicationCreate(app);
    ShadowLooper.idleMainLooper();
    String id = (String) call(module::getDeviceId)[0];
    assertFalse(id.isEmpty());
    assertEquals(id, call(module::getDeviceID)[0]);
    assertEquals(call(module::getUTDeviceId)[0], call(module::getUTDeviceID)[0]);
    assertTrue(call(module::getUTDeviceId)[0] instanceof String);
  }

  @Test
  public void bindAndUnbindAccount() {
    assertEquals("0", code(call(cb -> module.bindAccount("user-1", cb))));
    assertEquals("0", code(call(cb -> module.unbindAccount("user-1", cb))));
  }

  @Test
  public void setDoNotDisturbAcceptsValidTimesOnly() {
    assertEquals("0", code(call(cb -> module.setDoNotDisturb(dnd(22, 30, 7, 0), cb))));
    // Hour 24 is out of range, and so is minute 60 below.
    assertFalse("0".equals(code(call(cb -> module.setDoNotDisturb(dnd(24, 0, 7, 0), cb)))));
    assertFalse("0".equals(code(call(cb -> module.setDoNotDisturb(dnd(22, 0, 7, 60), cb)))));
  }

  @Test
  public void pushesBeforeTheListenerAreReplayedLaterOnesSentAtOnce() throws Exception {
    // Both pushes arrive before any listener, so they are buffered and replayed in arrival order
    // by setPushListener.
    push(message("{\"id\":\"m1\"}"));
    push(notification("{\"id\":\"n1\"}"));
    ShadowLog.clear();

    assertEquals(0, call(module::setPushListener).length);
    List<JSONObject> replayed = events("Ali_Push");
    assertEquals(2, replayed.size());
    assertEquals("onMessage", replayed.get(0).getString("type"));
    assertEquals("m1", replayed.get(0).getJSONObject("data").getString("id"));
    assertEquals("onNotification", replayed.get(1).getString("type"));
    assertEquals("n1", replayed.get(1).getJSONObject("data").getString("id"));

    ShadowLog.clear();
    // With the listener set, pushes are sent at once and in the order received.
    push(notification("{\"id\":\"n2\"}"));
    push(message("{\"id\":\"m2\"}"));
    List<JSONObject> live = events("Ali_Push");
    assertEquals(2, live.size());
    assertEquals("n2", live.get(0).getJSONObject("data").getString("id"));
    assertEquals("m2", live.get(1).getJSONObject("data").getString("id"));
  }

  @Test
  public void pushLaunchOptionsAreGivenOnce() throws Exception {
    Intent launch = new Intent(app, MainActivity.class).putExtra("extraMap", "{\"orderId\":\"42\"}");
    // Launching with an extraMap JSON string makes it the launch options: the first call returns
    // it parsed, the next call returns nothing.
    Robolectric.buildActivity(MainActivity.class, launch).setup();
    Object[] first = call(module::getPushLaunchOptions);
    assertEquals("42", ((ReadableMap) first[0]).getString("orderId"));
    assertEquals(0, call(module::getPushLaunchOptions).length);
  }

  // ---- rules ----

  @Test
  public void uploadResultsAggregateFailures() throws Exception {
    JavaOnlyMap files = JavaOnlyMap.of(
        "a", JavaOnlyMap.of("name", "agg/ok.gif", "path", tempFile("ok.gif", "GIF")),
        "b", JavaOnlyMap.of("name", "agg/missing.jpg", "path", "/nonexistent/missing.jpg"));
    // One good file and one missing path: errCode becomes "1", errMsg names the failed key, and
    // the per-key results still mark the good one as success.
    module.uploadFile(options(files), args -> { });

    JSONObject resp = awaitEvent("AliOSS_Resp");
    assertEquals("1", resp.getString("errCode"));
    assertTrue(resp.getString("errMsg").contains("agg/missing.jpg"));
    assertEquals("success", resp.getJSONObject("results").getString("agg/ok.gif"));
    assertEquals("failure", resp.getJSONObject("results").getString("agg/missing.jpg"));
  }

  @Test
  public void downloadOfAMissingObjectReportsItsKeyAsFailed() throws Exception {
    JSONObject resp = download(BUCKET, "no/such.bin");
    assertEquals("1", resp.getString("errCode"));
    assertEquals("failure", resp.getJSONObject("results").getString("no/such.bin"));
    assertTrue(resp.getString("errMsg").contains("no/such.bin"));
  }

  @Test
  public void downloadOfAKeyWithAFolderMakesTheFolder() throws Exception {
    File target = new File("/sdcard/alioss-test-folder/a.png");
    target.delete();
    // The parent folder is removed too, so the download has to create it.
    target.getParentFile().delete();
    store(BUCKET, "alioss-test-folder/a.png", "in a folder");

    assertEquals("0", download(BUCKET, "alioss-test-folder/a.png").getString("errCode"));
    assertEquals("in a folder", read(target));
    target.delete();
  }

  @Test
  public void eachCallUsesItsOwnBucket() throws Exception {
    File target = new File("/sdcard/alioss-test-bucket.txt");
    store(BUCKET, "alioss-test-bucket.txt", "first bucket");
    store("other-bucket", "alioss-test-bucket.txt", "other bucket");

    // The same key exists in two buckets, and each download overwrites the target with its own
    // bucket's content.
    download(BUCKET, "alioss-test-bucket.txt");
    assertEquals("first bucket", read(target));
    download("other-bucket", "alioss-test-bucket.txt");
    assertEquals("other bucket", read(target));
    target.delete();
  }

  @Test
  public void uploadWithoutStsAuthOnlyLogs() {
    JavaOnlyMap options = JavaOnlyMap.of("oss_bucket", BUCKET, "files", JavaOnlyMap.of());
    // Without sts_auth the callback is never called before return, so call gives null, and only a
    // log line is left.
    assertNull(call(cb -> module.uploadFile(options, cb)));
    assertTrue(ShadowLog.getLogsForTag("AliOSSModule").stream().anyMatch(l -> l.msg.equals("sts_auth not found")));
  }

  @Test
  public void noAccountGivesMinusOne() {
    assertEquals("-1", code(call(cb -> module.bindAccount(null, cb))));
    assertEquals("-1", code(call(cb -> module.unbindAccount(null, cb))));
  }

  @Test
  public void jsonContentConvertsNestedObjectsAndArrays() throws Exception {
    call(module::setPushListener);
    ShadowLog.clear();
    // The whole output string is compared, so nesting, key order and number forms must all match.
    // The timestamp and 4294967297, which is past the int range, must come back as whole numbers.
    push(message("{\"s\":\"x\",\"n\":1.5,\"i\":3,\"b\":true,\"t\":1700000000000,\"o\":{\"k\":[1,\"two\",{\"z\":false},[4],4294967297]}}"));
    JSONObject data = events("Ali_Push").get(0).getJSONObject("data");
    assertEquals("{\"b\":true,\"i\":3,\"n\":1.5,\"o\":{\"k\":[1,\"two\",{\"z\":false},[4],4294967297]},\"s\":\"x\",\"t\":1700000000000}",
        data.toString());
  }

  @Test
  public void replayBufferSkipsPausedNotificationsAndIsDrainedOnce() throws Exception {
    // A notification that arrives while paused is not buffered; the message sent after resume is,
    // so exactly one is replayed.
    controller.pause();
    push(notification("{\"id\":\"paused\"}"));
    controller.resume();
    push(message("{\"id\":\"m\"}"));
    ShadowLog.clear();
    call(module::setPushListener);
    assertEquals(1, events("Ali_Push").size());
    ShadowLog.clear();
    // The buffer was drained by the first call, so a second call replays nothing.
    call(module::setPushListener);
    assertEquals(0, events("Ali_Push").size());

    controller.pause();
    push(notification("{\"id\":\"paused\"}"));
    controller.resume();
    // Even with the listener set, a notification that arrives while paused is not sent.
    assertEquals(0, events("Ali_Push").size());
  }

  @Test
  public void openedAndRemovedNotificationsAreSent() throws Exception {
    // Opened and removed notifications are sent to JS at once, though this test never calls
    // setPushListener.
    push(new Intent("com.alibaba.push2.action.NOTIFICATION_OPENED").putExtra("extraMap", "{\"id\":\"o1\"}"));
    push(new Intent("com.alibaba.push2.action.NOTIFICATION_REMOVED").putExtra("messageId", "r1"));
    List<JSONObject> sent = events("Ali_Push");
    assertEquals("onNotificationOpened", sent.get(0).getString("type"));
    assertEquals("o1", sent.get(0).getJSONObject("data").getString("id"));
    assertEquals("onNotificationRemoved", sent.get(1).getString("type"));
    assertEquals("r1", sent.get(1).getString("messageId"));
  }

  // ---- helpers ----

  private static Object[] call(Consumer<Callback> method) {
    // The one-slot array lets the lambda store the arguments. The result is the last callback made
    // before method returns, or null if none was; callbacks made after return are missed.
    Object[][] got = new Object[1][];
    method.accept(args -> got[0] = args);
    return got[0];
  }

  private static String code(Object[] args) {
    // The first callback argument is expected to be a map that carries errCode as a string.
    return ((ReadableMap) args[0]).getString("errCode");
  }

  private static JavaOnlyMap dnd(int startHour, int startMinute, int endHour, int endMinute) {
    return JavaOnlyMap.of("startHour", startHour, "startMinute", startMinute, "endHour", endHour,
        "endMinute", endMinute);
  }

  /**
   * The STS values are placeholders with a far-off expiry. Passing files gives upload options;
   * passing null gives download options with a default key.
   */
  private static JavaOnlyMap options(JavaOnlyMap files) {
    JavaOnlyMap sts = JavaOnlyMap.of("AccessKeyId", "test-id", "AccessKeySecret", "test-secret",
        "SecurityToken", "test-token", "Expiration", "2099-01-01T00:00:00Z");
    JavaOnlyMap options = JavaOnlyMap.of("sts_auth", sts, "oss_bucket", BUCKET);
    if (files != null) {
      options.putMap("files", files);
    } else {
      options.putString("objectKey", "alioss-test-download.bin");
    }
    return options;
  }

  private JSONObject download(String bucket, String key) throws Exception {
    // Clearing the log first makes awaitEvent return this call's response, not an earlier one.
    ShadowLog.clear();
    JavaOnlyMap options = options(null);
    options.putString("oss_bucket", bucket);
    options.putString("objectKey", key);
    module.downloadFile(options, args -> { });
    return awaitEvent("AliOSS_Resp");
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private Intent message(String content) {
    // Both builders use the same receive action; type selects message or notification handling.
    return new Intent("com.alibaba.sdk.android.push.RECEIVE").putExtra("type", "message").putExtra("content", content);
  }

  private Intent notification(String extraMap) {
    return new Intent("com.alibaba.sdk.android.push.RECEIVE").putExtra("type", "notification")
        .putExtra("title", "t").putExtra("summary", "s").putExtra("extraMap", extraMap);
  }

  private void push(Intent intent) {
    // setPackage keeps the broadcast within this app, and idling the looper delivers it before
    // returning.
    app.sendBroadcast(intent.setPackage(app.getPackageName()));
    ShadowLooper.idleMainLooper();
  }

  private static List<JSONObject> events(String name) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
      if (item.msg.startsWith(name + " ")) {
        // Skips the name and the one space that follows it.
        found.add(new JSONObject(item.msg.substring(name.length() + 1)));
      }
    }
    return found;
  }

  private static JSONObject awaitEvent(String name) throws Exception {
    await(() -> {
      try {
        return !events(name).isEmpty();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // Returns the first matching event, so callers clear the log before starting the work they
    // wait on.
    return events(name).get(0);
  }

  private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
    // Up to 300 rounds of looper idling plus a 50 ms sleep, about 15 seconds, then it fails with
    // "timed out".
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(50);
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  private static String tempFile(String name, String content) throws Exception {
    // Each call gets a fresh temp directory, so files with the same name never collide.
    File dir = Files.createTempDirectory("alioss").toFile();
    File file = new File(dir, name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file.getPath();
  }

  private static HttpURLConnection open(String bucket, String key) throws Exception {
    // A plain-HTTP virtual-hosted bucket URL sent through the local server as an HTTP proxy, so
    // tests read and write the server's store directly.
    Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress());
    URL url = new URL("http://" + bucket + ".oss-cn-hangzhou.aliyuncs.com/" + key);
    return (HttpURLConnection) url.openConnection(proxy);
  }

  private static String fetch(String key) throws Exception {
    HttpURLConnection conn = open(BUCKET, key);
    try (InputStream in = conn.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // read returns -1 at end of stream, which ends the loop.
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      // Returns "<content-type> <body>", for example "text/plain hello".
      return conn.getContentType() + " " + out.toString("UTF-8");
    }
  }

  private static void store(String bucket, String key, String content) throws Exception {
    HttpURLConnection conn = open(bucket, key);
    conn.setRequestMethod("PUT");
    conn.setDoOutput(true);
    try (OutputStream out = conn.getOutputStream()) {
      out.write(content.getBytes(StandardCharsets.UTF_8));
    }
    // The server must accept the PUT with 200 before the test goes on.
    assertEquals(200, conn.getResponseCode());
  }
}
