package core;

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

   /** Mobile country code (E.212) to the country's two-letter code. */
   private static final Map<Integer, String> MCC = new HashMap<>();

   static
   {
      String[] table = {
            "202 GR", "204 NL", "206 BE", "208 FR", "212 MC", "213 AD", "214 ES", "216 HU", "218 BA", "219 HR",
            "220 RS", "222 IT", "226 RO", "228 CH", "230 CZ", "231 SK", "232 AT", "234 GB", "235 GB", "238 DK",
            "240 SE", "242 NO", "244 FI", "246 LT", "247 LV", "248 EE", "250 RU", "255 UA", "257 BY", "259 MD",
            "260 PL", "262 DE", "266 GI", "268 PT", "270 LU", "272 IE", "274 IS", "276 AL", "278 MT", "280 CY",
            "282 GE", "283 AM", "284 BG", "286 TR", "290 GL", "293 SI", "294 MK", "295 LI",
            "302 CA", "310 US", "311 US", "312 US", "313 US", "314 US", "315 US", "316 US", "334 MX", "338 JM",
            "362 CW", "363 AW", "368 CU", "370 DO",
            "404 IN", "405 IN", "410 PK", "412 AF", "413 LK", "415 LB", "416 JO", "417 SY", "418 IQ", "419 KW",
            "420 SA", "421 YE", "422 OM", "424 AE", "425 IL", "426 BH", "427 QA", "429 NP", "432 IR", "434 UZ",
            "440 JP", "441 JP", "450 KR", "452 VN", "454 HK", "455 MO", "456 KH", "460 CN", "466 TW", "470 BD",
            "502 MY", "505 AU", "510 ID", "515 PH", "520 TH", "525 SG", "530 NZ",
            "602 EG", "603 DZ", "604 MA", "605 TN", "606 LY", "608 SN", "620 GH", "621 NG", "636 ET", "639 KE",
            "640 TZ", "641 UG", "655 ZA",
            "716 PE", "722 AR", "724 BR", "730 CL", "732 CO", "734 VE", "736 BO", "740 EC", "744 PY", "746 SR",
            "748 UY"};
      for (String entry : table)
      {
         MCC.put(Integer.parseInt(entry.substring(0, 3)), entry.substring(4));
      }
   }

   private static boolean wizardCompleted;
   /** "" until the app sets it (LocalAccessFragment reads its length). */
   private static String ownNumber = "";
   /** Mobile country codes the app set, -1 while unknown. */
   private static int simCountry = -1;
   private static int callCountry = -1;
   private static int simOperator = -1;
   /** Requests not answered yet: reference to the number to reach. */
   private static final Map<Integer, String> pending = new LinkedHashMap<>();
   /** Answered requests: the access number given to the number it reaches. */
   private static final Map<String, String> given = new LinkedHashMap<>();

   @Implementation
   protected boolean IsLocalAccessAllowed()
   {
      return true;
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

   @Implementation
   protected void SetSIMImsiOperatorCode(int iOperatorCode)
   {
      simOperator = iOperatorCode;
   }

   /** The core's country code (Localization's numbering) of a mobile country code, or -1. */
   private static int iso(int mcc)
   {
      String letters = MCC.get(mcc);
      if (letters == null)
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

   /** For tests: the SIM's mobile operator code the app set, or -1. */
   public static int simOperatorCode()
   {
      return simOperator;
   }

   @Resetter
   public static void reset()
   {
      wizardCompleted = false;
      ownNumber = "";
      simCountry = -1;
      callCountry = -1;
      simOperator = -1;
      pending.clear();
      given.clear();
   }
}
