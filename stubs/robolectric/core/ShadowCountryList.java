package core;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.Localization.CountryList;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.Localization.CountryList. The four getters are parallel arrays over the
 * countries of the table (Countries): ISO 3166 numeric code, dialling code without "+" and the
 * name in the default locale.
 */
@Implements(CountryList.class)
public class ShadowCountryList
{
   @Implementation
   protected int GetCountryCount()
   {
      return Countries.all().size();
   }

   @Implementation
   protected int[] GetCountryCodes()
   {
      List<Countries.Country> countries = Countries.all();
      int[] codes = new int[countries.size()];
      for (int i = 0; i < codes.length; i++)
      {
         codes[i] = countries.get(i).iso;
      }
      return codes;
   }

   @Implementation
   protected String[] GetCountryPrefixes()
   {
      List<Countries.Country> countries = Countries.all();
      String[] prefixes = new String[countries.size()];
      for (int i = 0; i < prefixes.length; i++)
      {
         prefixes[i] = countries.get(i).prefix;
      }
      return prefixes;
   }

   @Implementation
   protected String[] GetCountryNames()
   {
      List<Countries.Country> countries = Countries.all();
      String[] names = new String[countries.size()];
      for (int i = 0; i < names.length; i++)
      {
         names[i] = countries.get(i).name();
      }
      return names;
   }
}
