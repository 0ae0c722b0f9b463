package core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;
import GarleLin.Vtp.VtpProxies;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.Vtp.VtpProxies. It keeps the proxies, well-known hosts and client
 * settings it is given (it connects to none of them).
 */
@Implements(VtpProxies.class)
public class ShadowVtpProxies
{
   public static final List<Proxy> proxies = new ArrayList<>();
   public static final List<Dns> wellKnownHosts = new ArrayList<>();
   /** Client settings, key to value. */
   public static final Map<String, String> clientSettings = new LinkedHashMap<>();

   /** The proxies the app loaded from its storage replace those held. */
   @Implementation
   protected void setLoadProxiesArrayResult(String[] serviceNames, String[] ipAddresses, int[] ports, int size)
   {
      proxies.clear();
      for (int i = 0; i < size; i++)
      {
         proxies.add(new Proxy(ipAddresses[i], serviceNames[i], ports[i]));
      }
   }

   @Implementation
   protected void addProxies(Proxy[] aProxies)
   {
      if (aProxies != null)
      {
         proxies.addAll(Arrays.asList(aProxies));
      }
   }

   @Implementation
   protected void addWellKnownHosts(Dns[] aHosts)
   {
      if (aHosts != null)
      {
         wellKnownHosts.addAll(Arrays.asList(aHosts));
      }
   }

   @Implementation
   protected void setClientSettings(Setting[] petSettings)
   {
      if (petSettings != null)
      {
         for (Setting setting : petSettings)
         {
            clientSettings.put(setting.getKey(), setting.getValue());
         }
      }
   }

   @Resetter
   public static void reset()
   {
      proxies.clear();
      wellKnownHosts.clear();
      clientSettings.clear();
   }
}
