package shared.Data;

import GarleLin.CLock;
import GarleLin.NumberPlan.ApplyNumberPlan;
import GarleLin.NumberPlan.NumberPlan;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.graphics.Bitmap;

import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import shared.MobileVoip.MobileApplication;

/**
 * Holds one contact's name, numbers, pictures and flags; sorts favourites first, then by name
 * ignoring case.
 */
public class ContactData implements Comparable<ContactData> {

    /**
     * Entries use identity equality, so adding the same number twice keeps both entries in the
     * phone number set.
     */
    public static class LabelledNumber {
        public String Label;
        public String Number;
        public String InternationalNumber;

        public LabelledNumber(String number, String label, String internationalNumber) {
            this.Label = label;
            this.Number = number;
            this.InternationalNumber = internationalNumber;
        }
    }

    public boolean m_bFavorite;
    private String m_sName;
    private String m_sT9Name;
    private String m_sTime;
    private String m_sMail;
    private String m_sId;
    private Bitmap m_Picture;
    private Bitmap m_LargePicture;
    private EContactType m_eContactType;
    /**
     * Null means setSameCountry was never called; isSameCountry then reports true.
     */
    private Boolean m_bIsSameCountry;
    private Boolean m_bIsLastCallPredictive;

    // phone numbers of the contact
    private HashSet<LabelledNumber> m_cPhoneNumbers;


    public enum EContactType {
        Unknown(0),
        Phone(1),
        Voip(2);

        private final int id;

        EContactType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Any id other than 1 or 2 maps to Unknown, so parse(getId()) returns the same constant
         * for every value.
         */
        public static EContactType parse(int id) {
            EContactType eContactType;

            switch (id) {
                case 1: //Phone
                    eContactType = Phone;
                    break;
                case 2: //Voip
                    eContactType = Voip;
                    break;
                default:
                    eContactType = Unknown;
            }

            return eContactType;
        }
    }

    /**
     * The contact type stays null until setContactType is called.
     */
    public ContactData() {
        m_cPhoneNumbers = new HashSet<LabelledNumber>();
        m_bIsSameCountry = null;
        m_bIsLastCallPredictive = false;
        m_Picture = null;
    }

    public void setIsLastCallPredictive(Boolean val) {
        m_bIsLastCallPredictive = val;
    }

    public Boolean isLastCallPredictive() {
        return m_bIsLastCallPredictive;
    }

    public void setFavorite(Boolean val) {
        m_bFavorite = val;
    }

    public boolean isFavorite() {
        return m_bFavorite;
    }

    public String getName() {
        return m_sName;
    }

    public void setName(String name) {
        m_sName = name;
    }

    public String getT9Name() {
        return m_sT9Name;
    }

    public void setT9Name(String t9Name) {
        m_sT9Name = t9Name;
    }

    public String getTime() {
        return m_sTime;
    }

    public void setTime(String time) {
        m_sTime = time;
    }

    /***
     * IsScydoContact
     * @return true if one of the contact numbers is a registered Scydo extension
     */
    public boolean isScydoContact() {
        // Returns on the first match; the set's iteration order is unspecified, so with several
        // registered numbers any one of them may decide.
        Iterator<LabelledNumber> it = m_cPhoneNumbers.iterator();
        IUserAccount.PhoneNumberClean cPhoneNumberClean = new IUserAccount.PhoneNumberClean();
        while (it.hasNext()) {
            String sNumber = it.next().Number;
            if (UserAccount.getInstance().IsContactRegistered(sNumber, cPhoneNumberClean)) {
                return true;
            }
        }

        return false;
    }

    /***
     * getScydoContactNumber
     * @return Returns the Scydo internal number if one of the contact numbers is a registered Scydo extension, otherwise returns an empty string
     */
    public String getScydoContactNumber() {
        // With several registered numbers the set's unspecified order decides which one is
        // returned.
        Iterator<LabelledNumber> it = m_cPhoneNumbers.iterator();
        IUserAccount.PhoneNumberClean cPhoneNumberClean = new IUserAccount.PhoneNumberClean();
        while (it.hasNext()) {
            String sNumber = it.next().Number;
            if (UserAccount.getInstance().IsContactRegistered(sNumber, cPhoneNumberClean)) {
                // The value returned is whatever the matching IsContactRegistered call left in
                // cPhoneNumberClean.
                return cPhoneNumberClean.sPhoneNumberClean;
            }
        }

        return "";
    }

    /***
     * setPhoneNumber
     * @param sPhoneNumber The number to be added to contact data
     * @return The new phone number
     */
    public LabelledNumber setPhoneNumber(String sPhoneNumber) {
        // The international form is empty when no activity exists, the user is not logged on or
        // the number plan fails; the number is still stored.
        String sInternationalNumber = ContactData.convertToInternationalNumber(sPhoneNumber);
        LabelledNumber cNumber = new LabelledNumber(sPhoneNumber, "", sInternationalNumber);
        m_cPhoneNumbers.add(cNumber);
        return cNumber;
    }

    /***
     * setPhoneNumber
     * @param sPhoneNumber The number to be added to contact data
     * @param sLabel The label given to the number, phone, work, ..
     * @return The new phone number
     */
    public LabelledNumber setPhoneNumber(String sPhoneNumber, String sLabel) {
        String sInternationalNumber = ContactData.convertToInternationalNumber(sPhoneNumber);
        LabelledNumber cNumber = new LabelledNumber(sPhoneNumber, sLabel, sInternationalNumber);
        m_cPhoneNumbers.add(cNumber);
        return cNumber;
    }

