/*
 * Declares the contract between the app's screens and the user-account logic: string constants
 * used as broadcast ids and value keys, state enums with integer ids, small data holders, callback
 * interfaces, and the account, verification, purchase and feedback operations. Each enum pairs
 * getId with a static parse so a state can be sent as an int and turned back into its constant on
 * the receiving side. parse differs in how it treats an unknown id: EProviderListState and
 * ECreationState throw, while VerificationRequest.Type, ResultCode and PhoneVerificationState fall
 * back to a default constant. Long-running work such as verification, credit purchase and feedback
 * is exposed through request objects that callers poll for state, result and whether the user was
 * already notified.
 */
package solredor.MobileVoip.controls;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.DialogInterface;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Fields declared in an interface are implicitly public static final, so every constant below is a
 * compile-time constant shared by the implementing class and any code that refers to it.
 * Implementations must also satisfy IUserAccount and IUserAlert.
 */
public interface UserControl extends IUserAccount, IUserAlert {

    /**
     * Sender and receiver match only on the exact string, so code must use these constants rather
     * than retyped literals. Each value only needs to differ from every other id or key.
     */
    public String BROADCASTID_CURRENT_USER_STATE_CHANGED = "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED";
    public String BROADCASTID_CURRENT_USER_STATE = "solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE";
    /**
     * Value keys name a payload entry and are read alongside the broadcast id listed just above
     * them; two of them carry the user state and the balance.
     */
    public String VALUE_CURRENT_USER_STATE = "solredor.MobileVoip.Value.CURRENT_USER_STATE";
    public String VALUE_CURRENT_USER_BALANCE = "solredor.MobileVoip.Value.CURRENT_USER_BALANCE";

    public String BROADCASTID_BANNER_CONTROL_UPDATE = "solredor.MobileVoip.BANNER_CONTROL_UPDATE";

    /**
     * These ids use a different prefix from the ones above. Matching is by the full string, so the
     * prefix has no effect beyond keeping the values distinct.
     */
    public String BROADCASTID_LISTVIEWDIALOG = "solredor.MobileApplication.Value.LISTVIEWDIALOG";
    public String BROADCASTID_ALERTDIALOG = "solredor.MobileApplication.Value.ALERTDIALOG";
    public String VALUE_ALERTDIALOG_ID = "solredor.MobileApplication.Value.ALERTDIALOG_ID";


    /**
     * The four POPUP_TOAST value keys below match the parameters of the PopupToast overloads:
     * text, title, gravity and duration.
     */
    public String BROADCASTID_POPUP_TOAST = "solredor.MobileApplication.Value.POPUP_TOAST";
    public String VALUE_POPUP_TOAST_TEXT = "solredor.MobileApplication.Value.POPUP_TOAST_TEXT";
    public String VALUE_POPUP_TOAST_TITLE = "solredor.MobileApplication.Value.POPUP_TOAST_TITLE";
    public String VALUE_POPUP_TOAST_GRAVITY = "solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY";
    public String VALUE_POPUP_TOAST_DURATION = "solredor.MobileApplication.Value.POPUP_TOAST_DURATION";


    public String BROADCASTID_PROVIDER_LIST_STATE = "solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE";
    public String VALUE_PROVIDER_LIST_STATE = "solredor.MobileVoip.Value.PROVIDER_LIST_STATE";


    /**
     * A creation change carries both the old and the new state under separate keys, so a receiver
     * can react to a specific transition such as Creating to Asking_Validate_Code.
     */
    public String BROADCASTID_CREATION_STATE = "solredor.MobileVoip.BroadCastId.CREATION";
    public String VALUE_CREATION_TO_STATE = "solredor.MobileVoip.Value.CREATION_TO_STATE";
    public String VALUE_CREATION_FROM_STATE = "solredor.MobileVoip.Value.CREATION_FROM_STATE";

    public String BROADCASTID_VALIDATION_REQUEST_UPDATE = "solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE";
    public String VALUE_VALIDATION_TYPE = "solredor.MobileVoip.Value.VALIDATION_TYPE";

    public String VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT = "solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT";


    public String BROADCASTID_VERIFICATION_REQUEST_UPDATE = "solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE";


