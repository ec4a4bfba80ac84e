/*
 * Stand-in for the release server behind https://cynevel.com/downloads/, which can't be had here.
 * An HTTPS server on 127.0.0.1:443 that publishes one release of this app: at its start it has aapt
 * package the project's own manifest, resources and assets as a build with the given versionCode
 * (2, newer than the app's 1, unless another is given), and publishes that file's size and SHA-256.
 * stubs/hosts and the certificate that the build makes point the app at it. From the project's
 * folder, after a build:  java stubs/ReleaseServer.java [versionCode]
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
  /** The published file; it is served as it is at each request. */
  public static final Path APK = Path.of("target/release/cynevel-android.apk");

  public static void main(String[] args) throws Exception {
    long version = args.length > 0 ? Long.parseLong(args[0]) : 2;
    start(version);
    System.out.println("Publishing version " + version + " at https://cynevel.com/downloads/");
  }

  public static HttpsServer start(long version) throws Exception {
    Files.createDirectories(APK.getParent());
    Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
        "-S", "src/main/res", "-A", "src/main/assets",
        "-I", "/usr/share/android-framework-res/framework-res.apk",
        "--version-code", Long.toString(version), "--replace-version", "-F", APK.toString())
        .inheritIO().start();
    if (aapt.waitFor() != 0) throw new IOException("aapt could not package the release");
    byte[] published = Files.readAllBytes(APK);
    String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(published));
    byte[] release = String.format("{\"versionCode\": %d, \"bytes\": %d, \"sha256\": \"%s\"}",
        version, published.length, sha256).getBytes(StandardCharsets.UTF_8);

    char[] password = "changeit".toCharArray();
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(KeyStore.getInstance(new File("target/cynevel.p12"), password), password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = !exchange.getRequestMethod().equals("GET") ? null
          : path.equals("/downloads/cynevel-android.json") ? release
          : path.equals("/downloads/cynevel-android-" + version + ".apk") ? Files.readAllBytes(APK)
          : null;
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }
}
