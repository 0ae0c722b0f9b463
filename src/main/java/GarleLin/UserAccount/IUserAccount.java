/*
 * Collects what the account layer reports to the app and what it asks of it. Verification requests
 * are reported as Success/Failed pairs keyed by iSystemReference. Logon and account results come
 * with a ConnectionType. Banner, contact and notification events follow, and some methods return
 * values such as the product number or device identifier. The nested enums turn native int ids
 * into Java values, each with its own rule for unknown ids: ConnectionType falls back, UserState
 * throws and OutboxStatus defaults to New. The nested classes are plain holders that other calls
 * fill.
 */
package GarleLin.UserAccount;

import java.security.InvalidParameterException;

/**
 * Callback interface of the user account system. CGarleLin forwards the native account, logon,
 * verification and provider results to it.
 */
public interface IUserAccount
{
	//
	// Enums
	//
	/**
	 * Connection type reported with the logon and account results.
	 */
	public enum ConnectionType
	{
		/**
		 * TCP is the only constant, so every id passed to parse, known or not, yields TCP.
		 */
		TCP(0);

		private final int id;

		ConnectionType(int iId)
		{
			this.id = iId;
		}

		public int getId()
		{
			return id;
		}

		/**
		 * Unknown ids fall back to TCP.
		 */
		public static ConnectionType parse(int id)
		{
			ConnectionType retVal = ConnectionType.TCP;

			switch(id)
			{
				case 0:
					retVal = ConnectionType.TCP;
					break;
			}

			return retVal;
		}
	}

	/**
	 * Unknown has id -1, the default the callers use for a missing state extra. Any other id
	 * without a constant throws InvalidParameterException.
	 */
	public enum UserState
	{
		Unknown(-1),
		Connecting(0),
		Connected(1),
		Disconnected(2),
		LogonRequest(3),
		LoggingOn(4),
		LoggedOn(5),
		LoggedOnFailed(6),
		LoggedOff(7),
		NoInternet(8),
		StartCalibrating(9),
		ReadyCalibrating(10);

		private final int id;

		UserState(int iId)
		{
			this.id = iId;
		}

		public int getId()
		{
			return id;
		}

		public static UserState parse(int id)
		{
			// Starts as null, but every path either assigns a constant or throws, so parse never
			// returns null.
			UserState retVal = null;

			switch(id)
			{
				case -1:
					retVal = UserState.Unknown;
					break;
				case 0:
					retVal = UserState.Connecting;
					break;
				case 1:
					retVal = UserState.Connected;
					break;
				case 2:
					retVal = UserState.Disconnected;
					break;
				case 3:
					retVal = UserState.LogonRequest;
					break;
				case 4:
					retVal = UserState.LoggingOn;
					break;
				case 5:
					retVal = UserState.LoggedOn;
					break;
				case 6:
					retVal = UserState.LoggedOnFailed;
					break;
				case 7:
					retVal = UserState.LoggedOff;
					break;
				case 8:
					retVal = UserState.NoInternet;
					break;
				case 9:
					retVal = UserState.StartCalibrating;
					break;
				case 10:
					retVal = UserState.ReadyCalibrating;
					break;
				default:
					// An id such as 11 or -2 ends here. InvalidParameterException is unchecked, so
					// callers get no compile-time prompt to handle it.
					throw new InvalidParameterException();
			}

			return retVal;
		}

		/**
		 * Display text for the notification bar and traces.
		 */
		public String toUserFriendlyString()
		{
			// Switches on the raw id rather than the constant, so Unknown with id -1 matches no
			// case and reaches the final "Unknown" return.
			switch (id)
			{
				case 0:
					return "Connecting";
				case 1:
					return "Connected";
				case 2:
					return "Disconnected";
				case 3:
					return "Logon requested";
				case 4:
					return "Logging on";
				case 5:
					return "Logged on";
				case 6:
					return "Logon failed";
				case 7:
					return "Logged off";
				case 8:
					return "No internet";
				// StartCalibrating and ReadyCalibrating show as "Calibrating" and "Calibrated";
				// LogonRequest and LoggedOnFailed also read differently from their constant names.
				case 9:
					return "Calibrating";
				case 10:
					return "Calibrated";
			}

			return "Unknown";
		}
	}

	/**
	 * Status of a notibox message in the outbox. NotiboxMessage.m_OutboxStatus holds these ids.
	 */
	public enum OutboxStatus
	{
		New(0),
		Unread(1),
		Opened(2),
		Removed(3);

		private final int id;

		OutboxStatus(int iId)
		{
			this.id = iId;
		}

		public int getId()
		{
			return id;
		}

		/**
		 * Unknown ids map to New, the same as id 0.
		 */
		public static OutboxStatus parse(int id)
		{
			OutboxStatus retVal = OutboxStatus.New;

			switch(id)
			{
				case 0:
					retVal = OutboxStatus.New;
					break;
				case 1:
					retVal = OutboxStatus.Unread;
					break;
				case 2:
					retVal = OutboxStatus.Opened;
					break;
				case 3:
					retVal = OutboxStatus.Removed;
					break;
			}

			return retVal;
		}
	}

	//
	// Classes
	//
	/**
	 * Filled by UserAccount.GetSIPUserAccount. A ProxyPort of -1 means the default port.
	 */
	class UserAccountInfo
	{
		/**
		 * Until the filling call runs, the strings are null and ProxyPort is 0; only -1 has a
		 * stated meaning for the port.
		 */
		public String sUserName;
		public String sPassword;
		public String SIPProviderName;
		public String RegistrarHost;
		public String ProxyHost;
		public int ProxyPort;
	}

