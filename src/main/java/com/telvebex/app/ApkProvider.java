/*
 * Serves one cached update APK to other apps, read-only, through a single fixed content URI.
 * getType, openFile and query each pass the URI through check first, so any other URI is rejected.
 * ApkUpdater writes the verified package to the path from apk() and hands URI to the system
 * installer. Insert, delete and update are refused.
 */
package com.telvebex.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkProvider extends ContentProvider {
  static final Uri URI = Uri.parse("content://com.telvebex.app.updates/update.apk");

  /**
   * This is the path the updater renames its verified download to, so this provider serves
   * whatever was last saved there.
   */
  static File apk(Context context) { return new File(context.getCacheDir(), "update.apk"); }

  private void check(Uri uri) {
    if (!URI.equals(uri)) throw new IllegalArgumentException("Unknown file");
  }

  @Override public String getType(Uri uri) {
    check(uri);
    return "application/vnd.android.package-archive";
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    check(uri);
    // Only the exact mode "r" is accepted, so "w" or "rw" fail and a caller cannot write to the
    // cached package.
    if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
    return ParcelFileDescriptor.open(apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    check(uri);
    // A null projection means the default two columns, the name and the size.
    if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor cursor = new MatrixCursor(projection);
    Object[] row = new Object[projection.length];
    for (int i = 0; i < projection.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "telvebex-update.apk";
      // The size is read at query time, so it follows the current file; File.length gives 0 when
      // the file is absent.
      if (OpenableColumns.SIZE.equals(projection[i])) row[i] = apk(getContext()).length();
    }
    // The cursor always has exactly one row, and any requested column other than the two known
    // ones stays null.
    cursor.addRow(row);
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
  @Override public boolean onCreate() { return true; }
}
