package stubs;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.telvebex.app.MainActivity;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the phone, which can't be had here: runs MainActivity under Robolectric, prints each dialog
 * that the app shows, and plays Settings and the installer. Standard input answers, a line each: 1
 * or 2 taps that button once a dialog has it, b presses back, y or n answers the Settings screen.
 * Once input has ended and each line is used, it stops when the app waits on the user or the
 * installer has run. Started by ./start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInSigner.class)
public class Phone {
  private static final int[] BUTTONS = {BUTTON_POSITIVE, BUTTON_NEGATIVE};

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Phone.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void run() throws Exception {
    Queue<String> lines = new ConcurrentLinkedQueue<>();
    AtomicBoolean ended = new AtomicBoolean();
    Thread reader = new Thread(() -> {
      try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
        for (String line; (line = input.readLine()) != null; ) lines.add(line.trim());
      } catch (Exception closed) { }
      ended.set(true);
    }, "phone-input");
    reader.setDaemon(true);
    reader.start();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    Activity activity = controller.get();
    ShadowActivity screen = shadowOf(activity);
    AlertDialog printed = null;
    IntentForResult settings = null;
    boolean installed = false;
    for (;; Thread.sleep(50)) {
      shadowOf(Looper.getMainLooper()).idle();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      if (dialog != null && !dialog.isShowing()) dialog = null;
      if (dialog != null && dialog != printed) print(printed = dialog);
      IntentForResult started = screen.getNextStartedActivityForResult();
      if (started != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.intent.getAction())) {
        System.out.println("\nSettings opened: " + started.intent.toUri(0) + "\n  y: allow installing apps, n: refuse");
        settings = started;
      } else if (started != null) {
        // Unlike the real package installer, this only reads the APK through the content resolver
        // and prints its size and SHA-256. It installs nothing and always reports RESULT_OK.
        install(activity, started.intent);
        screen.receiveResult(started.intent, Activity.RESULT_OK, null);
        installed = true;
      }
      String line = lines.peek();
      if (line != null && settings != null && (line.equals("y") || line.equals("n"))) {
        // Unlike the real Settings screen, where the user changes the grant, this sets the
        // permission straight from the y or n line.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(line.equals("y"));
        screen.receiveResult(settings.intent, line.equals("y") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        settings = null;
      } else if (line != null && dialog != null && line.equals("b")) {
        dialog.onBackPressed();
      } else if (line != null && dialog != null && (line.equals("1") || line.equals("2")) && shows(dialog.getButton(BUTTONS[line.charAt(0) - '1']))) {
        dialog.getButton(BUTTONS[line.charAt(0) - '1']).performClick();
      } else if (line != null && !line.matches("[12byn]")) {
        System.out.println("Not an answer: " + line);
      } else {
        if (ended.get() && lines.isEmpty() && (installed || settings != null || dialog != null && shows(dialog.getButton(BUTTON_POSITIVE)))) break;
        continue;
      }
      System.out.println("> " + lines.remove());
    }
    controller.pause().stop().destroy();
  }

  private static boolean shows(Button button) { return button != null && button.getVisibility() == View.VISIBLE; }

  private static void print(AlertDialog dialog) {
    ShadowAlertDialog shadow = shadowOf(dialog);
    // The download dialog has no message, only its own view, whose first line is the progress.
    CharSequence text = shadow.getView() instanceof ViewGroup ? ((TextView) ((ViewGroup) shadow.getView()).getChildAt(0)).getText() : shadow.getMessage();
    System.out.println("\n[" + shadow.getTitle() + "]\n" + text);
    for (int i = 0; i < BUTTONS.length; i++) {
      if (shows(dialog.getButton(BUTTONS[i]))) System.out.println("  " + (i + 1) + ": " + dialog.getButton(BUTTONS[i]).getText());
    }
  }

  private static void install(Activity activity, Intent intent) throws Exception {
    System.out.println("\nInstaller started: " + intent.toUri(0) + " with " + intent.getClipData());
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long size = 0;
    try (InputStream input = activity.getContentResolver().openInputStream(intent.getData())) {
      byte[] buffer = new byte[32768];
      for (int read; (read = input.read(buffer)) != -1; size += read) digest.update(buffer, 0, read);
    }
    System.out.println("Installer read " + size + " bytes, sha256 " + String.format("%064x", new BigInteger(1, digest.digest())));
  }
}
