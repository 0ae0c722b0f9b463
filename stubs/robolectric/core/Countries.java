package core;

import android.icu.util.Region;

import com.android.i18n.phonenumbers.NumberParseException;
import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.android.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the country table that its localization, country list and number plan answer from. Nothing in
 * it is typed in: the countries are java.util.Locale's, their ISO 3166 numeric codes come from
 * the platform's ICU (android.icu.util.Region) and their dialling codes and number plans from
 * the platform's phone number library (com.android.i18n.phonenumbers, the one Android's
 * PhoneNumberUtils uses; both come with android-all).
 */
final class Countries
{
   /** One country of the table. */
   static final class Country
   {
      /** ISO 3166 two-letter code, upper case. */
      final String twoChar;
      /** ISO 3166 numeric code: the "iso" the core's interfaces use. */
      final int iso;
      /** Dialling code without "+". */
      final String prefix;

      Country(String twoChar, int iso, String prefix)
      {
         this.twoChar = twoChar;
         this.iso = iso;
         this.prefix = prefix;
      }

      /** The country's name in the default locale. */
      String name()
      {
         return new Locale("", twoChar).getDisplayCountry();
      }
   }

   private static List<Country> table;
   private static final Map<Integer, Country> byIso = new HashMap<>();
   private static final Map<String, Country> byTwoChar = new HashMap<>();

   private Countries()
   {
   }

   /** Every country that has a numeric code and a dialling code, in the order of Locale.getISOCountries(). */
   static synchronized List<Country> all()
   {
      if (table == null)
      {
         List<Country> countries = new ArrayList<>();
         PhoneNumberUtil util = PhoneNumberUtil.getInstance();
         Set<String> dialled = util.getSupportedRegions();
         for (String twoChar : Locale.getISOCountries())
         {
            if (!dialled.contains(twoChar))
            {
               continue;
            }
            int iso;
            try
            {
               iso = Region.getInstance(twoChar).getNumericCode();
            }
            catch (IllegalArgumentException e)
            {
               continue;
            }
            if (iso <= 0)
            {
               continue;
            }
            Country country = new Country(twoChar, iso, Integer.toString(util.getCountryCodeForRegion(twoChar)));
            countries.add(country);
            byIso.put(iso, country);
            byTwoChar.put(twoChar, country);
         }
         table = Collections.unmodifiableList(countries);
      }
      return table;
   }

   /** The country with this numeric code, or null. */
   static Country byIso(int iso)
   {
      all();
      return byIso.get(iso);
   }

   /** The country with these two letters (any case), or null. */
   static Country byTwoChar(String twoChar)
   {
      if (twoChar == null)
      {
         return null;
      }
      all();
      return byTwoChar.get(twoChar.toUpperCase(Locale.ROOT));
   }

   /**
    * The number parsed by the number plan of the country with numeric code iso (or, for a number
    * starting with "+", by its own dialling code); null when it doesn't parse.
    */
   static Phonenumber.PhoneNumber parse(String number, int iso)
   {
      if (number == null || number.isEmpty())
      {
         return null;
      }
      Country country = byIso(iso);
      try
      {
         return PhoneNumberUtil.getInstance().parse(number, country != null ? country.twoChar : "ZZ");
      }
      catch (NumberParseException e)
      {
         return null;
      }
   }

   /** The number in international form ("+" dialling code and national number), or null. */
   static String international(String number, int iso)
   {
      Phonenumber.PhoneNumber parsed = parse(number, iso);
      return parsed != null ? PhoneNumberUtil.getInstance().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
   }

   /** The country a parsed number belongs to, or null. */
   static Country of(Phonenumber.PhoneNumber number)
   {
      return byTwoChar(PhoneNumberUtil.getInstance().getRegionCodeForNumber(number));
   }
}
