/*
 * Unit tests of UpdatePolicy on plain values and a temporary file. A release record passes only
 * when every field holds, newer compares codes strictly, and verifyDigest checks the size and then
 * the SHA-256.
 */
package com.telvebex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdatePolicyTest {
  /**
   * 64 hex digits: a well-formed digest that does not match "abc".
   */
  private static final String HASH = "ab".repeat(32);
  /** The SHA-256 of "abc". */
  private static final String ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test public void validTakesOnlyACompleteReleaseOfThisApp() {
    assertTrue(UpdatePolicy.valid("2.0", 2, "com.telvebex.app", "telvebex-2.0.apk", 1, HASH));
    assertFalse(UpdatePolicy.valid("2.0", 2, "com.other.app", "telvebex-2.0.apk", 1, HASH));
    assertFalse(UpdatePolicy.valid("", 2, "com.telvebex.app", "telvebex-2.0.apk", 1, HASH));
    assertFalse(UpdatePolicy.valid("2.0", 0, "com.telvebex.app", "telvebex-2.0.apk", 1, HASH));
    assertFalse(UpdatePolicy.valid("2.0", 2, "com.telvebex.app", "telvebex-2.0.apk", 0, HASH));
    // 63 digits fail the required length of exactly 64.
    assertFalse(UpdatePolicy.valid("2.0", 2, "com.telvebex.app", "telvebex-2.0.apk", 1, HASH.substring(1)));
    // The length is right, but g is not a hex digit.
    assertFalse(UpdatePolicy.valid("2.0", 2, "com.telvebex.app", "telvebex-2.0.apk", 1, "g" + HASH.substring(1)));
    // Each name breaks the file rule: a parent step, a forward or back slash, a non-.apk ending,
    // or nothing before .apk.
    for (String file : new String[]{"../telvebex.apk", "a/telvebex.apk", "a\\telvebex.apk", "telvebex.zip", ".apk"}) {
      assertFalse(file, UpdatePolicy.valid("2.0", 2, "com.telvebex.app", file, 1, HASH));
    }
  }

  @Test public void newerOnlyAboveTheInstalledCode() {
    assertTrue(UpdatePolicy.newer(3, 2));
    // An equal code is not newer, so the installed release itself is never offered.
    assertFalse(UpdatePolicy.newer(2, 2));
  }

  @Test public void verifyDigestChecksSizeAndSha256() throws Exception {
    File file = folder.newFile();
    Files.write(file.toPath(), "abc".getBytes(UTF_8));
    UpdatePolicy.verifyDigest(file, 3, ABC);
    // A size one byte off throws before any digest is computed.
    assertThrows(IOException.class, () -> UpdatePolicy.verifyDigest(file, 4, ABC));
    // The size is right but the digest differs, so this throws too.
    assertThrows(IOException.class, () -> UpdatePolicy.verifyDigest(file, 3, HASH));
  }
}
