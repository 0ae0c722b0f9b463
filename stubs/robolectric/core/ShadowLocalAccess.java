package core;

import com.android.internal.telephony.MccTable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Localization.CountryList;
import GarleLin.Localization.Localization;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.LocalAccess.LocalAccess. It keeps the wizard's state (own number, SIM
 * and calling country, completed) and answers a request for a local access number, later, with
 * the stand-in's access line in the SIM's country: "+", that country's dialling code from the
 * core's country table (CountryList/Localization), then ACCESS_LINE. The mobile country codes
 * (ITU-T E.212) it knows are its own table below.
 */
@Implements(LocalAccess.class)
public class ShadowLocalAccess
{
   /** The stand-in's access line: the national part of its access number in every country. */
   public static final String ACCESS_LINE = "850000000";

   private static boolean wizardCompleted;
   /** "" until the app sets it (LocalAccessFragment reads its length). */
   private static String ownNumber = "";
   /** Mobile country codes the app set, -1 while unknown. */
   private static int simCountry = -1;
   private static int callCountry = -1;
   /** Requests not answered yet: reference to the number to reach. */
   private static final Map<Integer, String> pending = new LinkedHashMap<>();
   /** Answered requests: the access number given to the number it reaches. */
   private static final Map<String, String> given = new LinkedHashMap<>();

   @Implementation
   protected boolean IsLocalAccessAllowed()
   {
      return Core.loggedOn != null;
   }

   @Implementation
   protected int RequestLocalAccessNumber(int[] iSystemReference, String sToNumber, int iMobileCountryCode, int iMobileOperatorCode)
   {
      Core.start(iSystemReference);
      final int reference = iSystemReference[0];
      final String to = sToNumber;
      final int mcc = iMobileCountryCode;
      pending.put(reference, to);
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            if (pending.remove(reference) == null)
            {
               return;
            }
            if (Core.loggedOn == null)
            {
               Core.app().LocalAccessResultError(reference, ILocalAccess.ELocalAccessResult.LoginFailed.getId(), "Not logged on");
               return;
            }
            if (to == null || to.isEmpty())
            {
               Core.app().LocalAccessResultError(reference, ILocalAccess.ELocalAccessResult.InvalidNumber.getId(), "No number");
               return;
            }
            String prefix = prefix(iso(mcc));
            if (prefix == null)
            {
               Core.app().LocalAccessResultError(reference, ILocalAccess.ELocalAccessResult.NoGeoNumberForThisArea.getId(),
                     "No access number for mobile country code " + mcc);
               return;
            }
            String number = "+" + prefix + ACCESS_LINE;
            given.put(number, to);
            Core.app().LocalAccessResultOk(reference, number);
         }
      });
      return 0;
   }

   @Implementation
   protected void CancelRequest(int iSystemReference)
   {
      pending.remove(iSystemReference);
   }

   @Implementation
   protected boolean GetWizardCompleted()
   {
      return wizardCompleted;
   }

   @Implementation
   protected void SetWizardCompleted()
   {
      wizardCompleted = true;
   }

   @Implementation
   protected String GetOwnNumber()
   {
      return ownNumber;
   }

   @Implementation
   protected void SetOwnNumber(String sOwnNumber)
   {
      ownNumber = sOwnNumber;
   }

   @Implementation
   protected int GetSIMIsoCountryCode()
   {
      return iso(simCountry);
   }

   @Implementation
   protected int GetCallIsoCountryCode()
   {
      return iso(callCountry);
   }

   @Implementation
   protected void SetCallImsiCountryCode(int iCountryCode)
   {
      callCountry = iCountryCode;
   }

   @Implementation
   protected void SetSIMImsiCountryCode(int iCountryCode)
   {
      simCountry = iCountryCode;
   }

   /** The core's country code (Localization's numbering) of a mobile country code, or -1. */
   private static int iso(int mcc)
   {
      // The platform's own table of mobile country codes (E.212).
      String letters = MccTable.countryCodeForMcc(mcc);
      if (letters == null || letters.isEmpty())
      {
         return -1;
      }
      return Localization.getInstance().TwoCharCodeToIso(letters);
   }

   /** The dialling code (digits only) of a country in the core's country table, or null. */
   private static String prefix(int iso)
   {
      CountryList countries = CountryList.getInstance();
      int[] codes = countries.GetCountryCodes();
      String[] prefixes = countries.GetCountryPrefixes();
      if (iso == -1 || codes == null || prefixes == null)
      {
         return null;
      }
      for (int i = 0; i < codes.length && i < prefixes.length; i++)
      {
         if (codes[i] == iso && prefixes[i] != null)
         {
            return prefixes[i].replace("+", "");
         }
      }
      return null;
   }

   /** For tests: the access numbers given, each to the number it reaches. */
   public static Map<String, String> givenNumbers()
   {
      return given;
   }

   @Resetter
   public static void reset()
   {
      wizardCompleted = false;
      ownNumber = "";
      simCountry = -1;
      callCountry = -1;
      pending.clear();
      given.clear();
   }
}
