/*
 * Runs the web game in a full-screen WebView inside a padded root layout. Game-origin navigation
 * stays in the view, while main-frame https links and the support mail link go to other apps. A
 * WebViewClient hides the view when moving between the match page and other pages until the new
 * page has drawn, and uses a navigation counter to ignore stale draw callbacks. A pending
 * file-chooser callback is held in a field from onShowFileChooser until onActivityResult, and
 * lifecycle callbacks forward start, resume and pause to the WebView and GameUpdater.
 */
package com.cynevel.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

public final class MainActivity extends Activity {
  private static final String GAME_HOME = "https://cynevel.com/";
  private static final Uri SUPPORT_EMAIL = Uri.parse("mailto:support@arena.example");
  /**
   * Request code that onActivityResult checks to route chooser results to fileResult.
   */
  private static final int PICK_REPLAY = 1;
  private WebView game;
  /**
   * Chooser callback from the page, non-null only while a chooser activity is open; it is set back
   * to null once answered.
   */
  private ValueCallback<Uri[]> fileResult;

  @SuppressLint("SetJavaScriptEnabled")
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // The root and the WebView share this color, so the padding and a hidden WebView show the same
    // background.
    int color = Color.rgb(16, 23, 17);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(color);
    game = new WebView(this);
    game.setBackgroundColor(color);
    root.addView(game, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // From API 30 content draws behind the system bars, so the root is padded by the cutout
    // insets; the bottom uses the larger of cutout and keyboard, e.g. cutout 0 and keyboard 800
    // gives 800.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets camera = insets.getInsets(WindowInsets.Type.displayCutout());
        Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        view.setPadding(camera.left, camera.top, camera.right, Math.max(camera.bottom, keyboard.bottom));
        return insets;
      });
    }
    configureGame();
    // A fresh start has no state, and restoreState returns null when it cannot restore history;
    // either case loads the home page.
    if (state == null || game.restoreState(state) == null) game.loadUrl(GAME_HOME);
  }

  private void configureGame() {
    WebSettings settings = game.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(false);
    // Appends a token to the default user agent rather than replacing it.
    settings.setUserAgentString(settings.getUserAgentString() + " CyneVelAndroid/1");
    CookieManager.getInstance().setAcceptThirdPartyCookies(game, false);
    // Remote debugging of page contents is on only for debuggable builds.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    GameAssets assets = new GameAssets(getAssets());
    game.setWebViewClient(new WebViewClient() {
      // Set on page start and cleared once a page is shown; null means no navigation is waiting to
      // be revealed.
      private String loadingPage;
      // Counts page starts and serves as the token for visual state callbacks.
      private long navigation;
      private boolean showingMatch;

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Game-origin URLs load in the WebView; every other URL is consumed here, either handed
        // off or dropped.
        if (GameAssets.isGameOrigin(uri)) return false;
        // A mailto link that lacks a user gesture falls through and is then dropped, because its
        // scheme is not https.
        if (request.isForMainFrame() && request.hasGesture() && SUPPORT_EMAIL.equals(uri)) {
          try {
            startActivity(new Intent(Intent.ACTION_SENDTO, SUPPORT_EMAIL));
          } catch (ActivityNotFoundException ignored) {
            Toast.makeText(MainActivity.this, R.string.support_email_unavailable, Toast.LENGTH_LONG).show();
          }
          return true;
        }
        // Subframe requests and non-https schemes are blocked silently, and a missing handler app
        // is ignored.
        if (request.isForMainFrame() && "https".equals(uri.getScheme())) {
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
          } catch (ActivityNotFoundException ignored) {}
        }
        return true;
      }

      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return assets.intercept(request);
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        loadingPage = url;
        ++navigation;
        // The view stays visible when the new page is the same kind as the shown one; e.g. while a
        // non-match page is shown (showingMatch false), loading /match.html gives true != false,
        // so the view is hidden.
        view.setVisibility(isMatchPage(Uri.parse(url)) == showingMatch ? View.VISIBLE : View.INVISIBLE);
      }

      @Override public void onPageCommitVisible(WebView view, String url) {
        showPage(view, url);
      }

      @Override public void onPageFinished(WebView view, String url) {
        // Fallback when onPageCommitVisible did not reveal the page: request a callback after a
        // frame reflecting this load, tagged with the current navigation count.
        if (view.getVisibility() == View.INVISIBLE && matchesLoadingPage(url)) {
          view.postVisualStateCallback(navigation, new WebView.VisualStateCallback() {
            @Override public void onComplete(long requested) {
              // Skipped if a newer navigation started (the counter moved on) or a page was already
              // shown.
              if (navigation == requested && loadingPage != null) showPage(view, url);
            }
          });
        }
        // Runs on every finished page load, whether or not the view was hidden.
        GameUpdater.get().installWhenReady();
      }

      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Main-frame errors reveal the view, so an error page is not left invisible.
        if (request.isForMainFrame()) showPage(view, request.getUrl().toString());
      }

      private boolean matchesLoadingPage(String url) {
        // Stops a late event from an earlier page of the other kind from revealing the view
        // mid-navigation.
        return loadingPage == null || isMatchPage(Uri.parse(loadingPage)) == isMatchPage(Uri.parse(url));
      }

      private void showPage(WebView view, String url) {
        if (!matchesLoadingPage(url)) return;
        showingMatch = isMatchPage(Uri.parse(url));
        loadingPage = null;
        view.setVisibility(View.VISIBLE);
      }
    });
    game.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(
          WebView view,
          ValueCallback<Uri[]> callback,
          FileChooserParams chooser) {
        // A new chooser replaces any pending one, and the old callback gets null, as for a cancel.
        if (fileResult != null) fileResult.onReceiveValue(null);
        try {
          startActivityForResult(chooser.createIntent(), PICK_REPLAY);
        } catch (ActivityNotFoundException ignored) {
          fileResult = null;
          // False tells the WebView no chooser was shown; the old callback has already been
          // answered.
          return false;
        }
        // Stored only after the chooser activity started.
        fileResult = callback;
        return true;
      }
    });
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != PICK_REPLAY || fileResult == null) return;
    // parseResult gives null on cancel, which the page sees as no file chosen.
    fileResult.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
    fileResult = null;
  }

  @Override @SuppressWarnings("deprecation")
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // Bars are hidden again on each focus gain, since swiping shows them only transiently.
    if (!focused) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Saves WebView history for the restoreState call in onCreate.
    game.saveState(state);
  }

  @Override protected void onStart() {
    super.onStart();
    GameUpdater.get().check(this);
  }

  @Override protected void onResume() {
    super.onResume();
    game.onResume();
    GameUpdater.get().resume(this);
  }

  @Override protected void onPause() {
    GameUpdater.get().pause(this);
    game.onPause();
    super.onPause();
  }

  boolean canInstallUpdate() {
    String url = game.getUrl();
    // False before any page has loaded or while the activity is finishing.
    if (url == null || isFinishing()) return false;
    Uri uri = Uri.parse(url);
    String path = uri.getPath();
    return GameAssets.isGameOrigin(uri)
        && ("/".equals(path) || "/index.html".equals(path));
  }

  @Override @SuppressWarnings("deprecation")
  public void onBackPressed() {
    // A null URL becomes empty, which is never a match page.
    Uri url = Uri.parse(game.getUrl() == null ? "" : game.getUrl());
    if (!isMatchPage(url)) {
      goBack();
      return;
    }
    // The script closes an open exit dialog or clicks the exit button and returns true; it returns
    // false when the button is missing or hidden. Any result other than the JSON text "true" falls
    // back to goBack.
    game.evaluateJavascript(
        "(() => { const button = document.getElementById('btn-exit-match');"
            + "if (!button || button.hidden) return false;"
            + "const dialog = document.getElementById('exit-match-dialog');"
            + "if (dialog.open) dialog.close(); else button.click(); return true; })()",
        result -> {
          if (!"true".equals(result)) goBack();
        });
  }

  private static boolean isMatchPage(Uri uri) {
    return GameAssets.isGameOrigin(uri)
        && "/match.html".equals(uri.getPath());
  }

  @SuppressWarnings("deprecation")
  private void goBack() {
    // Back through WebView history first; the default back handling runs only when there is none.
    if (game.canGoBack()) game.goBack();
    else super.onBackPressed();
  }

  @Override protected void onDestroy() {
    // Answers a pending chooser and detaches the WebView from its parent before destroying it.
    if (fileResult != null) fileResult.onReceiveValue(null);
    ((FrameLayout) game.getParent()).removeView(game);
    game.destroy();
    super.onDestroy();
  }
}
