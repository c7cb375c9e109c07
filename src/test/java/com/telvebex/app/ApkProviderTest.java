/*
 * Checks, through Robolectric's content resolver, that ApkProvider serves the cached update file
 * at its URI. It covers the APK MIME type, the OpenableColumns row, the file's bytes on read, and
 * the refusal of writes and of other paths.
 */
package com.telvebex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider as the installer reaches it: through the content resolver and the manifest's declaration. */
@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {
  @Test public void servesTheCachedApkReadOnly() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    ContentResolver resolver = context.getContentResolver();
    assertEquals("application/vnd.android.package-archive", resolver.getType(ApkProvider.URI));
    // Before this test writes the cache file, the provider still returns a row, and it reports
    // size 0.
    assertEquals(0, size(resolver));
    byte[] apk = "apk".getBytes(UTF_8);
    Files.write(ApkProvider.apk(context).toPath(), apk);
    // The size follows the file as it is now: the three bytes of "apk" give 3.
    assertEquals(3, size(resolver));
    try (InputStream input = resolver.openInputStream(ApkProvider.URI)) {
      assertArrayEquals(apk, input.readAllBytes());
    }
    // Writing is refused with FileNotFoundException, so the URI can only be read.
    assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(ApkProvider.URI));
    // Another path under the same authority is rejected with IllegalArgumentException instead of
    // being mapped to a file.
    assertThrows(IllegalArgumentException.class, () -> resolver.openInputStream(Uri.parse("content://com.telvebex.app.updates/other.apk")));
  }

  /**
   * Reads the first row of the provider's query and also asserts its display name, so each size
   * check confirms the name as well.
   */
  private static long size(ContentResolver resolver) {
    try (Cursor cursor = resolver.query(ApkProvider.URI, null, null, null, null)) {
      cursor.moveToFirst();
      assertEquals("telvebex-update.apk", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      return cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
    }
  }
}
