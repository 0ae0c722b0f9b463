package core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.ErrorServerInfo.ErrorServerInfo;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.ErrorServerInfo.ErrorServerInfo. The stand-in has no server that sends
 * error texts, so each getter gives back the app's default.
 */
@Implements(ErrorServerInfo.class)
public class ShadowErrorServerInfo
{
   @Implementation
   protected String GetHeader(String sDefault)
   {
      return sDefault;
   }

   @Implementation
   protected String GetMediumText(String sDefault)
   {
      return sDefault;
   }
}
