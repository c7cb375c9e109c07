package com.telvebex.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/** The rules a release record and its downloaded file must meet before the updater trusts them. */
final class UpdatePolicy {
  private UpdatePolicy() { }

  /**
   * A release of this app with a version, a positive code and size (the download divides by it), a
   * SHA-256 in hex, and a plain .apk file name, since the name is appended to the download URL.
   */
  static boolean valid(String version, long code, String packageName, String file, long size, String hash) {
    return "com.telvebex.app".equals(packageName) && !version.isEmpty() && code > 0 && size > 0 &&
        hash.matches("[0-9a-fA-F]{64}") && file.matches("[^/\\\\]+\\.apk") && !file.contains("..");
  }

  static boolean newer(long code, long installed) { return code > installed; }

  /** Throws unless the file is exactly size bytes long and its SHA-256 equals hash. */
  static void verifyDigest(File file, long size, String hash) throws Exception {
    if (file.length() != size) throw new IOException("Size mismatch");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[32768];
      for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
    }
    if (!String.format("%064x", new BigInteger(1, digest.digest())).equalsIgnoreCase(hash)) throw new IOException("Digest mismatch");
  }
}
