/*
 * Declares the phone-side data service the app uses for contacts, SMS threads, call history,
 * contact photos, search and mobile network information. Through the two receiver interfaces it
 * extends, it also takes in call-log and contact results. Alongside the methods it defines small
 * value types, state enums and the action strings used for broadcasts about changed or loaded
 * data. beginGetContactHints returns a query handle rather than a result, so hint lookups are
 * followed and collected through that handle.
 */
package solredor.MobileVoip.controls;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseIntArray;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import shared.Data.ContactData;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.PhoneAddress;

public interface PhoneDataControl extends CallLogResolver.CallLogReceiver, ContactsControl.ContactReceiver {
	/**
	 * Four outcomes rather than a boolean: no_mobile_network and no_valid_Operator are separate
	 * from not_roaming, so callers of IsRoaming must handle them explicitly.
	 */
	public enum Roaming
	{
		roaming,
		not_roaming,
		no_mobile_network,
		no_valid_Operator,
	}
	
	/**
	 * Ids 0, 1 and 2 map through parse back to Idle, Resolving and Resolved; any other id, e.g. 3,
	 * throws InvalidParameterException.
	 */
	public enum EResolveState 
	{
		Idle(0), 
		Resolving(1), 
		Resolved(2);

		private final int id;

		private EResolveState(int id) 
		{
			this.id = id;
		}

		public int getId() 
		{
			return this.id;
		}

		public static EResolveState parse(int id) 
		{
			switch (id) 
			{
			case 0:
				return Idle;
			case 1:
				return Resolving;
			case 2:
				return Resolved;
			default:
				throw new InvalidParameterException();
			}
		}
	}
	
	/**
	 * Value passed to setContactView and returned by getContactView.
	 */
	enum EContactView {
		Favorites, Phone, Voip, All
	}
	
	Roaming IsRoaming();
	void SetSearchQuery(String query);
	public void SetSearchQuery(String query, boolean bTrackEvent);
	public String GetSearchQuery();
	ContactData[] getContacts();
	public ContactData getContact(String contactId);
	public void setFavoriteContact(final String contactId, boolean bFavorite);
	public void setFavoriteContact(final Uri uri, boolean bFavorite);
	public void removeContact(final String contactId);
	public void insertSms(SmsStorage.Sms data);
	public ArrayList<SmsStorage.Sms> getSmsHistory();
	public ArrayList<SmsStorage.Sms> getSmsHistory(final PhoneAddress address);
	public void updateSmsResult(final SmsStorage.Sms result);
	public void deleteSms(final PhoneAddress phoneNumber);
	public void deleteSms(final PhoneAddress phoneNumber, final long threadId);
	public SmsThreads.Conversation getSmsConversation(final PhoneAddress phoneNumber);
	public ArrayList<SmsThreads.Conversation> getSmsConversation(ArrayList<PhoneAddress> arrPhoneAddress);
	public ArrayList<SmsThreads.Conversation> getSmsConversations();
	public ArrayList<SmsStorage.Sms> getSmsHistory(final Date filterDate, final ArrayList<PhoneAddress> receiverList);
	public ArrayList<CallLogResolver.Call> GetHistoryCalls(String normalizedNumber, String exactNumber);
	public ArrayList<HistorySequenceCallElement> GetHistorySequenceCalls();
	public Bitmap loadContactPhoto(String contactId);
	public void setContactView(EContactView contactView);
	public EContactView getContactView();
	public int getMobileOperatorCode();
	public int getMobileCountryCode();
	public int getMobileCountryCodeOperator();
	public int getPhoneIsoCountry();
	public ContactsControl.Match GetMatch(String PhoneNumber);
	
	/**
	 * Both unknown markers are -1, so a caller must know which getter produced a value before
	 * deciding which marker it matched.
	 */
	public static final int UNKNOWN_TELEPHONE_COUNTRY = -1;
	public static final int UNKNOWN_TELEPHONE_OPERATOR = -1;
	
	/**
	 * The constructor takes the name first and the prefix second, the reverse of the field order;
	 * being Serializable, instances can be written with Java serialization, for example as extras.
	 */
	public static class CountryCode implements Serializable {
		public String Prefix;
		public String Name;
		public CountryCode(String name, String prefix) {
			Name = name;Prefix = prefix;
		}
		
	}
	
	/**
	 * Returns a handle instead of the contacts; the caller uses IsDone, GetResult and Cancel on it
	 * to follow or stop the lookup for this prefix.
	 */
	GetContactHintsQuery beginGetContactHints(String prefix);
	
	interface GetContactHintsQuery {

		ContactData[] GetResult();
		
		boolean IsDone();
		
		void Cancel();
	}
	
