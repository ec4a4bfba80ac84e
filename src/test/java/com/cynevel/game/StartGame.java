package com.cynevel.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app with Robolectric as its host. Robolectric's WebView loads no page, so this plays
 * the WebView's part for the first page: it fetches it through the app's WebViewClient and reports
 * its load. Run with `mvn -q test -Dtest=StartGame`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
  @Test public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class)
        .setup().windowFocusChanged(true).get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    WebView game = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    String url = shadowOf(game).getLastLoadedUrl();
    WebViewClient client = shadowOf(game).getWebViewClient();

    WebResourceResponse page = client.shouldInterceptRequest(game, Request.get(url));
    System.out.println("GET " + url + ": " + page.getStatusCode() + " " + page.getMimeType());
    byte[] body = page.getData().readNBytes(200);
    System.out.println(new String(body, StandardCharsets.UTF_8) + "...");

    client.onPageStarted(game, url, null);
    client.onPageFinished(game, url);
    // The update check answers from a worker thread; its answer shows as a dialog or a toast.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getLatestToast() != null) break;
      Thread.sleep(100);
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null) {
      System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
    }
    if (ShadowToast.getLatestToast() != null) {
      System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
    System.out.println("Update check done; the game shows " + game.getUrl());
  }
}
