/*
 * Checks a fixed HTTPS download folder for a newer build of this app, downloads and verifies it on
 * a background thread, and installs it through a PackageInstaller session. Background results are
 * posted back to the main looper before any state field is changed. Each asynchronous step ends by
 * calling installWhenReady, which moves the install forward by one step: check finds and verifies
 * the APK, then staging, then commit, then the InstallResult broadcast, then optional user
 * confirmation. resume and pause track the foreground activity, and install steps run only while
 * one is set and it reports that it can install.
 */
package com.cynevel.game;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class GameUpdater {
  private static final String TAG = "VM Battle Update";
  private static final String DOWNLOADS = "https://cynevel.com/downloads/";
  /**
   * Upper bound on the published APK size: 256 * 1024 * 1024 = 268,435,456 bytes.
   */
  private static final long MAX_APK_BYTES = 256L * 1024 * 1024;
  /**
   * A single shared instance lets InstallResult, which the system creates, reach the same session
   * state through get().
   */
  private static final GameUpdater INSTANCE = new GameUpdater();

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  private MainActivity activity;
  private File apk;
  /**
   * Version code of the held APK, used by offerPermission and recorded as dismissed by
   * clearInstall.
   */
  private long version;
  /**
   * Versions at or below this value are not offered by later checks.
   */
  private long dismissedVersion;
  /**
   * The permission dialog is shown at most once per version.
   */
  private long permissionOffered;
  /**
   * -1 means no session has been staged.
   */
  private int sessionId = -1;
  /**
   * Set once the session is committed and cleared by clearInstall, so the same APK is not staged
   * or committed again.
   */
  private boolean committed;
  private boolean working;
  /**
   * Installer confirmation intent waiting for a foreground activity that can start it.
   */
  private Intent confirmation;

  static GameUpdater get() {
    return INSTANCE;
  }

  /**
   * Does nothing while a job is running, an APK is held or a session exists. Any exception during
   * the check is logged and treated as no update.
   */
  void check(Context context) {
    if (working || apk != null || sessionId != -1) return;
    Context application = context.getApplicationContext();
    // Copied here so the worker thread does not read the field.
    long dismissed = dismissedVersion;
    working = true;
    worker.execute(() -> {
      Download result;
      try {
        result = findUpdate(application, dismissed);
      } catch (Exception error) {
        Log.i(TAG, "Update check unavailable", error);
        result = null;
      }
      Download completed = result;
      main.post(() -> {
        working = false;
        if (completed == null) return;
        apk = completed.file;
        version = completed.version;
        installWhenReady();
      });
    });
  }

  void resume(MainActivity foreground) {
    activity = foreground;
    installWhenReady();
  }

  /**
   * Clears the activity only if it is the one being paused, so a late pause from an older activity
   * does not clear a newer one.
   */
  void pause(MainActivity formerForeground) {
    if (activity == formerForeground) activity = null;
  }

  /**
   * Order matters: a pending confirmation is launched first, then the call stops if there is no
   * APK, a job is running or a commit is done. Next comes the permission, then staging or commit.
   */
  void installWhenReady() {
    if (activity == null || !activity.canInstallUpdate()) return;
    if (confirmation != null) {
      Intent intent = confirmation;
      confirmation = null;
      try {
        activity.startActivity(intent);
      } catch (ActivityNotFoundException | SecurityException error) {
        abandon(activity.getPackageManager().getPackageInstaller(), sessionId);
        failInstall(error);
      }
      return;
    }
    if (apk == null || working || committed) return;
    // Without install permission from unknown sources, the user is sent to settings instead.
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      offerPermission();
      return;
    }
    if (sessionId == -1) stageApk(activity.getApplicationContext(), apk);
    else commit();
  }

  private void offerPermission() {
    if (permissionOffered == version) return;
    permissionOffered = version;
    MainActivity current = activity;
    new AlertDialog.Builder(current)
        .setTitle(R.string.update_title)
        .setMessage(R.string.update_permission)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.update_open_settings, (dialog, ignored) -> {
          try {
            current.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", current.getPackageName(), null)));
          } catch (ActivityNotFoundException | SecurityException error) {
            Toast.makeText(current, R.string.update_failed, Toast.LENGTH_LONG).show();
          }
        })
        .show();
  }

  /**
   * Copies the APK into a session on the worker thread. On success the session id is stored, and
   * the next installWhenReady call commits it.
   */
  private void stageApk(Context context, File source) {
    working = true;
    worker.execute(() -> {
      int id = -1;
      Exception failure = null;
      try {
        id = stage(context, source);
      } catch (Exception error) {
        failure = error;
      }
      Exception staged = failure;
      int stagedSession = id;
      main.post(() -> {
        working = false;
        if (staged != null) failInstall(staged);
        else {
          sessionId = stagedSession;
          installWhenReady();
        }
      });
    });
  }

  /**
   * Abandons this package's leftover sessions, creates a full-install session and writes the whole
   * file as base.apk. If writing fails, the session is abandoned so none is left half written.
   */
  private static int stage(Context context, File source) throws IOException {
    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    // Discard sessions for this package left over from an earlier attempt.
    for (PackageInstaller.SessionInfo stale : installer.getMySessions()) {
      if (context.getPackageName().equals(stale.getAppPackageName())) {
        abandon(installer, stale.getSessionId());
      }
    }
    PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    parameters.setAppPackageName(context.getPackageName());
    parameters.setSize(source.length());
    // setRequireUserAction exists only from API 31.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
    int id = installer.createSession(parameters);
    try (PackageInstaller.Session session = installer.openSession(id);
        InputStream input = new FileInputStream(source);
        OutputStream output = session.openWrite("base.apk", 0, source.length())) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      session.fsync(output);
    } catch (IOException | RuntimeException failure) {
      abandon(installer, id);
      throw failure;
    }
    return id;
  }

  private static void abandon(PackageInstaller installer, int id) {
    try {
      installer.abandonSession(id);
    } catch (RuntimeException error) {
      Log.i(TAG, "Could not discard update session", error);
    }
  }

  /**
   * The status PendingIntent uses the session id as its request code. On API 31 and later it is
   * mutable so the installer can add its status extras. The local APK file is deleted after
   * commit.
   */
  private void commit() {
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    Intent status = new Intent(activity, InstallResult.class)
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    PendingIntent intent = PendingIntent.getBroadcast(
        activity, sessionId, status, flags);
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      session.commit(intent.getIntentSender());
      committed = true;
      apk.delete();
      apk = null;
    } catch (IOException | RuntimeException failure) {
      intent.cancel();
      abandon(installer, sessionId);
      failInstall(failure);
    }
  }

  private void failInstall(Exception failure) {
    Log.i(TAG, "Update installation failed", failure);
    clearInstall();
    if (activity != null) {
      Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Deletes any held APK and resets session state.
   */
  private void clearInstall() {
    if (apk != null) apk.delete();
    apk = null;
    // Later checks only offer versions newer than this one.
    dismissedVersion = version;
    sessionId = -1;
    committed = false;
    confirmation = null;
  }

  /**
   * The target must be above both the installed and the dismissed version and fit in an int.
   * Example: installed 41, dismissed 42, target 42 returns null; target 43 goes on to download.
   */
  private static Download findUpdate(Context context, long dismissedVersion) throws Exception {
    PackageManager manager = context.getPackageManager();
    String packageName = context.getPackageName();
    long installed = versionCode(manager.getPackageInfo(packageName, 0));

    JSONObject release = fetchRelease();
    long target = release.getLong("versionCode");
    if (target <= Math.max(installed, dismissedVersion)
        || target > Integer.MAX_VALUE) return null;

    long expectedBytes = release.getLong("bytes");
    String expectedHash = release.getString("sha256");
    // Size must be between 1 and MAX_APK_BYTES, and the hash must be exactly 64 lowercase hex
    // digits.
    if (expectedBytes < 1
        || expectedBytes > MAX_APK_BYTES
        || !expectedHash.matches("[0-9a-f]{64}")) {
      throw new IOException("Invalid release metadata");
    }

    // A fixed cache name, so each download overwrites the previous one.
    File apk = new File(context.getCacheDir(), "cynevel-update.apk");
    boolean keep = false;
    try {
      download(target, expectedBytes, expectedHash, apk);
      PackageInfo archive = manager.getPackageArchiveInfo(apk.getPath(), 0);
      // The downloaded archive must parse and carry this package's name and the published version
      // code, or it is rejected.
      if (archive == null
          || !packageName.equals(archive.packageName)
          || versionCode(archive) != target) {
        throw new IOException("Unexpected APK identity");
      }
      keep = true;
      return new Download(apk, target);
    } finally {
      // The file is deleted on every path that does not return a Download.
      if (!keep) apk.delete();
    }
  }

  private static final class Download {
    final File file;
    final long version;

    Download(File file, long version) {
      this.file = file;
      this.version = version;
    }
  }

  private static JSONObject fetchRelease() throws Exception {
    HttpsURLConnection connection = connect("cynevel-android.json");
    try (InputStream input = connection.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[1024];
      int read;
      while ((read = input.read(chunk)) != -1) {
        // Metadata is capped at 4096 bytes. Example: 4000 bytes buffered plus a 1024-byte read
        // gives 5024, which throws.
        if (buffer.size() + read > 4096) throw new IOException("Release metadata too large");
        buffer.write(chunk, 0, read);
      }
      return new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Hashes while writing and stops as soon as the stream passes the published size. A short stream
   * or a hash mismatch fails after the loop.
   */
  private static void download(long version, long expectedBytes, String expectedHash, File target)
      throws Exception {
    HttpsURLConnection connection = connect("cynevel-android-" + version + ".apk");
    try (InputStream input = connection.getInputStream();
        OutputStream output = new FileOutputStream(target)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] chunk = new byte[64 * 1024];
      long total = 0;
      int read;
      while ((read = input.read(chunk)) != -1) {
        total += read;
        if (total > expectedBytes) throw new IOException("APK exceeds its published size");
        digest.update(chunk, 0, read);
        output.write(chunk, 0, read);
      }
      byte[] rawHash = digest.digest();
      StringBuilder hash = new StringBuilder(rawHash.length * 2);
      // Each byte becomes two lowercase hex digits, so 0xAB gives "ab", matching the lowercase
      // form the metadata check requires.
      for (byte value : rawHash) {
        hash.append(Character.forDigit((value & 0xff) >> 4, 16))
            .append(Character.forDigit(value & 0x0f, 16));
      }
      if (total != expectedBytes || !expectedHash.contentEquals(hash)) {
        throw new IOException("APK integrity check failed");
      }
    } finally {
      connection.disconnect();
    }
  }

  private static HttpsURLConnection connect(String name) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(DOWNLOADS + name).openConnection();
    // Redirects are not followed, so any 3xx response counts as unavailable, like every other
    // status except 200.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(10000);
    connection.setUseCaches(false);
    try {
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
        throw new IOException("Release file unavailable");
      }
      return connection;
    } catch (IOException failure) {
      connection.disconnect();
      throw failure;
    }
  }

  private static long versionCode(PackageInfo info) {
    // getLongVersionCode exists only from API 28.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  /**
   * Ignores results for sessions other than the current one. Pending user action stores the
   * confirmation intent and tries to launch it. Success or a user abort clears state, which also
   * marks this version as dismissed. Any other status is reported as a failure.
   */
  public static final class InstallResult extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent result) {
      GameUpdater updater = get();
      int completedSession = result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
      if (completedSession < 0 || updater.sessionId != completedSession) return;

      int status = result.getIntExtra(
          PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        updater.confirmation = result.getParcelableExtra(Intent.EXTRA_INTENT);
        if (updater.confirmation != null) updater.installWhenReady();
        else {
          // With no confirmation intent the session cannot go further, so it is discarded.
          abandon(context.getPackageManager().getPackageInstaller(), completedSession);
          updater.failInstall(new IOException("Missing installer confirmation"));
        }
      } else if (status == PackageInstaller.STATUS_SUCCESS
          || status == PackageInstaller.STATUS_FAILURE_ABORTED) {
        updater.clearInstall();
      } else {
        updater.failInstall(new IOException("Package installer status " + status));
      }
    }
  }
}
