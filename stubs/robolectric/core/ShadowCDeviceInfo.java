package core;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.DeviceInfo.CDeviceInfo;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.DeviceInfo.CDeviceInfo. NEON and VFP are ARM features: the stand-in
 * reports them for the processor it runs on (os.arch).
 */
@Implements(CDeviceInfo.class)
public class ShadowCDeviceInfo
{
   @Implementation
   protected boolean HasNeonSupport()
   {
      return arm();
   }

   @Implementation
   protected boolean HasVfpSupport()
   {
      return arm();
   }

   private static boolean arm()
   {
      String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
      return arch.startsWith("arm") || arch.startsWith("aarch64");
   }
}
