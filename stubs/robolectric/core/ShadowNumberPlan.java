package core;

import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.android.i18n.phonenumbers.Phonenumber;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import GarleLin.NumberPlan.ApplyNumberPlan;
import GarleLin.NumberPlan.NumberPlan;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.NumberPlan.NumberPlan. A number is read by the number plan of the
 * caller's country (A) and given back in international form ("+" dialling code and national
 * number), with the country it belongs to as B; null when it can't be read. The plans are the
 * platform's phone number library's (see Countries).
 */
@Implements(NumberPlan.class)
public class ShadowNumberPlan
{
   @Implementation
   protected ApplyNumberPlan applyNumberPlan(String px_sPhoneNumber, int px_iACountryIso, boolean px_bUseBCountryIso, int px_iBCountryIso, String px_sAreaCode, boolean px_bTestInternal)
   {
      Phonenumber.PhoneNumber number = Countries.parse(px_sPhoneNumber, px_iACountryIso);
      if (number == null)
      {
         return null;
      }
      Countries.Country country = Countries.of(number);
      return new ApplyNumberPlan(PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.E164), px_iACountryIso,
            country != null ? country.iso : 0, px_sAreaCode);
   }
}
