package solredor.MobileVoip.controls;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;
import GarleLin.VCCBException;
import GarleLin.WakeUp.IWakeUp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import solredor.MobileVoip.NonWidgets.webrequest.CWebRequest;
import solredor.MobileVoip.NonWidgets.webrequest.IWebRequest;
import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;
import solredor.MobileVoip.tasks.FingerprintTask;
import solredor.MobileVoip.tasks.PushMessagesTask;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.LoginDetailFragment;
import solredor.MobileVoip.ui.fragments.main.DialerFragment;
import solredor.MobileVoip.ui.fragments.settings.RegistrationFragment;
import solredor.MobileVoip.ui.fragments.wizard.verification.AutoVerifyCallerIdFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.EConnectionType;
import shared.MobileVoip.EventDbs;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.VCCBError;

// This Control implements the state machine in charge of logging in and out, and the ability to send user feedback.
// Events flow in with method calls, UI updates flow out as broadcasts.
/**
 * Bridges the UI to the UserAccount singleton. At most one verification request and one validate
 * request are tracked at a time. Asynchronous results are matched to them by the system reference
 * that UserAccount returned when the request started.
 *
 * Connects UserAccount callbacks to the app. It keeps the banner state. It starts verification
 * requests with one shared listener, and that listener turns every finished request into a
 * broadcast and, for failures, a dialog.
 *
 * Tracks the current account state for permission checks and owns the in-app credit purchase
 * request.
 */
public class AppUserControl implements UserControl, IAsyncContacts, IWebRequest, CallLogResolver.CallLogReceiver
{
    /**
     * Validation request that goes through the shared UserAccount and reports back through the
     * listener given to AppVerificationRequest.
     */
    private class ValidateRequest extends AppVerificationRequest
    {
        public ValidateRequest(VerificationRequestListener listener)
        {
            super(listener);
        }

        public void Start(String phoneNumber, String verificationCode)
        {
            this.finished = false;
            this.phoneNumber = phoneNumber;

            // Single-element array used as an out-parameter that receives the request reference.
            int[] iSystemReference = new int[1];
            int iResult = UserAccount.getInstance().startValidateVerificationRequest(iSystemReference, phoneNumber, verificationCode);

            // 0 means the request was started and its reference is kept for cancel(); any other
            // result finishes at once with rcSystemError, so the listener always hears back.
            if (iResult == 0)
                this.requestReference = iSystemReference[0];
            else
                finish(false, false, phoneNumber, VerificationRequest.ResultCode.rcSystemError);
        }

        @Override
        public VerificationRequest.Type getType()
        {
            return VerificationRequest.Type.Validate;
        }

        @Override
        public void cancel()
        {
            // The native request is cancelled only when one was started; finish runs either way so
            // the listener is still notified.
            if (requestReference != null)
                UserAccount.getInstance().cancelValidateVerificationRequest(requestReference);

            finish(false, false);
        }
    }

    private class CheckBillingResult
    {
        boolean supported = false;
    }

   /**
    * Events of the account creation flow.
    */
    enum ECreationEvent
    {
        disconnected,
        create_requested,
        create_failed,
        ask_validation,
        validation_requested,
        validation_ok,
        validation_wrong,
        validation_cancelled,
        request_new_validate_code,
        request_new_validate_code_result
    }

    /**
     * Runs on its own thread from IUserAccountGetPushToken; it only traces the wake-up id.
     */
    class AsyncSetPushToken implements Runnable
    {
        IWakeUp.WakeUpIdentifier wakeUpId;

        public AsyncSetPushToken(IWakeUp.WakeUpIdentifier aWakeUpId)
        {
            wakeUpId = aWakeUpId;
        }

        @Override
        public void run()
        {
            if (wakeUpId != null)
                Debug.Trace(this, "wakeUpId=%s", wakeUpId);
        }
    }

    private BuyCredit currentBuyCreditState;
    private IConfigurationStorage.ApplicationType mApplicationType;
    private CommunicationControl mCommunicationControl;
    private ConfigurationControl mConfigurationControl;
    private ConnectivityControl mConnectivityControl;
    private ContactsControl mContactsControl;
    private PhoneDataControl mPhoneDataControl;
    private PushControl mPushControl;
    private int validationType;

	/**
	 * Starts as Unknown, which getAuthorizedSessionPermission resolves by whether credentials are
	 * stored.
	 */
    private IUserAccount.UserState m_eCurrentUserState = IUserAccount.UserState.Unknown;
    private IUserAccount.UserState m_ePreviousUserState = IUserAccount.UserState.Unknown;

    private boolean mContactListWasRequested = false;
    /**
     * Holds the reference of the one pending website request, or null when there is none.
     */
    private int[] refGetAutoLoginUrl = null;

    private ArrayList<CProvider> mProviderList = new ArrayList<>();
    private EProviderListState mProviderListState = UserControl.EProviderListState.Idle;
    private int[] mGetProviderListStateReference = new int[1];

    private long checkCounter = 0L;
    private boolean newValidateCodeRequestResult = false;
    private boolean mCreatingNewUserAccount = false;
    private boolean mCreateNewUserSuccess = false;

    private ValidateRequest lastValidateRequest = null;
    /**
     * Every Failed callback below sets this back to null, so GetLastVerificationRequest can return
     * null.
     */
    private AppVerificationRequest lastVerificationRequest = null;

    private final CheckBillingResult checkBillingResult = new CheckBillingResult();

    private String[] lastReceivedSIPProviders = null;
    private Integer currentSIPProivderReference = null;

    /**
     * The dummy banner never receives any of the banner callbacks, so it stays at Type.None.
     * getCurrentBanner therefore never returns null.
     */
    private AppBanner appBanner = new AppBanner();
    private AppBanner appBannerDummyHidden = new AppBanner();

    private boolean mBuyCreditStartedByUser = false;
    private IUserAccount.ConnectionType mProtocolConnectionType = IUserAccount.ConnectionType.TCP;
    /**
     * Each map holds callbacks keyed by the reference that the account layer returned, until the
     * result arrives or the request is cancelled.
     */
    private final HashMap<Integer, IGetUrl> getMobileTopUpUrlReferences = new HashMap<>();
    private final HashMap<Integer, IGetUrl> getProfileUrlReferences = new HashMap<>();

    private ECreationState mCreationState = ECreationState.Idle;

    /**
     * Returns false on every path. Buying credit needs both the PermissionControl check and the
     * user permission.
     */
    public UserBalance mUserBalance = new UserBalance(new UserBalance.OnClickHandler() {
        @Override
        public boolean onClicked()
        {
            if (mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.buy_credit) && IsUserPermittedTo(EPermission.BuyCredit))
            {
                // The analytics event is sent only when the application instance exists; the
                // credit purchase still starts without it.
                if (MobileVoipApplication.instance != null)
                {
                    MobileVoipApplication.instance.getDefaultTracker().sendEvent(mContext.getResources().getString(R.string.AnalyticsCategories_UserControl), mContext.getResources().getString(R.string.AnalyticsEventAction_BuyCredit),
                        mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                }

                // StartBuyCredit runs while the global CLock is held.
                CLock.getInstance().myLock();
                StartBuyCredit();
                CLock.getInstance().myUnlock();
            }
            return false;
        }
    });

    /**
     * Starts at -1 so that the first id given out is 0.
     */
    private int mCurrentAlertDialogId = -1;
    private Alert mCurrentAlert = null;

    /**
     * All Start* and Get* request methods share this one listener, so every finished request goes
     * through sendVerificationResult.
     *
     * Listener for validation requests started from a parsed SMS; it forwards every finished
     * request unchanged.
     */
    VerificationRequestListener verificationRequestListenerBroadcaster = new VerificationRequestListener() {
        @Override
        public void OnFinished(VerificationRequest request)
        {
            sendVerificationResult(request);
        }
    };

    private Context mContext;
    private MobileApplication mApplication;
    private int mWxxProductNumber;
    private final AppUserStateMachine appUserStateMachine;
    private SubmitFeedback mSubmitFeedback;
    private SipLoginStateMachine mSipLoginStateMachine;

    /**
     * Leaves the dependent controls unset; SetDependencies must run before any method that uses
     * them.
     */
    public AppUserControl(MobileApplication application, int wxxProductNumber)
    {
        this.mContext = application;
        this.mApplication = application;
        this.mWxxProductNumber = wxxProductNumber;
        appUserStateMachine = new AppUserStateMachine(application);
        this.mSubmitFeedback = new SubmitFeedback();
        this.mSipLoginStateMachine = new SipLoginStateMachine(mContext, this);
    }

    public void SetDependencies(CommunicationControl aCommunicationControl, ConfigurationControl aConfigurationControl, ConnectivityControl aConnectivityControl, PushControl aPushControl, ContactsControl aContactsControl, PhoneDataControl aPhoneDataControl)
    {
        mCommunicationControl = aCommunicationControl;
        mConfigurationControl = aConfigurationControl;
        mConnectivityControl = aConnectivityControl;
        mPushControl = aPushControl;
        mContactsControl = aContactsControl;
        mPhoneDataControl = aPhoneDataControl;

        // mApplicationType is set only here, and composeStandardUrl switches on it, so calling
        // that before SetDependencies throws on the null enum.
        IConfigurationStorage.CApplicationInfo info = new IConfigurationStorage.CApplicationInfo();
        aConfigurationControl.IConfigurationStorageGetApplicationInfo(info);
        mApplicationType = info.eApplicationType;
    }

    /**
     * Application types not listed keep the default URL. MobileVoip and MobiCalls add the product
     * number when UserAccount has one, for example 12 gives "...myaccount.php?product=12". Without
     * it they fall back to a fixed page.
     */
    private String composeStandardUrl(){
        String standardUrl = "http://www.vendor.example/";
        IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
        switch (mApplicationType) {
            case Scydo:
            case ScydoTest:
                standardUrl = "http://www.app-two.example/";
                break;
            case SipGo:
                standardUrl = "http://www.app-three.example/";
                break;
            case YourDialer:
                standardUrl = "http://www.app-four.example/";
                break;
            case SoftDialer:
                standardUrl = "http://www.app-five.example/";
                break;
            case MobileVoip:
                if (UserAccount.getInstance().GetWxxProductNr(wxxProduct))
                    standardUrl = String.format(Locale.US, "https://www.app-one.example/mobile/myaccount.php?product=%d", wxxProduct.wxxProductNr);
                else
                    standardUrl = "http://www.app-one.example/mobile/";
                break;
            case MobiCalls:
                if (UserAccount.getInstance().GetWxxProductNr(wxxProduct))
                    standardUrl = String.format(Locale.US, "https://www.app-six.example/mobile/myaccount.php?product=%d", wxxProduct.wxxProductNr);
                else
                    standardUrl = "http://www.app-six.example/";
                break;
            default:
                break;
        }
        return standardUrl;
    }