    /***
     * convertToInternationalNumber
     * @param sPhoneNumber
     * @return the number in international format according to the current user's personal account settings, returns "" if number could not be applied to number plan
     */
    public static String convertToInternationalNumber(String sPhoneNumber) {
        String sInternationalNumber = "";
        BaseActivity npBaseActivity;
        // Falls back to the previous activity so a conversion between activity switches still
        // reaches the application.
        if (BaseActivity.currentActivity != null)
            npBaseActivity = BaseActivity.currentActivity;
        else
            npBaseActivity = BaseActivity.previousActivity;

        if (npBaseActivity != null) {
            MobileApplication theApp = npBaseActivity.getApp();
            if (sPhoneNumber != null && !sPhoneNumber.isEmpty()) {
                // Number plan conversion needs the account's country code, so it is attempted only
                // while logged on.
                if (theApp != null && theApp.mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {
                    sInternationalNumber = applyNumberPlan(sPhoneNumber, false);
                }
            }
        }
        return sInternationalNumber;
    }

    /***
     * applyNumberPlan
     * @param sPhoneNumber
     * @param testInternal Forwarded as the last argument of NumberPlan.ApplyNumberPlan
     * @return An international formatted number, or an empty string if such could not be created
     */
    public static String applyNumberPlan(String sPhoneNumber, boolean testInternal) {
        String sInternationalNumber = "";
        if (sPhoneNumber != null && !sPhoneNumber.isEmpty()) {
            // The country code read and the number plan run under the shared CLock; the unlock in
            // finally releases it even when either throws.
            CLock.getInstance().myLock();
            try {
                int iCountryCode = UserAccount.getInstance().GetCurrentCountryCode();
                // -1 means no country code is known, which yields an empty result.
                if (iCountryCode != -1) {
                    ApplyNumberPlan npApplyNumberPlan = null;
                    npApplyNumberPlan = NumberPlan.ApplyNumberPlan(sPhoneNumber, iCountryCode, false, 0, null, testInternal);
                    if (npApplyNumberPlan != null) {
                        sInternationalNumber = npApplyNumberPlan.getPhoneNumber();
                    }
                }
            } catch (Throwable e1) {
                // Any failure is logged and the empty string is returned instead of propagating.
                Log.e("CONTACTDATA", e1.toString());
            } finally {
                CLock.getInstance().myUnlock();
            }
        }

        return sInternationalNumber;
    }

    /***
     * getPhoneNumbers
     * @return A list of all phone numbers, trimmed
     */
    public ArrayList<String> getPhoneNumbers() {
        return getPhoneNumbers(false);
    }

    /***
     * getPhoneNumbers
     * @param returnRaw If true, the numbers are returned the exact way they were stored. If false, the numbers will be trimmed.
     * @return A list of phone numbers in string format
     */
    public ArrayList<String> getPhoneNumbers(boolean returnRaw) {
        ArrayList<String> arrayNumbers = new ArrayList<String>();
        for (LabelledNumber number : m_cPhoneNumbers) {
            // Null entries and entries with a null number are left out, so the list can be shorter
            // than the set.
            if (number != null && number.Number != null) {
                if (returnRaw)
                    arrayNumbers.add(number.Number);
                else
                    arrayNumbers.add(number.Number.trim());
            }
        }
        return arrayNumbers;
    }

    /***
     * getLabelledPhoneNumbers
     * @return all labelled phone numbers as a array of LabelledNumber
     */
    public LabelledNumber[] getLabelledPhoneNumbers() {
        // The array is sized to the set so toArray fills it in place; element order follows the
        // set and is unspecified.
        LabelledNumber[] result = new LabelledNumber[m_cPhoneNumbers.size()];
        return m_cPhoneNumbers.toArray(result);
    }

    public String getMail() {
        return m_sMail;
    }

    public void setMail(String mail) {
        m_sMail = mail;
    }

    public String getId() {
        return m_sId;
    }

    public void setId(String id) {
        m_sId = id;
    }

    public void setContactType(EContactType contactType) {
        m_eContactType = contactType;
    }

    public EContactType getContactType() {
        return m_eContactType;
    }

    public void setPicture(Bitmap b) {
        m_Picture = b;
    }

    public Bitmap getPicture() {
        return m_Picture;
    }

    public boolean hasPicture() {
        return m_Picture != null;
    }

    public void setLargePicture(Bitmap b) {
        m_LargePicture = b;
    }

    public Bitmap getLargePicture() {
        return m_LargePicture;
    }

    public boolean hasLargePicture() {
        return m_LargePicture != null;
    }

    @Override
    public int compareTo(ContactData another) {
        // Favourites sort before non-favourites; inside the same group names compare
        // case-insensitively.
        if (m_bFavorite == another.m_bFavorite) {
            if (another == null || another.m_sName == null) {
                return (m_sName == null) ? 0 : 1;
            } else if (m_sName == null) {
                return -1;
            } else {
                return m_sName.toLowerCase().compareTo(another.m_sName.toLowerCase());
            }
        }
        if (m_bFavorite) {
            return -1;
        }
        return 1;
    }

    public void setSameCountry(boolean val) {
        // The first call sets the value; later calls can only lower it to false, so one false
        // sticks.
        if (m_bIsSameCountry == null) {
            m_bIsSameCountry = val;
        } else {
            if (!val) m_bIsSameCountry = false;
        }
    }

    public boolean isSameCountry() {
        if (m_bIsSameCountry == null) return true;
        return m_bIsSameCountry;
    }
}