    public String BROADCASTID_PHONE_VERIFICATION_UPDATE = "solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE";
    public String VALUE_VERIFICATION_PHONENR = "solredor.MobileVoip.Value.VERIFICATION_PHONENR";
    public String VALUE_VERIFICATION_RETRY = "solredor.MobileVoip.Value.VERIFICATION_RETRY";
    public String VALUE_VERIFICATION_RETRY_LATER = "solredor.MobileVoip.Value.VERIFICATION_RETRY_LATER";


    public String BROADCASTID_PHONE_VERIFICATION_CODE = "solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_CODE";
    public String VALUE_PHONE_VERIFICATION_PHONENR = "solredor.MobileVoip.Value.PHONE_VERIFICATION_PHONENR";
    public String VALUE_PHONE_VERIFICATION_PHONETYPE = "solredor.MobileVoip.Value.PHONE_VERIFICATION_PHONETYPE";
    public String VALUE_PHONE_VERIFICATION_TYPE = "solredor.MobileVoip.Value.PHONE_VERIFICATION_TYPE";


    public String BROADCASTID_PHONE_VERIFICATION_CODE_RESULT = "solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_CODE_RESULT";
    public String VALUE_PHONE_VERIFICATION_RESULT = "solredor.MobileVoip.Value.PHONE_VERIFICATION_RESULT";
    public String VALUE_VERIFICATION_PHONENR_TYPE = "solredor.MobileVoip.Value.VERIFICATION_PHONENR_TYPE";


    public String BROADCASTID_PHONE_VERIFICATION_ERROR = "solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_ERROR";
    public String VALUE_PHONE_VERIFICATION_ERROR = "solredor.MobileVoip.Value.PHONE_VERIFICATION_ERROR";
    public String VALUE_PHONE_VERIFICATION_ERROR_DESCRIPTION = "solredor.MobileVoip.Value.PHONE_VERIFICATION_ERROR_DESCRIPTION";


    public String BROADCASTID_CURRENT_ACCOUNT_INFO = "solredor.MobileVoip.BroadCastId.CURRENT_ACCOUNT_INFO";
    public String VALUE_CURRENT_ACCOUNT_INFO_USERNAME = "solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_USERNAME";
    public String VALUE_CURRENT_ACCOUNT_INFO_PASSWORD = "solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_PASSWORD";


    public String BROADCASTID_SIP_PROVIDERS_UPDATE = "solredor.MobileVoip.BroadCastId.SIP_PROVIDERS_UPDATE";

    public String BROADCASTID_BUY_CREDIT_UPDATE = "solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE";

    public String BROADCASTID_SUBMIT_FEEDBACK_UPDATE = "solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE";


    /**
     * The result code and the previous user state are value keys without a broadcast id of their
     * own, so they can be attached to more than one broadcast.
     */
    public String VALUE_VERIFICATION_RESULT_CODE = "solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE";

    public String VALUE_PREVIOUS_USER_STATE = "solredor.MobileVoip.Value.PREVIOUS_USER_STATE";

    /**
     * Verification state broadcast id.
     */
    public String BROADCASTID_VERIFICATION_STATE = "solredor.Scydo.BroadCastId.VERIFICATION";

    /**
     * Verification state broadcast value.
     */
    public String VALUE_VERIFICATION_STATE = "solredor.Scydo.Value.VERIFICATION_STATE";

    /**
     * Verification Result broadcast value.
     */
    public String VALUE_VERIFICATION_RESULT = "solredor.Scydo.Value.VERIFICATION_RESULT";

    /**
     * Registration state broadcast id.
     */
    public String BROADCASTID_REGISTRATION_STATE = "solredor.Scydo.BroadCastId.REGISTRATION";

    /**
     * Registration state broadcast value.
     */
    public String VALUE_REGISTRATION_STATE = "solredor.Scydo.Value.REGISTRATION_STATE";

    /**
     * Registration Error broadcast value.
     */
    public String VALUE_REGISTRATION_ERROR = "solredor.Scydo.Value.REGISTRATION_ERROR";

    /**
     * Registration Error header broadcast value.
     */
    public String VALUE_REGISTRATION_ERROR_HEADER = "solredor.Scydo.Value.REGISTRATION_ERROR_HEADER";


