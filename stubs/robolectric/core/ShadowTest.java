package core;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.CGarleLin;
import GarleLin.Test.Test;
import shared.MobileVoip.EConnectionType;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.Test.Test (diagnose). Later, on the main looper, it checks, step by step,
 * what the app reports through IConnections (data connection, kind of connection, DNS servers) and
 * whether a user is logged on, reports each step (TestTestDataEachStep) and then TestResultOk, or
 * TestResultFailed with a report addressed to the system property core.reportEmail (default: none);
 * as it makes no test call, it never reports audio as possible.
 */
@Implements(Test.class)
public class ShadowTest
{
   private static final String OK = "Ok";
   private static final String FAILED = "Failed";

   /** References of tests the app cancelled. */
   private static final Set<Integer> cancelled = new HashSet<>();

   @Implementation
   protected int Start(int[] iSystemReference, final String sAdditionalInfo)
   {
      Core.start(iSystemReference);
      final int reference = iSystemReference[0];
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            if (cancelled.remove(reference))
            {
               return;
            }
            CGarleLin app = Core.app();
            StringBuilder report = new StringBuilder();

            boolean dataConnection = app.ConnectionsIsDataConnectionAvailable();
            step(reference, "Data connection", dataConnection ? OK : FAILED, report);

            int typeId = app.ConnectionsGetCurrentInternetConnectionType();
            String type = Integer.toString(typeId);
            for (EConnectionType connectionType : EConnectionType.values())
            {
               if (connectionType.toInt() == typeId)
               {
                  type = connectionType.name();
               }
            }
            step(reference, "Connection type", type, report);

            String dns = app.ConnectionsDnsSystemGetDnsServerIpAddresses();
            step(reference, "DNS servers", dns != null && !dns.isEmpty() ? dns : "none", report);

            boolean loggedOn = Core.loggedOn != null;
            step(reference, "Logged on", loggedOn ? OK : FAILED, report);

            if (dataConnection && loggedOn)
            {
               app.TestResultOk(reference);
            }
            else
            {
               report.append(sAdditionalInfo != null ? sAdditionalInfo : "");
               app.TestResultFailed(reference, dataConnection, false, System.getProperty("core.reportEmail", ""),
                     String.format(Locale.US, "Diagnose failed: %s", dataConnection ? "Logged on" : "Data connection"), report.toString());
            }
         }
      });
      return 0;
   }

   @Implementation
   protected void Cancel(int iSystemReference)
   {
      cancelled.add(iSystemReference);
   }

   /** Reports one step and adds it to the report. */
   private static void step(int reference, String test, String result, StringBuilder report)
   {
      Core.app().TestTestDataEachStep(reference, test, result);
      report.append(String.format(Locale.US, "%s ...%s\n", test, result));
   }

   @Resetter
   public static void reset()
   {
      cancelled.clear();
   }
}
