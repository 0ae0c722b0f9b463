package GarleLin.UserAccount;

import GarleLin.VCCBException;

import java.util.ArrayList;

/**
 * Wrapper for the user account system: logon, account creation, caller ids, verification
 * requests, feedback and invitations. Methods that start a request write its reference into
 * index 0 of the int[] passed in and return 0 when the request was started; the result arrives
 * later through IUserAccount.
 */
public class UserAccount
{
	//
	// Enums
	//
	/**
	 * Each constant needs a string resource FeedbackActivity_Enum_<constant name>.
	 */
	public enum EIssueType
	{
		issueTypeNotListed(0);

		private final int id;

		EIssueType(int iId)
		{
			this.id = iId;
		}

		public int getId()
		{
			return id;
		}
	}

	public enum InvitationType
	{
		invitationTypeSms,
		invitationTypeEmail
	}

	/**
	 * The constant names double as the spinner texts of R.array.type_array (valueOf).
	 */
	public enum PhoneNumberType
	{
		Unspecified(0),
		Mobile(1),
		Home(3),
		VOIPIn(2);

		private final int id;

		PhoneNumberType(int iId)
		{
			this.id = iId;
		}

		public int getId()
		{
			return id;
		}

		/**
		 * Unknown ids, -1 included, map to Unspecified.
		 */
		public static PhoneNumberType parse(int id)
		{
			PhoneNumberType retVal = PhoneNumberType.Unspecified;

			switch(id)
			{
				case 0:
					retVal = PhoneNumberType.Unspecified;
					break;
				case 1:
					retVal = PhoneNumberType.Mobile;
					break;
				case 2:
					retVal = PhoneNumberType.VOIPIn;
					break;
				case 3:
					retVal = PhoneNumberType.Home;
					break;
			}

			return retVal;
		}
	}

	//
	// Classes
	//
	public static class PhoneInfo
	{
		public PhoneNumberType phoneNrType;
		public String phoneNr;

		public PhoneInfo(PhoneNumberType px_ePhoneNrType, String px_sPhoneNr)
		{
			phoneNrType = px_ePhoneNrType;
			phoneNr = px_sPhoneNr;
		}
	}

	public static class PhoneVerifyInfo
	{
		public PhoneInfo phoneInfo;
		public boolean verified;

		public PhoneVerifyInfo(PhoneInfo px_cPhoneInfo, boolean px_bVerified)
		{
			phoneInfo = px_cPhoneInfo;
			verified = px_bVerified;
		}
	}

	/**
	 * Returned by GetPhoneNumberInfo. The list starts empty, never null.
	 */
	public static class PhoneNumberInfo
	{
		public String VoipInNr;
		public ArrayList<PhoneVerifyInfo> phoneVerifyInfoList = new ArrayList<PhoneVerifyInfo>();
	}

	/**
	 * Returned by GetCallerId.
	 */
	public static class Cli
	{
		public String phoneNr;
	}

	private static UserAccount m_cInstance = null;

	// Singleton
	private UserAccount()
	{
	}

	/**
	 * liefert Instanz der Klasse
	 */
	public static UserAccount getInstance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new UserAccount();
		}

		return m_cInstance;
	}

	// native Prototypen

	// Login and account
	public native int StartLogin(String sUserName);
	public native int SetSIPUserAccount(String sUserName, String sPassword, String sSIPProviderName, String sProxyHost, int iProxyPort, String sRegistrarHost, int iRegistrarPort);
	/**
	 * Fills cUserAccountInfo and returns 0, or returns a non-zero error.
	 */
	public native int GetSIPUserAccount(IUserAccount.UserAccountInfo cUserAccountInfo);
	public native String GetCurrentUserName();
	public native void LogOff();
	public native String GetCurrency();
	/**
	 * -1 means no country is known.
	 */
	public native int GetCurrentCountryCode();
	public native boolean GetWxxProductNr(IUserAccount.WxxProduct cWxxProduct);
	public native int GetWxxProductNumber();
	public native boolean IsFeatureEnabled(int iFeature);
	public native String GetLabelName();

	// Account creation and registration
	public native void CreateMVUser(int iWxxProduct, int iProduct, int iBrand, String sUserName, String sPassword, int iCountry, String sEmail, String sPrefixedPhoneNumber);
	public native int GetProviderList(int[] iSystemReference);
	public native void CancelGetProviderList(int iSystemReference);
	public native int CheckVerificationCode(String sVerificationCode);
	public native int RequestNewVerificationCode();
	public native void RegistrationResult(int iHttpErrorCode, byte[] abData, int iDataSize);

	// Contacts and push
	public native void SetContactList(String[] asContactNames, String[] asPhoneNumbers, int iCount);
	public native void SetPushToken(String sToken, String sPackageName, int iType);
	public native boolean IsContactRegistered(String sPhoneNumber, IUserAccount.PhoneNumberClean cPhoneNumberClean);

	// Urls
	public native int GetAutoLoginUrl(int[] iSystemReference);
	public native int GetMobileTopUpUrl(String sPhoneNumber, int[] iSystemReference);
	public native void CancelGetUrl(int iSystemReference);

	// Phone numbers and caller id
	public native int SetPhoneNrInfo(int iCount, int[] aiPhoneNumberTypes, String[] asPhoneNumbers);
	public native int SetCli(String sPhoneNr, boolean bRestricted);
	public native Cli GetCallerId() throws VCCBException;
	public native PhoneNumberInfo GetPhoneNumberInfo();

	// Verification requests
	public native int startSmsVerificationRequest(int[] iSystemReference, String sPhoneNumber);
	public native void cancelSmsVerificationRequest(int iSystemReference);
	public native int startNarratorVerificationRequest(int[] iSystemReference, String sPhoneNumber);
	public native void cancelNarratorVerificationRequest(int iSystemReference);
	public native int startValidateVerificationRequest(int[] iSystemReference, String sPhoneNumber, String sVerificationCode);
	public native void cancelValidateVerificationRequest(int iSystemReference);
	public native int startAutoVerificationRequest(int[] iSystemReference);
	public native void cancelAutoVerificationRequest(int iSystemReference);
	public native int startCancelAutoVerificationRequest(int[] iSystemReference, String sLineNumber);
	public native void cancelCancelAutoVerificationRequest(int iSystemReference);
	public native int startCallEndAutoVerificationRequest(int[] iSystemReference, String sLineNumber);
	public native void cancelCallEndAutoVerificationRequest(int iSystemReference);
	public native int startGetAllowedVerificationTypesRequest(int[] iSystemReference, String sPhoneNumber);
	public native void cancelGetAllowedVerificationTypesRequest(int iSystemReference);
	public native int startGetAllowedAnonymousCallerIdRequest(int[] iSystemReference);
	public native void cancelGetAllowedAnonymousCallerIdRequest(int iSystemReference);

	// Providers, feedback, invitations, notibox
	public native int GetSIPProviderList(int[] iSystemReference);
	public native int SendFeedBack(int[] iSystemReference, String sUserName, String sEmail, EIssueType eIssueType, String sFeedback);
	public native void CancelSendFeedback(int iSystemReference);
	public native void SendInvitation(InvitationType eInvitationType, String sDestination, String sSender);
	public native void updateOutboxStatus(int iMessageStatusId, long lCreatedTimestamp, IUserAccount.OutboxStatus eOutboxStatus);
}
