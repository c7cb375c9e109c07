/*
 * Builds one ApkUpdater in onCreate and hands it each later lifecycle step: resume after the
 * parent's onResume, pause before the parent's onPause, only the request code of each activity
 * result, and destroy before the parent's teardown.
 */
package com.telvebex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The app's start: creates the updater and forwards the lifecycle that it waits on. */
public final class MainActivity extends Activity {
  private ApkUpdater updater;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    updater = new ApkUpdater(this);
  }

  @Override protected void onResume() {
    super.onResume();
    updater.resume();
  }

  @Override protected void onPause() {
    updater.pause();
    super.onPause();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    updater.result(requestCode);
  }

  @Override protected void onDestroy() {
    updater.destroy();
    super.onDestroy();
  }
}
