/*
 * Tests the app's self-update flow under Robolectric, with a local release server publishing a
 * build of a chosen versionCode. Each test starts the activity, reports the home page as loaded,
 * and idles the main looper until the updater's private working flag clears or an install session
 * is committed. Before each test the updater singleton's plain instance fields are reset by
 * reflection. A session callback records each committed session id and then runs installerAnswers,
 * so a test can feed the installer's status broadcasts in a set order. The tests cover the
 * permission dialog, version and integrity checks, user confirmation and failure reports.
 */
package com.cynevel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class GameUpdaterTest {
  /**
   * The page whose load starts an update check; the first test shows that resuming on another page
   * starts no install session.
   */
  private static final String HOME = "https://cynevel.com/";

  /**
   * The same instance the activity uses, so the reset in freshUpdater and the reads in working()
   * see the app's own state.
   */
  private final GameUpdater updater = GameUpdater.get();
  /**
   * Session ids in the order onFinished saw them; tests wait for it to become non-empty and check
   * its size.
   */
  private final List<Integer> committed = new ArrayList<>();
  /**
   * Runs inside onFinished for each session; the default does nothing, so a session finishes with
   * no status delivered to the updater.
   */
  private IntConsumer installerAnswers = id -> {};
  private HttpsServer server;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView game;

  @Before public void freshUpdater() throws Exception {
    // The updater is a singleton that outlives each test in this sandbox; a new process starts it
    // empty.
    for (Field field : GameUpdater.class.getDeclaredFields()) {
      // A field that is static or final, either one, keeps its value; only plain instance state is
      // reset.
      if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0) continue;
      field.setAccessible(true);
      Class<?> type = field.getType();
      // int fields get -1, long fields 0, boolean fields false, and reference fields null.
      field.set(updater, type == int.class ? -1 : type == long.class ? 0L : type == boolean.class ? false : null);
    }
    // The handler is on the main looper, so onFinished runs only when a test idles that looper.
    installer().registerSessionCallback(new PackageInstaller.SessionCallback() {
      @Override public void onCreated(int id) {}
      @Override public void onBadgingChanged(int id) {}
      @Override public void onActiveChanged(int id, boolean active) {}
      @Override public void onProgressChanged(int id, float progress) {}
      @Override public void onFinished(int id, boolean success) {
        committed.add(id);
        // Robolectric's installer answers each commit at once with no status; the installer's
        // real answer is given first, as the session finishes.
        installerAnswers.accept(id);
      }
    }, new Handler(Looper.getMainLooper()));
  }

  @After public void stopServer() {
    if (server != null) server.stop(0);
  }

  /**
   * With installs not allowed, the first check asks for permission, and the positive button opens
   * this package's unknown-sources settings. Once installs are allowed, a resume on the match page
   * installs nothing, and a resume on home commits a session for the app.
   */
  @Test public void offersPermissionThenInstallsFromHomeOnly() throws Exception {
    server = ReleaseServer.start(2);
    startApp();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.update_title), shadowOf(dialog).getTitle());
    assertEquals(activity.getString(R.string.update_permission), shadowOf(dialog).getMessage());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals(Uri.parse("package:com.cynevel.game"), settings.getData());
    // Pausing and resuming plays the user's return from the settings screen, still without
    // permission.
    controller.pause().resume();
    idle();
    // The latest dialog is the same object, so the resume showed no second dialog.
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

    allowInstalls();
    game.loadUrl("https://cynevel.com/match.html");
    controller.pause().resume();
    // Waits on the check finishing rather than on committed, since nothing should be committed
    // here.
    idleUntil(() -> !working());
    assertTrue(installer().getMySessions().isEmpty());

    game.loadUrl(HOME);
    controller.pause().resume();
    idleUntil(() -> !committed.isEmpty());
    assertEquals("com.cynevel.game", installer().getSessionInfo(committed.get(0)).getAppPackageName());
  }

  /**
   * A release numbered 1 is not newer than the app and shows nothing. A release numbered 2 whose
   * file is changed after its hash was published fails the download check: the failure is logged
   * under the updater's tag and the downloaded file is gone.
   */
  @Test public void ignoresOldAndChangedReleases() throws Exception {
    server = ReleaseServer.start(1);
    startApp();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // The new server needs the same address and port, so the old one must stop first.
    server.stop(0);
    server = ReleaseServer.start(2);
    byte[] apk = Files.readAllBytes(ReleaseServer.APK);
    // Flipping the low bit of the middle byte keeps the size the same, so only the SHA-256 differs
    // from what the server published; the server reads the file again at each request.
    apk[apk.length / 2] ^= 1;
    Files.write(ReleaseServer.APK, apk);
    startApp();
    // Installs are not allowed in this test, yet no permission dialog shows: the failed check ends
    // the update before that question.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("VM Battle Update");
    // The last entry for the tag carries the exception the failed check raised.
    assertEquals("APK integrity check failed", log.get(log.size() - 1).throwable.getMessage());
    assertFalse(new File(activity.getCacheDir(), "cynevel-update.apk").exists());
  }

  @Test public void confirmsThenFinishesInstall() throws Exception {
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // For session id, a failure for id + 1 arrives first and must be ignored. A
    // pending-user-action status then starts the confirmation intent, and success ends the session
    // quietly.
    installerAnswers = id -> {
      // An answer for another session would fail this one, and its confirmation would not show.
      answer(id + 1, PackageInstaller.STATUS_FAILURE, null);
      answer(id, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
      // Checked inside the callback, so the confirmation must start as soon as the pending status
      // arrives, before success is delivered.
      assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
      answer(id, PackageInstaller.STATUS_SUCCESS, null);
    };
    allowInstalls();
    server = ReleaseServer.start(2);
    startApp();
    idleUntil(() -> !committed.isEmpty());
    // Success shows no toast, unlike the failure in reportsInstallerFailure.
    assertNull(ShadowToast.getLatestToast());
    // The installed version is not offered again.
    controller.pause().stop().start().resume();
    idleUntil(() -> !working());
    assertEquals(1, committed.size());
  }

  @Test public void reportsInstallerFailure() throws Exception {
    // The toast is checked right after the conflict status is delivered, so the updater must
    // report it at once.
    installerAnswers = id -> {
      answer(id, PackageInstaller.STATUS_FAILURE_CONFLICT, null);
      assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
    };
    allowInstalls();
    server = ReleaseServer.start(2);
    startApp();
    idleUntil(() -> !committed.isEmpty());
  }

  private void answer(int session, int status, Intent confirmation) {
    // Delivers a status broadcast straight to the updater's receiver, with the session id, status
    // and optional confirmation intent under PackageInstaller's own extra keys.
    new GameUpdater.InstallResult().onReceive(activity, new Intent()
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
        .putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(Intent.EXTRA_INTENT, confirmation));
  }

  /** Starts the app, loads the home page, and waits for the update check. */
  private void startApp() throws Exception {
    // setup() runs the activity through create, start and resume, so the WebView exists and has
    // begun loading home.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The WebView is the first child of the content view's first child; a change to that layout
    // breaks every test here.
    game = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    WebViewClient client = shadowOf(game).getWebViewClient();
    // Robolectric's WebView loads nothing, so the client's page callbacks for home are called by
    // hand; finishing the page starts the check.
    client.onPageStarted(game, HOME, null);
    client.onPageFinished(game, HOME);
    idleUntil(() -> !working());
  }

  private static void allowInstalls() {
    // Makes canRequestPackageInstalls true for the app, so the updater has no need to show the
    // permission dialog of the first test.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
  }

  private static PackageInstaller installer() {
    return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
  }

  private boolean working() {
    // Reads the updater's private working field by reflection; renaming it turns every wait into
    // an AssertionError.
    try {
      Field working = GameUpdater.class.getDeclaredField("working");
      working.setAccessible(true);
      return working.getBoolean(updater);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static void idle() {
    // Runs every task due on the main looper, including answers the updater's worker posted there.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the updater's worker has answered, for at most ten seconds. */
  private static void idleUntil(BooleanSupplier done) throws InterruptedException {
    // The condition is tested after each idle so posted answers are seen; the 20 ms sleep gives
    // the worker thread time between rounds, up to a 10000 ms wall-clock deadline.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(20);
    }
    throw new AssertionError("the updater did not answer in time");
  }
}
