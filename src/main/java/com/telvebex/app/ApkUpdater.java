/*
 * Keeps the app updated from a release server. A background thread reads a server-sent event
 * stream, parses each "apk" event into a Release and passes it to the UI thread, where receive and
 * present offer it in a dialog when it is newer than the installed build. Accepting the offer
 * starts a download thread that writes a .part file, checks its digest, package and signer, then
 * renames it into ApkProvider's file. installReady asks for install permission when needed,
 * re-verifies the file and opens the system installer. The host activity must forward resume,
 * pause, result and destroy; pending, ready, busy and deferred are only changed on the UI thread.
 */
package com.telvebex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ApkUpdater {
  /**
   * This is the request code for the unknown-sources settings screen; result tells it apart from
   * the installer's 1003.
   */
  static final int INSTALL_PERMISSION = 1002;
  private final Activity activity;
  /**
   * These are the version codes already offered this session, so a repeated event for the same
   * code does not prompt again.
   */
  private final Set<Long> offered = new HashSet<>();
  private Thread events;
  /**
   * It is volatile because the events thread sets it and destroy reads it from the UI thread to
   * break a blocked read.
   */
  private volatile HttpURLConnection stream;
  private Thread download;
  private AlertDialog dialog;
  /**
   * pending is a release waiting to be offered; ready is a downloaded and verified release waiting
   * to be installed.
   */
  private Release pending, ready;
  private final AtomicBoolean cancelled = new AtomicBoolean();
  private volatile boolean destroyed;
  /**
   * busy stops present while any updater dialog or step is active; resumed follows the activity's
   * foreground state.
   */
  private boolean resumed, busy;
  /**
   * This single slot holds one action postponed while paused, so a later deferral replaces an
   * earlier one. It runs once on the next resume.
   */
  private Runnable deferred;

  private static final class Release {
    final String version, file, hash;
    final long code, size;

    /**
     * Missing keys or wrong types throw a JSON exception, and failing UpdatePolicy.valid throws
     * IOException. In listen, either one ends the current connection and reconnects.
     */
    Release(String json) throws Exception {
      JSONObject o = new JSONObject(json);
      version = o.getString("version");
      file = o.getString("file");
      hash = o.getString("sha256");
      code = o.getLong("versionCode");
      size = o.getLong("bytes");
      if (!UpdatePolicy.valid(version, code, o.getString("package"), file, size, hash)) throw new IOException("Invalid release");
    }
  }

  /**
   * The listener thread starts at once and keeps reconnecting until destroy is called.
   */
  ApkUpdater(Activity activity) {
    this.activity = activity;
    (events = new Thread(this::listen, "apk-release-events")).start();
  }

  /** The system property telvebex.updates points the updater at another server, such as one on this machine. */
  private static String server() { return System.getProperty("telvebex.updates", "https://updates.example"); }

  private HttpURLConnection connect(String url, int readTimeout) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // With redirects off, a 3xx answer fails the callers' 200 checks instead of being followed.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(readTimeout);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    return connection;
  }

  /**
   * The reconnect delay doubles after each dropped or failed connection, up to 60000 ms: 5000,
   * 10000, 20000, 40000, 60000, 60000. Any line received resets it to 5000.
   */
  private void listen() {
    int delay = 5000;
    while (!destroyed) {
      HttpURLConnection connection = null;
      try {
        connection = connect(server() + "/api/android/events", 45000);
        // It is published before the blocking response call, so destroy can disconnect even while
        // the connect or read is waiting.
        stream = connection;
        connection.setRequestProperty("Accept", "text/event-stream");
        // String.valueOf turns a null content type into "null", so the prefix check fails instead
        // of throwing.
        if (connection.getResponseCode() != 200 || !String.valueOf(connection.getContentType()).startsWith("text/event-stream")) {
          throw new IOException("Stream unavailable");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
          String event = "", line;
          while (!destroyed && (line = reader.readLine()) != null) {
            delay = 5000;
            if (line.length() > 8192) throw new IOException("Invalid event");
            // The event name is remembered until a blank line. Each "data:" line under event "apk"
            // is parsed on its own as a full release.
            if (line.startsWith("event: ")) event = line.substring(7);
            if (line.startsWith("data: ") && "apk".equals(event)) {
              Release release = new Release(line.substring(6));
              activity.runOnUiThread(() -> receive(release));
            }
            // A blank line ends the event, so later data lines without their own "event:" line are
            // not taken as apk data.
            if (line.isEmpty()) event = "";
          }
        }
      } catch (Exception ignored) {
        // Network interruption, incompatible payload and malformed events all fall back to reconnecting.
      } finally {
        if (connection != null) connection.disconnect();
        stream = null;
      }
      // The interrupt from destroy also lands in the sleep below and exits there.
      if (destroyed) return;
      try {
        Thread.sleep(delay);
      } catch (InterruptedException cancelledEvents) {
        return;
      }
      delay = Math.min(60000, delay * 2);
    }
  }

  private long installedCode() throws Exception {
    PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    // The long version code is used on API 28 and up, and the int field on older versions.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  private void receive(Release release) {
    if (destroyed) return;
    try {
      // A release that is not newer also drops any earlier pending offer.
      if (!UpdatePolicy.newer(release.code, installedCode())) { pending = null; return; }
      if (!offered.contains(release.code)) { pending = release; present(); }
    } catch (Exception ignored) { }
  }

  void resume() {
    resumed = true;
    // The postponed action runs before present, so a deferred install or failure dialog sets busy
    // before a new offer can show.
    if (deferred != null) { Runnable next = deferred; deferred = null; next.run(); }
    present();
  }

  void pause() { resumed = false; }

  /**
   * The code is added to offered before showing, so choosing "later" will not re-offer it. The
   * negative button then only shows a newer release that arrived meanwhile. The size is rounded up
   * to KB with a minimum of 1: 1025 bytes gives (1025+1023)/1024 = 2.
   */
  private void present() {
    if (destroyed || !resumed || busy || pending == null || activity.isFinishing()) return;
    Release release = pending;
    pending = null;
    offered.add(release.code);
    busy = true;
    dialog = new AlertDialog.Builder(activity)
      .setTitle("智慧蜂云有新版本 " + release.version)
      .setMessage("安装包已准备好（" + Math.max(1, (release.size + 1023) / 1024) + " KB）。\n下载后由系统确认安装，可直接覆盖更新，保留原有应用数据。")
      .setPositiveButton("下载并安装", (di, which) -> startDownload(release))
      .setNegativeButton("稍后更新", (di, which) -> { busy = false; present(); })
      .setOnCancelListener(di -> { busy = false; present(); })
      .create();
    dialog.show();
  }

  private void startDownload(Release release) {
    if (destroyed) return;
    busy = true;
    ready = null;
    cancelled.set(false);
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
    layout.setPadding(padding, padding, padding, padding);
    TextView status = new TextView(activity);
    status.setText("正在下载 0%");
    layout.addView(status);
    ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    AlertDialog dialog = new AlertDialog.Builder(activity)
      .setTitle("下载智慧蜂云 " + release.version)
      .setView(layout)
      .setNegativeButton("取消下载", (di, which) -> cancelled.set(true))
      .create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnCancelListener(di -> cancelled.set(true));
    this.dialog = dialog;
    dialog.show();
    download = new Thread(() -> {
      File temp = new File(activity.getCacheDir(), "update.apk.part");
      HttpURLConnection connection = null;
      try {
        connection = connect(server() + "/downloads/" + release.file, 20000);
        if (connection.getResponseCode() != 200) throw new IOException("Download unavailable");
        long declared = connection.getContentLengthLong();
        // Content-Length is -1 when the server does not send it, and then only the per-chunk size
        // cap below applies.
        if (declared >= 0 && declared != release.size) throw new IOException("Size mismatch");
        long total = 0;
        int lastPercent = -1;
        try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) {
          byte[] buffer = new byte[32768];
          for (int read; (read = input.read(buffer)) != -1; ) {
            // A cancel or destroy is noticed at the next chunk. The thrown InterruptedIOException
            // reaches the catch, which deletes the part file and shows no error because cancelled
            // is set.
            if (cancelled.get() || destroyed) throw new InterruptedIOException();
            total += read;
            if (total > release.size) throw new IOException("Oversized APK");
            output.write(buffer, 0, read);
            // The UI is updated only when the whole percent changes: for example, 65536 of 200000
            // bytes gives 32.
            int percent = (int) (total * 100 / release.size);
            if (percent != lastPercent) {
              lastPercent = percent;
              activity.runOnUiThread(() -> {
                if (!destroyed) { bar.setProgress(percent); status.setText("正在下载 " + percent + "%"); }
              });
            }
          }
        }
        // This check is repeated after the loop, because a cancel during the last read or at end
        // of stream would otherwise still install.
        if (cancelled.get() || destroyed) throw new InterruptedIOException();
        verify(temp, release);
        File apk = ApkProvider.apk(activity);
        // The old file is removed first because renameTo can fail when the target exists.
        if (apk.exists() && !apk.delete()) throw new IOException("Cannot replace APK");
        if (!temp.renameTo(apk)) throw new IOException("Cannot save APK");
        activity.runOnUiThread(() -> {
          if (destroyed) return;
          dialog.dismiss();
          ready = release;
          // If cancel came after the file was moved into place, the saved package is discarded
          // here.
          if (cancelled.get()) { ready = null; busy = false; apk.delete(); return; }
          if (resumed) installReady();
          else deferred = this::installReady;
        });
      } catch (Exception failed) {
        // Any failure, including a cancel, removes the partial file.
        temp.delete();
        activity.runOnUiThread(() -> {
          if (destroyed) return;
          dialog.dismiss();
          busy = false;
          if (!cancelled.get()) failure("下载或校验未完成，请检查网络后重试。", () -> startDownload(release));
        });
      } finally {
        if (connection != null) connection.disconnect();
      }
    }, "apk-download");
    download.start();
  }

  /**
   * The digest is checked through UpdatePolicy. The archive must then match the release's package,
   * name and code, be newer than the installed build, and have exactly one signer equal to the
   * installed app's single signer.
   */
  private void verify(File apk, Release release) throws Exception {
    UpdatePolicy.verifyDigest(apk, release.size, release.hash);
    PackageManager pm = activity.getPackageManager();
    PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    PackageInfo current = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
    if (downloaded == null || !"com.telvebex.app".equals(downloaded.packageName) || !release.version.equals(downloaded.versionName) ||
        downloaded.versionCode != release.code || !UpdatePolicy.newer(downloaded.versionCode, installedCode())) {
      throw new IOException("Package or signer mismatch");
    }
    if (downloaded.signatures == null || current.signatures == null || downloaded.signatures.length != 1 ||
        current.signatures.length != 1 || !downloaded.signatures[0].equals(current.signatures[0])) {
      throw new IOException("Package or signer mismatch");
    }
  }

  /**
   * When installs from unknown sources are not allowed, this opens an explanation that leads to
   * the settings screen, and result() continues afterwards. Otherwise the saved file is verified
   * again off the UI thread right before the installer is launched.
   */
  private void installReady() {
    if (destroyed || ready == null) return;
    busy = true;
    try {
      if (!activity.getPackageManager().canRequestPackageInstalls()) {
        dialog = new AlertDialog.Builder(activity)
          .setTitle("允许安装应用更新")
          .setMessage("首次更新需要在系统设置中允许“智慧蜂云”安装应用。开启后返回，即可继续安装。")
          .setPositiveButton("去允许", (di, which) -> {
            try {
              activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
            } catch (Exception unavailable) {
              busy = false;
              failure("无法打开安装权限设置，请在手机设置中允许智慧蜂云安装应用。", this::installReady);
            }
          })
          .setNegativeButton("稍后安装", (di, which) -> busy = false)
          .setOnCancelListener(di -> busy = false)
          .create();
        dialog.show();
        return;
      }
      Release expected = ready;
      new Thread(() -> {
        try {
          verify(ApkProvider.apk(activity), expected);
          activity.runOnUiThread(() -> {
            if (destroyed) return;
            // If the activity paused during verification, the install waits for the next resume.
            if (!resumed) { deferred = this::installReady; return; }
            try {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setDataAndType(ApkProvider.URI, "application/vnd.android.package-archive");
              // The ClipData and the read flag give the installer permission to read the provider
              // URI.
              intent.setClipData(ClipData.newRawUri("APK", ApkProvider.URI));
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              activity.startActivityForResult(intent, 1003);
            } catch (Exception launch) {
              failure("无法打开安装程序，请重试或从官网下载。", this::installReady);
            }
          });
        } catch (Exception changed) {
          // A file that fails re-verification is dropped from ready, and retry downloads it again.
          activity.runOnUiThread(() -> { ready = null; failure("安装包校验未通过，请重新下载。", () -> startDownload(expected)); });
        }
      }, "apk-verify-install").start();
    } catch (Exception permission) {
      busy = false;
      failure("无法打开安装程序，请重试或从官网下载。", this::installReady);
    }
  }

  void result(int requestCode) {
    if (requestCode == INSTALL_PERMISSION) {
      // The settings screen's result is re-checked, because the user may come back without
      // granting permission.
      if (activity.getPackageManager().canRequestPackageInstalls()) installReady();
      else { busy = false; failure("尚未允许安装，安装包已保留。", this::installReady); }
    } else if (requestCode == 1003) busy = false;
  }

  private void failure(String message, Runnable retry) {
    if (destroyed || activity.isFinishing()) return;
    // busy stays set while the error is shown, so no offer stacks on top of it; when paused, the
    // whole call is replayed on resume.
    busy = true;
    if (!resumed) { deferred = () -> failure(message, retry); return; }
    dialog = new AlertDialog.Builder(activity)
      .setTitle("更新尚未完成")
      .setMessage(message)
      .setPositiveButton("重试", (di, which) -> retry.run())
      .setNegativeButton("稍后", (di, which) -> { busy = false; present(); })
      .setOnCancelListener(di -> { busy = false; present(); })
      .create();
    dialog.show();
  }

  /**
   * The flags are set first so every thread stops at its next check. Closing the stream wakes the
   * events thread from a blocked read, and that close runs on its own thread so this method does
   * not wait for it.
   */
  void destroy() {
    destroyed = true;
    cancelled.set(true);
    Thread events = this.events;
    if (events != null) events.interrupt();
    HttpURLConnection stream = this.stream;
    if (stream != null) new Thread(stream::disconnect, "apk-stream-close").start();
    Thread download = this.download;
    if (download != null) download.interrupt();
    AlertDialog dialog = this.dialog;
    if (dialog != null) dialog.dismiss();
  }
}
