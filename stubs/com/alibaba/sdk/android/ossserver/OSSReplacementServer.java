// Stand-in for the Aliyun OSS server (can't be had here): a server on loopback that the OSS client
// reaches as its proxy (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT, or http.* for plain
// http). HTTPS tunnels (CONNECT) end in TLS with a certificate made at start for the endpoint's hosts;
// the client trusts it through -Djavax.net.ssl.trustStore=TRUST_STORE (password TRUST_STORE_PASSWORD).
// Objects are kept in memory by bucket and key: PUT stores the body and its Content-Type, GET returns
// them, a missing object answers 404 with an OSS-style XML error.
// Start: java -cp target/classes com.alibaba.sdk.android.ossserver.OSSReplacementServer [port]
package com.alibaba.sdk.android.ossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves OSS object requests from memory behind a loopback proxy socket: start runs a plain and a
 * TLS HttpServer on ephemeral ports, and route threads forward each front connection to one of
 * them, so every request ends in handle. The two maps are shared by all connections, keyed by
 * "bucket/key". Closing the front socket makes its accept loop stop both servers.
 */
public class OSSReplacementServer implements HttpHandler {
  private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
  private final Map<String, String> types = new ConcurrentHashMap<String, String>();

  public static final String TRUST_STORE =
      new File(System.getProperty("java.io.tmpdir"), "oss-replacement-server.p12").getPath();
  public static final String TRUST_STORE_PASSWORD = "oss-replacement";
  private static final String HOSTS = "dns:oss-cn-hangzhou.aliyuncs.com,dns:*.oss-cn-hangzhou.aliyuncs.com";

  /** Starts the server; closing the returned socket stops it. */
  public static ServerSocket start(int port) throws IOException {
    OSSReplacementServer handler = new OSSReplacementServer();
    InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
    HttpServer plain = HttpServer.create(loopback, 0);
    HttpsServer tls = HttpsServer.create(loopback, 0);
    tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    for (HttpServer server : new HttpServer[] {plain, tls}) {
      server.createContext("/", handler);
      server.setExecutor(Executors.newCachedThreadPool()); // a TLS handshake waits for its client
      server.start();
    }
    ServerSocket front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> {
      try {
        while (true) {
          Socket client = front.accept();
          new Thread(() -> route(client, plain.getAddress(), tls.getAddress())).start();
        }
      } catch (IOException closed) {
        plain.stop(0);
        tls.stop(0);
      }
    });
    accept.setDaemon(true);
    accept.start();
    return front;
  }

  public static void main(String[] args) throws IOException {
    ServerSocket server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    System.out.println("OSS replacement server on 127.0.0.1:" + server.getLocalPort() + ", trust store " + TRUST_STORE);
  }

  /** A fresh self-signed certificate for the endpoint's hosts, made with the JDK's keytool. */
  private static SSLContext sslContext() throws IOException {
    char[] password = TRUST_STORE_PASSWORD.toCharArray();
    new File(TRUST_STORE).delete();
    String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    try {
      Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "oss", "-keyalg", "RSA",
          "-keysize", "2048", "-validity", "3650", "-dname", "CN=oss-cn-hangzhou.aliyuncs.com", "-ext",
          "SAN=" + HOSTS, "-storetype", "PKCS12", "-keystore", TRUST_STORE, "-storepass", TRUST_STORE_PASSWORD)
          .redirectErrorStream(true).start();
      readAll(process.getInputStream());
      if (process.waitFor() != 0) {
        throw new IOException("keytool failed");
      }
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(TRUST_STORE)) {
        keyStore.load(in, password);
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      return context;
    } catch (GeneralSecurityException | InterruptedException e) {
      throw new IOException(e);
    }
  }

  /**
   * A CONNECT request (https) is answered and its tunnel joined to the TLS server; any other request
   * (plain http through the proxy) goes on to the plain server as it came.
   */
  private static void route(Socket client, InetSocketAddress plain, InetSocketAddress tls) {
    try {
      InputStream in = client.getInputStream();
      ByteArrayOutputStream head = new ByteArrayOutputStream();
      while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
        int b = in.read();
        if (b < 0) {
          client.close();
          return;
        }
        head.write(b);
      }
      boolean connect = head.toString("ISO-8859-1").startsWith("CONNECT ");
      Socket server = new Socket(InetAddress.getLoopbackAddress(), (connect ? tls : plain).getPort());
      if (connect) {
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      } else {
        server.getOutputStream().write(head.toByteArray());
      }
      new Thread(() -> relay(server, client)).start();
      relay(client, server);
    } catch (IOException e) {
      close(client);
    }
  }

  private static void relay(Socket from, Socket to) {
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
        out.flush();
      }
    } catch (IOException ended) {
      // either side closed
    } finally {
      close(from);
      close(to);
    }
  }

  private static void close(Socket socket) {
    try {
      socket.close();
    } catch (IOException ignored) {
      // already closed
    }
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
    // Only single-object PUT is stored. A PUT with no key, which OSS treats as bucket creation,
    // falls to the 405 branch. No signature or ACL is checked, whereas OSS refuses an unsigned
    // write to a private bucket with 403.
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
      // DELETE and every other method get 405 here, while OSS deletes the object on DELETE.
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
