package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's update server, which can't be had here. On 127.0.0.1 it publishes each
 * given APK as a release on the event stream /api/android/events and serves it at /downloads/<file>.
 * java stubs/UpdateServer.java PORT APK VERSION VERSIONCODE [APK VERSION VERSIONCODE ...]
 * (port 0 takes a free one).
 */
public final class UpdateServer {
  public static void main(String[] args) throws Exception { start(args); }

  public static HttpServer start(String... args) throws Exception {
    List<String> records = new ArrayList<>();
    Map<String, Path> files = new HashMap<>();
    for (int i = 1; i + 2 < args.length; i += 3) {
      Path apk = Paths.get(args[i]);
      byte[] bytes = Files.readAllBytes(apk);
      String file = apk.getFileName().toString(), hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
      files.put(file, apk);
      records.add(String.format("{\"version\": \"%s\", \"versionCode\": %d, \"package\": \"com.telvebex.app\", \"file\": \"%s\", \"bytes\": %d, \"sha256\": \"%s\"}",
          args[i + 1], Long.parseLong(args[i + 2]), file, bytes.length, hash));
      System.out.println("release: " + records.get(records.size() - 1));
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    // The event stream stays open, so each exchange gets a thread of its own.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/api/android/events", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        for (String record : records) out.write(("event: apk\ndata: " + record + "\n\n").getBytes(StandardCharsets.UTF_8));
        // A comment line every few seconds, until a write fails because the client has gone.
        for (;;) {
          out.flush();
          Thread.sleep(5000);
          out.write(": waiting\n".getBytes(StandardCharsets.UTF_8));
        }
      } catch (IOException | InterruptedException gone) {
        exchange.close();
      }
    });
    server.createContext("/downloads/", exchange -> {
      Path apk = files.get(exchange.getRequestURI().getPath().substring("/downloads/".length()));
      // The bytes as they are on disk now, which may differ from the published record.
      byte[] bytes = apk == null ? null : Files.readAllBytes(apk);
      exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
      if (bytes != null) exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    return server;
  }
}
