package com.cynevel.game;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GameAssets {
  private static final Pattern BYTE_RANGE = Pattern.compile("bytes=([0-9]*)-([0-9]*)");

  private final AssetManager assets;

  GameAssets(AssetManager assets) {
    this.assets = assets;
  }

  static boolean isGameOrigin(Uri uri) {
    return "https".equals(uri.getScheme())
        && "cynevel.com".equalsIgnoreCase(uri.getHost())
        && uri.getUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  WebResourceResponse intercept(WebResourceRequest request) {
    Uri uri = request.getUrl();
    if (!isGameOrigin(uri)) {
      return "blob".equals(uri.getScheme()) || "data".equals(uri.getScheme())
          ? null
          : error(403, "Forbidden", headers());
    }

    String path = uri.getPath();
    if (path == null || path.isEmpty() || path.equals("/")) path = "/index.html";

    // API and WebSocket requests are not served from packaged assets.
    if (path.startsWith("/api/") || path.equals("/ws")) return null;
    if (!request.getMethod().equals("GET")) return error(405, "Method Not Allowed", headers());

    for (String segment : path.substring(1).split("/", -1)) {
      if (segment.isEmpty()
          || segment.startsWith(".")
          || segment.indexOf('\\') >= 0
          || segment.indexOf('\u0000') >= 0) {
        return error(404, "Not Found", headers());
      }
    }

    String asset = "game" + path;
    String type = mimeType(path);
    try {
      if (type.startsWith("video/") || type.startsWith("audio/")) {
        return media(asset, type, request.getRequestHeaders());
      }
      String encoding = type.startsWith("text/") || type.equals("application/json") ? "UTF-8" : null;
      return new WebResourceResponse(type, encoding, 200, "OK", headers(), assets.open(asset));
    } catch (IOException missing) {
      // Music that is not packaged is left to the default WebView loading.
      return path.startsWith("/music/") && type.equals("audio/mpeg")
          ? null
          : error(404, "Not Found", headers());
    }
  }

  private WebResourceResponse media(String asset, String type, Map<String, String> requestHeaders)
      throws IOException {
    AssetFileDescriptor descriptor = assets.openFd(asset);
    long length = descriptor.getLength();
    long start = 0;
    long end = length - 1;
    boolean partial = false;
    Map<String, String> headers = headers();
    headers.put("Accept-Ranges", "bytes");
    String range = null;
    for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
      if (header.getKey().equalsIgnoreCase("Range")) range = header.getValue();
    }
    if (range != null) {
      Matcher match = BYTE_RANGE.matcher(range);
      if (match.matches()) {
        try {
          if (match.group(1).isEmpty()) {
            long suffix = Long.parseLong(match.group(2));
            start = Math.max(0, length - suffix);
          } else {
            start = Long.parseLong(match.group(1));
            if (!match.group(2).isEmpty()) end = Math.min(end, Long.parseLong(match.group(2)));
          }
          partial = true;
        } catch (NumberFormatException malformed) {
          partial = false;
        }
      }
      if (!partial || start > end) {
        descriptor.close();
        headers.put("Content-Range", "bytes */" + length);
        return error(416, "Range Not Satisfiable", headers);
      }
    }

    InputStream raw = descriptor.createInputStream();
    try {
      long remainingToSkip = start;
      while (remainingToSkip > 0) {
        long skipped = raw.skip(remainingToSkip);
        if (skipped <= 0) throw new IOException("Could not seek packaged media");
        remainingToSkip -= skipped;
      }
      headers.put("Content-Length", Long.toString(end - start + 1));
      if (partial) {
        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
        return new WebResourceResponse(
            type, null, 206, "Partial Content", headers, new RangeStream(raw, end - start + 1));
      }
      return new WebResourceResponse(type, null, 200, "OK", headers, raw);
    } catch (IOException failure) {
      // AssetFileDescriptor closes the descriptor once the successful
      // response stream closes. Any failure before that ownership
      // transfer must close the descriptor itself.
      raw.close();
      throw failure;
    }
  }

  private static final class RangeStream extends FilterInputStream {
    private long remaining;

    RangeStream(InputStream in, long remaining) {
      super(in);
      this.remaining = remaining;
    }

    @Override
    public int read() throws IOException {
      if (remaining == 0) return -1;
      int value = super.read();
      if (value != -1) --remaining;
      return value;
    }

    @Override
    public int read(byte[] destination, int offset, int length) throws IOException {
      if (length == 0) return 0;
      if (remaining == 0) return -1;
      int read = super.read(destination, offset, (int) Math.min(length, remaining));
      if (read > 0) remaining -= read;
      return read;
    }

    @Override
    public int available() throws IOException {
      return (int) Math.min(super.available(), remaining);
    }

    @Override
    public long skip(long requested) throws IOException {
      long skipped = super.skip(Math.min(requested, remaining));
      remaining -= skipped;
      return skipped;
    }
  }

  private static Map<String, String> headers() {
    Map<String, String> headers = new HashMap<>();
    headers.put("Cache-Control", "no-store");
    headers.put("X-Content-Type-Options", "nosniff");
    return headers;
  }

  private static WebResourceResponse error(int status, String reason, Map<String, String> headers) {
    return new WebResourceResponse(
        "text/plain",
        "UTF-8",
        status,
        reason,
        headers,
        new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8)));
  }

  private static String mimeType(String path) {
    switch (path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
      case "html": return "text/html";
      case "js": case "mjs": return "text/javascript";
      case "css": return "text/css";
      case "json": return "application/json";
      case "svg": return "image/svg+xml";
      case "jpg": case "jpeg": return "image/jpeg";
      case "png": return "image/png";
      case "webp": return "image/webp";
      case "woff2": return "font/woff2";
      case "woff": return "font/woff";
      case "mp3": return "audio/mpeg";
      case "mp4": return "video/mp4";
      default: return "application/octet-stream";
    }
  }
}