    /**
     * Registration Error String broadcast value.
     */
    public String VALUE_REGISTRATION_ERROR_STRING = "solredor.Scydo.Value.REGISTRATION_ERROR_STRING";

    /**
     * Registration Result broadcast value.
     */
    public String VALUE_REGISTRATION_RESULT = "solredor.Scydo.Value.REGISTRATION_RESULT";

    /**
     * Three separate broadcast ids for the main, login and drawer screens all carry their payload
     * under the single key VALUE_USERBALANCE_INFORMATION.
     */
    public String BROADCASTID_USERBALANCE_INFORMATION_MAIN = "solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN";
    public String BROADCASTID_USERBALANCE_INFORMATION_LOGIN = "solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_LOGIN";
    public String BROADCASTID_USERBALANCE_INFORMATION_DRAWER = "solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER";
    public String VALUE_USERBALANCE_INFORMATION = "solredor.Scydo.Value.USERBALANCE_INFORMATION";

    public String BROADCASTID_UI_STATE = "solredor.MobileVoip.BroadCastId.UI_STATE";

    /**
     * The overload without a title. Duration and gravity are plain ints, and this interface checks
     * no range for them.
     */
    void PopupToast(String text, int duration, int gravity);

    void PopupToast(String title, String text, int duration, int gravity);

    /**
     * Each button pairs a caption with the listener to invoke; see Alert.Button.
     */
    void ShowAlertDialog(String title, String text, Alert.Button positiveButton, Alert.Button negativeButton);

    /**
     * Flags to indicate in-app permissions.
     */
    public enum EPermission {
        /**
         * Permission flags checked by both IsUserPermittedTo overloads and by authorisedAction.
         */
        LogIn,
        LogOut,
        ManageCallerId,
        BuyCredit,
        ForgotPassword,
        CreateUser,
        SendMessage,
        CallVoip,
        CallBack,
        LocalAccess,
        ViewVOIPContacts,
        SendInvitations,
        ForgotUsername,
        MobileTopUp,
    }


    void ValidationCancelled();


    /**
     * Natural order is a case-insensitive comparison of sDescription, so "alpha" sorts before
     * "Beta", and "Voip" and "voip" compare equal and return 0.
     */
    class CProvider implements Comparable<CProvider> {
	public String sDescription;
	public int iProduct;
	public int iWxxProduct;
	public int iBrand;
	
	@Override
	public int compareTo(CProvider another) {
	    // A null argument returns 1, which places this provider after it. A null sDescription on
	    // this object or on the argument throws NullPointerException from compareToIgnoreCase.
	    if (another == null) {
		return 1;
	    }
	    else {
		return sDescription.compareToIgnoreCase(another.sDescription);
	    }
	}
	
	@Override
	public String toString() {
	    // Code that displays or prints the provider through toString shows the description text,
	    // which is null if the field was never set.
	    return sDescription;
	}
    };

    /**
     * The ids 0 to 2 follow declaration order and are what gets sent in place of the constant.
     */
    public enum EProviderListState {
	Idle(0),
	Receiving(1),
	Received(2);
	
	  private final int id;

	  EProviderListState(int id) { this.id = id; }

	  public int getId() {
	      return id;
	  }
	  
	  /**
	   * Inverse of getId. Any id outside 0 to 2, for example 3 or -1, throws
	   * InvalidParameterException instead of returning a default, so callers must send only values
	   * obtained from getId.
	   */
	  public static EProviderListState parse(int id) {
		  switch(id) {
		  case 0:
			  return Idle;
		  case 1:
			  return Receiving;
		  case 2:
			  return Received;
		  }
		  throw new InvalidParameterException();
	  }
    }


    /**
     * The ids 0 to 5 follow the order in which the constants are declared. GetCreationState
     * returns one of these, and the CREATION value keys carry them as ints.
     */
    public enum ECreationState {
        Idle(0),
        Creating(1),
        Asking_Validate_Code(2),
        Wait_Request_New_Validate_Code_Result(3),
        Validating(4),
        Created(5);

        private final int id;

