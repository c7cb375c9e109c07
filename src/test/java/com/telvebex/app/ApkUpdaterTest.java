/*
 * Drives MainActivity end to end under Robolectric against UpdateServer on a local port. launch
 * packages one APK per version code with aapt, publishes them, points the app at the server
 * through the telvebex.updates system property, and builds the activity. Tests then idle the main
 * looper until a dialog with a given title shows, click its buttons, and watch named threads. They
 * cover offers while resumed and paused, download, digest check and install hand-off, a failed and
 * a cancelled download, and teardown. StandInSigner gives the installed app and the downloaded
 * archive matching signers.
 */
package com.telvebex.app;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.StandInSigner;
import stubs.UpdateServer;

/** The updater as the app runs it: MainActivity against the update-server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInSigner.class)
public class ApkUpdaterTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Packaged APK paths in the order of launch's codes, so releases.get(0) is the first code's
   * file.
   */
  private final List<Path> releases = new ArrayList<>();
  private HttpServer server;
  private ActivityController<MainActivity> controller;

  /** Publishes a release APK for each code (the app's manifest with that code, packaged by aapt) and starts the app. */
  private MainActivity launch(int... codes) throws Exception {
    // The server's first argument is the port, and 0 lets it take a free one.
    List<String> args = new ArrayList<>(List.of("0"));
    for (int code : codes) {
      Path dir = folder.newFolder().toPath(), apk = dir.resolve("telvebex-" + code + ".0.apk");
      // Copies the app's manifest with versionCode and versionName rewritten; code 3 gives
      // versionCode="3" and versionName="3.0". This only works while the manifest holds
      // versionCode="1" and versionName="1.0" exactly.
      Files.write(dir.resolve("AndroidManifest.xml"), Files.readString(Path.of("src/main/AndroidManifest.xml"))
          .replace("versionCode=\"1\"", "versionCode=\"" + code + "\"").replace("versionName=\"1.0\"", "versionName=\"" + code + ".0\"").getBytes(UTF_8));
      // Waits for aapt to finish so the file exists before UpdateServer reads and hashes it.
      new ProcessBuilder("aapt", "package", "-f", "-M", dir.resolve("AndroidManifest.xml").toString(), "-I",
          "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString()).inheritIO().start().waitFor();
      releases.add(apk);
      // Each release adds three server arguments: path, version name and code, so code 2 adds the
      // path, "2.0" and "2".
      args.addAll(List.of(apk.toString(), code + ".0", String.valueOf(code)));
    }
    server = UpdateServer.start(args.toArray(new String[0]));
    // Set before the activity is built so the updater reaches this server; the cancellation test
    // later points it elsewhere.
    System.setProperty("telvebex.updates", "http://127.0.0.1:" + server.getAddress().getPort());
    // setup runs create, start and resume, so the updater is already resumed when launch returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return controller.get();
  }

  @After public void stop() {
    // Skipped when a test has already destroyed the activity itself.
    if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    server.stop(0);
  }

  /** Turns the main looper until found gives something. */
  private static <T> T await(Supplier<T> found) throws InterruptedException {
    // Polls every 20 ms for up to 30 seconds, idling the main looper each turn so posted work and
    // dialogs appear between checks; a null from found means keep waiting.
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      T value = found.get();
      if (value != null) return value;
    }
    throw new AssertionError("Timed out");
  }

  private static AlertDialog dialog(String title) throws InterruptedException {
    return await(() -> {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // Only a showing dialog with exactly this title counts, so a dismissed dialog or one from
      // another step is passed over.
      return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
    });
  }

  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // Idles the looper after the click so work the button posts to the main thread has run before
    // the test checks it.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static boolean alive(String thread) {
    // Matches thread names across the whole JVM, which is how the tests see the updater's download
    // and event threads end.
    return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread));
  }

  @Test public void offersEachNewerReleaseOnceAndOnlyWhileResumed() throws Exception {
    launch(1, 2, 3);
    // Version 1.0 is the installed one, so 2.0 is the first offer.
    AlertDialog offer = dialog("智慧蜂云有新版本 2.0");
    // The message shows the size in KB rounded up as (bytes + 1023) / 1024; for example, 1025
    // bytes show as 2 KB.
    assertTrue(String.valueOf(shadowOf(offer).getMessage()).contains("（" + (Files.size(releases.get(1)) + 1023) / 1024 + " KB）"));
    // Paused before the offer is declined, so the next release has to wait for resume.
    controller.pause();
    click(offer, BUTTON_NEGATIVE);
    // For 1.5 seconds the latest dialog must stay the declined offer, which shows that nothing new
    // appears while paused.
    for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
    }
    // Once resumed, the next release, 3.0, is offered.
    controller.resume();
    dialog("智慧蜂云有新版本 3.0");
  }

  @Test public void downloadsVerifiesAndInstallsOnceInstallsAreAllowed() throws Exception {
    MainActivity activity = launch(2);
    click(dialog("智慧蜂云有新版本 2.0"), BUTTON_POSITIVE);
    AlertDialog permission = dialog("允许安装应用更新");
    byte[] served = Files.readAllBytes(releases.get(0));
    // By the time the permission dialog shows, the download is done and the provider's cache file
    // equals the served APK byte for byte.
    assertArrayEquals(served, Files.readAllBytes(ApkProvider.apk(activity).toPath()));
    click(permission, BUTTON_POSITIVE);
    IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    // Settings is started for a result with this request code, which MainActivity.onActivityResult
    // passes back to the updater.
    assertEquals(ApkUpdater.INSTALL_PERMISSION, settings.requestCode);
    // The grant is made first, then RESULT_OK is delivered and reaches the updater through
    // MainActivity.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    Intent install = await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(ApkProvider.URI, install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The installer gets read access to the content URI only through this flag.
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream input = activity.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(served, input.readAllBytes());
    }
  }

  @Test public void aChangedDownloadFailsAndACancelledOneShowsNoFailure() throws Exception {
    MainActivity activity = launch(2);
    // Changed after the stand-in published its digest.
    byte[] changed = Files.readAllBytes(releases.get(0));
    // Flipping one bit keeps the size, so the download passes the size check and fails on SHA-256.
    changed[0] ^= 1;
    Files.write(releases.get(0), changed);
    click(dialog("智慧蜂云有新版本 2.0"), BUTTON_POSITIVE);
    AlertDialog failure = dialog("更新尚未完成");
    assertEquals("重试", String.valueOf(failure.getButton(BUTTON_POSITIVE).getText()));
    // A download that fails verification is not left in the provider's cache.
    assertFalse(ApkProvider.apk(activity).exists());
    // A server that never answers holds the retried download until it is cancelled.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // With backlog 1 and no accept, the connection is queued but never answered, so the retried
      // download blocks until it is cancelled.
      System.setProperty("telvebex.updates", "http://127.0.0.1:" + silent.getLocalPort());
      click(failure, BUTTON_POSITIVE);
      click(dialog("下载智慧蜂云 2.0"), BUTTON_NEGATIVE);
    }
    // Waits for apk-download to exit, then checks that no failure dialog replaced the closed
    // download dialog.
    await(() -> alive("apk-download") ? null : true);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test public void destroyEndsTheEventThreadAndClosesTheOffer() throws Exception {
    launch(2);
    AlertDialog offer = dialog("智慧蜂云有新版本 2.0");
    // Destroying the activity must dismiss the open offer and end the thread that reads the event
    // stream.
    controller.pause().stop().destroy();
    assertFalse(offer.isShowing());
    await(() -> alive("apk-release-events") ? null : true);
  }
}