    @Override
    public int CheckVerificationCode(String sVerificationCode)
    {
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "CheckVerificationCode");
        // The creation event fires before the native call and outside the lock; only the
        // UserAccount call is locked.
        onCreationEvent(ECreationEvent.validation_requested);
        CLock.getInstance().myLock();
        int nResult = UserAccount.getInstance().CheckVerificationCode(sVerificationCode);
        CLock.getInstance().myUnlock();
        return nResult;
    }

    @Override
    public int RequestNewVerificationCode()
    {
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "RequestNewVerificationCode");
        onCreationEvent(ECreationEvent.request_new_validate_code);
        CLock.getInstance().myLock();
        int nResult = UserAccount.getInstance().RequestNewVerificationCode();
        CLock.getInstance().myUnlock();
        return nResult;
    }

    @Override
    public void IUserAccountCreateAccountResult(IUserAccount.ConnectionType ConnectionType, boolean bSuccess, int iError, int iErrorCode)
    {
        Debug.Trace(this, "IUserAccountCreateAccountResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", ConnectionType.toString(), (bSuccess ? "true" : "false"), iError, iErrorCode);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountCreateAccountResult");

        // On success no creation event is raised here, only the registration state is set.
        if (bSuccess)
            setRegistrationSuccess();
        else
        {
            setRegistrationFailure(iError);
            onCreationEvent(ECreationEvent.create_failed);
        }
    }

    @Override
    public void IUserAccountRegistrationFailed(int iError, int iErrorCode)
    {
        Debug.Trace(this, "IUserAccountRegistrationFailed - iError=%d iErrorCode=%d", iError, iErrorCode);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountRegistrationFailed");

        onCreationEvent(ECreationEvent.create_failed);
        setRegistrationFailure(iError);
    }

    @Override
    public void IUserAccountValidateVerificationCodeResult(IUserAccount.ConnectionType ConnectionType, boolean bSuccess, int iError, int iErrorCode)
    {
        Debug.Trace(this, "IUserAccountValidateVerificationCodeResult - ConnectionType=%s bSuccess=%s iError=%d iErrorCode=%d", ConnectionType.toString(), (bSuccess ? "true" : "false"), iError, iErrorCode);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountValidateVerificationCodeResult");

        if (bSuccess)
            onCreationEvent(ECreationEvent.validation_ok);
        else
            onCreationEvent(ECreationEvent.validation_wrong);
    }

    @Override
    public void IUserAccountNewVerificationCodeResult(int iError, int iErrorCode, int iVerificationType)
    {
        Debug.Trace(this, "IUserAccountNewVerificationCodeResult - iError=%d iErrorCode=%d iVerificationType=%d", iError, iErrorCode, iVerificationType);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountNewVerificationCodeResult");
        // Stored before the event so handlers of request_new_validate_code_result read the new
        // type.
        validationType = iVerificationType;
        // Only error 0 counts as success; the error code itself is not kept.
        newValidateCodeRequestResult = iError == 0;
        onCreationEvent(ECreationEvent.request_new_validate_code_result);
    }

    @Override
    public void IUserAccountCallRegistrationUrl(String sUrl)
    {
        Debug.Trace(this, "IUserAccountCallRegistrationUrl - sUrl=%s", sUrl);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountCallRegistrationUrl");
        // Client reference 0. The reply arrives in IWebRequestResult.
        CWebRequest.Instance().Get(0, sUrl, this);
    }

    @Override
    public void IWebRequestResult(int iClientReference, int iHttpErrorCode, byte[] abData, int iDataSize, String baseUrl) {
        // The client reference and base URL are ignored; status, body and size go to UserAccount
        // unchanged.
        UserAccount.getInstance().RegistrationResult(iHttpErrorCode, abData, iDataSize);
    }

    @Override
    public void IValidateVerificationCode(int type)
    {
        Debug.Trace(this, "IValidateVerificationCode");
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IValidateVerificationCode");
        validationType = type;
        onCreationEvent(ECreationEvent.ask_validation);
    }

    @Override
    public int IUserAccountGetWxxProductNumber() {
        return UserAccount.getInstance().GetWxxProductNumber();
    }

    @Override
    public String IUserAccountGetDeviceIdentifier() {
        // Falls back to the empty string when configuration storage has no unique number.
        String sDeviceIdentifier = "";
        IConfigurationStorage.CUniqueNr cUniqueNr = new IConfigurationStorage.CUniqueNr();
        if (mConfigurationControl.IConfigurationStorageGetUniqueNr(cUniqueNr))
            sDeviceIdentifier = cUniqueNr.sNumber;
        return sDeviceIdentifier;
    }

    @Override
    public void CallLogResolved(CallLogResolver.AsyncResolveRequest requestReference, CallLogResolver.Call[] Calls) {
        // Only logs. Calls[0] is taken as the last call, and an empty result logs nothing.
        if(Calls.length > 0){
            Log.d("AppUserControl", "[CallLogResolved] Total calls found: " + Calls.length +", last call: " + Calls[0].Name + ", number: " + Calls[0].PhoneNumber +
            ", time: " + Calls[0].Date.getTime());
        }
    }

    @Override
    public void Deleted(CallLogResolver.AsyncDeleteRequest requestReference, int Deleted) {

    }

    @Override
    public boolean SetChangedUserAccount(String sUsername, String sPassword, String SIPProviderName, String SIPProxyHost, int SIPProxyPort, String SIPRegistrarHost, int SIPRegistrarPort)
    {
        EventDbs.instance.Add(EventDbs.EventType.User, "New account: " + sUsername);
        Debug.Trace(this, "SetChangedUserAccount - sUsername=%s, SIPProvider=%s", sUsername, SIPProviderName);
        CLock.getInstance().myLock();

        // Null SIP provider and host values go to the native layer as empty strings; username,
        // password and ports go as given.
        int nResult = UserAccount.getInstance().SetSIPUserAccount(sUsername, sPassword,
                                                                  SIPProviderName == null ? "" : SIPProviderName,
                                                                  SIPProxyHost == null ? "" : SIPProxyHost,
                                                                  SIPProxyPort,
                                                                  SIPRegistrarHost == null ? "" : SIPRegistrarHost,
                                                                  SIPRegistrarPort);

        CLock.getInstance().myUnlock();

        // The login state machine is told only when the native layer accepted the account.
        if (nResult == 0)
        {
            appUserStateMachine.onLogInRequested();
            return true;
        }
        else
            return false;
    }

    @Override
    public void IUserAccountGetPushToken()
    {
        Debug.Trace(this, "IUserAccountGetPushToken");

        // Nothing is sent while PushControl is not yet set through SetDependencies.
        if (mPushControl == null)
            return;

        IWakeUp.WakeUpIdentifier wakeUpId = new IWakeUp.WakeUpIdentifier();
        if (mPushControl.IWakeUpGetWakeUpId(wakeUpId))
        {
            // The wake-up id is handed off on a new thread so this callback returns at once.
            Runnable aRunnable = new AsyncSetPushToken(wakeUpId);
            Thread aThread = new Thread(aRunnable);
            aThread.start();
        }
    }

    @Override
    public int IUserAccountGetConnectionType()
    {
        Debug.Trace(this, "IUserAccountGetConnectionType");

        return mConnectivityControl.GetInternetConnectionType().toInt();
    }

    @Override
    public String IUserAccountGetNativeCellularNetworkType()
    {
        Debug.Trace(this, "IUserAccountGetNativeCellularNetworkType");

        return mConnectivityControl.GetNativeCellularNetworkType();
    }

    @Override
    public void IUserAccountGetContactList()
    {
        Debug.Trace(this, "IUserAccountGetContactList");
        // Set before the query, so the flag is true even when no list can be sent now.
        mContactListWasRequested = true;
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountGetContactList");

        CAsyncContactsQueryResult cACQR;
        // A null query result means no contacts are passed on from here.
        if ((cACQR = CAsyncContacts.Instance().ContactsQuery(this, mContext)) != null)
        {
            ArrayList<String> asContactNameArray = new ArrayList<String>();
            ArrayList<String> asPhoneNumberArray = new ArrayList<String>();

            int iCnt = cACQR.getContactData(asContactNameArray, asPhoneNumberArray);

            // toArray fills these arrays when they are large enough and returns a new one
            // otherwise; iCnt is passed on as the count.
            String[] asCNA = new String[iCnt];
            asCNA = asContactNameArray.toArray(asCNA);

            String[] asPNA = new String[iCnt];
            asPNA = asPhoneNumberArray.toArray(asPNA);

            UserAccount.getInstance().SetContactList(asCNA, asPNA, iCnt);
            EventDbs.instance.Add(EventDbs.EventType.VCCB, "SetContactList (Sync)");
        }
    }

    @Override
    public void IUserAccountUserLogonResult(IUserAccount.ConnectionType connectionType, IUserAccount.UserState state, int iError, String sError)
    {
        Debug.Trace(this, "IUserAccountUserLogonResult - connectionType=%s, state=%s (current=%s) iError=%d sError=%s", connectionType.toString(), state.toString(), m_eCurrentUserState.toString(), iError, sError);
        EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format(Locale.US, "IUserAccountUserLogonResult for %s", connectionType.toString()));
        // Recorded before the duplicate check, so the connection type is updated even when the
        // state is unchanged.
        mProtocolConnectionType = connectionType;

        // A repeated state is dropped, so the tasks below start once per state change.
        if (m_eCurrentUserState == state)
        {
            Log.d("UserControl", "[AppUserControl::IUserAccountUserLogonResult] - State is already set, state: " + state + ", connectionType: " + connectionType + ", nothing to do -> return!!");
            return;
        }

        // 3007: proxy details rejected
        if (iError == VCCBError.connectionsNoProxyAddress.getId())
            PopupToast("Invalid proxy details", Toast.LENGTH_LONG, Gravity.CENTER);

        // Header and user text both come from the same parsed error.
        String sErrorHeader = VCCBError.getHeader(VCCBError.parse(iError), mContext);
        String sErrorString = VCCBError.getUserString(VCCBError.parse(iError), mContext);
        SetCurrentUserState(state, iError, sErrorString, sErrorHeader);

        // Only SipGo drives the SIP login state machine.
        if (mApplicationType == IConfigurationStorage.ApplicationType.SipGo)
            mSipLoginStateMachine.vccbUserStateChanged();

        Log.d("DF", String.format(Locale.US, "LogonResult = %s", state.toString()));

        if (state == IUserAccount.UserState.Connected)
        {
            try
            {
                // Push messages are not fetched while a call is active; a failure to start the
                // task is logged and not passed on.
                if (!BaseActivity.isCallActive())
                    new PushMessagesTask(mApplication).execute(new Void[0]);
                else
                    Log.d("APPUSERCONTROL", "CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
            }
            catch (Exception ex)
            {
                Log.e("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] PushMessages Task error: " + ex.getMessage());
            }
        }

        if (state == IUserAccount.UserState.LoggedOn)
        {
            // Work below runs only on the transition to LoggedOn.
            GetAllowedAnonymousCallerIdRequest();

            Log.d("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Starting Fingerprint Task");
            try
            {
                new FingerprintTask(mApplication).execute(new Void[0]);
            }
            catch (Exception ex)
            {
                Log.e("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Fingerprint Task error: " + ex.getMessage());
            }

            Log.d("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] (LoggedOn) Check for postponed DynamicTest Run.");
            // Unlike the Connected branch, this fetch runs without the active-call check.
            new PushMessagesTask(MobileApplication.instance).execute(new Void[0]);

            // a test run requested while the app was inactive is started now
            String externalReference = mConfigurationControl.GetGeneralSetting("PostponedDycoloTest", "");
            if (!externalReference.isEmpty())
            {
                Log.d("MobileVoip", "[AppUserControl::IUserAccountUserLogonResult] Starting DynamicTest Run -> Reason: Postponed, app was not active. Original request: " + externalReference);
                MobileVoipApplication.instance.StartDynamicTestRun("Postponed " + externalReference, null, false, null);
                // Cleared after the run starts, so a postponed test runs on a single LoggedOn
                // event.
                mConfigurationControl.SetGeneralSetting("PostponedDycoloTest", "");
            }
        }
    }

	@Override
	public void IUserAccountUserBalanceInformationString(float fSaldo, String sCurrency,
			String sUserBalanceInformationString) {
		Debug.Trace(this, "IUserAccountUserBalanceInformationString - sUserBalanceInformationString=%s",
				sUserBalanceInformationString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, sUserBalanceInformationString);

		// The second argument is true for balances below 2.01, so 2.00 gives true and 2.01 gives
		// false.
		setCurrentUserBalanceInformation(sUserBalanceInformationString, fSaldo < 2.01);
		// mLastSaldo is null after logoff or disconnect, so the first balance after logging on
		// never counts as an increase. Otherwise a rise of at least 0.01 (5.00 to 5.50) shows the
		// toast and logs a purchase; an equal or lower balance does not.
		if (mUserBalance.mLastSaldo != null && fSaldo - mUserBalance.mLastSaldo >= 0.01) {
			PopupToast(mContext.getResources().getString(R.string.AppUserControl_Credit_Increased), Toast.LENGTH_LONG,
					Gravity.CENTER);
			// A rise is logged as an app purchase only when mBuyCreditStartedByUser was set; any
			// other rise is logged as a web purchase.
			if (mBuyCreditStartedByUser) {
				if (MobileVoipApplication.instance != null) {
					MobileVoipApplication.instance.getDefaultTracker().sendEvent(
							mContext.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
							mContext.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp),
							mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
					String advertisingId = mApplication.getAdvertisingId();
					MobileVoipApplication.instance.getDefaultTracker().sendEvent(
							mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
							mContext.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkApp),
							advertisingId);
				}
			} else {
				if (MobileVoipApplication.instance != null) {
					MobileVoipApplication.instance.getDefaultTracker().sendEvent(
							mContext.getResources().getString(R.string.AnalyticsCategories_BuyCredit),
							mContext.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb),
							mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1);
					String advertisingId = mApplication.getAdvertisingId();
					MobileVoipApplication.instance.getDefaultTracker().sendEvent(
							mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
							mContext.getResources().getString(R.string.AnalyticsEventAction_PurchaseOkWeb),
							advertisingId);
				}
			}
		}
		mUserBalance.mLastSaldo = fSaldo;
		// The flag is cleared on every balance update, whether or not credit rose, so it only
		// covers the next balance after it is set.
		mBuyCreditStartedByUser = false;
	}

    public IUserAccount.ConnectionType GetProtocolConnectionType() {
		return mProtocolConnectionType;
	}

    /**
     * Must run under CLock because the state and the reference array are shared with the result
     * callback. While Receiving, a repeat call sends nothing and returns 0. A nonzero result
     * leaves the state unchanged.
     */
    public int GetProviderList() {
		int result = 0;

		CLock.getInstance().myLock();
		switch (mProviderListState) {
		case Idle:
			result = UserAccount.getInstance().GetProviderList(mGetProviderListStateReference);
			if (result == 0)
				setProviderListState(EProviderListState.Receiving);
			break;
		case Receiving:
			break;
		case Received:
			result = UserAccount.getInstance().GetProviderList(mGetProviderListStateReference);
			if (result == 0)
				setProviderListState(EProviderListState.Receiving);
			break;
		}
		CLock.getInstance().myUnlock();

		return result;
	}

    public void CancelGetProviderList() {
		CLock.getInstance().myLock();
		switch (mProviderListState) {
		case Idle:
			break;
		case Receiving:
			// Uses the reference that the last GetProviderList call wrote into the array.
			UserAccount.getInstance().CancelGetProviderList(mGetProviderListStateReference[0]);
			setProviderListState(EProviderListState.Idle);
			break;
		case Received:
			break;
		}
		CLock.getInstance().myUnlock();
	}

    public void CreateMVUser(int iWxxProduct, int iProduct, int iBrand, String sUserName, String sPassword,
			int iCountry, String sEmail, String sPrefixedPhoneNumber) {

		onCreationEvent(ECreationEvent.create_requested);
		CLock.getInstance().myLock();

		UserAccount.getInstance().CreateMVUser(iWxxProduct, iProduct, iBrand, sUserName, sPassword, iCountry, sEmail,
				sPrefixedPhoneNumber);
		CLock.getInstance().myUnlock();
	}

    public void refreshAllProviders() {
		int result = GetProviderList();
		if (result != 0)
			CancelGetProviderList();
	}

    public ArrayList<CProvider> getAllProviders(boolean bReload) {
		// A reload sets the state directly, without the lock and without a broadcast, so the
		// request below always starts from Idle.
		if (bReload)
			mProviderListState = EProviderListState.Idle;
		switch (mProviderListState) {
		case Idle:
			int result = GetProviderList();
			if (result != 0)
				CancelGetProviderList();
			// Returns null while loading; callers fetch the list again after the Received
			// broadcast.
			return null;
		case Receiving:
			return null;
		case Received:
			return mProviderList;
		}
		// Reached only if the state is none of the three cases above.
		return null;
	}
	
	//@formatter:off
	public EProviderListState GetProviderListState() {
		return mProviderListState;
	}

	/**
	 * Needs MainActivity.mActivity to be set. The intent holds the value at call time, but the
	 * trace reads the field later on the UI thread, so it can show a newer state.
	 */
	private void setProviderListState(EProviderListState providerListState) {
		mProviderListState = providerListState;

		//inform gui
		final Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE");
		iIntent.putExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", providerListState.getId());

		MainActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Debug.Trace(this, "setProviderListState - to: %s", mProviderListState.toString());
				FragmentManager fm = MainActivity.mActivity.getSupportFragmentManager();
				RegistrationFragment fragment = (RegistrationFragment) fm.findFragmentByTag(RegistrationFragment.class.getName());
				if (fragment != null) {
					fragment.setProviderList(iIntent);
				}
			}
		});

	}

	/**
	 * Rebuilds the list under CLock. The arrays must hold at least iProviderListCount entries. The
	 * entry whose wxxProduct matches the favourite number is moved to the front after sorting; if
	 * several match, the last one wins.
	 */
	@Override
	public void IUserAccountProviderListResult(int iSystemReference, int iProviderListCount, int[] arrWxxProduct,
			int[] arrProduct, int[] arrBrand, String[] arrDescription) {
		Debug.Trace(this, "IUserAccountProviderListResult - iSystemReference=%d iProviderListCount=%d",
				iSystemReference, iProviderListCount);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IUserAccountProviderListResult");
		CLock.getInstance().myLock();
		mProviderList.clear();
		if (iProviderListCount > 0) {
			int wxxProductNr = GetFavoriteWxxProductNr();
			CProvider favorite = new CProvider();
			for (int iCnt = 0; iCnt < iProviderListCount; ++iCnt) {
				CProvider provider = new CProvider();
				provider.iWxxProduct = arrWxxProduct[iCnt];
				provider.iProduct = arrProduct[iCnt];
				provider.iBrand = arrBrand[iCnt];
				provider.sDescription = arrDescription[iCnt];
				mProviderList.add(provider);
				if (arrWxxProduct[iCnt] == wxxProductNr) favorite = provider;
			}
			Collections.sort(mProviderList);
			// favorite is moved to index 0 only when the list holds it; with no match the sorted
			// order is kept.
			if (mProviderList.remove(favorite))	mProviderList.add(0, favorite);
		} else {
			ShowAlertDialog(mContext.getResources().getString(R.string.AppUserControl_PermissionDialogTitle),
					mContext.getResources().getString(R.string.VCCBError_userAccountConnectionDown),
					new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null), null);
		}
		// The state becomes Received even for an empty list. getAllProviders then returns that
		// empty list and does not request the list again until a reload.
		setProviderListState(EProviderListState.Received);
		CLock.getInstance().myUnlock();
	}

	@Override
	public IUserAccount.UserState GetCurrentUserState() {
		return m_eCurrentUserState;
	}

	@Override
	public IUserAccount.UserState GetPreviousUserState() {
		return m_ePreviousUserState;
	}

	public void SetCurrentUserState(IUserAccount.UserState eCurrentUserState, int iError, String sErrorString, String sErrorHeader) {

		boolean bRunDynamicTest = false;
		Log.d("MobileVoip", "[AppUserControl::SetCurrentUserState] User is " + eCurrentUserState);
		EventDbs.instance.Add(EventDbs.EventType.User, "User state: " + eCurrentUserState.toString());

		// A repeat of the current state is ignored
		if (m_eCurrentUserState == eCurrentUserState) {
			Log.d("MobileVoip", "[AppUserControl::SetCurrentUserState] UserState is already set to: " + eCurrentUserState);
			m_ePreviousUserState = m_eCurrentUserState;
			return;
		}

		switch (eCurrentUserState) {
		case LoggedOnFailed:
			// no dynamic test for the error codes (133) and (113)
			if (sErrorHeader != null && !sErrorHeader.contains("(133)") && !sErrorHeader.contains("(113)")) {
				bRunDynamicTest = true;
			}
			break;
		case Disconnected:
			// A disconnect caused by losing the connection while the device has no internet starts
			// no test. Any other disconnect does.
			if (mConnectivityControl.GetInternetConnectionType() == EConnectionType.connectionTypeNoInternet && iError == VCCBError.connectionLostError.getId()) {
				bRunDynamicTest = false;
			} else {
				bRunDynamicTest = true;
			}
			break;
		case NoInternet:
			if (mConnectivityControl.GetInternetConnectionType() == EConnectionType.connectionTypeNoInternet) {
				bRunDynamicTest = false;
			} else {
				bRunDynamicTest = true;
			}
			break;
		default:
			Log.d("MobileVoip", "Should we start dynamic test? -> eCurrentUserState: " + eCurrentUserState);
			bRunDynamicTest = false;
			break;
		}


		if (bRunDynamicTest) 
			MobileVoipApplication.instance.StartDynamicTestRun("Connection Lost (" + eCurrentUserState + ")", null, false, null);

		if (eCurrentUserState == IUserAccount.UserState.LoggedOnFailed || 
						eCurrentUserState == IUserAccount.UserState.Disconnected || 
						eCurrentUserState == IUserAccount.UserState.NoInternet)
			EventDbs.instance.Add(EventDbs.EventType.User, "Error: " + sErrorHeader + " - " + sErrorString);

		sendUserStateToAnalytics(eCurrentUserState);

		// The state machine and the creation event run before the fields change, so
		// GetCurrentUserState still returns the old state during these calls.
		appUserStateMachine.onUserStateChanged(eCurrentUserState);

		if (eCurrentUserState == IUserAccount.UserState.Disconnected) {
			onCreationEvent(ECreationEvent.disconnected);
		}

		if (eCurrentUserState == IUserAccount.UserState.NoInternet) {
			// At most three connectivity checks are made until a LoggedOn state sets checkCounter
			// back to 0.
			if (checkCounter < 3) {
				mConnectivityControl.CheckConnectivity();
				checkCounter++;
			}
		}

		String sUserName = GetCurrentUserName();
		if (sUserName != null && eCurrentUserState == IUserAccount.UserState.LoggedOn) {
			CrashlyticsWrapper.setUserName(sUserName);
			if (BaseActivity.currentActivity != null) {
				BaseActivity.currentActivity.hideLastAlertDialog();
			}
		}


		// Previous must take the old value before current is overwritten; the broadcasts below
		// read both fields.
		m_ePreviousUserState = m_eCurrentUserState;
		m_eCurrentUserState = eCurrentUserState;
		Log.d("MobileVoip", "[AppUserControl::SetCurrentUserState] >>>>>>>>>>>>>>>>>>>> Current User state: " + m_eCurrentUserState + " , previous: " + m_ePreviousUserState + " <<<<<<<<<<<<");
		if (!MobileVoipApplication.instance.isShutdown()) {
			Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
			iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
			iIntent.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", m_ePreviousUserState.getId());
			iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", sErrorString);
			iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", sErrorHeader);
			mContext.sendBroadcast(iIntent);

			if (m_eCurrentUserState != m_ePreviousUserState) {
				Intent iIntentStateChanged = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED");
				iIntentStateChanged.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", eCurrentUserState.getId());
				iIntentStateChanged.putExtra("solredor.MobileVoip.Value.PREVIOUS_USER_STATE", m_ePreviousUserState.getId());
				mContext.sendBroadcast(iIntentStateChanged);
			}
			else {
				Log.d("MobileVoip", "[AppUserControl::SetCurrentUserState] >>> BROADCASTID_CURRENT_USER_STATE_CHANGED -> SKIPPED State is not changed (" + eCurrentUserState + ") !!<<<");
			}

			if (eCurrentUserState == IUserAccount.UserState.LoggedOn) {
				checkCounter = 0;
				Log.d("mv", "User was logged on");
				mCommunicationControl.SetCallBlock(false);
			} else if (eCurrentUserState == IUserAccount.UserState.LoggedOff || eCurrentUserState == IUserAccount.UserState.Disconnected) {
				// Clearing the last balance keeps the first balance after reconnecting from
				// showing as a credit increase.
				mUserBalance.mLastSaldo = null;
				mCommunicationControl.SetCallBlock(true);
				mCommunicationControl.ResetCallStates();

				setCurrentUserBalanceInformation("", false);
				mContactsControl.ClearVoipClientContacts();
			}

			// The call type adapter is refreshed only when entering or leaving LoggedOn, or when
			// the previous state is Unknown.
			if (m_ePreviousUserState == IUserAccount.UserState.LoggedOn || m_eCurrentUserState == IUserAccount.UserState.LoggedOn
					|| m_ePreviousUserState == IUserAccount.UserState.Unknown)
				DialerFragment.setCallTypeAdapter(MainActivity.mActivity ,m_eCurrentUserState, m_ePreviousUserState);
		}
	}

	/**
	 * Sends nothing when the application instance is null. LoggedOn and LoggedOnFailed also send a
	 * separate login event.
	 */
	private void sendUserStateToAnalytics(IUserAccount.UserState eCurrentUserState) {
		String userState;
		if (MobileVoipApplication.instance != null) {
			switch (eCurrentUserState) {
			case Disconnected:
				userState = mContext.getResources().getString(R.string.AnalyticsEventAction_UserStateDisconnected);
				break;
			case LoggedOnFailed:
				userState = mContext.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOnFailed);
				MobileVoipApplication.instance.getDefaultTracker().sendEvent(
						mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn),
						userState
				);
				break;
			case LoggedOff:
				userState = mContext.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff);
				break;
			case LoggedOn:
				userState = mContext.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn);
				MobileVoipApplication.instance.getDefaultTracker().sendEvent(
						mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_LogIn),
						userState
				);
				break;
			case NoInternet:
				userState = mContext.getResources().getString(R.string.AnalyticsEventAction_UserStateNoInternet);
				break;
			default:
				userState = mContext.getResources().getString(R.string.AnalyticsEventAction_UserStateDefault) + eCurrentUserState;
				break;
			}

			MobileVoipApplication.instance.getDefaultTracker().sendEvent(
					mContext.getResources().getString(R.string.AnalyticsCategories_UserControl),
					userState,
					mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), (long) 1
			);
		}
	}

	@Override
	public IUserAccount.UserAccountInfo GetCurrentAccountInfo() {
		Log.d("UserControl", "[AppUserControl::GetCurrentAccountInfo]");
		IUserAccount.UserAccountInfo uai = new IUserAccount.UserAccountInfo();
		// Any nonzero status returns null instead of a partly filled info object.
		if (UserAccount.getInstance().GetSIPUserAccount(uai) == 0)
			return uai;
		else
			return null;
	}

	public String GetCurrentUserName() {
		Log.d("UserControl", "[AppUserControl::GetUserName]");
		return UserAccount.getInstance().GetCurrentUserName();
	}
	
	private void setCurrentAccountInfo(IUserAccount.UserAccountInfo eCurrentAccountInfo) {
	}
	//@formatter:on

	//@formatter:off
	@Override
	public ECreationState GetCreationState() {
		return mCreationState;
	}

	/**
	 * The broadcast carries both the old and the new state. The validation type is added only when
	 * entering Asking_Validate_Code. The new-code result is added only when moving from
	 * Wait_Request_New_Validate_Code_Result to Asking_Validate_Code.
	 */
	private void setCreationState(ECreationState creationState) {
		EventDbs.instance.Add(EventDbs.EventType.Creation, "Creation is " + creationState.toString());
		ECreationState oldState = mCreationState;
		mCreationState = creationState;

		Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CREATION");
		iIntent.putExtra("solredor.MobileVoip.Value.CREATION_TO_STATE", creationState.getId());
		iIntent.putExtra("solredor.MobileVoip.Value.CREATION_FROM_STATE", oldState.getId());
		if (creationState == ECreationState.Asking_Validate_Code)
			iIntent.putExtra("solredor.MobileVoip.Value.VALIDATION_TYPE", validationType);

		if (oldState == ECreationState.Wait_Request_New_Validate_Code_Result && creationState == ECreationState.Asking_Validate_Code)
			iIntent.putExtra("solredor.MobileVoip.Value.VALUE_NEW_VALIDATE_CODE_REQUEST_RESULT", newValidateCodeRequestResult);

		Debug.Trace(this, "setCreationState - from: %s to: %s", oldState, creationState);
		mContext.sendBroadcast(iIntent);
	}

    /**
     * Synchronized so that events from different threads move the creation state one at a time. An
     * event not listed for the current state is ignored. A disconnect resets Creating,
     * Asking_Validate_Code and Validating to Idle, but not Wait_Request_New_Validate_Code_Result
     * or Created.
     */
    private synchronized void onCreationEvent(ECreationEvent creationEvent) {
		Debug.Trace(this, "onCreationEvent - creationEvent=%s, mCreationState=%s", creationEvent, mCreationState);
		switch (mCreationState) {
		case Idle:
			switch (creationEvent) {
			case create_requested:
				mCreatingNewUserAccount = true;
				setCreationState(ECreationState.Creating);
				break;
			default:
				break;
			}
			break;
		case Creating:
			switch (creationEvent) {
			case create_failed:
			case disconnected:
				setCreationState(ECreationState.Idle);
				break;
			case ask_validation:
				setCreationState(ECreationState.Asking_Validate_Code);
				break;
			default:
				break;
			}
			break;
		case Asking_Validate_Code:
			switch (creationEvent) {
			case create_failed:
			case disconnected:
			case validation_cancelled:
				setCreationState(ECreationState.Idle);
				break;
			case validation_requested:
				setCreationState(ECreationState.Validating);
				break;
			case request_new_validate_code:
				setCreationState(ECreationState.Wait_Request_New_Validate_Code_Result);
				break;
			default:
				break;
			}
			break;
		case Validating:
			switch (creationEvent) {
			case disconnected:
				setCreationState(ECreationState.Idle);
				break;
			case validation_ok:
				setCreationState(ECreationState.Created);
				break;
			case validation_wrong:
				setCreationState(ECreationState.Asking_Validate_Code);
				break;
			default:
				break;
			}
			break;
		case Wait_Request_New_Validate_Code_Result:
			switch (creationEvent) {
			case request_new_validate_code_result:
				setCreationState(ECreationState.Asking_Validate_Code);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void ValidationCancelled() {
		onCreationEvent(ECreationEvent.validation_cancelled);
	}
	
    @Override
	public IUserAccount.RegistrationResult GetRegistrationState() {
		IUserAccount.RegistrationResult result = new IUserAccount.RegistrationResult();
		// Locks the same monitor as onCreationEvent so that both flags are read as one pair.
		synchronized (AppUserControl.this) {
			result.mCreating = mCreatingNewUserAccount;
			result.mSuccess = mCreateNewUserSuccess;
		}
		return result;
	}

	private void setRegistrationSuccess() {
		setRegistrationState(false, true, 0);
	}
	
	private void setRegistrationFailure(int error) {
		setRegistrationState(false, false, error);
	}
	
	//@formatter:on


    /**
     * The two flags are written under the object lock. The broadcast then reports them together
     * with the header and user text derived from errorCode.
     */
    private void setRegistrationState(boolean creatingNewUserAccount, boolean successful, int errorCode) {
        synchronized (this) {
            mCreatingNewUserAccount = creatingNewUserAccount;
            mCreateNewUserSuccess = successful;
        }

        String sErrorHeader;
        String sError;
        sErrorHeader = VCCBError.getHeader(VCCBError.parse(errorCode), mContext);
        sError = VCCBError.getUserString(VCCBError.parse(errorCode), mContext);

        Intent iIntent = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", mCreateNewUserSuccess);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_STATE", mCreatingNewUserAccount);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", errorCode);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", sError);
        iIntent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", sErrorHeader);
        mContext.sendBroadcast(iIntent);
    }


    //
    // IASYNCCONTACTS
    //
    public void IAsyncContactsSucces(CAsyncContactsQueryResult cACQR) {
        // Contact results are passed to UserAccount only after a contact list was requested;
        // otherwise they are dropped.
        if (mContactListWasRequested) {
            ArrayList<String> asContactNameArray = new ArrayList<>();
            ArrayList<String> asPhoneNumberArray = new ArrayList<>();
            // getContactData fills the name and number lists in parallel and returns the count,
            // which sizes both arrays.
            int iCnt = cACQR.getContactData(asContactNameArray, asPhoneNumberArray);

            String[] asCNA = new String[iCnt];
            asCNA = asContactNameArray.toArray(asCNA);
            String[] asPNA = new String[iCnt];
            asPNA = asPhoneNumberArray.toArray(asPNA);

            UserAccount.getInstance().SetContactList(asCNA, asPNA, iCnt);
            EventDbs.instance.Add(EventDbs.EventType.VCCB, "SetContactList (Async)");
        }
    }

    @Override
    public UserControl.UserBalance GetUserBalance() {
        // The fields of this object are overwritten in place by setCurrentUserBalanceInformation.
        return mUserBalance;
    }

    /**
     * The same balance text goes out in three broadcasts (main, drawer and login), one for each
     * screen that shows it.
     */
    private void setCurrentUserBalanceInformation(String sUserBalanceInformation, boolean balanceTooLow) {
        mUserBalance.FormatedUserBalance = sUserBalanceInformation;
        mUserBalance.BalanceTooLow = balanceTooLow;

        Intent iIntentMain = new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN");
        iIntentMain.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", sUserBalanceInformation);
        iIntentMain.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        mContext.sendBroadcast(iIntentMain);

        Intent iIntentDrawer = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
        iIntentDrawer.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", sUserBalanceInformation);
        iIntentDrawer.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        mContext.sendBroadcast(iIntentDrawer);

        Intent iIntentLogin = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_LOGIN");
        iIntentLogin.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", sUserBalanceInformation);
        iIntentLogin.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        mContext.sendBroadcast(iIntentLogin);
    }

    @Override
    public void SetCurrentAccountInfo(IUserAccount.UserAccountInfo uai) {
        setCurrentAccountInfo(uai);
    }


    public void IUserAlertAlert(String sAlertMessage) {
        Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
    }

    /**
     * This only traces, and it uses the same trace label as IUserAlertAlert.
     */
    public void IUserAlertStatus(String sAlertMessage) {
        Debug.Trace(this, "IUserAlertAlert - %s", sAlertMessage);
    }

    public void PopupToast(String sTitle, String sText, final int iDuration, final int iGravity) {
        Log.v("CONTROL", "PopupToast - sTitle=\"" + sTitle + "\", sText=\"" + sText + "\", iDuration=\"" + Integer.toString(iDuration) + "\", iGravity=\"" + Integer.toString(iGravity) + "\"");

        final Intent iIntent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE", sTitle);
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);

        // If no activity is current, the previous one is used. If both are null, the toast is
        // dropped. It is also skipped when the activity is finishing by the time the UI thread
        // runs it.
        final BaseActivity activity = ((BaseActivity.currentActivity != null) ?
                BaseActivity.currentActivity : BaseActivity.previousActivity);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        activity.showToast(iIntent);
                    }
                }
            });
        }
    }

    public void PopupToast(String sText, final int iDuration, final int iGravity) {
        Log.v("CONTROL", "PopupToast - sText=\"" + sText + "\", iDuration=\"" + Integer.toString(iDuration) + "\", iGravity=\"" + Integer.toString(iGravity) + "\"");

        final Intent iIntent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", sText);
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", iDuration);
        iIntent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", iGravity);

        final BaseActivity activity = ((BaseActivity.currentActivity != null) ?
                BaseActivity.currentActivity : BaseActivity.previousActivity);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        activity.showToast(iIntent);
                    }
                }
            });
        }
    }


    //
    // SIGN IN / OFF & REGISTRATION METHODS
    //
    public int StartSignIn(String sUserName) {
        Debug.Trace(this, "StartSignIn - %s", sUserName);

        // Zero means the login was started; only then does the state machine move to logging in.
        int result = UserAccount.getInstance().StartLogin(sUserName);
        if (result == 0) {
            // When a login process is started, we will move the state machine to the 'logging in' state.
            appUserStateMachine.onLogInRequested();
        }

        EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format(Locale.US, "StartSignIn for '%s' result=%d", sUserName, result));
        return result;
    }

    public void SignOut() {
        Debug.Trace(this, "SignOut");
        EventDbs.instance.Add(EventDbs.EventType.VCCB, "SignOut requested");
        // Sign-out happens only when the state machine permits LogOut. The state moves to logging
        // out before the logoff call, and SipGo takes its own logoff path.
        if (IsUserPermittedTo(EPermission.LogOut)) {
            // Move the state machine to the 'logging out' state.
            appUserStateMachine.onLogOutRequested();
            switch (mApplicationType) {
                case SipGo:
                    SipUserLogoff();
                    break;
                default:
                    UserAccount.getInstance().LogOff();
                    break;
            }
        }
    }


    //
    // IUSERACCOUNT
    //

    public void IUserAccountVoipClientContact(String sFirstName, String sMiddleName, String sLastName, String sCompanyName, int iPhoneNrArrayCount, String[] arrPhoneNrArray, int[] arrPhoneNrType) {
        mContactsControl.AddVoipClientContact(sFirstName, sMiddleName, sLastName, sCompanyName, iPhoneNrArrayCount, arrPhoneNrArray, arrPhoneNrType);
    }

    public void OpenWebsite() {
        OpenWebsite(mContext.getResources().getString(R.string.AppUserControl_OpenWebsiteMessage));
    }

    /**
     * A non-null refGetAutoLoginUrl means a website request is still waiting for
     * IUserAccountGetAutoLoginUrlResult, so a repeated call only shows the "wait" toast and never
     * starts a second request.
     */
    @Override
    public void OpenWebsite(final String sMessage) {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            if (refGetAutoLoginUrl == null) {
                refGetAutoLoginUrl = new int[1];
                int result = UserAccount.getInstance().GetAutoLoginUrl(refGetAutoLoginUrl);

                // A non-zero result means the request was not started, so no callback will arrive;
                // the reference is cleared so the next call can try again, and the standard URL is
                // opened at once instead.
                if (result != 0) {
                    refGetAutoLoginUrl = null;
                    startWebsite(composeStandardUrl());
                }

                // This toast is shown whether the auto-login request started or the standard URL
                // was opened.
                PopupToast(sMessage, Toast.LENGTH_SHORT, Gravity.CENTER);
            } else {
                PopupToast(mContext.getResources().getString(R.string.AppUserControl_OpenWebsiteWaitFor), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns -1 when the top-up request is rejected; otherwise it returns the reference to pass
     * to CancelGetUrl.
     */
    @Override
    public int GetMobileTopUpUrl(final IGetUrl callbackItf, final String number) {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try {
            int[] refGetMobileTopUpUrl = new int[1];
            if ((number != null) && (UserAccount.getInstance().GetMobileTopUpUrl(number, refGetMobileTopUpUrl) != 0)) {
                return -1;
            }
            getMobileTopUpUrlReferences.put(refGetMobileTopUpUrl[0], callbackItf);
            return refGetMobileTopUpUrl[0];
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * This uses the same auto-login URL request as OpenWebsite, so its result also arrives through
     * IUserAccountGetAutoLoginUrlResult and is told apart only by its reference. It returns -1
     * when the request is rejected; otherwise it returns the reference to pass to CancelGetUrl.
     */
    public int GetProfileUrl(final IGetUrl callbackItf) {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try {
            int[] refGetProfileUrl = new int[1];
            if (UserAccount.getInstance().GetAutoLoginUrl(refGetProfileUrl) != 0) {
                return -1;
            }
            getProfileUrlReferences.put(refGetProfileUrl[0], callbackItf);
            return refGetProfileUrl[0];
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The reference is dropped from both maps, so a result that arrives later is ignored. The
     * cancel is passed on to UserAccount even when neither map held it.
     */
    public void CancelGetUrl(int iReference) {
        Debug.EnterFunction();
        try {
            if (getMobileTopUpUrlReferences.containsKey(iReference)) {
                getMobileTopUpUrlReferences.remove(iReference);
            }
            if (getProfileUrlReferences.containsKey(iReference)) {
                getProfileUrlReferences.remove(iReference);
            }
            CrashlyticsWrapper.log(this.getClass().getName() + ".CancelGetUrl() > use MobileTopUpUrlReferences: " + iReference);
            UserAccount.getInstance().CancelGetUrl(iReference);
        } finally {
            Debug.ExitFunction();
        }
    }

    private void startWebsite(String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is set so the view intent can be started from a context that is not an
        // Activity.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(myIntent);
    }

    /**
     * Results are matched in a fixed order: the pending website request, then top-up requests,
     * then profile requests. A reference found in none of them, for example one already cancelled,
     * is ignored.
     */
    @Override
    public void IUserAccountGetAutoLoginUrlResult(int iSystemReference, int iResult, String sUrl) {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            if ((refGetAutoLoginUrl != null) && (refGetAutoLoginUrl[0] == iSystemReference)) {
                refGetAutoLoginUrl = null;
                // A failed auto-login lookup still opens a site, using the standard URL.
                startWebsite((iResult == 0) ? sUrl : composeStandardUrl());
            } else if (getMobileTopUpUrlReferences.containsKey(iSystemReference)) {
                // The entry is removed before its callback runs, so each callback gets exactly one
                // success or failure call.
                IGetUrl callbackItf = getMobileTopUpUrlReferences.remove(iSystemReference);
                if (iResult == 0) {
                    callbackItf.IGetUrlSuccess(sUrl);
                } else {
                    callbackItf.IGetUrlFailed();
                }
            } else if (getProfileUrlReferences.containsKey(iSystemReference)) {
                IGetUrl callbackItf = getProfileUrlReferences.remove(iSystemReference);
                if (iResult == 0) {
                    callbackItf.IGetUrlSuccess(sUrl);
                } else {
                    callbackItf.IGetUrlFailed();
                }
            }
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }


    @Override
    public void IUserAccountPhoneNumberListUpdated() {
        Debug.EnterFunction();
        try {
            broadcastPhoneVerificationUpdate();
        } finally {
            Debug.ExitFunction();
        }
    }

    private void broadcastPhoneVerificationUpdate() {
        Debug.EnterFunction();
        try {
            Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
            mContext.sendBroadcast(iIntent);
        } finally {
            Debug.ExitFunction();
        }
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationError(int iPhoneNrType, String sPhoneNr, int iError, String sError) {
        // Deprecated callback: it is only written to the event log.
        EventDbs.instance.Add(EventDbs.EventType.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationError %d/%s", iError, sError));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCode(int eVerificationType, int iPhoneNrType, String sPhoneNr) {
        EventDbs.instance.Add(EventDbs.EventType.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCode %s", sPhoneNr));
    }

    @Override
    public void IUserAccountValidatePhoneNrVerificationCodeResult(int iPhoneNrType, String sPhoneNr, boolean bSuccess, int iError, String sError) {
        EventDbs.instance.Add(EventDbs.EventType.User, String.format(Locale.US, "[*** DEPRECATED ***] IUserAccountValidatePhoneNrVerificationCodeResult %s/%d/%s", bSuccess, iError, sError));
    }

    public int SetPhoneNumbers(UserAccount.PhoneInfo[] phoneInfos) {
        return SetPhoneNumbers(phoneInfos, false);
    }

    /**
     * When localUpdate is true, nothing is sent to UserAccount and eNoError is returned.
     * phoneInfos must not be null.
     */
    public int SetPhoneNumbers(UserAccount.PhoneInfo[] phoneInfos, boolean localUpdate) {
        int iResult = VCCBError.eNoError.getId();

        int[] aiPhoneNumberTypeArray = new int[phoneInfos.length];
        String[] asPhoneNumberArray = new String[phoneInfos.length];
        int i = 0;
        // The type and number arrays are kept index-aligned; for example, phoneInfos[2] fills slot
        // 2 of both.
        for (UserAccount.PhoneInfo phoneInfo : phoneInfos) {
            aiPhoneNumberTypeArray[i] = phoneInfo.phoneNrType.getId();
            asPhoneNumberArray[i] = phoneInfo.phoneNr;
            i++;
        }

        if (!localUpdate) {
            iResult = UserAccount.getInstance().SetPhoneNrInfo(phoneInfos.length, aiPhoneNumberTypeArray, asPhoneNumberArray);
        }
        return iResult;
    }

    @Override
    public int SetCallerId(String phoneNr, boolean restricted) {
        return UserAccount.getInstance().SetCli(phoneNr, restricted);
    }

    @Override
    public String GetCallerId() {
        // An empty string is returned when there is no caller id or when reading it throws.
        String callerId = "";
        try {
            UserAccount.Cli cli = UserAccount.getInstance().GetCallerId();
            if (cli != null) {
                callerId = cli.phoneNr;
            }
        } catch (VCCBException exception) {
            Debug.Trace(this, "GetCallerId() -> Exception caught: %s", exception);
        }
        return callerId;
    }

    @Override
    public UserAccount.PhoneNumberInfo GetPhoneNumberInfo() {
        return UserAccount.getInstance().GetPhoneNumberInfo();
    }

    @Override
    public boolean UserShouldProvideCredentials() {
        IUserAccount.UserAccountInfo uai = this.GetCurrentAccountInfo();
        // Credentials are not needed only when both the user name and the password are non-empty
        // and the state is not LoggedOff, LoggedOnFailed or NoInternet. An Unknown state with
        // stored credentials counts as not needing them.
        if (uai != null && uai.sUserName != null && uai.sUserName.compareToIgnoreCase("") != 0 && uai.sPassword != null && uai.sPassword.compareToIgnoreCase("") != 0 && m_eCurrentUserState != IUserAccount.UserState.LoggedOff && m_eCurrentUserState != IUserAccount.UserState.LoggedOnFailed && m_eCurrentUserState != IUserAccount.UserState.NoInternet) {
            return false;
        }

        Debug.Trace(this, "m_cUserAccountInfo=%s, m_eCurrentUserState=%s", uai, m_eCurrentUserState);
        return true;
    }


    //
    // USER PERMISSIONS
    //

    public boolean IsUserPermittedTo(EPermission permissionId) {
        return appUserStateMachine.isUserPermittedTo(permissionId, null);
    }

    public boolean IsUserPermittedTo(UserControl.EPermission permissionId, Denial denial) {
        return appUserStateMachine.isUserPermittedTo(permissionId, denial);
    }


    //
    /*************************************************************************//**
     * Method is called after a requested alert dialog to be created has been processed by the
     * main loop. It provides the alert dialog object after it has been created to enable the caller
     * to make modifications, like adding a callback to the dialog's buttons or setting its
     * properties.
     *
     * @param id of the alert dialog to retrieve.
     *
     * @return The alert dialog requested. It can be 'null' in case the requested dialog could not
     *      be found anymore.
     *****************************************************************************/
    //
    public UserControl.Alert GetAlert(int id) {
        return (id == mCurrentAlertDialogId) ? mCurrentAlert : null;
    }


    //
    /*************************************************************************//**
     * Method is called by a caller (in most cases fragments or activities) to request the Main
     * Activity to create and show an alert dialog on the caller's behalf.
     *
     * @param title of the alert dialog.
     * @param message of the alert dialog.
     * @param positiveButton label with callback.
     * @param negativeButton label with callback.
     *****************************************************************************/
    //
    public void ShowAlertDialog(String title, String message,
                                final UserControl.Alert.Button positiveButton,
                                final UserControl.Alert.Button negativeButton) {
        // Pre-increment: because the field starts at -1, the first dialog gets id 0. Only the
        // newest alert is kept, so GetAlert returns null for any earlier id.
        int dialogId = ++mCurrentAlertDialogId;
        mCurrentAlert = new UserControl.Alert(title, message, positiveButton, negativeButton);
        // title and message must not be null, since replace is called on both.
        Log.d("APPUSERCTRL", "[ShowAlertDialog] title: " + title.replace("%", "%%")
                + ", message: " + message.replace("%", "%%"));

        // The broadcast carries only the id; the receiver fetches the Alert through GetAlert.
        Intent iIntent = new Intent("solredor.MobileApplication.Value.ALERTDIALOG");
        iIntent.putExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", dialogId);
        mContext.sendBroadcast(iIntent);
    }


    /**
     * Method will only execute the provided runnable when the user on this platform has the given
     * permission. (This is a convenience function for an if-then action that can be made
     * more readable than the pure if-then construct.)
     *
     * @param permissionId Permission id for which the user should be allowed.
     * @param action Action to execute upon permission.
     * @return 'true' when the permission is given; otherwise 'false'.
     */
    @Override
    public boolean authorisedAction(EPermission permissionId, Runnable action) {
        if (IsUserPermittedTo(permissionId)) {
            action.run();
            return true;
        } else {
            return false;
        }
    }


    //
    /*************************************************************************//**
     * \brief returns a collection of phone numbers specific for the current app and login to use
     * for call back requests.
     *
     * @return Collection of phone numbers to use for call back requests.
     *****************************************************************************/
    //
    @Override
    public ArrayList<String> GetCallBackPhoneNumbers() {
        // Retrieve VOIP-IN number and all verified phone numbers.
        return getPhoneNumbers(true, true, null);
    }


    //
    /*************************************************************************//**
     * \brief returns a collection of verified phone numbers specific for the current app and
     * login to use for local access calls.
     *
     * @return Collection of verified phone numbers, without the voip-in number.
     *****************************************************************************/
    //
    @Override
    public ArrayList<String> GetLocalAccessPhoneNumbers() {
        // Do not retrieve the 'voip-in' number; only retrieve verified numbers.
        return getPhoneNumbers(false, true, null);
    }


    /*************************************************************************//**
     * Local helper-method that creates a list of phone numbers filtered to the type.
     *
     * @param bIncludeVoipIn 'true' to include the voip-in number; otherwise 'false' to exclude
     *                       the voip-in number.
     * @param bOnlyVerified 'true' to include only verified phone numbers; otherwise 'false' to
     *                      include phone number that are not verified.
     * @param phoneNrTypes NULL to include all types of phone numbers; otherwise add only the types
     *                     provided.
     * @return ArrayList with phone numbers.
     ****************************************************************************/
    private ArrayList<String> getPhoneNumbers(boolean bIncludeVoipIn,
                                              boolean bOnlyVerified,
                                              UserAccount.PhoneNumberType[] phoneNrTypes) {
        ArrayList<String> selectedPhoneNumbers = new ArrayList<>();
        // Only the fetch of the phone number info is done under CLock; the filtering below works
        // on the returned object after the unlock.
        CLock.getInstance().myLock();
        UserAccount.PhoneNumberInfo phoneNrInfo = this.GetPhoneNumberInfo();
        CLock.getInstance().myUnlock();

        if (phoneNrInfo != null) {
            // The voip-in number always comes first in the list, and only when it is non-empty.
            if (bIncludeVoipIn
                    && (phoneNrInfo.VoipInNr != null)
                    && (!phoneNrInfo.VoipInNr.contentEquals(""))) {
                selectedPhoneNumbers.add(phoneNrInfo.VoipInNr);
            }
            for (UserAccount.PhoneVerifyInfo phoneVerifyInfo : phoneNrInfo.phoneVerifyInfoList) {
                if (!bOnlyVerified || phoneVerifyInfo.verified) {
                    // Add phone numbers when 'phoneNrTypes' is 'null' - this means all phone types.
                    if (phoneNrTypes != null) {
                        // The break adds each number at most once, even when its type appears more
                        // than once in phoneNrTypes.
                        for (UserAccount.PhoneNumberType phoneNrType : phoneNrTypes) {
                            if (phoneNrType == phoneVerifyInfo.phoneInfo.phoneNrType) {
                                selectedPhoneNumbers.add(phoneVerifyInfo.phoneInfo.phoneNr);
                                break;
                            }
                        }
                    } else {
                        selectedPhoneNumbers.add(phoneVerifyInfo.phoneInfo.phoneNr);
                    }
                }
            }
        }
        return selectedPhoneNumbers;
    }

    public String getLabelName() {
        return UserAccount.getInstance().GetLabelName();
    }

	@Override
	public boolean ShowBuyCreditDialog()
	{
		// Returns false without showing anything when buying credit is not permitted.
		if (mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.buy_credit)) {
			ShowAlertDialog(ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle)),
					ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogBuyMessage)),
					new UserControl.Alert.Button(mContext.getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The user state is checked at click time, because it may have changed
							// while the dialog was open.
							if (GetCurrentUserState() == IUserAccount.UserState.LoggedOn) {
								if (currentBuyCreditState != null) {
									CLock.getInstance().myLock();
									currentBuyCreditState.Cancel();
									CLock.getInstance().myUnlock();
								}
								currentBuyCreditState = new BuyCredit();
								// Only a new flow that is still Idle is started, and only when
								// in-app billing is permitted. Otherwise the old flow stays
								// cancelled and the new one does nothing.
								if (currentBuyCreditState.state == BuyCreditRequest.State.Idle
										&& ((MobileApplication) mContext).mPermissionControl.isAllowed(PermissionControl.Permission.inapp_billing)) {
									mBuyCreditStartedByUser = true;
									currentBuyCreditState.start();
									MainActivity.mActivity.buyCredit();
								}
							}
						}
					}),
					new UserControl.Alert.Button(mContext.getResources().getString(R.string.close), null));
			return true;
		}
		return false;
	}

	public void Exit()
	{

		try {
	        // The stack trace records which caller triggered the exit. Any failure while building
	        // it is swallowed so it can't stop the shutdown.
	        String stack = Arrays.toString(Thread.currentThread().getStackTrace()).replace(",", ",\n");
	        Log.d("APPUSERCTRL","Exit() -> Stack trace: " + stack);
	    } catch (Exception e) { }
		
		// The lock is held across the whole shutdown, so other locked operations can't run between
		// setting the shutdown flag, aborting calls and stopping the application.
		CLock.getInstance().myLock();
		try {
			BaseActivity currentActivity = BaseActivity.currentActivity;
			BaseActivity.setShutdown (true);
			if (BaseActivity.isCallActive()) {
				mCommunicationControl.AbortAllCalls();
				// The selected number is cleared after the calls are aborted.
				mCommunicationControl.SetSelectedPhoneNumber("",null);
			}
			mApplication.Stop();
		}
		finally {
			CLock.getInstance().myUnlock();
		}
	}

	// The caller id, when set, takes precedence over the user name.
	private String getDefaultInvitationSender() {
    	// Falls back to an empty string when neither a user name nor a caller id is available.
    	String s = "";
    	String username = GetCurrentUserName();
    	if (username != null) s = username;
    	String callerid = GetCallerId();
    	if (callerid != null && !callerid.isEmpty()) s = callerid;
    	return s;
    }
    
  @Override
  public boolean SendInvitationSMS(String destination)
	{
	    CLock.getInstance().myLock();
        try {
            // Returns false without sending when invitations are not permitted. The finally block
            // still releases the lock.
            if (!IsUserPermittedTo(EPermission.SendInvitations))
                return false;
            UserAccount.getInstance().SendInvitation(UserAccount.InvitationType.invitationTypeSms,destination,getDefaultInvitationSender());
        } finally {
            CLock.getInstance().myUnlock();
        }
		return true;
	}

  @Override
  public boolean SendInvitationEMail(String destination)
	{
	    CLock.getInstance().myLock();
	    try {
	        if (!IsUserPermittedTo(EPermission.SendInvitations)) {
	            return false;
	        }

	        UserAccount.getInstance().SendInvitation(UserAccount.InvitationType.invitationTypeEmail,destination,getDefaultInvitationSender());
	    } finally {
	        CLock.getInstance().myUnlock();
	    }
		return true;
	}

	@Override
	public String GetCurrencySymbol()
	{
		// Only EUR, GBP and USD are mapped to symbols, ignoring case, so "eur" becomes "€". Any
		// other code, such as "CHF", is returned unchanged.
		String sCurrencySymbol="";
    	CLock.getInstance().myLock();
		try {
		    sCurrencySymbol = UserAccount.getInstance().GetCurrency();
		} finally {
			CLock.getInstance().myUnlock();
		}
		if (sCurrencySymbol.compareToIgnoreCase("EUR") == 0) sCurrencySymbol = "\u20AC";
		if (sCurrencySymbol.compareToIgnoreCase("GBP") == 0) sCurrencySymbol = "\u00A3";
		if (sCurrencySymbol.compareToIgnoreCase("USD") == 0) sCurrencySymbol = "$";
		return sCurrencySymbol;
	}

    public void SetBillingSupportResolved(final boolean supported) 
    {
        checkBillingResult.supported = supported;
        
        // The field is copied to a local, so a replacement between the null check and the call
        // can't cause a null dereference.
        BuyCredit buyCredit = currentBuyCreditState;
        if (buyCredit != null) {
             buyCredit.BillingSupportedResolved();
        }
    }    
   
    public void RequestPurchaseResult(long requestId, boolean success, String reason)
    {
    	// Locale.US keeps the %d output free of locale-specific digits and grouping.
    	Log.d("BILLING", String.format(Locale.US, "requestId=%d, success=%s, reason=%s", requestId, (success ? "true" : "false"), reason));
        
        BuyCredit buyCredit = currentBuyCreditState;
        if (buyCredit != null) {
            buyCredit.RequestPurchaseResult(requestId, success, reason);
       }
    }

    @Override
    public void StartBuyCredit() 
    {
        // The running purchase flow is cancelled before it is replaced, so only one BuyCredit is
        // active at a time.
        if (currentBuyCreditState != null) {
            currentBuyCreditState.Cancel();
   	    }
    	
    	mBuyCreditStartedByUser = true;
    	currentBuyCreditState = new BuyCredit();
    	currentBuyCreditState.Start();
  
    }

    @Override
    public BuyCreditRequest GetBuyCredit()
	{
    	return currentBuyCreditState;
    }
    
    private void broadcaseBuyCreditUpdate()
    {
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE");
        // Receivers get the current user state id with every buy-credit update.
        intent.putExtra ("solredor.MobileVoip.Value.CURRENT_USER_STATE", GetCurrentUserState().getId());
        
        mContext.sendBroadcast(intent);
    }
	
    @Override
    public void IUserAccountSendFeedbackOk (int iSystemReference)
	{
		mSubmitFeedback.ResponseHandler(iSystemReference);
	}

  @Override
  public void IUserAccountSendFeedbackError (int iSystemReference,int error) {
    mSubmitFeedback.ResponseHandler(iSystemReference, error);
  }

	@Override
	public void SubmitFeedback(String sUserName,String sEmail,UserAccount.EIssueType eIssueType,String sFeedback) {
		mSubmitFeedback.Start(sUserName,sEmail,eIssueType,sFeedback);
	}

    @Override
    public SubmitFeedbackRequest GetFeedback() {
      return mSubmitFeedback;
    }

  @Override
  public void IUserAccountSIPProviderListResult (int iSystemReference,String[] arrNames)
	{
		// A provider list is only accepted for the outstanding request. Clearing the reference
		// lets the next GetSIPProviders call issue a new request.
		if (currentSIPProivderReference == iSystemReference) {
			currentSIPProivderReference = null;
			lastReceivedSIPProviders = arrNames;

			Log.d("SIP", "[" + getClass().getName() + "] IUserAccountSIPProviderListResult > provider list: "+ lastReceivedSIPProviders + ")");
			
			setSIPProviderListState ();
		}
	}

	private void setSIPProviderListState()
	{
		// The fragment is touched on the UI thread. The list is read when the Runnable runs, not
		// when it is posted.
		MainActivity.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Debug.Trace(this, "setSIPProviderListState - to: %s", lastReceivedSIPProviders.toString());
				
		        FragmentManager fragmentManager = MainActivity.mActivity.getSupportFragmentManager();
		        LoginDetailFragment loginFragment = (LoginDetailFragment) fragmentManager.findFragmentByTag(LoginDetailFragment.class.getName());
		        // When the login screen isn't showing, only the cached list is updated.
		        if (loginFragment!=null) {
		        	loginFragment.fillSipProviderSpinner();
		        }
			}
		});
		
	}
	
	@Override
	public String[] GetSIPProviders()
	{
	    Debug.Trace(this, "AppUserControl::GetSIPProviders() entry");
	    
		try
		{
	        CLock.getInstance().myLock();
	        // Only one provider-list request is outstanding at a time. The cached list is returned
	        // at once and may be null until the first result arrives. A newer list is pushed to
	        // the login screen from the result callback.
	        if (currentSIPProivderReference==null)
	        {
	        	int[] iReference = new int[1];
	        	if (UserAccount.getInstance().GetSIPProviderList(iReference)==0)
	        	{
	        		currentSIPProivderReference = iReference[0];
	        	}
	        }
		} finally {
			CLock.getInstance().myUnlock();
		}

	    Debug.Trace(this, "AppUserControl::GetSIPProviders() exit: lastReceivedSIPProviders=%s", 
	                    (lastReceivedSIPProviders == null ? "null" : Integer.toString (lastReceivedSIPProviders.length)));
	    return lastReceivedSIPProviders;
	}

  @Override
  public void SIPUserLogin(String username,String password,String SIPProviderName,String SIPServer,String SIPProxy,int SIPPort)
	{
		mSipLoginStateMachine.SIPUserLogin(username, password, SIPProviderName, SIPServer, SIPProxy, SIPPort); 
	}
	
  @Override
  public void SipUserLogoff()
	{
		mSipLoginStateMachine.SIPUserLogoff(); 
	}

  @Override
  public UserInterfaceState getUIState()
	{
		return mSipLoginStateMachine;
	}

  @Override
  public IConfigurationStorage.ApplicationType GetApplicationType()
	{
		return mApplicationType;
	}

	/**
	 * Every start helper follows the same order: cancel earlier requests, start the new one, then
	 * store it. Start can finish with rcSystemError before it returns, so the stored request may
	 * already be finished.
	 */
	private VerificationRequest startNarratorRequest(String phoneNr, VerificationRequestListener listener) {
		cancelLastRequests ();
		
		NarratorRequest rqst = new NarratorRequest (listener);
		rqst.Start (phoneNr);
		lastVerificationRequest = rqst;
		return rqst;
	}

	private VerificationRequest startSmsRequest (String phoneNr, VerificationRequestListener listener) {
		cancelLastRequests ();

		SmsRequest rqst = new SmsRequest (listener);
		rqst.Start (phoneNr);
		lastVerificationRequest = rqst;
		return rqst;
	}

	/**
	 * Cancels both kinds of request, not only the one being replaced, so a new request of any type
	 * always leaves exactly one request tracked.
	 */
	private void cancelLastRequests() {
		cancelLastVerificationRequest();
		cancelLastValidateRequest ();
	}

	private void cancelLastVerificationRequest() {
	    Log.d("APPUSERCTRL","[cancelLastVerificationRequest] -> lastVerificationRequest: " + lastVerificationRequest);
		if (lastVerificationRequest != null) {
			// A request that already finished is only dropped, not cancelled. This covers a Start
			// that failed at once and called finish before it was stored.
			if  ( ! lastVerificationRequest.isFinished() ) {
				lastVerificationRequest.cancel();
			}
			lastVerificationRequest = null;
		}
	}

	private void cancelLastValidateRequest() {
		if (lastValidateRequest != null) {
			if  ( ! lastValidateRequest.isFinished() ) {
				lastValidateRequest.cancel();
			}
			lastValidateRequest = null;
		}
	}

	private VerificationRequest startValidateRequest (String phoneNr, String pIN,VerificationRequestListener listener) {
		cancelLastRequests ();

		ValidateRequest rqst = new ValidateRequest (listener);
		rqst.Start (phoneNr, pIN);
		lastValidateRequest = rqst;
		return rqst;
	}

	private VerificationRequest startAutoVerifyRequest(VerificationRequestListener listener) {
		cancelLastRequests ();

		AutoVerifyRequest rqst = new AutoVerifyRequest (listener);
		rqst.Start ();
		lastVerificationRequest = rqst;
		return rqst;
	}

	private VerificationRequest startCancelAutoVerifyRequest(String lineNumber, VerificationRequestListener listener) {
		cancelLastRequests ();

		CancelAutoVerifyRequest rqst = new CancelAutoVerifyRequest(listener);
		rqst.Start (lineNumber);
		lastVerificationRequest = rqst;
		return rqst;
	}

	private VerificationRequest startCallEndAutoVerifyRequest(String lineNumber, VerificationRequestListener listener) {
		cancelLastRequests ();

		CallEndAutoVerifyRequest rqst = new CallEndAutoVerifyRequest(listener);
		rqst.Start(lineNumber);
		lastVerificationRequest = rqst;
		return rqst;
	}

	private VerificationRequest startGetAllowedVerificationTypesRequest(String phoneNumber, VerificationRequestListener listener) {
		cancelLastRequests ();

		AllowedVerificationTypesRequest rqst = new AllowedVerificationTypesRequest(listener);
		rqst.Start (phoneNumber);
		lastVerificationRequest = rqst;
		return rqst;
	}
	
	private VerificationRequest startGetAllowedAnonymousCallerIdRequest(VerificationRequestListener listener) {
		cancelLastRequests ();

		AllowedAnonymousCallerIdRequest rqst = new AllowedAnonymousCallerIdRequest(listener);
		rqst.Start();
		lastVerificationRequest = rqst;
		return rqst;
	}
	

	public void userAccountValidateRequestResult(int iSystemReference,boolean success, int resultCode)
	{
		// The reference check keeps a result for a cancelled or replaced request from reaching the
		// current listener.
		if (lastValidateRequest!=null && lastValidateRequest.getReference() == iSystemReference) {
			lastValidateRequest.onResult(success,"", VerificationRequest.ResultCode.parse(resultCode));
		}
	}

	public void userAccountSMSRequestResult(int iSystemReference,boolean success,String sPhoneNumber,int resultCode,String parseExpression)
	{
		if (lastVerificationRequest!=null && lastVerificationRequest.getReference() == iSystemReference) {
			// lastVerificationRequest is shared by several request types. A result is only passed
			// on when the stored request has the type this callback expects.
			if (lastVerificationRequest instanceof SmsRequest) {
				SmsRequest rqst = (SmsRequest)lastVerificationRequest; 
				rqst.onResult(success,sPhoneNumber, VerificationRequest.ResultCode.parse(resultCode), parseExpression);
			}
		}
	}

	public void userAccountNarratorRequestResult(int iSystemReference,boolean success,int resultCode)
	{
		if (lastVerificationRequest!=null && lastVerificationRequest.getReference() == iSystemReference) {
			if (lastVerificationRequest instanceof NarratorRequest) {
				NarratorRequest rqst = (NarratorRequest)lastVerificationRequest; 
				rqst.onResult(success,"", VerificationRequest.ResultCode.parse(resultCode));
			}
		}

		lastVerificationRequest = null;
	}

	public void userAccountAutoVerifyRequestResult(int iSystemReference, boolean success, int resultCode,String autoVerifyNumber) {
		if (lastVerificationRequest!=null && lastVerificationRequest.getReference() == iSystemReference) {
			if (lastVerificationRequest instanceof AutoVerifyRequest) {
				AutoVerifyRequest rqst = (AutoVerifyRequest)lastVerificationRequest;
				rqst.onResult(success, VerificationRequest.ResultCode.parse(resultCode), autoVerifyNumber);
			}
		}

		lastVerificationRequest = null;
	}

	public void userAccountCancelAutoVerifyRequestResult(int iSystemReference, boolean success, int resultCode) {
		if (lastVerificationRequest!=null && lastVerificationRequest.getReference() == iSystemReference) {
			if (lastVerificationRequest instanceof CancelAutoVerifyRequest) {
				CancelAutoVerifyRequest rqst = (CancelAutoVerifyRequest)lastVerificationRequest;
				rqst.onResult(success, VerificationRequest.ResultCode.parse(resultCode));
			}
		}

		lastVerificationRequest = null;
	}

	public void userAccountCallEndAutoVerifyRequestResult(int iSystemReference, boolean success, int resultCode, String autoVerifyNumber) {
		if (lastVerificationRequest!=null && lastVerificationRequest.getReference() == iSystemReference) {
			if (lastVerificationRequest instanceof CallEndAutoVerifyRequest) {
				CallEndAutoVerifyRequest rqst = (CallEndAutoVerifyRequest)lastVerificationRequest;
				rqst.onResult(success, VerificationRequest.ResultCode.parse(resultCode), autoVerifyNumber);
			}
		}

		lastVerificationRequest = null;
	}

	public void userAccountGetAllowedVerificationTypes(int iSystemReference, int iAllowedTypesCount, VerificationType[] arrAllowedTypes) {
		if (lastVerificationRequest!=null && lastVerificationRequest.getReference() == iSystemReference) {
			if (lastVerificationRequest instanceof AllowedVerificationTypesRequest) {
				AllowedVerificationTypesRequest rqst = (AllowedVerificationTypesRequest)lastVerificationRequest;
				// The count and the array are passed on as received.
				rqst.onResult(iAllowedTypesCount, arrAllowedTypes);
			}
		}

		lastVerificationRequest = null;
	}

	public void userAccountGetAllowedAnonymousCallerId(int iSystemReference, boolean bAnonymousCallerIdAllowed) {
		if (lastVerificationRequest!=null && lastVerificationRequest.getReference() == iSystemReference) {
			if (lastVerificationRequest instanceof AllowedAnonymousCallerIdRequest) {
				AllowedAnonymousCallerIdRequest rqst = (AllowedAnonymousCallerIdRequest)lastVerificationRequest;
				rqst.onResult(bAnonymousCallerIdAllowed);			
			}
		}

		lastVerificationRequest = null;
		
		Log.d("APPUSERCTRL","[userAccountGetAllowedAnonymousCallerId] -> bAnonymousCallerIdAllowed: " + bAnonymousCallerIdAllowed + ", ref: " + iSystemReference);
	}

  @Override
  public void onSmsReceived(String text)
	{
	    CLock.getInstance().myLock();
	    try {
	        // Read under the lock. Only an SmsRequest receives the SMS text, and any other request
	        // type ignores it.
	        AppVerificationRequest lvr = lastVerificationRequest;
	        if (lvr != null && lvr instanceof SmsRequest) {
	            ((SmsRequest) lvr).onSmsReceived (text);
	        }
	    } finally {
	        CLock.getInstance().myUnlock();
	    }
	}

  @Override
  public VerificationRequest GetLastValidationRequest()
	{
		// A handled request stays here, finished, until the next request starts, so the code
		// screen can read its result.
		return lastValidateRequest;
	}


    @Override
    public Banner getCurrentBanner() {
        // The permission is checked on every call, so a change in permission applies on the next
        // read without content being sent again.
        if(mApplication.mPermissionControl.isAllowed(PermissionControl.Permission.show_Banner))
            return appBanner;
        else
            return appBannerDummyHidden;
    }

    /**
     * Banner updates always go to the real banner, even while the permission hides it. If the
     * permission is granted later, the latest content is already in place.
     */
    @Override
    public void IUserAccountBannerHide() {
        appBanner.hide();
    }

    @Override
    public void IUserAccountBannerShowContent(String baseUrl, String webContent) {
        appBanner.showContent(baseUrl,webContent);
    }

    @Override
    public void IUserAccountBannerThirdParty(String[] names, String[] values) {
        appBanner.thirdParty(names,values);
    }


    public int GetFavoriteWxxProductNr(){
        int iProductNr = 0;
        IConfigurationStorage.CApplicationInfo appinfo = new IConfigurationStorage.CApplicationInfo();
        mConfigurationControl.IConfigurationStorageGetApplicationInfo(appinfo);

        if(appinfo.sApplicationName.contains("MobileVOIP")){

        }

        return iProductNr;
    }
    /**
     * The SMS request is sent only after the retriever has started. If starting fails, the failure
     * is only logged: no SMS request is made and no result is broadcast.
     */
    public void StartSMSRetrieverClient(String phoneNr) {
        SmsRetrieverClient client = SmsRetriever.getClient(mContext);

        final String sPhoneNr = phoneNr;

        // Starts SmsRetriever; a matching SMS message is delivered via a Broadcast Intent
        // with action SmsRetriever#SMS_RETRIEVED_ACTION
        Task<Void> task = client.startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent
                Log.d("CLI","Successfully started retriever");
                // The retriever starts before the SMS is requested, so the incoming message
                // arrives while the retriever is already listening.
                StartSmsRequest(sPhoneNr);
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("CLI","Failed to start retriever");
            }
        });
    }

    @Override
    public VerificationRequest StartNarratorRequest(String phonenumber) {
        return startNarratorRequest(phonenumber,verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest StartSmsRequest(String phonenumber) {
        return startSmsRequest(phonenumber,verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest StartValidateRequest(String phonenumber, String validationCode) {
        return startValidateRequest(phonenumber,validationCode,verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest StartAutoVerifyRequest() {
        return  startAutoVerifyRequest(verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest CancelAutoVerifyRequest(String autoVerifyNumber) {
        return startCancelAutoVerifyRequest(autoVerifyNumber,verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest CallEndAutoVerifyRequest(String autoVerifyNumber) {
        return startCallEndAutoVerifyRequest(autoVerifyNumber,verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest GetAllowedVerificationTypesRequest(String phoneNr) {
        return startGetAllowedVerificationTypesRequest(phoneNr,verificationRequestListenerBroadcaster);
    }

    @Override
    public VerificationRequest GetAllowedAnonymousCallerIdRequest() {
        return  startGetAllowedAnonymousCallerIdRequest(verificationRequestListenerBroadcaster);
    }

    @Override
    public UserControl.VerificationRequest GetLastVerificationRequest() {
        return lastVerificationRequest;
    }

    /**
     * Requests for allowed types and for anonymous caller id never produce a broadcast or dialog
     * here.
     */
    private void sendVerificationResult(UserControl.VerificationRequest request) {
        // Allowed-types and anonymous caller id requests are not broadcast
        if (
                !(request instanceof AllowedVerificationTypesRequest) &&
                !(request instanceof AllowedAnonymousCallerIdRequest)
        ){

            String sBroadCastId;

            // Validation results use their own broadcast id. All other request kinds share the
            // verification update id.
            if (request instanceof ValidateRequest)
                sBroadCastId = "solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE";
            else
                sBroadCastId = "solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE";
            // The resource name is built from the result code's name. For example, rcSuccess looks
            // up "PhoneNumbersActivity_Errorcode_rcSuccess". Every ResultCode needs a matching
            // string resource. Otherwise getIdentifier returns 0 and getString throws
            // Resources.NotFoundException.
            int iResourceId = mContext.getResources().getIdentifier(
                    "PhoneNumbersActivity_Errorcode_" + request.getResultCode().toString(), "string", mContext.getPackageName());
            String sResourceValue=mContext.getResources().getString(iResourceId);
            String sAlert = ErrorServerInfo.getInstance().GetMediumText(sResourceValue);
            String sTitle = ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.PhoneNumbersActivity_Errorcode_TitleMessage));

            Log.d("CLI","[AppUserControl] sendVerificationResult, VALUE_VERIFICATION_RESULT_CODE: " + request.getResultCode().toString() + ", message: " + sAlert);

            Intent intent;

            // A success broadcast carries only the number and type ids, with no alert or title
            // text.
            if (request.getResultCode() == UserControl.VerificationRequest.ResultCode.rcSuccess) {
                intent = new Intent(sBroadCastId);
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", request.getPhoneNumber());
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", request.getType().getId());
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", request.getType().getId());
            } else if (request.getResultCode() == UserControl.VerificationRequest.ResultCode.rcAlreadyVerified) {
                // An already verified number gets a separate "Done" broadcast with Success set to
                // true, whatever kind the original request was. Its title is replaced with the
                // verifying-code info header.
                sBroadCastId = "MobibleVoipApplication_Broadcast_Verification_Done";
                intent = new Intent(sBroadCastId);
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", request.getPhoneNumber());
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", request.getType().getId());
                intent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", request.getResultCode().getId());
                sTitle = ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sAlert);
                intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sTitle);
            } else {
                // This is final so the dialog button listeners can add extras and send it later,
                // after this method has returned.
                final Intent iIntent = new Intent(sBroadCastId);
                iIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR", request.getPhoneNumber());
                iIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR_TYPE" , request.getType().getId());
                iIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", request.getResultCode().getId());
                iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", sAlert);
                iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", sTitle);
                iIntent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", request.getType().getId());

                Log.d("CLI","[AppUserControl] ShowAlertDialog + sTitle: " + sTitle + ", VALUE_VERIFICATION_RESULT_CODE: " + request.getResultCode());


                UserControl.VerificationRequest.ResultCode error = request.getResultCode();
                // For these auto-verify capacity errors the broadcast is sent at once. Pressing OK
                // sends it a second time, now marked as retry-later.
                if(     (error == UserControl.VerificationRequest.ResultCode.rcAutoverifyMaxAttemptsExceeded) ||
                        (error == UserControl.VerificationRequest.ResultCode.rcAutoverifyNoFreeLinenumber) ||
                        (error == UserControl.VerificationRequest.ResultCode.rcAutoverifyNoFreeCode)
                ){
                    // The phone type is overwritten before the first send, so both sends carry
                    // Mobile.
                    iIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_PHONENR_TYPE" , ContactsControl.VoipClientContact.PhoneNr.PhoneType.Mobile);
                    ShowAlertDialog(sTitle, sAlert,
                            new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The tag can be null, so it is checked first. The
                                            // retry-later broadcast only goes out if the
                                            // auto-verify screen is still on top when OK is
                                            // pressed.
                                            String sTopScreenName = BaseActivity.currentActivity.getCurrentFragmentTag();
                                            if( (sTopScreenName != null) &&
                                                    (sTopScreenName.contentEquals(AutoVerifyCallerIdFragment.class.getName()))
                                            ){
                                                iIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RETRY_LATER", true);
                                                mContext.sendBroadcast(iIntent);
                                            }
                                        }
                                    }
                            )
                            ,
                            null

                    );

                    mContext.sendBroadcast(iIntent);
                }else if(error == UserControl.VerificationRequest.ResultCode.rcAccountUsernameVelocityExceeded){
                    // For velocity errors the broadcast is sent with no dialog.
                    mContext.sendBroadcast(iIntent);

                }else{
                    // For every other failure nothing is broadcast unless the user presses Retry.
                    // Cancel has no listener, so it only closes the dialog.
                    ShowAlertDialog(sTitle, sAlert,
                            new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextRetry),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            iIntent.putExtra("solredor.MobileVoip.Value.VERIFICATION_RETRY", true);
                                            mContext.sendBroadcast(iIntent);
                                        }
                                    }
                            ),
                            new Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextCancel),
                                    null
                            )
                    );
                }


                Log.d("CLI","[AppUserControl] sendVerificationResult <" + sBroadCastId + ">, VALUE_VERIFICATION_RESULT_CODE: " +
                        request.getResultCode() + "phoneNumber: " + request.getPhoneNumber());
                // Returning here skips the common send below, because the failure branches send
                // their own broadcasts or none at all.
                return;
            }

            Log.d("CLI","[AppUserControl] SendBroadcast <" + sBroadCastId + ">, VALUE_VERIFICATION_RESULT_CODE: " + request.getResultCode());
            mContext.sendBroadcast(intent);
        }

    }

    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestSuccess(int iSystemReference,
                                                                      int iAllowedTypesCount,
                                                                      VerificationType[] arrAllowedTypes) {
        Log.d("USRCTRL","[" +getClass().getName() +":IUserAccountGetAllowedVerificationTypesRequestSuccess] iSystemReference:" + iSystemReference + " iAllowedTypesCount: " + iAllowedTypesCount);
        userAccountGetAllowedVerificationTypes(
                iSystemReference,
                iAllowedTypesCount,
                arrAllowedTypes
        );
    }

    /**
     * A failure here only clears the last request. Listeners receive no result.
     */
    @Override
    public void IUserAccountGetAllowedVerificationTypesRequestFailed(int iSystemReference, int iResultCode) {
        Log.d("USRCTRL","[" +getClass().getName() +":IUserAccountGetAllowedVerificationTypesRequestFailed] -- TODO -- iSystemReference:" + iSystemReference + " resultCode: " + iResultCode);
        lastVerificationRequest = null;
    }

    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestSuccess(int systemReference, boolean allowed) {
        Log.d("USRCTRL","[" +getClass().getName() +":IUserAccountGetAllowedAnonymousCallerIdRequestSuccess] iSystemReference:" + systemReference + " bAllowed: " + allowed);
        userAccountGetAllowedAnonymousCallerId(systemReference,allowed);
    }

    /**
     * As with allowed types, the failure only clears the last request and nothing is delivered.
     */
    @Override
    public void IUserAccountGetAllowedAnonymousCallerIdRequestFailed(int systemReference, int resultCode) {
        Log.d("USRCTRL","[" +getClass().getName() +":IUserAccountGetAllowedAnonymousCallerIdRequestFailed] -- TODO -- iSystemReference:" + systemReference + " resultCode: " + resultCode);
        lastVerificationRequest = null;
    }

    /**
     * On success the phone number is passed as empty and the parse expression is forwarded. On
     * failure the expression is null.
     */
    @Override
    public void IUserAccountSmsVerificationRequestSuccess(int iSystemReference, String parseExpression) {
        userAccountSMSRequestResult(
                iSystemReference,
                true,
                "",
                UserControl.VerificationRequest.ResultCode.rcSuccess.getId()
                ,
                parseExpression
        );
    }

    @Override
    public void IUserAccountSmsVerificationRequestFailed(int iSystemReference, String phoneNumber, int resultCode) {
        userAccountSMSRequestResult(
                iSystemReference,
                false,
                phoneNumber,
                resultCode
                ,
                null
        );
        lastVerificationRequest = null;
    }

    @Override
    public void IUserAccountNarratorVerificationRequestSuccess(int iSystemReference) {
        userAccountNarratorRequestResult(
                iSystemReference,
                true,
                UserControl.VerificationRequest.ResultCode.rcSuccess.getId()
        );
    }

    @Override
    public void IUserAccountNarratorVerificationRequestFailed(int iSystemReference, String phoneNumber, int resultCode) {
        userAccountNarratorRequestResult(
                iSystemReference,
                false,
                resultCode
        );
        lastVerificationRequest = null;
    }

    @Override
    public void IUserAccountVerificationValidationRequestSuccess(int iSystemReference) {
        userAccountValidateRequestResult(
                iSystemReference,
                true,
                UserControl.VerificationRequest.ResultCode.rcSuccess.getId()
        );
    }

    @Override
    public void IUserAccountVerificationValidationRequestFailed(int iSystemReference, int resultCode) {
        userAccountValidateRequestResult(
                iSystemReference,
                false,
                resultCode
        );
        lastVerificationRequest = null;
    }

    @Override
    public void IUserAccountAutoVerificationRequestSuccess(int iSystemReference, String sAutoVerifyLineNumber) {
        Log.d("USRCTRL","[" + getClass().getName() +":IUserAccountAutoVerificationRequestSuccess] autoVerifyNumber: " + sAutoVerifyLineNumber);
        userAccountAutoVerifyRequestResult(iSystemReference, true, UserControl.VerificationRequest.ResultCode.rcSuccess.getId(), sAutoVerifyLineNumber);
    }

    @Override
    public void IUserAccountAutoVerificationRequestFailed(int iSystemReference, int resultCode) {
        Log.d("USRCTRL","[" + getClass().getName() +":IUserAccountAutoVerificationRequestFailed] resultCode: " + resultCode);
        userAccountAutoVerifyRequestResult(iSystemReference, false, resultCode, "");
        lastVerificationRequest = null;
    }

    @Override
    public void IUserAccountCallEndAutoVerificationRequestSuccess(int iSystemReference, String sVerifiedPhonenumber) {
        Log.d("USRCTRL","[" + getClass().getName() +":IUserAccountCallEndAutoVerificationRequestSuccess] sVerifiedPhonenumber: " + sVerifiedPhonenumber);
        userAccountCallEndAutoVerifyRequestResult(iSystemReference,true ,UserControl.VerificationRequest.ResultCode.rcSuccess.getId(),sVerifiedPhonenumber );
    }

    @Override
    public void IUserAccountCallEndAutoVerificationRequestFailed(int iSystemReference, String phoneNumber, int resultCode) {
        Log.d("USRCTRL","[" + getClass().getName() +":IUserAccountCallEndAutoVerificationRequestFailed] sVerifiedPhonenumber: " + phoneNumber + " resultCode: " + resultCode);
        userAccountCallEndAutoVerifyRequestResult(iSystemReference,false ,resultCode,phoneNumber );
        lastVerificationRequest = null;
    }

    @Override
    public void IUserAccountCancelAutoVerificationRequestSuccess(int iSystemReference) {
        Log.d("USRCTRL","[" + getClass().getName() +":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:"  + iSystemReference);
        userAccountCancelAutoVerifyRequestResult(iSystemReference,true ,UserControl.VerificationRequest.ResultCode.rcSuccess.getId());
    }

    @Override
    public void IUserAccountCancelAutoVerificationRequestFailed(int iSystemReference, int resultCode) {
        Log.d("USRCTRL","[" + getClass().getName() +":IUserAccountCancelAutoVerificationRequestSuccess] iSystemReference:"  + iSystemReference + " resultCode: " + resultCode);
        userAccountCancelAutoVerifyRequestResult(iSystemReference,false ,resultCode);
        lastVerificationRequest = null;
    }

    @Override
    public boolean IUserAccountGetLocation(int iSystemReference, IUserAccount.LocationResult locationResult) {
        return false;
    }

    @Override
    public void IUserAccountCancelGetLocation(int iSystemReference) {

    }

    @Override
    public void IUserAccountNotificationConfirmation(String[] systemReferences) {

    }

    /**
     * Only one banner mode holds data at a time. Each setter clears the other modes' data before
     * it sends the update broadcast, and receivers are expected to read the state again through
     * getCurrentBanner.
     */
    private class AppBanner implements Banner{
        private Type type=Type.None;
        private AppWebClientData webClientData=null;
        private HashMap<String,String> namedValues=new HashMap<>();

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public boolean isVisible() {
            // This is Type.None until showContent or thirdParty is called, and again after hide.
            return (type==Type.None);
        }

        @Override
        public AppWebClientData getWebClientData() {
            return webClientData;
        }

        @Override
        public String getThirdPartyExtraValue(String name) {
            if(namedValues != null)
                return namedValues.get(name);
            else
                return null;
        }

        public void hide() {
            type=Type.None;
            webClientData=null;
            namedValues.clear();
            sendNotification();
        }

        public void showContent(String baseUrl, String webContent) {
            type=Type.WebClient;
            webClientData=new AppWebClientData(baseUrl,webContent);
            namedValues.clear();
            sendNotification();
        }

        private class AppWebClientData implements WebClientData{
            private String baseUrl;
            private String webContentData;
            public AppWebClientData(String baseUrl,String webContentData){
                this.baseUrl=baseUrl;
                this.webContentData=webContentData;
            }

            @Override
            public String getBaseUrl() {
                return baseUrl;
            }

            @Override
            public String getWebContent() {
                return webContentData;
            }
        }

        /**
         * values must have at least as many entries as names. Otherwise an
         * ArrayIndexOutOfBoundsException is thrown after the old state has already been cleared,
         * and no notification is sent. Extra values are ignored. For a duplicate name, the last
         * value wins.
         */
        public void thirdParty(String[] names, String[] values) {
            type=Type.ThirdParty;
            webClientData=null;
            namedValues.clear();
            int i=0;
            for(String name : names){
                namedValues.put(name,values[i]);
                i++;
            }
            sendNotification();
        }

        /**
         * The broadcast carries no data. Receivers fetch the banner state themselves.
         */
        private void sendNotification(){
            mContext.sendBroadcast(new Intent("solredor.MobileVoip.BANNER_CONTROL_UPDATE"));
        }
    }

    @Override
    public String getAdMobPublisherId() {
        return mContext.getResources().getString(R.string.AdMobPublisherId);
    }

    /**
     * The lock is held across read, copy and write, so two adds running at the same time cannot
     * drop each other's number. The lock is released in finally, even if reading or writing
     * throws.
     */
    public void addPhoneNumber(UserAccount.PhoneNumberType iPhoneNumberType, String sPhoneNr){

        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try{

            UserAccount.PhoneNumberInfo pni = GetPhoneNumberInfo();

            // The new list is one slot longer than the current list. For example, with 2 existing
            // entries the array has length 3, indexes 0 and 1 are copied, and index 2 holds the
            // new number. Nothing checks for duplicates, so adding the same number twice stores it
            // twice.
            UserAccount.PhoneInfo[] phoneNumbers = new UserAccount.PhoneInfo[pni.phoneVerifyInfoList.size() + 1];



            int i;
            // The existing entries keep their order, and the new number always comes last.
            for (i = 0; i < phoneNumbers.length; i++) {
                if(i == phoneNumbers.length-1)
                    phoneNumbers[i] = new UserAccount.PhoneInfo(iPhoneNumberType, sPhoneNr);
                else
                    phoneNumbers[i] = pni.phoneVerifyInfoList.get(i).phoneInfo;
            }
            Log.d("USERCTRL", "[UserAccountControl::addPhoneNumber] call -> SetPhoneNumbers()["+phoneNumbers.length+"], number[0]: " + phoneNumbers[phoneNumbers.length-1].phoneNr);

            SetPhoneNumbers(phoneNumbers, false);
        }
        finally{
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    private class NarratorRequest extends AppVerificationRequest {

        public  NarratorRequest (VerificationRequestListener listener) {
            super (listener);
        }

        public void Start (String phoneNumber) {

            finished = false;
            this.phoneNumber = phoneNumber;
            int[] iSystemReference = new int[1];

            // The reference comes back through a one-element out array, and 0 means the request
            // started. On any other value the request finishes without telling the listener, so
            // the caller has to check isFinished() and getResultCode().
            if (UserAccount.getInstance().startNarratorVerificationRequest(iSystemReference, phoneNumber) == 0)
                requestReference = iSystemReference[0];
            else
                finish(false, false, phoneNumber, ResultCode.rcSystemError);
        }

        @Override
        public void cancel () {

            // The listener is not told of a cancel; finish() also drops the reference, so a second
            // cancel cannot reach UserAccount.
            if (requestReference != null)
                UserAccount.getInstance().cancelNarratorVerificationRequest(requestReference);

            finish(false, false);
        }

        public Type getType () {
            return Type.PhoneCall;
        }
    }

    private class SmsRequest extends AppVerificationRequest {

        private String parseExpression = null;
        private String smsText = null;

        public  SmsRequest (VerificationRequestListener listener) {
            super (listener);
        }

        public void Start (String phoneNumber) {

            finished = false;
            this.phoneNumber = phoneNumber;
            int[] iSystemReference = new int[1];

            if (UserAccount.getInstance().startSmsVerificationRequest(iSystemReference, phoneNumber) == 0)
                requestReference = iSystemReference[0];
            else
                finish(false, false, phoneNumber, ResultCode.rcSystemError);
        }

        /**
         * Only the first match is used, and the code must be in capture group 1. For example, the
         * expression "code (\d+)" on "Your code 1234" yields "1234". A bad expression or one with
         * no group is caught and logged, and no validation starts.
         */
        private void parseSmsText(String txt)
        {
            if (parseExpression != null)
            {
                String textCode = null;
                try {
                    Pattern p = Pattern.compile(parseExpression);
                    Matcher m = p.matcher(txt);
                    try {
                        if (m.find())
                            textCode = m.group(1); // first matched submatch e.g. group 1
                    } catch (IllegalStateException e) {
                        Log.e ("Pattern matcher", e.toString());
                    }
                }
                catch (Throwable t) { Log.e ("parseSmsText", t.toString()); }

                if (textCode != null) {
                    // The validation result goes to sendVerificationResult through the shared
                    // broadcaster, not to this request's listener.
                    startValidateRequest(phoneNumber, textCode, verificationRequestListenerBroadcaster);
                }
            }
        }

        /**
         * An SMS can arrive before or after the server result. Before it, the text is kept in
         * smsText until onResult; after it, the text is parsed only if the request succeeded.
         */
        public void onSmsReceived(String text) {
            if (text != null) {

                if (isFinished()) {
                    if (isSuccess())
                        parseSmsText(text);
                }
                else
                    smsText = text;
            }
        }

        /**
         * parseExpression must be stored before the buffered text is parsed, because parseSmsText
         * does nothing while it is null. A buffered text is parsed whether or not the result
         * succeeded, and before listeners are told.
         */
        public void onResult(boolean success, String sPhoneNumber, ResultCode resultCode, String parseExpression) {

            this.parseExpression = parseExpression;

            if (smsText != null) {
                parseSmsText(smsText);
            }

            super.onResult(success, sPhoneNumber, resultCode);
        }

        @Override
        public void cancel () {

            if (requestReference != null)
                UserAccount.getInstance().cancelSmsVerificationRequest(requestReference);

            finish(false, false);
        }

        public Type getType () {
            return Type.Text;
        }
    }

    private class AutoVerifyRequest extends AppVerificationRequest {

        public AutoVerifyRequest (VerificationRequestListener listener) {
            super (listener);
        }

        public void Start () {

            finished = false;
            int[] iSystemReference = new int[1];

            if (UserAccount.getInstance().startAutoVerificationRequest(iSystemReference) == 0)
                requestReference = iSystemReference[0];
            else
                finish(false, false, "", ResultCode.rcSystemError);
        }

        @Override
        public void cancel () {

            if (requestReference != null)
                UserAccount.getInstance().cancelAutoVerificationRequest(requestReference);

            finish(false, false);
        }

        /**
         * Auto verification reports the number the server returned, not phoneNumber, which Start
         * never sets here.
         */
        @Override
        public String getPhoneNumber() {
            return autoVerifyNumber;
        }

        public void onResult(boolean success, ResultCode resultCode, String autoVerifyNumber) {
            // Set before super.onResult so listeners reading getPhoneNumber() see the new number.
            // The "" passed on keeps phoneNumber unchanged.
            this.autoVerifyNumber = autoVerifyNumber;
            super.onResult(success, "", resultCode);
        }

        public Type getType () {
            return Type.AutoVerify;
        }
    }

    private class CancelAutoVerifyRequest extends AppVerificationRequest {

        public CancelAutoVerifyRequest (VerificationRequestListener listener) {
            super (listener);
        }

        public void Start (String lineNumber) {

            finished = false;
            int[] iSystemReference = new int[1];

            // The line is kept only until the result arrives; onResult clears it on success and on
            // failure.
            this.autoVerifyNumber = lineNumber;
            if (UserAccount.getInstance().startCancelAutoVerificationRequest(iSystemReference, lineNumber) == 0)
                requestReference = iSystemReference[0];
            else
                finish(false, false, "", ResultCode.rcSystemError);
        }

        @Override
        public void cancel () {

            // While a reference exists, only UserAccount is asked to cancel and this request stays
            // unfinished here; the local finish happens only when no request was started.
            if (requestReference != null)
                UserAccount.getInstance().cancelCancelAutoVerificationRequest(requestReference);
            else
                finish(false, false);
        }

        public void onResult(boolean success, ResultCode resultCode) {
            autoVerifyNumber = "";
            super.onResult(success, "", resultCode);
        }

        public Type getType () { return Type.Unspecified; }
    }

    private class CallEndAutoVerifyRequest extends AppVerificationRequest {

        public CallEndAutoVerifyRequest (VerificationRequestListener listener) {
            super (listener);
        }

        public void Start (String lineNumber) {

            finished = false;
            int[] iSystemReference = new int[1];

            if (UserAccount.getInstance().startCallEndAutoVerificationRequest(iSystemReference, lineNumber) == 0)
                requestReference = iSystemReference[0];
            else
                finish(false, false, lineNumber, ResultCode.rcSystemError);
        }

        @Override
        public void cancel () {

            if (requestReference != null)
                UserAccount.getInstance().cancelCallEndAutoVerificationRequest(requestReference);
            else
                finish(false, false);
        }

        @Override
        public String getPhoneNumber() {
            return autoVerifyNumber;
        }


        public void onResult(boolean success, ResultCode resultCode, String autoVerifyNumber) {
            this.autoVerifyNumber = autoVerifyNumber;

            // Save result
            storeResult (success, resultCode, autoVerifyNumber);

            super.onResult(success, autoVerifyNumber, resultCode);
        }

        public Type getType () {
            return Type.Unspecified;
        }

        private void storeResult(boolean success, ResultCode resultCode, String autoVerifyNumber) {
            Log.d("APPUSERCTRL", "[AppUserControl::storeResult] autoVerifyNumber: " + autoVerifyNumber);

            // Store newest auto verify results
            SharedPreferences pref = mContext.getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // "Available" marks that a result has been stored at least once; the phone type is
            // always Mobile here.
            editor.putBoolean("Available", true);
            editor.putBoolean("Success", success);
            editor.putInt("ResultCode", resultCode.getId());
            editor.putString("AutoVerifyNumber", autoVerifyNumber);
            editor.putInt("PhoneType", UserAccount.PhoneNumberType.Mobile.getId());

            // Store error strings which match the result code
            int stringResourceId = mContext.getResources().getIdentifier("PhoneNumbersActivity_Errorcode_" + resultCode.toString(), "string", mContext.getPackageName());
            String sAlert = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(stringResourceId));
            String sTitle  = ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.PhoneNumbersActivity_ShowProgressVerifyingCodeInfo));
            editor.putString("Alert", sAlert);
            editor.putString("Title", sTitle);

            // Committed synchronously, so the stored result is written before the number is added.
            editor.commit ();

            // An already verified number is added just like a fresh success; other result codes
            // store only the prefs.
            if (resultCode == ResultCode.rcSuccess || resultCode == ResultCode.rcAlreadyVerified)
            {
                addPhoneNumber(UserAccount.PhoneNumberType.Mobile, autoVerifyNumber);
            }
        }
    }

    private class AllowedVerificationTypesRequest extends AppVerificationRequest {

        public  AllowedVerificationTypesRequest (VerificationRequestListener listener) {
            super (listener);
        }

        public void Start (String phoneNumber) {

            finished = false;
            int[] iSystemReference = new int[1];
            this.phoneNumber = phoneNumber;
            if (UserAccount.getInstance().startGetAllowedVerificationTypesRequest(iSystemReference, phoneNumber) == 0)
                requestReference = iSystemReference[0];
            else
                finish(false, false, phoneNumber, ResultCode.rcSystemError);
        }

        @Override
        public void cancel () {

            if (requestReference != null)
                UserAccount.getInstance().cancelGetAllowedVerificationTypesRequest(requestReference);
            else
                finish(false, false);
        }

        public void onResult(int iAllowedTypesCount, VerificationType[] arrAllowedTypes) {

            // Store allowed verification types
            storeResult (iAllowedTypesCount, arrAllowedTypes);

            // Always reported as success with rcSuccess; the data itself is in the prefs.
            super.onResult(true, "", ResultCode.rcSuccess);
        }

        public Type getType () {
            return Type.Unspecified;
        }

        private void storeResult(int iAllowedTypesCount, VerificationType[] arrAllowedTypes) {

            Log.d("APPUSERCTRL", "[AppUserControl::AllowedVerificationTypesRequest::storeResult] iAllowedTypesCount: " + iAllowedTypesCount);

            SharedPreferences pref = mContext.getSharedPreferences("allowed_types", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // Loops to the given count, not the array length, so the count must not exceed
            // arrArrowedTypes.length. Unknown types are skipped, and types absent from the list
            // keep their stored value because nothing is cleared.
            for (int i = 0; i < iAllowedTypesCount; i++) {
                VerificationType.VerifyType type = VerificationType.VerifyType.parse(arrAllowedTypes[i].eVerificationType);
                if (type != VerificationType.VerifyType.tpUnknown)
                    editor.putBoolean(type.toString(), arrAllowedTypes[i].bAllowed);
            }
            editor.commit();

            // Broadcast that the allowed verification types have changed
            Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.BROADCASTID_VERIFY_TYPES_CHANGED");
            mContext.sendBroadcast(iIntent);
        }
    }

    private class AllowedAnonymousCallerIdRequest extends AppVerificationRequest {

        public  AllowedAnonymousCallerIdRequest (VerificationRequestListener listener) {
            super (listener);
        }

        public void Start () {

            finished = false;
            int[] iSystemReference = new int[1];
            if (UserAccount.getInstance().startGetAllowedAnonymousCallerIdRequest(iSystemReference) == 0)
                requestReference = iSystemReference[0];
            else
                finish(false, false, "", ResultCode.rcSystemError);
        }

        @Override
        public void cancel () {

            if (requestReference != null)
                UserAccount.getInstance().cancelGetAllowedAnonymousCallerIdRequest(requestReference);
            else
                finish(false, false);
        }

        public void onResult(boolean bAnonymousCallAllowed) {

            // Store whether anonymous caller id is allowed
            storeResult (bAnonymousCallAllowed);

            // Always reported as success; the allowed flag is in "anonymous_callerid".
            super.onResult(true, "", ResultCode.rcSuccess);
        }

        public Type getType () {
            return Type.Unspecified;
        }

        private void storeResult(boolean bAnonymousCallAllowed) {

            Log.d("APPUSERCTRL", "[AppUserControl::AllowedAnonymousCallerIdRequest::storeResult] bAnonymousCallAllowed: " + (bAnonymousCallAllowed? "YES": "NO"));

            SharedPreferences pref = mContext.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("Allowed", bAnonymousCallAllowed);
            editor.commit();
        }
    }

    /**
     * Shared lifecycle for verification requests: Start sets finished to false, and every outcome
     * goes through finish(), which clears the reference and marks the request finished again.
     */
    public abstract class AppVerificationRequest implements VerificationRequest {

        protected boolean finished;
        protected boolean success;
        protected ResultCode resultCode;
        protected String phoneNumber;
        protected Integer requestReference = null;
        protected VerificationRequestListener listener;
        protected String autoVerifyNumber;

        /**
         * A new request counts as finished but not successful, so isFinished() is true before
         * Start and an idle SmsRequest ignores incoming texts.
         */
        public  AppVerificationRequest (VerificationRequestListener listener) {
            resultCode = ResultCode.rcSuccess;
            success = false;
            finished = true;
            this.listener = listener;
        }

        public boolean isFinished () {
            return finished;
        }

        public boolean isSuccess() {
            return success;
        }

        public ResultCode getResultCode () {
            return resultCode;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void onResult(boolean success, String sPhoneNumber, ResultCode resultCode) {

            // Calls listener when it exists
            finish(true, success, sPhoneNumber, resultCode);
        }

        public abstract void cancel ();

        public Integer getReference () {
            return requestReference;
        }

        /**
         * Local finish with no number and rcUnknown; phoneNumber keeps its last value because ""
         * is passed.
         */
        protected void finish(boolean updateListener, boolean success) {
            finish (updateListener, success, "", ResultCode.rcUnknown);
        }

        /**
         * Rules: sPhoneNumber must not be null because isEmpty() is called on it, and an empty
         * string keeps the earlier phoneNumber. The listener is told only when updateListener is
         * true, so failed starts and local cancels finish silently.
         */
        protected void finish(boolean updateListener, boolean success, String sPhoneNumber, ResultCode resultCode) {

            this.success = success;
            this.resultCode = resultCode;
            finished = true;
            requestReference = null;
            if (!sPhoneNumber.isEmpty())
                phoneNumber = sPhoneNumber;
            if (updateListener && listener != null)
                listener.OnFinished(this);
        }
    }

	// Login state machine that turns engine and user events into the state the UI has to draw
    /**
     * Maps user-state changes and user actions to login states and keeps the UI draw state the
     * screens read. Static, so it reaches the control only through mAppUserControl.
     */
    public static class SipLoginStateMachine implements UserControl.UserInterfaceState {

        // UIDraw state signifies at what point the screen is drawn
		private class UIDrawState
		{
			// Constructor
			UIDrawState()
			{
				mAllowdToRedraw = true;
				mUIState = UIState.LoginScreen;
				mNotificationBar = "";
				mBlockingNotification = "";
				mEnableLoginButton = true;
				mUsername = "";
				mPassword = "";
				mProvider = "";
				mSipServer = "";
				mProxy = "";
				mPort = 5060;
			}

			// Whether the UI is allowed to redraw
			public boolean mAllowdToRedraw;
			// What type of UI page to use, e.g. list, sign in etc
			public UIState mUIState;
			// What text should be displayed in the notification bar (scratchpad), TextView cannot take a null, so make sure this defaults to ""
			public String mNotificationBar;
			// Any pending error to display that blocks the user from doing anything further, use this in a modal dialog. TextView cannot take a null, so make sure this defaults to ""
			public String mBlockingNotification;
			// Whether button must be disabled or not
			public boolean mEnableLoginButton;
			public String mUsername;
			public String mPassword;
			public String mProvider;
			public String mSipServer;
			public String mProxy;
			public int mPort;
		}

        // SIP login details struct
        private class SIPLogin {
            public String mSIPUserLoginUsername;
            public String mSIPUserLoginPassword;
            public String mSIPUserLoginProvidername;
            public String mSIPUserLoginServer;
            public String mSIPUserLoginProxy;
            public int mSIPUserLoginPort;

            SIPLogin(String username, String password, String SIPProviderName, String SIPServer, String SIPProxy, int SIPPort) {
                mSIPUserLoginUsername = username;
                mSIPUserLoginPassword = password;
                mSIPUserLoginProvidername = SIPProviderName;
                mSIPUserLoginServer = SIPServer;
                mSIPUserLoginProxy = SIPProxy;
                mSIPUserLoginPort = SIPPort;
            }
        }

        // Holds an event kept for later handling
		/**
		 * Holds at most one deferred user event for a busy state. It is replayed once the engine
		 * reports a final transition.
		 */
        class CachedEvent  {

            private Event mEvent;

            CachedEvent(Event event) {
                mEvent = event;
            }

            Event getEvent() {
                return mEvent;
            }
        }

		/**
		 * The busy states are the only ones that defer a user event in mCachedEvent instead of
		 * acting on it at once.
		 */
        private enum State {
            loggedOff,
            loggedOffBusy,
            loggingOn,
            loggedOn,
            loggedOnBusy,
            loggingOff
        }

    /**
     * The vccb events report engine transitions. userLogon and userLogoff come from SIPUserLogin
     * and SIPUserLogoff.
     */
        public enum Event {
            vccbFinalStateTransitionLoggedOn,
            vccbFinalStateTransitionLoggedOff,
            vccbFinalStateTransitionLogonFailed,
            vccbFinalStateTransitionNoInternet,
            vccbNonFinalStateTransition,
            userLogon,
            userLogoff,
        }

		// Context used to send the UI state broadcasts
		private Context   				mContext;
		// Owning control, used to get the current user state text
		private AppUserControl		mAppUserControl;
		// State holder
		private State   				  mState = State.loggedOff;
	  // Make sure that the stored value is maintained until the login was over
		private SIPLogin        mSipLoginDetails = null;
	  // Entries added and removed here are guaranteed to only be interpreted if there are no pending events left
		private CachedEvent     mCachedEvent = null;
		// Drawing state to avoid redrawing and to allow Synchronous access
		UIDrawState 	  mUIDrawState = new UIDrawState();

        SipLoginStateMachine (Context context, AppUserControl appUserControl)
        {
            mContext = context;
            mAppUserControl = appUserControl;
        }

        /**
         * Read-and-clear: returns true at most once per set, then false until something sets it
         * again.
         */
        public boolean allowedToRedraw () {
            boolean bResult = mUIDrawState.mAllowdToRedraw;
            mUIDrawState.mAllowdToRedraw = false;
            return bResult;
        }

        public int getPort () {
            return mUIDrawState.mPort;
        }

        public UIState getUIState () {
            return mUIDrawState.mUIState;
        }

        public String getNotificationBar () {
            return mUIDrawState.mNotificationBar;
        }

        /**
         * Read-and-clear: a blocking notification is handed out once, and later calls return ""
         * until a new one is set.
         */
        public String getBlockingNotification () {
            String result = mUIDrawState.mBlockingNotification;
            mUIDrawState.mBlockingNotification = "";
            return result;
        }

        public boolean isLoginButtonEnabled () {
            return mUIDrawState.mEnableLoginButton;
        }

        public String getUsername () {
            return mUIDrawState.mUsername;
        }

        public String getPassword () {
            return mUIDrawState.mPassword;
        }

        public String getProvider () {
            return mUIDrawState.mProvider;
        }

        public String getSipServer () {
            return mUIDrawState.mSipServer;
        }

        public String getProxy () {
            return mUIDrawState.mProxy;
        }

        void vccbUserStateChanged() {

            // Update sip login state machine based upon the userstate
            Debug.Trace (this, "SipLoginStateMachine::vccbUserStateChanged() VCCB->UserState{%s}", mAppUserControl.GetCurrentUserState().toString());

            // User states not listed here raise no event, so the login state and UI state stay as
            // they are.
            switch (mAppUserControl.GetCurrentUserState ()) {

                // Final states
                case LoggedOnFailed:
                    stateMachine(Event.vccbFinalStateTransitionLogonFailed);
                    break;
                case NoInternet:
                    stateMachine(Event.vccbFinalStateTransitionNoInternet);
                    break;
                case LoggedOn:
                    stateMachine(Event.vccbFinalStateTransitionLoggedOn);
                    break;
                case LoggedOff:
                    stateMachine(Event.vccbFinalStateTransitionLoggedOff);
                    break;

                // All none final states
                case LogonRequest:
                case Connecting:
                case LoggingOn:
                case Disconnected:
                case StartCalibrating:
                case ReadyCalibrating:
                    stateMachine(Event.vccbNonFinalStateTransition);
                    break;
            }

        }

        void setState (State state)
        {
            Debug.Trace (this, "SipLoginStateMachine::setState() statetransition from state{%s} to state{%s}", mState.toString (), state.toString ());

            // The broadcast goes out only on a real change, so setting the same state again stays
            // silent.
            if (mState != state)  {
                mState = state;
                Intent iIntent = new Intent ("solredor.MobileVoip.BroadCastId.UI_STATE");
                mContext.sendBroadcast(iIntent);
            }
        }

        void stateMachine (Event event)
        {
            // Dispatches on the current state, then always recalculates the UI draw state, even
            // when the handler left the state unchanged.
            Debug.Trace (this, "SipLoginStateMachine::stateMachine() Received event{%s} in state{%s}", event.toString (), mState.toString ());

            // Update state based upon event
            switch (mState) {
                case loggedOff:
                    handleStateLoggedOff (event);
                    break;
                case loggedOffBusy:
                    handleStateLoggedOffBusy(event);
                    break;
                case loggingOn:
                    handleStateLoggingOn(event);
                    break;
                case loggedOn:
                    handleStateLoggedOn(event);
                    break;
                case loggedOnBusy:
                    handleStateLoggedOnBusy(event);
                    break;
                case loggingOff:
                    handleStateLoggingOff(event);
                    break;
            }

            // Renew UI draw state based upon new state
            calculateNewUIState ();
        }

		// Method for user interaction
		// Note the UserControl should poll for updates by using synchronous calls
		private void SIPUserLogin(final String username, final String password, final String SIPProviderName, final String SIPServer, final String SIPProxy, final int SIPPort)
		{
			// Only the username goes into the event log and the trace. The password is left out of
			// both.
			EventDbs.instance.Add(EventDbs.EventType.User, "New account: " + username);

			Debug.Trace("SIPUserLogin - username=%s, SIPProviderName=%s, SIPServer=%s, SIPProxy=%s, SIPPort=%d", username, SIPProviderName, SIPServer, SIPProxy, SIPPort);
			// These details are read by the userLogon branch of handleStateLoggedOff. They are
			// kept until the next SIPUserLogin replaces them.
			mSipLoginDetails = new SIPLogin(username, password, SIPProviderName,  SIPServer, SIPProxy, SIPPort);
			stateMachine(Event.userLogon);
		}
		
		// Method for user interaction
		// Note the UserControl should poll for updates by using synchronous calls
		private void SIPUserLogoff()
		{
			stateMachine(Event.userLogoff);
		}
		

    
    // Events received while logged off
		void handleStateLoggedOff(final Event event) 
		{
			// Every handler first disables the login button. Only the branches that leave the user
			// able to act again turn it back on.
			mUIDrawState.mEnableLoginButton = false;
			switch(event)
			{
			case vccbFinalStateTransitionLoggedOn:
				{ setState(State.loggedOn); break; }

			case vccbFinalStateTransitionLoggedOff:
				{ mUIDrawState.mEnableLoginButton = true; setState(State.loggedOff); break; }

			case vccbFinalStateTransitionLogonFailed:
				{ 
					mUIDrawState.mEnableLoginButton = true; 
					mUIDrawState.mBlockingNotification = "The given username or password was incorrect"; 
					setState(State.loggedOff); 
					break; 
				}

			case vccbFinalStateTransitionNoInternet:
				{ 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
					break; 
				}

			case vccbNonFinalStateTransition:
				{ 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOffBusy); 
					break; 
				}

			case userLogon:
				{ 
					// Five spaces is the placeholder calculateNewUIState shows when a password is
					// already stored. Getting it back means the form kept the stored account, so
					// only StartLogin with the username runs. Any other text writes a new account
					// first.
					if (mSipLoginDetails.mSIPUserLoginPassword.compareTo("     ")==0)
					{
						// Deliver Login event to engine
						setState(State.loggingOn);
		
						final int iRet = UserAccount.getInstance().StartLogin(mSipLoginDetails.mSIPUserLoginUsername);
					  if (iRet != 0)  
					  { 					  		
					  	mUIDrawState.mEnableLoginButton = true; 
							setState(State.loggedOff); 
					  	mUIDrawState.mBlockingNotification = "Invalid account settings"; 					  	
					  }
					}
					else
					{
						// The state moves to loggingOn before the engine call. A non-zero return
						// puts it back to loggedOff with the "Invalid account settings" notice.
						setState(State.loggingOn);
		
						// New account
						// Serialise the form variables into a data valid set
						String server = mSipLoginDetails.mSIPUserLoginServer == null ? "" : mSipLoginDetails.mSIPUserLoginServer;
						String proxy;
						// A null or empty proxy falls back to the registrar host. For example,
						// server "sip.example.org" with no proxy sends "sip.example.org" as both
						// hosts.
						if (mSipLoginDetails.mSIPUserLoginProxy == null || mSipLoginDetails.mSIPUserLoginProxy.contentEquals(""))
							proxy = server;
						else
							proxy = mSipLoginDetails.mSIPUserLoginProxy;
							
						// Null form values are sent as "". The single form port is used for both
						// the proxy port and the register port.
						int iRet = UserAccount.getInstance().SetSIPUserAccount(	mSipLoginDetails.mSIPUserLoginUsername == null? "" : mSipLoginDetails.mSIPUserLoginUsername, 
		                															mSipLoginDetails.mSIPUserLoginPassword == null? "" : mSipLoginDetails.mSIPUserLoginPassword, 
		                															mSipLoginDetails.mSIPUserLoginProvidername != null? mSipLoginDetails.mSIPUserLoginProvidername : "", /*SIPProviderName*/ 
																		            proxy,									/*ProxyHost*/
																		            mSipLoginDetails.mSIPUserLoginPort,		/*ProxyPort*/
																		            server,			/*RegistrarHost*/
																		            mSipLoginDetails.mSIPUserLoginPort);		/*iRegisterPort*/
	
			
						if (iRet != 0)  
						{ 
							mUIDrawState.mEnableLoginButton = true; 
							setState(State.loggedOff); 
							mUIDrawState.mBlockingNotification = "Invalid account settings";
						}
					}
					break; 
				}

			case userLogoff:
				{ 
					// We were logged out before we could log in anyway, just tidy up and refresh the UI
					mUIDrawState.mEnableLoginButton = true; 
					UserAccount.getInstance().LogOff();
					setState(State.loggedOff);
					break; 
				}

			default:
				break;
			}
		}

    
    // Events received while logged off and the engine is busy, a user logon is cached until the engine is ready
		void handleStateLoggedOffBusy(final Event event) 
		{
			mUIDrawState.mEnableLoginButton = false;
			switch(event)
			{
			case vccbFinalStateTransitionLoggedOn:
				{ 
					// setState runs before the cached event is replayed, so the replay is handled
					// by the new state's handler. mCachedEvent is cleared only after that replay
					// returns.
					setState(State.loggedOn);
					// Only handle the cache if there was an attached cache event
					if (mCachedEvent != null)
					{
						stateMachine(mCachedEvent.getEvent());
						mCachedEvent = null;
					}
					break; 
				}

			case vccbFinalStateTransitionLoggedOff:
				{ 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
					// Only handle the cache if there was an attached cache event
					if (mCachedEvent != null)
					{
						stateMachine(mCachedEvent.getEvent());
						mCachedEvent = null;
					}
					break; 
				}

			case vccbFinalStateTransitionLogonFailed:
				{ 
					mUIDrawState.mBlockingNotification = "The given username or password was incorrect"; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
					// Only handle the cache if there was an attached cache event
					if (mCachedEvent != null)
					{
						stateMachine(mCachedEvent.getEvent());
						mCachedEvent = null;
					}
					break; 
				}

			case vccbFinalStateTransitionNoInternet:
				{ 
					mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access"; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
					// Only handle the cache if there was an attached cache event
					if (mCachedEvent != null)
					{
						stateMachine(mCachedEvent.getEvent());
						mCachedEvent = null;
					}
					break; 
				}

			case vccbNonFinalStateTransition:
				{ 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOffBusy); 
					break; 
				}

			case userLogon:
				{ 
					// We cant deliver the Login event to engine since it hadn't finished logging off yet or had an outstanding uninterpreted event
					// Since we have 0 or 1 events outstanding we can simply overwrite them with our newest entry
					mCachedEvent = new CachedEvent(event); 
					mUIDrawState.mEnableLoginButton = false; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOffBusy); 
					break; 
				}

			default:
				break;
			}
		}

    
    // Events received while waiting for the login to complete
		void handleStateLoggingOn(final Event event) 
		{
			mUIDrawState.mEnableLoginButton = false;
			switch(event)
			{
			case vccbFinalStateTransitionLoggedOn:
				{ setState(State.loggedOn); break; }

			case vccbFinalStateTransitionLoggedOff:
				{ 
					mUIDrawState.mAllowdToRedraw = true;
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
					break; 
				}

			case vccbFinalStateTransitionLogonFailed:
				{ 
					mUIDrawState.mAllowdToRedraw = true; 
					mUIDrawState.mBlockingNotification = "The given username or password was incorrect"; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
					break; 
				}

			case vccbFinalStateTransitionNoInternet:
				{ 
					mUIDrawState.mAllowdToRedraw = true; 
					mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access"; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
					break; 
				}

			case vccbNonFinalStateTransition:
				{
					// A non-final transition while logging on keeps the state unchanged, so the
					// form stays on the login screen with the engine's progress text.
					setState(State.loggingOn);
					break;
				}

			default:
				break;
			}
		}

   			
    // Events received while logged on
		void handleStateLoggedOn(final Event event) 
		{
			mUIDrawState.mEnableLoginButton = false;
			switch(event)
			{
			case vccbFinalStateTransitionLoggedOn:
				{ setState(State.loggedOn); break; }

			case vccbFinalStateTransitionLoggedOff:
				{ 
					mUIDrawState.mAllowdToRedraw = true; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
					break; 
				}

			case vccbFinalStateTransitionLogonFailed:
				{ 
					mUIDrawState.mAllowdToRedraw = true; 
					mUIDrawState.mBlockingNotification = "The given username or password was incorrect"; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
					break; 
				}

			case vccbFinalStateTransitionNoInternet:
				{
					mUIDrawState.mAllowdToRedraw = true; 
					mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access"; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff); 
					break; 
				}

			case vccbNonFinalStateTransition:
				{ setState(State.loggedOnBusy); break; }

			case userLogoff:
				{
					// The state changes to loggingOff before LogOff is called, so any later engine
					// event is handled by handleStateLoggingOff.
					setState(State.loggingOff);
					UserAccount.getInstance().LogOff();
					break;
				}

			default:
				break;
			}
		}

    
    // Events received while logged on and the engine is busy, a user logoff is cached until the engine is ready
		void handleStateLoggedOnBusy(final Event event) 
		{
			mUIDrawState.mEnableLoginButton = false;
			switch(event)
			{
			case vccbFinalStateTransitionLoggedOn:
				{ 
					setState(State.loggedOn);
				// Only handle the cache if there was an attached cache event
					if (mCachedEvent != null)
					{
						stateMachine(mCachedEvent.getEvent());
						mCachedEvent = null;
					}
					break; 
				}

			case vccbFinalStateTransitionLoggedOff:
				{ 
					mUIDrawState.mAllowdToRedraw = true; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
				// Only handle the cache if there was an attached cache event
					if (mCachedEvent != null)
					{
						stateMachine(mCachedEvent.getEvent());
						mCachedEvent = null;
					}
					break; 
				}

			case vccbFinalStateTransitionLogonFailed:
				{ 
					mUIDrawState.mAllowdToRedraw = true; 
					mUIDrawState.mBlockingNotification = "The given username or password was incorrect"; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
				// Only handle the cache if there was an attached cache event
					if (mCachedEvent != null)
					{
						stateMachine(mCachedEvent.getEvent());
						mCachedEvent = null;
					}
					break; 
				}

			case vccbFinalStateTransitionNoInternet:
				{ 
					mUIDrawState.mAllowdToRedraw = true; 
					mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access"; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
				// Only handle the cache if there was an attached cache event
					if (mCachedEvent != null)
					{
						stateMachine(mCachedEvent.getEvent());
						mCachedEvent = null;
					}
					break; 
				}

			case vccbNonFinalStateTransition:
				{ setState(State.loggedOnBusy); break; }

			case userLogoff:
				{
					// Only one user event is held while busy. A newer logoff replaces whatever was
					// cached and is replayed when a final transition arrives.
					mCachedEvent = new CachedEvent(event);
					setState(State.loggedOnBusy);
					break;
				}

			default:
				break;
			}
		}

    
    // Events received while waiting for the logoff to complete
		void handleStateLoggingOff(final Event event) 
		{
			mUIDrawState.mEnableLoginButton = false;
			switch(event)
			{
			case vccbFinalStateTransitionLoggedOn:
				{ setState(State.loggedOn); break; }

			case vccbFinalStateTransitionLoggedOff:
				{ 
					mUIDrawState.mAllowdToRedraw = true; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
					break; 
				}

			case vccbFinalStateTransitionLogonFailed:
				{ 
					mUIDrawState.mAllowdToRedraw = true; 
					mUIDrawState.mBlockingNotification = "The given username or password was incorrect"; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff);
					break; 
				}

			case vccbFinalStateTransitionNoInternet:
				{ 
					mUIDrawState.mAllowdToRedraw = true; 
					mUIDrawState.mBlockingNotification = "There is no connection possible, ensure unrestricted internet access"; 
					mUIDrawState.mEnableLoginButton = true; 
					setState(State.loggedOff); break; 
				}

			case vccbNonFinalStateTransition:
				{ 
					mUIDrawState.mAllowdToRedraw = true; 
					setState(State.loggingOff); 
					break; 
				}

			default:
				break;
			}
		}

	
		
		// Calculate what the next UI view needs to render
		private void calculateNewUIState() 
		{
			Log.d("UserControl", "[AppUserControl::calculateNewUIState] mState: " + mState + ", mUIDrawState: " + mUIDrawState);
			IUserAccount.UserAccountInfo uai = new IUserAccount.UserAccountInfo();
			UserAccount.getInstance().GetSIPUserAccount(uai);			
			
			// Clear the notification string, this will be moved into the current state
			mUIDrawState.mNotificationBar = "";
			String user; 
			if (uai.sUserName == null) user = "";
			else user = uai.sUserName;
			
			String password; 
			if (uai.sPassword == null || uai.sPassword.compareTo("")==0) password = "";
			else password = "     ";
			
			String provider; 
			if (uai.SIPProviderName == null ) provider = "";
			else provider = uai.SIPProviderName;
			
			String server; 
			if (uai.RegistrarHost == null ) server = "";
			else server = uai.RegistrarHost;
			
			String proxy; 
			if (uai.ProxyHost == null) proxy = "";
			else proxy = uai.ProxyHost;
			// A proxy equal to the server, ignoring case, is shown blank. This mirrors the logon
			// path, where a blank proxy is replaced by the server, so the same settings round-trip
			// through the form.
			if (server.compareToIgnoreCase(proxy)==0) proxy = "";
			
			int port;
			// An engine port of -1 is shown as 5060, the standard SIP port, which is also the
			// UIDrawState default.
			if (uai.ProxyPort == -1) port = 5060;
			else port = uai.ProxyPort;
			
			switch (mState)
			{
			case loggedOff:
				{
					mUIDrawState.mUsername = user; 
					mUIDrawState.mPassword = password;
					mUIDrawState.mProvider = provider;
					mUIDrawState.mSipServer = server;
					mUIDrawState.mProxy = proxy;
					mUIDrawState.mPort = port;
					mUIDrawState.mUIState = UIState.LoginScreen;
					break;
				}
				
			case loggedOffBusy:
				{
					mUIDrawState.mUsername = user; 
					mUIDrawState.mPassword = password;
					mUIDrawState.mProvider = provider;
					mUIDrawState.mSipServer = server;
					mUIDrawState.mProxy = proxy;
					mUIDrawState.mPort = port;
					mUIDrawState.mUIState = UIState.LoginScreen;
					// The busy and in-progress states show the engine's current user state as text
					// in the notification bar.
					mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
					break;
				}
				
			case loggingOn:
				{
					mUIDrawState.mUsername = user; 
					mUIDrawState.mPassword = password;
					mUIDrawState.mProvider = provider;
					mUIDrawState.mSipServer = server;
					mUIDrawState.mProxy = proxy;
					mUIDrawState.mPort = port;
					mUIDrawState.mUIState = UIState.LoginScreen;
					mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
					break;
				}
				
			// Logged on only switches the page. The form fields keep whatever values the last
			// logged-off state wrote.
			case loggedOn:
				{
					mUIDrawState.mUIState = UIState.FullApp;
					break;
				}
		
			case loggedOnBusy:
				{
					mUIDrawState.mUIState = UIState.NotifyingInFullApp;
					mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();
					break;
				}
		  
			case loggingOff:
				{
					mUIDrawState.mUsername = user; 
					mUIDrawState.mPassword = password;
					mUIDrawState.mProvider = provider;
					mUIDrawState.mSipServer = server;
					mUIDrawState.mProxy = proxy;
					mUIDrawState.mPort = port;
					mUIDrawState.mUIState = UIState.LoginScreen;
					mUIDrawState.mNotificationBar = mAppUserControl.GetCurrentUserState().toUserFriendlyString();					
					break;
				}

			default:
				break;
		  }

			// Let the UI know that a new state is ready to be drawn
			Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.UI_STATE");
			mContext.sendBroadcast(iIntent);
		}
		
    }

	
  private class SubmitFeedback implements UserControl.SubmitFeedbackRequest
  {
  	/**
  	 * The new request fields are stored first. An outstanding request is then cancelled by its old
  	 * reference before the new one is sent.
  	 */
  	public void Start(final String UserName, final String Email, final UserAccount.EIssueType IssueType, final String Feedback)
  	{
  		sUserName = UserName;  
  		sEmail = Email;  
  		sFeedback = Feedback; 
  		eIssueType = IssueType; 
  		
  		// If we receive the Start command when we are at an active state then we must first cancel the underlying conection before restarting
  		switch (state)
  		{
  			case Idle: 
  			case Submitted:
  				{break;}
  			case WaitResponse:
  				{UserAccount.getInstance().CancelSendFeedback(iLastReference); break;}
  			case Error:
  				{break;}
  		}
  	
  		SendFeedback();
  	}
  	
  	
  	private void SendFeedback()
  	{
    	// A one-element array carries the request reference back out of SendFeedBack.
    	int[] iReference = new int[1];
  		int iRet = UserAccount.getInstance().SendFeedBack(iReference, sUserName, sEmail, eIssueType, sFeedback);
  		if (iRet == 0)
  		{
  			// The reference is replaced only when sending succeeds. Replies tagged with an older,
  			// cancelled reference no longer match and are ignored.
  			iLastReference = iReference[0];
  			changeState(State.WaitResponse);
  		}
  		else
  		{
  			// A failed send goes straight to Error, and iLastReference keeps the previous value.
  			changeState(State.Error);
  		}
  	}
  	
  	// WebMap Interface
  	// We only get one request and one reply on this API so ignore everything except if we receive our failure response 
  	public void ResponseHandler(final int iSystemReference, final int responsecode)
  	{
  		switch (state)
  		{
  			case Idle:
  				{break;}
  			case WaitResponse:
  				{
  					// Any reply code for the current request counts as failure. Replies for other
  					// references change nothing.
  					if (iLastReference == iSystemReference)
  					{
  						changeState(State.Error);
  					}
  					
  					break;
  				}
  			case Submitted:
  			case Error:
  				{break;}
  		}
  	}    	
  	
  	// WebMap Interface
  	// We only reside after the one request and thus we ignore anything except for the current service request.
  	public void ResponseHandler(final int iSystemReference)
  	{
  		switch (state)
  		{
  			case Idle:
  				{break;}
  			case WaitResponse:
  				{
  					// A reply without a code for the current request marks the feedback as
  					// submitted.
  					if (iLastReference == iSystemReference)
  					{
  						changeState(State.Submitted);
  					}
  					
  					break;
  				}
  			case Submitted:
  			case Error:
  				{break;}
  		}
  	}
  	
  	
  	@Override
  	public boolean WasUserNotified()
  	{
  		// This is true only after SetUserNotified, or at start, where both fields are Idle. Every
  		// changeState resets it to false.
  		return state == notifiedState;
  	}
  	
  	@Override
  	public void SetUserNotified()
  	{
  		notifiedState = state;
  	}
  	
  	
  	
  	private void changeState(final State newState)
  	{
	  	state = newState;
	  	// A null notifiedState forces WasUserNotified to false until the UI acknowledges the new
	  	// state.
	  	notifiedState = null;
	  	broadcaseSubmitFeedbackUpdate();
	  }
	  
	  private void broadcaseSubmitFeedbackUpdate()
	  {
			// Let the UI know that the feedback request changed state
	  	Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.SUBMIT_FEEDBACK_UPDATE");
	  	mContext.sendBroadcast(iIntent);
	  }
  	
  	
  	@Override
  	public State GetState()
  	{
  		return state;
  	}
  	
  	
  	@Override
  	public void Cancel()
  	{
  		// Only a request that is waiting is cancelled and returned to Idle. Submitted and Error
  		// are kept so the UI can still report them.
  		switch (state)
  		{
  			case Idle:
  				{break;}
  			case WaitResponse:
  				{
  					UserAccount.getInstance().CancelSendFeedback(iLastReference);
  					changeState(State.Idle);
  					break;
  				}
  			case Submitted:
  				{break;}
  			case Error:
  				{break;}
  		}
  	}
  	

    private int iLastReference;
    private UserAccount.EIssueType eIssueType;
  	
  	private String sUserName;
  	private String sEmail;
  	private String sFeedback;
  	
  	private State state  = State.Idle;
  	private State notifiedState  = State.Idle;
  }
	
	// Buy credit
	// The request cycle goes through several async stages:
	//	- Check for BILLING SUPPORTED
	//	- Ask for products list	
	//	- Check whether the product is allowed
	//	- Request to purchase a product
	private class BuyCredit implements UserControl.BuyCreditRequest {
		private Integer currentInAppRequestReference;
		private UserControl.InAppProduct[] products;
		private String reason;
		private UserControl.BuyCreditRequest.State state;
		private UserControl.InAppProduct selectedProduct;
		private Long currentPurchaseRequestId;
		private UserControl.BuyCreditRequest.State notifiedState;

		BuyCredit() {
			this.currentInAppRequestReference = null;
			this.products = null;
			this.reason = null;
			this.state = UserControl.BuyCreditRequest.State.Idle;
			this.selectedProduct = null;
			this.currentPurchaseRequestId = null;
			this.notifiedState = UserControl.BuyCreditRequest.State.Idle;
		}
		
		@Override
		public void Cancel() {
			switch (this.state) {
			case Idle:
			case Error:
			case PurchaseFailed:
			case PurchaseOk:
			case InAppBillingNotPossible:
				// nothing more to do
				break;
			case Cancelled:
				// already cancelled
				break;
			case RequestingPurchase:
				break;
			case ResolvingBillingSupported:
				this.state = UserControl.BuyCreditRequest.State.Cancelled;
				break;
			case RequestingProductsList:
			case CheckingProductAllowed:
				if (this.currentInAppRequestReference != null) {
					this.currentInAppRequestReference = null;
				}
				break;
			default:
				break;
			}
			// Whatever branch ran above, the request always ends in Cancelled, even when it had
			// already finished.
			this.state = UserControl.BuyCreditRequest.State.Cancelled;
		}
		
		public void Start() {
			// Only an Idle request can start, so repeated calls are ignored. When billing is not
			// permitted the state changes without a broadcast.
			if (this.state == UserControl.BuyCreditRequest.State.Idle) {
				
				if (((MobileApplication)AppUserControl.this.mContext).mPermissionControl.isAllowed(PermissionControl.Permission.inapp_billing)) {
					this.start();
					AppUserControl.this.broadcaseBuyCreditUpdate();
				} else {
					this.state = State.InAppBillingNotPossible;
				}
			}
		}
		
		public void BillingSupportedResolved() {
			// Ignored unless the request is still waiting for the billing check.
			if (this.state == UserControl.BuyCreditRequest.State.ResolvingBillingSupported) {
				this.start();		
				AppUserControl.this.broadcaseBuyCreditUpdate();
			}			
		}
		
		private void start() {
			if (AppUserControl.this.checkBillingResult.supported) {
				this.setErrorState(AppUserControl.this.mContext.getResources().getString(R.string.AppUserControl_BuyCreditRequest_RequestPurchaseFailed));
			} else {
				this.state = UserControl.BuyCreditRequest.State.InAppBillingNotPossible;				
			}			
		}
		
		private void setErrorState(final String reason) {
			this.reason = reason;
			this.state = UserControl.BuyCreditRequest.State.Error;
		}
		
		@Override
		public UserControl.BuyCreditRequest.State GetState() {
			return this.state;
		}
		
		@Override
		public String GetReason() {
			return this.reason;
		}
		
		public void RequestPurchaseResult(long requestId, boolean success, String reason) {
			Log.d("BILLING",String.format(Locale.US,"RequestPurchaseResult> requestId=%d, success=%s, reason=%s",requestId,success?"true":"false",reason));
			// Results that arrive in any other state are ignored, including results that arrive
			// after Cancel.
			if (this.state == UserControl.BuyCreditRequest.State.RequestingPurchase) {
				// Only the result for the pending request id is taken. The id is then cleared, so
				// a repeated result for the same id is dropped. So is a result carrying any other
				// id.
				if ((this.currentPurchaseRequestId != null) && (this.currentPurchaseRequestId.longValue() == requestId)) {
					this.currentPurchaseRequestId = null;
					if (success) {
						this.state = UserControl.BuyCreditRequest.State.PurchaseOk;
						if(MobileVoipApplication.instance != null){
								MobileVoipApplication.instance.getDefaultTracker().sendEvent(AppUserControl.this.mContext.getResources().getString(R.string.AnalyticsCategories_BuyCredit), 
										AppUserControl.this.mContext.getResources().getString(R.string.AnalyticsEventAction_PurchaseOk), 
										AppUserControl.this.mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
										Long.valueOf(1)); 
	
								// Analytics are sent only when the application instance exists.
								// The state change and the broadcast happen either way.
								final String sAdvertisingId = mApplication.getAdvertisingId();
								MobileVoipApplication.instance.getDefaultTracker().sendEvent(AppUserControl.this.mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits), AppUserControl.this.mContext.getResources().getString(R.string.AnalyticsEventAction_PurchaseOk), sAdvertisingId);
						}

					} else {
						this.state = UserControl.BuyCreditRequest.State.PurchaseFailed;
						this.reason = reason;
						if(MobileVoipApplication.instance != null){
								MobileVoipApplication.instance.getDefaultTracker().sendEvent(AppUserControl.this.mContext.getResources().getString(R.string.AnalyticsCategories_BuyCredit), 
										AppUserControl.this.mContext.getResources().getString(R.string.AnalyticsEventAction_PurchaseFailed), 
										AppUserControl.this.mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
										Long.valueOf(1)); 

								final String sAdvertisingId = mApplication.getAdvertisingId();
								MobileVoipApplication.instance.getDefaultTracker().sendEvent(AppUserControl.this.mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits), AppUserControl.this.mContext.getResources().getString(R.string.AnalyticsEventAction_PurchaseFailed), sAdvertisingId);
						}
					}
					AppUserControl.this.broadcaseBuyCreditUpdate();					
				}
			}			
		}
		
		@Override
		public boolean IsBusy() {
			// Idle and InAppBillingNotPossible are neither busy nor finished.
			return (this.state == UserControl.BuyCreditRequest.State.ResolvingBillingSupported) || (this.state == UserControl.BuyCreditRequest.State.RequestingProductsList) || (this.state == UserControl.BuyCreditRequest.State.CheckingProductAllowed) || (this.state == UserControl.BuyCreditRequest.State.RequestingPurchase);
		}
		
		@Override
		public boolean IsFinished() {
			// InAppBillingNotPossible is not counted as finished. ShouldOpenWebsite reports it
			// instead.
			return (this.state == UserControl.BuyCreditRequest.State.PurchaseOk) || (this.state == UserControl.BuyCreditRequest.State.PurchaseFailed) || (this.state == UserControl.BuyCreditRequest.State.Error) || (this.state == UserControl.BuyCreditRequest.State.Cancelled);
		}
		
		@Override
		public boolean IsCancelled() {
			return this.state == UserControl.BuyCreditRequest.State.Cancelled; 
		}

		// Tracks user notifications
		@Override
		public boolean WasUserNotified() {

			Log.d("AppUserCtrl", "[BuyCredit::WasUserNotified] -> state: "+this.state+", notifiedState: "+this.notifiedState);

			// The two states are equal only until the state moves on after SetUserNotified. Both
			// start as Idle, so a request that never left Idle counts as already notified.
			return this.state == this.notifiedState;
		}

		@Override
		public void SetUserNotified() {

			Log.d("AppUserCtrl", "[BuyCredit::SetUserNotified] -> state: "+this.state);

			this.notifiedState = this.state;
		}
		
		@Override
		public boolean ShouldOpenWebsite() {
			return (this.state == UserControl.BuyCreditRequest.State.InAppBillingNotPossible);
		}
	}
	
	/**
	 * Maps the current account state and the logout request flag to a Permission for each user
	 * action. It also holds the localized descriptions used in denial dialogs.
	 */
	private class AppUserStateMachine {	
		
		private boolean mWantsLogout = false;

		/**
		 * Only LoggedOn, or Connecting with credentials present, clears a pending logout. Every
		 * other state leaves the flag as it is.
		 */
		public void onUserStateChanged(IUserAccount.UserState eState){
			if (eState == IUserAccount.UserState.LoggedOn) {
				this.mWantsLogout = false;
			}
			else if (eState == IUserAccount.UserState.Connecting && this.hasCredentials()) {
				this.mWantsLogout = false;
			}
		}

		public void onLogOutRequested() {
			this.mWantsLogout = true;
		}

		public void onLogInRequested() {
			this.mWantsLogout = false;
		}
		
		/**
		 * Wraps an optional denial. The no-argument form is the allowed permission.
		 */
		private class Permission {
			Denial Denial;
			
			public Permission() {
				this.Denial = null;
			}
			
			public Permission(String appAction,String reason,String suggestion) {
				this.Denial = new Denial(appAction,reason,suggestion);
			}
			
			/**
			 * A permission is allowed exactly when it carries no denial.
			 */
			public boolean IsAllowed() {
				return (this.Denial == null);
			}
		}		

		/**
		 * These are shared instances built once per state machine. Callers compare them by
		 * reference.
		 */
		private final Permission Allowed;
		private final Permission Undefined;
		private final Permission ShouldProvideCredentials;
		private final Permission ShouldLogin;
		private final Permission ShouldLogout;
		private final Permission NotYetLoggedout;
		private final Permission TemporarlyNotAuthorised;
		private final Permission NoInternet;
		private final Permission NoPhoneCountry;
		private final Permission NoMobileNetwork;
		private final Permission Roaming;
		private final Permission NotAllowed;
		private final Permission NoCallerId;
		private final Permission NoValidOperator;
		
		private final String DescriptionBuyCredit;
		private final String DescriptionCallBack;
		private final String DescriptionCallVoip;
		private final String DescriptionCreateUser;
		private final String DescriptionForgotPassword;
		private final String DescriptionLocalAccess;
		private final String DescriptionLogIn;
		private final String DescriptionLogOut;
		private final String DescriptionManangeCallerId;
		private final String DescriptionSendMessage;
		private final String DescriptionViewVOIPContacts;
		private final String DescriptionInvitation;	
		private Context mContext;
		
		/**
		 * All denial texts and descriptions are read from resources once, here. A later change of
		 * locale is not picked up by this instance.
		 */
		public AppUserStateMachine(final Context context) {
			this.mContext = context;
			this.Allowed = new Permission();
			this.Undefined = new Permission(null,this.mContext.getResources().getString(R.string.AppUserControl_PermissionUndefinedReason),this.mContext.getResources().getString(R.string.AppUserControl_PermissionUndefinedSuggestion));
			this.ShouldProvideCredentials = new Permission(null,this.mContext.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsReason),this.mContext.getResources().getString(R.string.AppUserControl_PermissionShouldProvideCredentialsSuggestion));
			this.ShouldLogin = new Permission(null,this.mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLoginReason),this.mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLoginSuggestion));
			this.ShouldLogout = new Permission(null,this.mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutReason),this.mContext.getResources().getString(R.string.AppUserControl_PermissionShouldLogoutSuggestion));
			this.NotYetLoggedout = new Permission(this.mContext.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutAction),this.mContext.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutReason),this.mContext.getResources().getString(R.string.AppUserControl_PermissionNotYetLoggedoutSuggestion));
			this.TemporarlyNotAuthorised = new Permission(this.mContext.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedAction),this.mContext.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedReason),this.mContext.getResources().getString(R.string.AppUserControl_PermissionTemporarlyNotAuthorisedSuggestion));
			this.NoInternet = new Permission(null,this.mContext.getResources().getString(R.string.AppUserControl_PermissionNoInternetReason),this.mContext.getResources().getString(R.string.AppUserControl_PermissionNoInternetSuggestion));
			this.NoPhoneCountry = new Permission(null,this.mContext.getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason),null);
			this.NoMobileNetwork = new Permission(null,this.mContext.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason),null); 
			this.Roaming = new Permission(null,this.mContext.getResources().getString(R.string.AppUserControl_PermissionRoamingReason),null);
			this.NotAllowed = new Permission(null,this.mContext.getResources().getString(R.string.AppUserControl_PermissionNotAllowedReason),null);
			this.NoCallerId = new Permission(null,this.mContext.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdReason),this.mContext.getResources().getString(R.string.AppUserControl_PermissionNoCallerIdSuggestion));
			this.NoValidOperator = new Permission(null,this.mContext.getResources().getString(R.string.AppUserControl_PermissionNoMobileNetworkReason),null);
			this.DescriptionBuyCredit= this.mContext.getResources().getString(R.string.AppUserControl_DescriptionBuyCredit);
			this.DescriptionCallBack= this.mContext.getResources().getString(R.string.AppUserControl_DescriptionCallBack);
			this.DescriptionCallVoip= this.mContext.getResources().getString(R.string.AppUserControl_DescriptionCallVoip);
			this.DescriptionCreateUser= this.mContext.getResources().getString(R.string.AppUserControl_DescriptionCreateUser);
			this.DescriptionForgotPassword= this.mContext.getResources().getString(R.string.AppUserControl_DescriptionForgotPassword);
			this.DescriptionLocalAccess= this.mContext.getResources().getString(R.string.AppUserControl_DescriptionLocalAccess);
			this.DescriptionLogIn= this.mContext.getResources().getString(R.string.AppUserControl_DescriptionLogIn);
			this.DescriptionLogOut= this.mContext.getResources().getString(R.string.AppUserControl_DescriptionLogOut);
			this.DescriptionManangeCallerId= this.mContext.getResources().getString(R.string.AppUserControl_DescriptionManangeCallerId);
			this.DescriptionSendMessage= this.mContext.getResources().getString(R.string.AppUserControl_DescriptionSendMessage);
			this.DescriptionViewVOIPContacts= this.mContext.getResources().getString(R.string.AppUserControl_DescriptionViewVOIPContacts);
			this.DescriptionInvitation= this.mContext.getResources().getString(R.string.AppUserControl_DescriptionInvitation);
		}
		
		public String getDescription(UserControl.EPermission eUserPermission){
			switch (eUserPermission) {
			case BuyCredit:
				return this.DescriptionBuyCredit;
			case CallBack:
				return this.DescriptionCallBack;
			case CallVoip:
				return this.DescriptionCallVoip;
			case CreateUser:
				return this.DescriptionCreateUser;
			case ForgotPassword:
				return this.DescriptionForgotPassword;
			case LocalAccess:
				return this.DescriptionLocalAccess;
			case LogIn:
				return this.DescriptionLogIn;
			case LogOut:
				return this.DescriptionLogOut;
			case ManageCallerId:
				return this.DescriptionManangeCallerId;
			case SendMessage:
				return this.DescriptionSendMessage;
			case ViewVOIPContacts:
				return this.DescriptionViewVOIPContacts;
			case SendInvitations:
				return this.DescriptionInvitation;
		default:
				// Permissions without a description string, such as ForgotUsername and
				// MobileTopUp, are shown by their enum name.
				return eUserPermission.toString();
			}
		}
		
		private boolean hasCredentials() {
			IUserAccount.UserAccountInfo uai = AppUserControl.this.GetCurrentAccountInfo();
			// Username and password must both be non-null and non-empty. An empty password counts
			// as no credentials.
			return (uai != null) &&  (uai.sUserName != null) && !uai.sUserName.contentEquals("") && (uai.sPassword != null) && !uai.sPassword.contentEquals("");
		}
		
		private Permission getAuthorizedCallerIdentifiedPermission() {
			Permission permission = this.getAuthorizedSessionPermission();
			if (permission.IsAllowed()) {
				String callerId = AppUserControl.this.GetCallerId();
				// A null or empty caller id denies with NoCallerId, even when the session is
				// authorized.
				return callerId == null || callerId.length() == 0 ? this.NoCallerId : this.Allowed;
			}
			else {
				return permission;
			}
		}
		
		private Permission getVoipCallAllowedPermission() {			
			Permission permission = this.getAuthorizedSessionPermission();
			if (permission.IsAllowed()) {
				// On this branch the session permission is the shared Allowed instance, so
				// returning it means allowed.
				return GarleLin.CallControl.CallControl.getInstance().IsVoipCallAllowed() ? permission : this.NotAllowed;
			}
			else {
				return permission;
			}
		}
		private Permission getSmsAllowedPermission() {					
			Debug.EnterFunction();
			try{
				if (Sms.getInstance().IsSmsAllowed()) {
					Debug.Trace(this,"Allowed");
					return this.Allowed;
				}
				else {
					Debug.Trace(this,"Not Allowed");
					return this.NotAllowed;
				}
			}
			finally{
				Debug.ExitFunction();
			}
		}

		private Permission getAuthorizedLocalAccessPermission() {
			Permission permission = this.getAuthorizedSessionPermission();
			if (permission.IsAllowed()) {
				if(!LocalAccess.getInstance().IsLocalAccessAllowed()) {
					return this.NotAllowed;
				}
				else if (AppUserControl.this.mPhoneDataControl.getMobileCountryCode() == -1) {
					return this.NoPhoneCountry;
				}
				else {
					// Roaming and any unlisted state are allowed. Only the no-network and
					// no-valid-operator states deny.
					switch(AppUserControl.this.mPhoneDataControl.IsRoaming()){
					case roaming:
						return this.Allowed;
					case no_mobile_network:
						return this.NoMobileNetwork;
					case no_valid_Operator:
						return this.NoValidOperator;
					default:
						return this.Allowed;
					}
				}
			}
			else {
				return permission;
			}
		}
		
		private Permission getAuthorizedCallBackNumbersPermission() {
			Permission permission = this.getAuthorizedSessionPermission();
			if (permission.IsAllowed()) {
				return Phone2PhoneControl.getInstance().IsPhone2PhoneAllowed() ? this.Allowed : this.NotAllowed;
			}
			else {
				return permission;
			}
		}		
		
		private Permission getAuthorizedSessionPermission() {

			// A pending logout request overrides the account state, so this returns ShouldLogin
			// even while LoggedOn. The flag is cleared by a LoggedOn state change, by Connecting
			// while credentials are stored, or by an explicit login request.
			if (this.mWantsLogout)
				return this.ShouldLogin;

			switch(AppUserControl.this.m_eCurrentUserState) {
			case LoggedOnFailed:
				return this.ShouldProvideCredentials; 
				
			case Disconnected:
			case LoggingOn:
			case Connected:
				return this.TemporarlyNotAuthorised;

			case NoInternet:
				return this.NoInternet;
				
			case LoggedOff:
				return this.ShouldLogin;
				
			case LoggedOn:
				return this.Allowed;
				
			// Unknown with stored credentials is treated as a login still in progress. Without
			// credentials it falls out of the switch to ShouldProvideCredentials.
			case Unknown:
			default:
				if (this.hasCredentials()) {
					return this.TemporarlyNotAuthorised;
				}
			}
			return this.ShouldProvideCredentials;
		}
		
		private Permission getLoggedOutPermission() {
			switch (AppUserControl.this.m_eCurrentUserState) {
			// NoInternet blocks login and account creation. getForgotPermission allows the same
			// state.
			case NoInternet:
				return this.NoInternet;
				
			case LoggedOnFailed:
			case LoggedOff:
				return this.Allowed;

			case LoggedOn:
				return this.ShouldLogout;
				
			case Disconnected:
			case LoggingOn:
			case Connected:
			case Unknown:
			default:
				return this.NotYetLoggedout;
			}
		}
		
		private Permission getForgotPermission() {
			switch (AppUserControl.this.m_eCurrentUserState) {
			case LoggedOn:
				return this.ShouldLogout;
				
			case LoggedOnFailed:
			case NoInternet:
			case LoggedOff:
				return this.Allowed;

			case Disconnected:
			case LoggingOn:
			case Connected:
			case Unknown:
			default:
				return this.NotYetLoggedout;
			}
		}

		private Permission getSmsPermission() {
			
			// The lock covers both the SMS check and the session check. It is released in the
			// finally block after ExitFunction, on every return path.
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try {
				Permission result = this.getSmsAllowedPermission();
				// Identity comparison is enough here because getSmsAllowedPermission only ever
				// returns the shared Allowed or NotAllowed instance.
				if (result == this.Allowed) {
					Debug.Trace(this,"Allowed");
					return this.getAuthorizedSessionPermission();
				}
				else {
					return result;
				}
			}
			finally{
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}

		private Permission getMobileTopUpPermission() {
			// This checks LoggedOn directly rather than going through
			// getAuthorizedSessionPermission, so a pending logout request does not block it.
			if ((AppUserControl.this.m_eCurrentUserState == IUserAccount.UserState.LoggedOn) && UserAccount.getInstance().IsFeatureEnabled(6))	{
				return this.Allowed;
			}
			return this.NotAllowed;
		}

		public Permission getUserPermission(UserControl.EPermission ePermission) {
			switch (ePermission) {
			case CallVoip:
				return this.getVoipCallAllowedPermission();
			case LocalAccess:
				return this.getAuthorizedLocalAccessPermission();
			case BuyCredit:
			case LogOut:
			case ManageCallerId:
			case ViewVOIPContacts:
				return this.getAuthorizedSessionPermission();
			case CallBack:
				return this.getAuthorizedCallBackNumbersPermission();
			case CreateUser:
			case LogIn:
				return this.getLoggedOutPermission();
			case ForgotPassword:
			case ForgotUsername:
				return this.getForgotPermission();
			case SendInvitations:
				return this.getAuthorizedCallerIdentifiedPermission();
			case SendMessage:
				return this.getSmsPermission();	
			case MobileTopUp:
				return this.getMobileTopUpPermission();
			default:
				// Any permission not listed is denied as Undefined.
				return this.Undefined;
			}
		}
		
		// Fills the given denial, or shows an alert dialog when none is given
		public boolean isUserPermittedTo(UserControl.EPermission ePermission,Denial denial) {
			Permission statemachinePermission = this.getUserPermission(ePermission);
			if (!statemachinePermission.IsAllowed()) {
				if (denial != null) {
					denial.YouCannotDoThatBecauseReason = statemachinePermission.Denial.YouCannotDoThatBecauseReason;
					denial.PleaseSuggestion = statemachinePermission.Denial.PleaseSuggestion;
					denial.WeAreTryingToAction = statemachinePermission.Denial.WeAreTryingToAction;
				}
				else {
					String message;
					// The action form of the message is used only when the denial names an action.
					// The suggestion is appended only when present.
					if (statemachinePermission.Denial.WeAreTryingToAction != null)
						message = String.format(Locale.US,this.mContext.getResources().getString(R.string.AppUserControl_PermissionDialogMessageAction),this.mContext.getResources().getString(R.string.hello),statemachinePermission.Denial.WeAreTryingToAction,this.getDescription(ePermission),statemachinePermission.Denial.YouCannotDoThatBecauseReason);
					else
						message = String.format(Locale.US,this.mContext.getResources().getString(R.string.AppUserControl_PermissionDialogMessageReason),this.getDescription(ePermission),statemachinePermission.Denial.YouCannotDoThatBecauseReason);
					if (statemachinePermission.Denial.PleaseSuggestion != null)
						message += String.format(Locale.US,this.mContext.getResources().getString(R.string.AppUserControl_PermissionDialogMessageSuggestion),statemachinePermission.Denial.PleaseSuggestion);
					AppUserControl.this.ShowAlertDialog(this.mContext.getResources().getString(R.string.AppUserControl_PermissionDialogTitle), message, new Alert.Button(this.mContext.getResources().getString(R.string.Global_ButtonTextOk),null),null);
				}
				return false;
			}
			else {
				return true;
			}
		}
	}
}