        ECreationState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
        /**
         * Covers exactly the six ids from getId, so parse(s.getId()) returns s for every state.
         * Any other id, such as 6, throws InvalidParameterException.
         */
        public static ECreationState parse(int id) {
            switch(id) {
                case 0: return Idle;
                case 1: return Creating;
                case 2: return Asking_Validate_Code;
                case 3: return Wait_Request_New_Validate_Code_Result;
                case 4: return Validating;
                case 5: return Created;
            }
            throw new InvalidParameterException();
        }
    }


    /**
     * A dialog description with a title, a message and up to two buttons. GetAlert returns one of
     * these for an int alert id.
     */
    public class Alert {
        public static class Button {
            public String Title;
            public DialogInterface.OnClickListener Listener;

            /**
             * The caption and the click listener are stored together, so whoever builds the dialog
             * can attach each listener to the button that shows its caption.
             */
            public Button(String Title, DialogInterface.OnClickListener onClickListener) {
                this.Title = Title;
                Listener = onClickListener;
            }
        }

        public String Title;
        public String Message;
        public Button PositiveButton;
        public Button NegativeButton;

        public Alert(String title, String message, Button positiveButton, Button negativeButton) {
            Title = title;
            Message = message;
            PositiveButton = positiveButton;
            NegativeButton = negativeButton;
        }
    }

    public class PhoneNumber {
        public String Number;
        public String Type;
        public boolean Verified;

        /**
         * The parameter order is type then number, which is the reverse of the field order.
         * Swapping the first two arguments compiles without error, since both are Strings, but
         * stores the number as the type.
         */
        public PhoneNumber(String type, String nr, boolean verified) {
            Number = nr;
            Type = type;
            Verified = verified;
        }


    }

    public class Denial
    {
        public String YouCannotDoThatBecauseReason;
        public String PleaseSuggestion;
        public String WeAreTryingToAction;

        /**
         * The arguments arrive as action, reason, suggestion and are stored in a different field
         * order, so check the field name before assigning by position.
         */
        public Denial(String appAction, String reason, String suggestion) {
            YouCannotDoThatBecauseReason = reason;
            PleaseSuggestion = suggestion;
            WeAreTryingToAction = appAction;
        }

        /**
         * Leaves all three texts null.
         */
        public Denial() {
        }
    }

    /**
     * The price is a whole number of cents, so 4.99 is 499, which avoids floating-point rounding
     * in amounts.
     */
    public interface InAppProduct {
        String GetId();
        int GetAmountInCents();

    }

    /**
     * A purchase in progress. GetState reports the step reached, and the flags say whether it is
     * busy, finished or cancelled, and whether the user has already been told the outcome.
     */
    public interface BuyCreditRequest {
        public enum State {
            Idle,
            ResolvingBillingSupported,
            RequestingProductsList,
            SelectProduct,
            InAppBillingNotPossible,
            CheckingProductAllowed,
            RequestingPurchase,
            PurchaseOk,
            PurchaseFailed,
            Error,
            Cancelled
        }

        State GetState();
        void Cancel();
        boolean IsCancelled();
        boolean WasUserNotified();

        /**
         * WasUserNotified and SetUserNotified together keep the outcome from being shown more than
         * once. A screen checks the flag, shows the result, then sets it.
         */
        void SetUserNotified();

        boolean IsBusy();
        boolean IsFinished();

        String GetReason();
        /**
         * GetReason supplies the text to show, and ShouldOpenWebsite says whether the purchase
         * should continue through OpenWebsite instead.
         */
        boolean ShouldOpenWebsite();
    }

    /**
     * Follows the same pattern as BuyCreditRequest: poll GetState, and use the notified flag so
     * the result is reported once.
     */
    public interface SubmitFeedbackRequest {
        public enum State {
            Idle,
            WaitResponse,
            Submitted,
            Error
        }


        State GetState();
        void Cancel();
        boolean WasUserNotified();

        void SetUserNotified();
    }


    /**
     * Display data for the balance. It holds the formatted text, a low-balance flag and an
     * optional click handler, which is stored exactly as passed and may be null.
     */
    public static class UserBalance {

        public interface OnClickHandler{
            /**
             * Returns a boolean so the handler can report back to the code that calls it; this
             * interface does not say how that value is used.
             */
            boolean onClicked();
        }

        public OnClickHandler OnClickHandler;

        public String FormatedUserBalance;
        public boolean BalanceTooLow;
        /**
         * A boxed Float, so it can be null when no balance value has been stored.
         */
        public Float mLastSaldo;

