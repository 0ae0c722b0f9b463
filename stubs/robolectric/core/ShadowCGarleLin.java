package core;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.CGarleLin;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.CGarleLin. Init starts the core as the real one would: it asks the app
 * for the application info and the stored account through the ConfigurationStorage callbacks,
 * whose answers arrive through the private set...Result natives, and reports a user state: LoggedOff
 * without a stored account with a password (as LogOff stores it), otherwise it logs on with the stored one.
 */
@Implements(CGarleLin.class)
public class ShadowCGarleLin
{
   static final String TAG = "GarleLinCore";

   /** The stand-in's own key, which the app encrypts the stored account with. */
   public static final byte[] STORAGE_KEY = "GarleLin stand-in storage key".getBytes(StandardCharsets.UTF_8);

   /** True between Init and Exit: the app's interfaces are set. */
   static boolean started;

   // What the app answered through the set...Result natives.
   public static int applicationType;
   public static int platform;
   public static int versionMajor;
   public static int versionMinor;
   public static int versionBuild;
   public static String applicationName;
   public static String storedUserName;
   public static String storedPassword;
   public static String settingValue;
   public static String uniqueNumber;
   public static String[] proxySslServiceNames;
   public static String[] proxyIpAddresses;
   public static int[] proxyPorts;
   public static String[] wellKnownIpAddresses;
   public static int[] wellKnownPorts;

   @Implementation
   protected int Init()
   {
      started = true;
      CGarleLin app = Core.app();
      app.ConfigurationStorageGetApplicationInfo();
      storedUserName = null;
      storedPassword = null;
      if (app.ConfigurationStorageGetUserAccount(STORAGE_KEY) && storedUserName != null && !storedUserName.isEmpty()
            && storedPassword != null && !storedPassword.isEmpty())
      {
         ShadowUserAccount.configure(storedUserName, storedPassword);
         ShadowUserAccount.logOn(storedUserName);
      }
      else
      {
         ShadowUserAccount.loggedOff();
      }
      return 0;
   }

   /** Writes what the core holds to the log (the Debug screen's test button). */
   @Implementation
   protected void TestFunction()
   {
      Log.i(TAG, String.format(Locale.US, "%s %d.%d.%d: %d accounts, logged on: %s", applicationName, versionMajor, versionMinor, versionBuild,
            Core.accounts.size(), Core.loggedOn != null ? Core.loggedOn.userName : "nobody"));
   }

   /** The core stops: its session ends without further answers. */
   @Implementation
   protected int Exit()
   {
      started = false;
      ShadowUserAccount.stop();
      return 0;
   }

   @Implementation
   protected void setConfigurationStorageGetApplicationInfoResult(int iApplicationType, int iPlatform, int iMajor, int iMinor, int iBuild, String sApplicationName)
   {
      applicationType = iApplicationType;
      platform = iPlatform;
      versionMajor = iMajor;
      versionMinor = iMinor;
      versionBuild = iBuild;
      applicationName = sApplicationName;
   }

   @Implementation
   protected void setConfigurationStorageGetUserAccountResult(String sUserName, String sPassword)
   {
      storedUserName = sUserName;
      storedPassword = sPassword;
   }

   @Implementation
   protected void setConfigurationStorageSettingGetResult(String sValue)
   {
      settingValue = sValue;
   }

   @Implementation
   protected void setConfigurationStorageGetUniqueNrResult(String sNumber)
   {
      uniqueNumber = sNumber;
   }

   @Implementation
   protected void setConfigurationStorageLoadProxyIpAddressArrayResult(String[] arrSslServiceNames, String[] arrIpAddresses, int[] arrPorts, int iAddressArraySize)
   {
      proxySslServiceNames = arrSslServiceNames;
      proxyIpAddresses = arrIpAddresses;
      proxyPorts = arrPorts;
   }

   @Implementation
   protected void setConfigurationStorageLoadWellKnownIpAddressArrayResult(String[] arrIpAddresses, int[] arrPorts, int iAddressArraySize)
   {
      wellKnownIpAddresses = arrIpAddresses;
      wellKnownPorts = arrPorts;
   }

   /** Forgets what the app told (between tests). */
   @Resetter
   public static void reset()
   {
      started = false;
      applicationType = 0;
      platform = 0;
      versionMajor = 0;
      versionMinor = 0;
      versionBuild = 0;
      applicationName = null;
      storedUserName = null;
      storedPassword = null;
      settingValue = null;
      uniqueNumber = null;
      proxySslServiceNames = null;
      proxyIpAddresses = null;
      proxyPorts = null;
      wellKnownIpAddresses = null;
      wellKnownPorts = null;
   }
}
