/*
 * Tests MainActivity under Robolectric by calling its WebViewClient and WebChromeClient directly
 * with hand-made Request objects, since the shadow WebView loads nothing. Each test builds a fresh
 * activity and finds the game WebView by its place in the layout. The tests cover window flags and
 * system bars, local serving of pages and media with byte ranges, and the status codes for refused
 * requests. They also cover routing links to other apps, hiding the page while it changes, the
 * replay file chooser and its one pending callback, and back handling that asks the match page
 * through JavaScript.
 */
package com.cynevel.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String HOME = "https://cynevel.com/";
  private static final String MATCH = "https://cynevel.com/match.html";
  /**
   * A served media file of 400 bytes in which each byte holds its own offset, so byte 10 is 10;
   * servesMediaRanges relies on this.
   */
  private static final String SONG = "https://cynevel.com/music/test.mp3";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView game;
  /**
   * Captured once after setup; every test calls its callbacks by hand.
   */
  private WebViewClient client;

  @Before public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    game = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    client = shadowOf(game).getWebViewClient();
  }

  @Test public void startKeepsScreenOnAndLoadsHome() {
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(HOME, shadowOf(game).getLastLoadedUrl());
  }

  @Test public void hidesSystemBarsWhenFocused() {
    WindowInsetsController bars = activity.getWindow().getInsetsController();
    // Focus is what makes the activity hide the bars, so it is delivered before the bar state is
    // read.
    controller.windowFocusChanged(true);
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
        bars.getSystemBarsBehavior());
    // No system bar type is requested visible, so the bars are hidden until a swipe shows them for
    // a while.
    assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
  }

  @Test public void servesGamePages() throws Exception {
    WebResourceResponse home = intercept(Request.get(HOME));
    assertEquals(200, home.getStatusCode());
    assertEquals("text/html", home.getMimeType());
    assertEquals("UTF-8", home.getEncoding());
    assertEquals("no-store", home.getResponseHeaders().get("Cache-Control"));
    assertEquals("nosniff", home.getResponseHeaders().get("X-Content-Type-Options"));
    // The served home page links to the match page, so the content is checked as well as the
    // headers.
    assertTrue(new String(home.getData().readAllBytes(), "UTF-8").contains("match.html"));
  }

  /**
   * A page on another host gets 403 and a POST gets 405. A hidden folder, an empty path segment or
   * a missing page gets 404. Blob and data URLs, the api and ws paths, and an unknown music file
   * return null, which leaves the request to the WebView.
   */
  @Test public void refusesWhatItDoesNotServe() {
    assertEquals(403, intercept(Request.get("https://example.com/")).getStatusCode());
    assertNull(intercept(Request.get("blob:https://cynevel.com/1")));
    assertNull(intercept(Request.get("data:text/plain,x")));
    assertEquals(405, intercept(new Request(HOME, "POST", true, false, Map.of())).getStatusCode());
    assertEquals(404, intercept(Request.get("https://cynevel.com/.hidden/index.html")).getStatusCode());
    assertEquals(404, intercept(Request.get("https://cynevel.com/music//test.mp3")).getStatusCode());
    assertEquals(404, intercept(Request.get("https://cynevel.com/missing.html")).getStatusCode());
    assertNull(intercept(Request.get("https://cynevel.com/api/state")));
    assertNull(intercept(Request.get("https://cynevel.com/ws")));
    assertNull(intercept(Request.get("https://cynevel.com/music/missing.mp3")));
  }

  @Test public void servesMediaRanges() throws Exception {
    WebResourceResponse part = intercept(range("bytes=10-19"));
    assertEquals(206, part.getStatusCode());
    // The range end is inclusive: 10-19 is 10 bytes out of the total of 400.
    assertEquals("bytes 10-19/400", part.getResponseHeaders().get("Content-Range"));
    assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 15, 16, 17, 18, 19}, part.getData().readAllBytes());

    WebResourceResponse whole = intercept(Request.get(SONG));
    assertEquals(200, whole.getStatusCode());
    assertEquals("bytes", whole.getResponseHeaders().get("Accept-Ranges"));
    assertEquals(400, whole.getData().readAllBytes().length);

    // "bytes=400-" starts past the last byte, 399, and "bytes=x-1" cannot be parsed; both get 416
    // with the total size.
    for (String unsatisfiable : new String[] {"bytes=400-", "bytes=x-1"}) {
      WebResourceResponse refused = intercept(range(unsatisfiable));
      assertEquals(416, refused.getStatusCode());
      assertEquals("bytes */400", refused.getResponseHeaders().get("Content-Range"));
    }
  }

  @Test public void routesLinks() {
    // false lets the WebView load an in-app page itself, and nothing is started.
    assertFalse(client.shouldOverrideUrlLoading(game, tap(MATCH, true)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    Uri support = Uri.parse("mailto:support@arena.example");
    // A mailto tap is handled by the app and sent out as ACTION_SENDTO with the same URI.
    assertTrue(client.shouldOverrideUrlLoading(game, tap(support.toString(), true)));
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals(support, mail.getData());

    // An https page on another host, tapped in the main frame, opens in another app through
    // ACTION_VIEW.
    assertTrue(client.shouldOverrideUrlLoading(game, tap("https://example.com/news", true)));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.com/news"), view.getData());

    // A subframe load on another host and a plain http tap are both blocked with nothing started,
    // so true here means refused.
    assertTrue(client.shouldOverrideUrlLoading(game, tap("https://example.com/ad", false)));
    assertTrue(client.shouldOverrideUrlLoading(game, tap("http://example.com/", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // With no mail app to handle it, the tap on the support address explains why nothing opened.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(game, tap(support.toString(), true)));
    assertEquals(activity.getString(R.string.support_email_unavailable), ShadowToast.getTextOfLatestToast());
  }

  @Test public void hidesPageWhileCrossingToMatch() {
    // The page stays invisible from the start of a load until its content is first drawn.
    client.onPageStarted(game, MATCH, null);
    assertEquals(View.INVISIBLE, game.getVisibility());
    client.onPageCommitVisible(game, MATCH);
    assertEquals(View.VISIBLE, game.getVisibility());

    client.onPageStarted(game, HOME, null);
    assertEquals(View.INVISIBLE, game.getVisibility());
    // An error with a null error object still shows the page again, so a failed load does not
    // leave the screen blank.
    client.onReceivedError(game, Request.get(HOME), null);
    assertEquals(View.VISIBLE, game.getVisibility());
  }

  @Test public void picksReplay() throws Exception {
    // FileChooserParams.parseResult needs a WebView provider, which this installs before the
    // result is read.
    WebViewProvider.install();
    WebChromeClient chrome = shadowOf(game).getWebChromeClient();
    List<Uri[]> first = new ArrayList<>();
    // true tells the WebView the app now holds the callback and will call it.
    assertTrue(chrome.onShowFileChooser(game, first::add, new Chooser()));
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    Uri replay = Uri.parse("content://replays/1");
    // A picked file comes back as the result's data and reaches the callback once, as a
    // one-element array.
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(replay));
    assertEquals(1, first.size());
    assertArrayEquals(new Uri[] {replay}, first.get(0));

    List<Uri[]> cancelled = new ArrayList<>();
    chrome.onShowFileChooser(game, cancelled::add, new Chooser());
    // A cancelled pick still calls the callback, once, with null, so the page's file input is not
    // left waiting.
    shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
    assertEquals(Collections.singletonList(null), cancelled);
  }

  /**
   * A second chooser opened while one is pending, with no app to handle the pick, gives the first
   * callback null and returns false.
   */
  @Test public void settlesChooserThatCannotStay() {
    WebChromeClient chrome = shadowOf(game).getWebChromeClient();
    List<Uri[]> replaced = new ArrayList<>();
    chrome.onShowFileChooser(game, replaced::add, new Chooser());
    List<Uri[]> unhandled = new ArrayList<>();
    shadowOf(activity.getApplication()).checkActivities(true);
    assertFalse(chrome.onShowFileChooser(game, unhandled::add, new Chooser()));
    assertEquals(Collections.singletonList(null), replaced);
    // The refused callback went back to the WebView, so neither a result nor leaving calls it.
    shadowOf(activity).receiveResult(new Chooser().createIntent(), Activity.RESULT_CANCELED, null);
    // Destroying the activity settles pending callbacks, as leavingSettlesChooserAndDestroysGame
    // shows, so this checks the refused one is no longer held.
    controller.pause().stop().destroy();
    assertTrue(unhandled.isEmpty());
  }

  /**
   * Back on the match page asks the page through JavaScript. The same answer callback is called
   * three times to try each reply.
   */
  @Test public void backOnMatchPageAsksThePage() {
    game.loadUrl(MATCH);
    activity.onBackPressed();
    assertTrue(shadowOf(game).getLastEvaluatedJavascript().contains("exit-match-dialog"));
    ValueCallback<String> answer = shadowOf(game).getLastEvaluatedJavascriptCallback();
    // An answer of "true" means the page dealt with back itself, so the WebView does not go back.
    answer.onReceiveValue("true");
    assertEquals(0, shadowOf(game).getGoBackInvocations());
    shadowOf(game).setCanGoBack(true);
    // An answer of "false" with history goes back one page.
    answer.onReceiveValue("false");
    assertEquals(1, shadowOf(game).getGoBackInvocations());
    shadowOf(game).setCanGoBack(false);
    // An answer of "null" with no history finishes the activity.
    answer.onReceiveValue("null");
    assertTrue(activity.isFinishing());
  }

  /**
   * Off the match page, back goes straight to the WebView's history and no script is run.
   */
  @Test public void backOffMatchPageGoesBack() {
    shadowOf(game).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(game).getGoBackInvocations());
    assertNull(shadowOf(game).getLastEvaluatedJavascript());
  }

  @Test public void leavingSettlesChooserAndDestroysGame() {
    List<Uri[]> pending = new ArrayList<>();
    shadowOf(game).getWebChromeClient().onShowFileChooser(game, pending::add, new Chooser());
    controller.pause().stop().destroy();
    // The pending chooser callback gets null once before the WebView is destroyed.
    assertEquals(Collections.singletonList(null), pending);
    assertTrue(shadowOf(game).wasDestroyCalled());
  }

  private WebResourceResponse intercept(Request request) {
    return client.shouldInterceptRequest(game, request);
  }

  private static Request range(String range) {
    // A subresource request, not main frame and with no gesture, as a media element would make it,
    // carrying only a Range header.
    return new Request(SONG, "GET", false, false, Map.of("Range", range));
  }

  private static Request tap(String url, boolean mainFrame) {
    // A gesture is always set, since only taps are routed; mainFrame chooses between a page load
    // and a subframe load.
    return new Request(url, "GET", mainFrame, true, Map.of());
  }

  /** What the page's file input asks for: any one file. */
  private static final class Chooser extends WebChromeClient.FileChooserParams {
    /**
     * MODE_OPEN with no accept types asks for one file of any kind.
     */
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[0]; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    /**
     * The returned intent asks for content of any type; settlesChooserThatCannotStay builds one to
     * deliver a cancelled result as a picker would.
     */
    @Override public Intent createIntent() {
      return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
    }
  }
}