        public UserBalance(OnClickHandler onClickHandler) {
            OnClickHandler = onClickHandler;
        }


    }

    public interface Banner {
        public interface WebClientData {
            String getBaseUrl();

            String getWebContent();
        }

        /**
         * Tells which kind of banner is current, with None as an explicit option alongside the two
         * content kinds.
         */
        public enum Type {
            ThirdParty,
            WebClient,
            None
        }

        Type getType();

        WebClientData getWebClientData();

        String getThirdPartyExtraValue(String key);

        boolean isVisible();
    }

    void SignOut();

    boolean IsUserPermittedTo(EPermission AndroidPermission);

    /**
     * This overload also takes a Denial to go with the permission check; the single-argument form
     * takes only the permission.
     */
    boolean IsUserPermittedTo(EPermission AndroidPermission, Denial denial);

    /**
     * Takes the permission together with a Runnable for the action it guards, and returns a
     * boolean.
     */
    boolean authorisedAction(EPermission perm, Runnable action);

    UserInterfaceState getUIState();

    /**
     * A snapshot of what the UI should show: the screen mode, notification texts, the login button
     * state, and the SIP server, proxy, provider, port and credentials.
     */
    interface UserInterfaceState {
        public enum UIState {
            LoginScreen,
            FullApp,
            NotifyingInFullApp
        }

        UIState getUIState();
        String getNotificationBar();
        String getBlockingNotification();
        boolean isLoginButtonEnabled();
        boolean allowedToRedraw();
        String getSipServer();
        String getProxy();
        String getProvider();
        int getPort();
        String getUsername();
        String getPassword();
    }

    String getAdMobPublisherId();

    Banner getCurrentBanner();

    /**
     * The three auto-verify calls start a request, cancel it, or report that the call has ended,
     * the last two for a given phone number. Each returns a VerificationRequest, which callers
     * inspect through isFinished, isSuccess and getResultCode.
     */
    VerificationRequest CancelAutoVerifyRequest(String phoneNumber);

    VerificationRequest CallEndAutoVerifyRequest(String phoneNumber);

    VerificationRequest StartAutoVerifyRequest();

    Alert GetAlert(int alertId);

    void onSmsReceived(String smsMessage);

    boolean SendInvitationSMS(String recipient);

    boolean SendInvitationEMail(String recipient);

    boolean UserShouldProvideCredentials();

    UserBalance GetUserBalance();

    boolean ShowBuyCreditDialog();

    ECreationState GetCreationState();

    VerificationRequest GetLastVerificationRequest();

    void SetCurrentAccountInfo(UserAccountInfo accountInfo);

    SubmitFeedbackRequest GetFeedback();

    BuyCreditRequest GetBuyCredit();

    VerificationRequest GetLastValidationRequest();

    UserAccountInfo GetCurrentAccountInfo();

    IUserAccount.UserState GetCurrentUserState();

    IUserAccount.UserState GetPreviousUserState();

    IUserAccount.RegistrationResult GetRegistrationState();

    IConfigurationStorage.ApplicationType GetApplicationType();

    void SubmitFeedback(String sUserName, String sEmail, UserAccount.EIssueType eIssueType, String sFeedback);

    VerificationRequest StartNarratorRequest(String phoneNumber);

    VerificationRequest StartSmsRequest(String phoneNumber);

    void StartBuyCredit();

    VerificationRequest StartValidateRequest(String phoneNumber, String validateCode);

    String[] GetSIPProviders();

    void OpenWebsite();

    /**
     * The provider name, server, proxy and port are passed separately rather than as one object,
     * so callers must keep the argument order.
     */
    void SIPUserLogin(String username, String password, String SIPProviderName,
                      String SIPServer, String SIPProxy, int SIPPort);

    /**
     * The URL itself is not the return value: it arrives through the listener's IGetUrlSuccess, or
     * IGetUrlFailed is called. The int return is a separate status.
     */
    int GetMobileTopUpUrl(IGetUrl listener, String index);

    void SipUserLogoff();

    String GetCurrencySymbol();

    ArrayList<String> GetCallBackPhoneNumbers();

    ArrayList<String> GetLocalAccessPhoneNumbers();

