// Stand-in for the Aliyun OSS server (can't be had here): an HTTP server on loopback that the OSS
// client reaches as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). Objects are
// kept in memory by bucket and key: PUT stores the body and its Content-Type, GET returns them,
// a missing object answers 404 with an OSS-style XML error.
// Start: java -cp target/classes com.alibaba.sdk.android.ossserver.OSSReplacementServer [port]
package com.alibaba.sdk.android.ossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OSSReplacementServer implements HttpHandler {
  private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
  private final Map<String, String> types = new ConcurrentHashMap<String, String>();

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", new OSSReplacementServer());
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    System.out.println("OSS replacement server on 127.0.0.1:" + server.getAddress().getPort());
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String host = exchange.getRequestHeaders().getFirst("Host");
    if (host == null) {
      host = exchange.getRequestURI().getHost();
    }
    host = host == null ? "" : host.replaceFirst(":\\d+$", "");
    String path = exchange.getRequestURI().getPath();
    String bucket;
    String key;
    if (host.equals("localhost") || host.matches("[0-9.]+|\\[.*\\]")) {
      // path style: /bucket/key
      int slash = path.indexOf('/', 1);
      bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
      key = slash < 0 ? "" : path.substring(slash + 1);
    } else {
      // virtual host style: bucket.endpoint/key
      bucket = host.contains(".") ? host.substring(0, host.indexOf('.')) : host;
      key = path.substring(1);
    }
    String id = bucket + "/" + key;
    String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    exchange.getResponseHeaders().set("x-oss-request-id", requestId);
    exchange.getResponseHeaders().set("Server", "AliyunOSS");
    String method = exchange.getRequestMethod();
    if (method.equals("PUT") && !key.isEmpty()) {
      byte[] body = readAll(exchange.getRequestBody());
      bodies.put(id, body);
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      types.put(id, type == null ? "application/octet-stream" : type);
      exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
      exchange.sendResponseHeaders(200, -1);
    } else if (method.equals("GET") && bodies.containsKey(id)) {
      byte[] body = bodies.get(id);
      exchange.getResponseHeaders().set("Content-Type", types.get(id));
      exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
      exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
      write(exchange, body);
    } else if (method.equals("GET") || method.equals("HEAD")) {
      error(exchange, 404, "NoSuchKey", "The specified key does not exist.", requestId, host, key);
    } else {
      error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.", requestId, host, key);
    }
    exchange.close();
  }

  private static void error(HttpExchange exchange, int status, String code, String message, String requestId,
                            String host, String key) throws IOException {
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
        + message + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>" + escape(host)
        + "</HostId>\n  <Key>" + escape(key) + "</Key>\n</Error>\n";
    byte[] body = xml.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/xml");
    exchange.sendResponseHeaders(status, exchange.getRequestMethod().equals("HEAD") ? -1 : body.length);
    write(exchange, body);
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static void write(HttpExchange exchange, byte[] body) throws IOException {
    if (!exchange.getRequestMethod().equals("HEAD")) {
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static String md5(byte[] body) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
        hex.append(String.format("%02X", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
