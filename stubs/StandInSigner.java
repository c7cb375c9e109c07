package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the phone's APK signer reading, which Robolectric lacks: the downloaded archive is
 * parsed for real without signers, then it and the installed app get the same stand-in signer.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class StandInSigner extends ShadowApplicationPackageManager {
  private static final Signature[] SIGNER = {new Signature("7e15")};

  @Implementation
  @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    return signed(super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES));
  }

  @Implementation
  @Override protected PackageInfo getPackageInfo(String name, int flags) throws PackageManager.NameNotFoundException {
    return signed(super.getPackageInfo(name, flags));
  }

  private static PackageInfo signed(PackageInfo info) {
    if (info != null) info.signatures = SIGNER;
    return info;
  }
}
