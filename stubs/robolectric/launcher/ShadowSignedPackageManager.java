package launcher;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.nio.charset.StandardCharsets;

/**
 * The phone's part (a stand-in, not the app's code): a phone's package manager reports the signing
 * certificate of every installed app, while Robolectric's reports none for the app it runs. This one
 * gives each package without one a certificate made from its name.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSignedPackageManager extends ShadowApplicationPackageManager
{
   @Implementation
   @Override
   protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException
   {
      PackageInfo info = super.getPackageInfo(packageName, flags);
      if (info.signatures == null || info.signatures.length == 0)
      {
         info.signatures = new Signature[] {new Signature(packageName.getBytes(StandardCharsets.UTF_8))};
      }
      return info;
   }
}