    /**
     * CheckVerificationCode, RequestNewVerificationCode, SetPhoneNumbers, SetCallerId and
     * StartSignIn all return a plain int instead of a typed result.
     */
    int CheckVerificationCode(String provided);

    int RequestNewVerificationCode();

    int SetPhoneNumbers(UserAccount.PhoneInfo[] phones);

    UserAccount.PhoneNumberInfo GetPhoneNumberInfo();

    boolean SetChangedUserAccount(String username, String password, String SIPProviderName, String SIPProxyHost, int SIPProxyPort, String SIPRegistrarHost, int SIPRegistrarPort);

    int SetCallerId(String phoneNr, boolean restricted);

    void OpenWebsite(String note);

    int StartSignIn(String sUserName);

    String GetCallerId();

    VerificationRequest GetAllowedVerificationTypesRequest(String phone);

    VerificationRequest GetAllowedAnonymousCallerIdRequest();

    /**
     * One verification attempt by text, phone call, code validation or auto-verify. Callers wait
     * for isFinished, then read isSuccess and getResultCode.
     */
    interface VerificationRequest {
	
	boolean isSuccess();

	boolean isFinished();

	String getPhoneNumber();

	enum Type {
	    Unspecified(-1),
	    Text(0),
	    PhoneCall(1),
	    Validate(2),
            AutoVerify(3);

	    private final int id;

	    /**
	     * Unlike ECreationState.parse this never throws: any id other than 0 to 3 returns
	     * Unspecified. For example, parse(7) and parse(-1) both give Unspecified, so
	     * parse(t.getId()) returns t for every type.
	     */
	    public static Type parse(int id) {
		switch(id) {
		    case 0: return Text;
		    case 1: return PhoneCall;
		    case 2: return Validate;
                    case 3: return AutoVerify;
		}
		return Unspecified;
	    }
	    
	    Type(int id) { this.id = id; }

	    public int getId() {
	        return id;
	    }
	}

	public Type getType();

        /**
         * The ids are grouped in numeric bands: general results below 100, account checks from
         * 100, spoken-call results from 1000, SMS from 10000, auto-verify from 20000 and code
         * validation from 100000.
         */
        enum ResultCode {

            rcUnknown(0),
            rcSuccess(1),
            rcSystemError(2),
            rcAlreadyVerified(3),
            rcNotMobileNumber(4),
            rcThirdPartyError(5),

            rcAccountCliInBlockedPrefixes(100),
            rcAccountCliInBnrFraudBlock(101),
            rcAccountCliInBlockedPRSPrefixes(102),
            rcAccountCliInvalidNumber(103),
            rcAccountCliVelocityExceeded(104),
            rcAccountUsernameVelocityExceeded(105),
            rcAccountLockVelocityExceeded(106),
            rcAccountFraudDetectionByHitList(107),
            rcAccountCliInGmsBlockedPrefixes(108),
            rcAccountCliInvalidByCarrierResult(109),

            rcPhoneVerifyDisabled(110),

            rcNarratorFailedToStartCall(1000),
            rcNarratorConnectedNoCodePlayed(1002),
            rcNarratorNoAnswer(1003),
            rcNarratorBusy(1004),

            rcSmsNotMobileNumber(10000),
            rcSmsFailed(10001),

            // autoverify
            rcAutoverifyMaxAttemptsExceeded(20000),
            rcAutoverifyNoFreeLinenumber(20001),
            rcAutoverifyNoFreeCode(20002),
            rcAutoverifyVelocityLockAlreadySet(20003),
            rcAutoverifyNoCallStartFound(20004),
            rcAutoverifyMultipleCallEnds(20005),
            rcAutoverifyUserServerError(20006),
            rcAutoverifyMultipleCallStarts(20007),
            rcAutoverifyCallWithoutAppStart(20008),
            rcAutoverifyStarted(20009),
            rcAutoverifyCallStarted(20010),
            rcAutoverifyCancelled(20011),

            rcValidateInvalidCode(100000),
            rcValidateCodeNotFound(100001);

            private final int id;

