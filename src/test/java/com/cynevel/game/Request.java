/*
 * A fixed-value WebResourceRequest that tests pass straight to the app's WebViewClient. The URL is
 * parsed once in the constructor, each getter returns what was given, and isRedirect is always
 * false.
 */
package com.cynevel.game;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

/** A request as the WebView hands it to the WebViewClient, which Robolectric's WebView never does. */
final class Request implements WebResourceRequest {
  private final Uri url;
  private final String method;
  private final boolean mainFrame;
  private final boolean gesture;
  private final Map<String, String> headers;

  /**
   * The headers map is kept as given; callers pass Map.of, so it cannot be changed later.
   */
  Request(String url, String method, boolean mainFrame, boolean gesture, Map<String, String> headers) {
    this.url = Uri.parse(url);
    this.method = method;
    this.mainFrame = mainFrame;
    this.gesture = gesture;
    this.headers = headers;
  }

  /**
   * A main-frame GET with no gesture and no headers, the form of a page load the user did not tap.
   */
  static Request get(String url) {
    return new Request(url, "GET", true, false, Map.of());
  }

  @Override public Uri getUrl() { return url; }
  @Override public boolean isForMainFrame() { return mainFrame; }
  @Override public boolean isRedirect() { return false; }
  @Override public boolean hasGesture() { return gesture; }
  @Override public String getMethod() { return method; }
  @Override public Map<String, String> getRequestHeaders() { return headers; }
}
