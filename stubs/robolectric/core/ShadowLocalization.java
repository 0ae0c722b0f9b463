package core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Localization.Localization;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.Localization.Localization. Country codes are ISO 3166 numeric codes,
 * from the same table as the country list (Countries).
 */
@Implements(Localization.class)
public class ShadowLocalization
{
   /** The two letters of a country, or "" for a code the table doesn't have. */
   @Implementation
   protected String IsoToTwoCharCode(int iIso)
   {
      Countries.Country country = Countries.byIso(iIso);
      return country != null ? country.twoChar : "";
   }

   /** The numeric code of two letters (any case), or -1 for letters the table doesn't have. */
   @Implementation
   protected int TwoCharCodeToIso(String sTwoCharCode)
   {
      Countries.Country country = Countries.byTwoChar(sTwoCharCode);
      return country != null ? country.iso : -1;
   }
}