            /**
             * Every constant's id has its own case, so parse(rc.getId()) returns rc for every
             * code. Any id not listed, for example 1001, which has no constant, returns rcUnknown
             * instead of throwing.
             */
            public static ResultCode parse(int id) {
                switch(id) {
                    case 0: return rcUnknown;
                    case 1: return rcSuccess;
                    case 2: return rcSystemError;
                    case 3: return rcAlreadyVerified;
                    case 4: return rcNotMobileNumber;
                    case 5: return rcThirdPartyError;

                    case 100: return rcAccountCliInBlockedPrefixes;
                    case 101: return rcAccountCliInBnrFraudBlock;
                    case 102: return rcAccountCliInBlockedPRSPrefixes;
                    case 103: return rcAccountCliInvalidNumber;
                    case 104: return rcAccountCliVelocityExceeded;
                    case 105: return rcAccountUsernameVelocityExceeded;
                    case 106: return rcAccountLockVelocityExceeded;
                    case 107: return rcAccountFraudDetectionByHitList;
                    case 108: return rcAccountCliInGmsBlockedPrefixes;
                    case 109: return rcAccountCliInvalidByCarrierResult;

                    case 110: return rcPhoneVerifyDisabled;

                    case 1000: return rcNarratorFailedToStartCall;
                    case 1002: return rcNarratorConnectedNoCodePlayed;
                    case 1003: return rcNarratorNoAnswer;
                    case 1004: return rcNarratorBusy;

                    case 10000: return rcSmsNotMobileNumber;
                    case 10001: return rcSmsFailed;

                    case 20000: return rcAutoverifyMaxAttemptsExceeded;
                    case 20001: return rcAutoverifyNoFreeLinenumber;
                    case 20002: return rcAutoverifyNoFreeCode;
                    case 20003: return rcAutoverifyVelocityLockAlreadySet;
                    case 20004: return rcAutoverifyNoCallStartFound;
                    case 20005: return rcAutoverifyMultipleCallEnds;
                    case 20006: return rcAutoverifyUserServerError;
                    case 20007: return rcAutoverifyMultipleCallStarts;
                    case 20008: return rcAutoverifyCallWithoutAppStart;

                    case 20009: return rcAutoverifyStarted;
                    case 20010: return rcAutoverifyCallStarted;
                    case 20011: return rcAutoverifyCancelled;

                    case 100000: return rcValidateInvalidCode;
                    case 100001: return rcValidateCodeNotFound;
                }
                return rcUnknown;
            }

            ResultCode(int id) { this.id = id; }

            public int getId() {
                return id;
            }
        }

        public ResultCode getResultCode();
    }

    public interface VerificationRequestListener {
        /**
         * Called with the request that has ended, so one listener can handle several requests by
         * looking at the object it receives.
         */
        void OnFinished(VerificationRequest request);
    }

    /**
     * The ids 0 to 4 follow declaration order and mark the steps of a verification in sequence.
     */
    public enum PhoneVerificationState
    {
        Unspecified(0),                                  // nothing
        VerificationRequested(1),                  // selected number + verification
        PromptingForCode(2),                             // providing validation code
        VerifyingCode(3),                                // checking the code
        Finished(4);

        private final int id;
        PhoneVerificationState(int id) { this.id = id; }
        public int getId() { return id; }
        /**
         * Any id outside 0 to 4 falls back to Unspecified, so a bad value reads as "nothing in
         * progress" rather than raising an error.
         */
        public static PhoneVerificationState parse(int id) {
            switch (id) {
                case 0:
                    return Unspecified;
                case 1:
                    return VerificationRequested;
                case 2:
                    return PromptingForCode;
                case 3:
                    return VerifyingCode;
                case 4:
                    return Finished;
            }
            return Unspecified;
        }
    }

    /**
     * The callback for GetMobileTopUpUrl. Either the success method receives the URL text, or the
     * failure method is called with no details.
     */
    public interface IGetUrl
    {
    void IGetUrlSuccess(String result);
    void IGetUrlFailed();
    }
    /**
     * A read-only view of one phone verification: its type as a raw int, the current step, how
     * many wrong codes were entered, the phone involved, and the code last entered.
     */
    public interface PhoneVerification  {
	
	public int GetVerificationType();

	public PhoneVerificationState GetState();

	public int GetTotalInvalidCodesProvided();

	public UserAccount.PhoneInfo GetPhoneInfo();

	public String GetProvidedCode();
    }

}