	/**
	 * Action strings for broadcasts about changed or loaded data. Senders and receivers should use
	 * these constants, since some values differ from the constant names, e.g.
	 * BROADCASTID_CONTACT_RESOLVED carries AVATAR_LOADED and BROADCASTID_VERIFY_TYPES_CHANGED
	 * repeats the BROADCASTID_ prefix in its value.
	 */
	public static final String BROADCASTID_COUNTRY_CHANGED       		= "solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED";
	public static final String BROADCASTID_CALL_LOG_CHANGED      		= "solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED";
	public static final String BROADCASTID_CONTACTS_CHANGED      		= "solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED";
	public static final String BROADCASTID_REMOVE_ACTIVECALL_VIEW      = "solredor.MobileVoip.BroadCastId.REMOVE_ACTIVECALL_VIEW";
	public static final String BROADCASTID_SWITCH_DETAILS_VIEW          = "solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW";
	public static final String BROADCASTID_VERIFY_TYPES_CHANGED  		= "solredor.MobileVoip.BroadCastId.BROADCASTID_VERIFY_TYPES_CHANGED";
	public static final String BROADCASTID_SMS_LOADED      				= "solredor.MobileVoip.BroadCastId.SMS_LOADED";
	public static final String BROADCASTID_SMSBNR_LOADED      			= "solredor.MobileVoip.BroadCastId.SMSBNR_LOADED";
	public static final String BROADCASTID_PUSH_MESSAGES_LOADED   		= "solredor.MobileVoip.BroadCastId.PUSH_MESSAGES_LOADED";
	public static final String BROADCASTID_PUSH_MESSAGE_REMOVED   		= "solredor.MobileVoip.BroadCastId.PUSH_MESSAGE_REMOVED";
	public static final String BROADCASTID_CONTACT_HINTS  				= "solredor.MobileVoip.BroadCastId.CONTACT_HINTS";
	public static final String BROADCASTID_CONTACT_RESOLVED         	= "solredor.MobileVoip.BroadCastId.AVATAR_LOADED";
	public static final String BROADCASTID_PAYMENT_METHODS_LOADED       = "solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_LOADED";
	public static final String BROADCASTID_PAYMENT_METHODS_FAILED       = "solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_FAILED";
	public static final String BROADCASTID_PAYMENT_METHODS_ALLOWED      = "solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_ALLOWED";
	public static final String BROADCASTID_PAYMENT_CALCULATED_COSTS     = "solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS";
	public static final String BROADCASTID_PAYMENT_CALCULATED_COSTS_FAILED     = "solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS_FAILED";
	public static final String BROADCASTID_PAYMENT_START_PAYMENT_REDIRECT     = "solredor.MobileVoip.BroadCastId.PAYMENT_START_PAYMENT_REDIRECT";		
	public static final String BROADCASTID_PAYMENT_START_FAILED     = "solredor.MobileVoip.BroadCastId.PAYMENT_START_FAILED";		
	public static final String BROADCASTID_PAYMENT_RESULT               = "solredor.MobileVoip.BroadCastId.PAYMENT_RESULT";
	public static final String BROADCASTID_DIALER_CONTACT_FILTER_CHANGED				= "solredor.MobileVoip.BroadCastId.DIALER_CONTACT_FILTER_CHANGED";
	public static final String BROADCASTID_CONTACTS_CONTACT_FILTER_CHANGED				= "solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED";
	public static final String BROADCASTID_MESSAGE_CONTACT_FILTER_CHANGED				= "solredor.MobileVoip.BroadCastId.MESSAGE_CONTACT_FILTER_CHANGED";
		
	void UpdateLocalAccessCall();
	
	void InitCallLogState(boolean bUpdate);

	/**
	 * Element of the list GetHistorySequenceCalls returns; the public fields hold a name, a
	 * number, call types, an avatar, a date range and a call count.
	 */
	public class HistorySequenceCallElement
	{
		/**
		 * Package-private, so only code in this package builds elements. mMinDate and mMaxDate
		 * start as the same Calendar object, so changing that object in place moves both ends of
		 * the range. mCount starts at 1, and the first call type goes into mType under key 1.
		 * CallType is unboxed by put, so a null CallType throws NullPointerException.
		 */
		HistorySequenceCallElement(String name, String number, Calendar date, Integer CallType, Bitmap avatar)
		{
			mName = name; mNumber = number; mMinDate = date; mMaxDate = date; mCount = 1; mType = new SparseIntArray(); mType.put(1, CallType); mAvatar = avatar;
		}
		
		public String mNumber;
		public String mName;
		public SparseIntArray mType;
		public Bitmap mAvatar;
		public Calendar mMaxDate;
		public Calendar mMinDate;
		public int mCount;
		
	}
	
	void deleteAllCallsFrom(String phoneNumber, Date eFrom, Date eTo);
}