	class RegistrationResult
	{
		public boolean mCreating;
		public boolean mSuccess;
	}

	/**
	 * Filled by UserAccount.GetWxxProductNr.
	 */
	class WxxProduct
	{
		public int wxxProductNr;
	}

	/**
	 * Filled by UserAccount.IsContactRegistered with the cleaned number.
	 */
	class PhoneNumberClean
	{
		public String sPhoneNumberClean;
	}

	/**
	 * Passed to IUserAccountGetLocation.
	 */
	class LocationResult
	{
	}

	//
	// Interface
	//
	public abstract void IUserAccountBannerHide();
	public abstract void IUserAccountBannerShowContent(String sUrlBase, String sWebContentData);
	/**
	 * asNames and asValues travel as two separate arrays, so the i-th name belongs with the i-th
	 * value.
	 */
	public abstract void IUserAccountBannerThirdParty(String[] asNames, String[] asValues);

	/**
	 * Each verification kind below has a Success and a Failed method sharing the iSystemReference
	 * of its request. Every Failed method here carries an int result code, and some also carry the
	 * phone number.
	 */
	public abstract void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String sParseExpression);
	public abstract void IUserAccountSmsVerificationRequestFailed(int iSystemReference, String sPhoneNumber, int iResultCode);
	public abstract void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference);
	public abstract void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, String sPhoneNumber, int iResultCode);
	public abstract void IUserAccountVerificationValidationRequestSuccess(int iSystemReference);
	public abstract void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int iResultCode);
	public abstract void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String sAutoVerifyLineNumber);
	public abstract void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int iResultCode);
	public abstract void IUserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber);
	public abstract void IUserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String sVerifiedPhonenumber, int iResultCode);
	public abstract void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference);
	public abstract void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int iResultCode);
	/**
	 * The count is passed beside the array, as in IUserAccountProviderListResult and
	 * IUserAccountVoipClientContact.
	 */
	public abstract void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference, int iAllowedTypesCount, VerificationType[] arrAllowedTypes);
	public abstract void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int iResultCode);
	public abstract void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int iSystemReference, boolean bAllowed);
	public abstract void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int iSystemReference, int iResultCode);

	/**
	 * Unlike the verification methods, the account and logon results carry no iSystemReference but
	 * a ConnectionType, whose only constant is TCP.
	 */
	public abstract void IUserAccountCreateAccountResult(ConnectionType eConnectionType, boolean bSuccess, int iError, int iErrorCode);
	/**
	 * eUserState can only be one of the twelve UserState constants, with ids -1 to 10.
	 */
	public abstract void IUserAccountUserLogonResult(ConnectionType eConnectionType, UserState eUserState, int iError, String sError);
	public abstract void IUserAccountUserBalanceInformationString(float fSaldo, String sCurrency, String sUserBalanceInformationString);
	public abstract void IUserAccountRegistrationFailed(int iError, int iErrorCode);
	public abstract void IUserAccountValidateVerificationCodeResult(ConnectionType eConnectionType, boolean bSuccess, int iError, int iErrorCode);
	public abstract void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType);
	public abstract void IUserAccountCallRegistrationUrl(String sUrl);
	public abstract void IValidateVerificationCode(int iType);

	/**
	 * Of these six methods, four return their answer. IUserAccountGetPushToken and
	 * IUserAccountGetContactList are void and so cannot return one from this call.
	 */
	public abstract int IUserAccountGetWxxProductNumber();
	public abstract String IUserAccountGetDeviceIdentifier();
	public abstract void IUserAccountGetPushToken();
	/**
	 * Returns a plain int, not the ConnectionType enum used by the result methods above.
	 */
	public abstract int IUserAccountGetConnectionType();
	public abstract String IUserAccountGetNativeCellularNetworkType();
	public abstract void IUserAccountGetContactList();

	/**
	 * Carries one contact per call, with parallel number and type arrays of iPhoneNrArrayCount
	 * entries.
	 */
	public abstract void IUserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType);
	/**
	 * Four parallel arrays describe iProviderListCount providers, and the i-th entry of each array
	 * belongs to the same provider.
	 */
	public abstract void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] arrWxxProduct, int[] arrProduct, int[] arrBrand, String[] arrDescription);
	public abstract void IUserAccountSIPProviderListResult(int iSystemReference, String[] arrNames);
	public abstract void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iResult, String sUrl);
	public abstract void IUserAccountPhoneNumberListUpdated();

	/**
	 * These phone-number verification methods are keyed by iPhoneNrType and sPhoneNr instead of an
	 * iSystemReference.
	 */
	public abstract void IUserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sError);
	public abstract void IUserAccountValidatePhoneNrVerificationCode(int eVerificationType, int iPhoneNrType, String sPhoneNr);
	public abstract void IUserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sError);

	/**
	 * The only boolean-returning callback here. Passing the same iSystemReference to
	 * IUserAccountCancelGetLocation cancels the request. LocationResult declares no members, so
	 * the argument carries no data of its own.
	 */
	public abstract boolean IUserAccountGetLocation(int iSystemReference, LocationResult cLocationResult);
	public abstract void IUserAccountCancelGetLocation(int iSystemReference);
	/**
	 * Confirms several notifications in one call, identified by their ids as strings.
	 */
	public abstract void IUserAccountNotificationConfirmation(String[] asNotificationIds);
	public abstract void IUserAccountSendFeedbackOk(int iSystemReference);
	public abstract void IUserAccountSendFeedbackError(int iSystemReference, int iError);
}
