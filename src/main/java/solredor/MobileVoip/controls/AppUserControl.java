package solredor.MobileVoip.controls;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.WakeUp.IWakeUp;

import android.content.Context;

import solredor.MobileVoip.NonWidgets.webrequest.CWebRequest;
import solredor.MobileVoip.NonWidgets.webrequest.IWebRequest;
import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.tasks.FingerprintTask;
import solredor.MobileVoip.tasks.PushMessagesTask;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import shared.Data.CAsyncContacts;
import shared.Data.CAsyncContactsQueryResult;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.EventDbs;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.VCCBError;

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

    private IUserAccount.UserState m_eCurrentUserState = IUserAccount.UserState.Unknown;
    private IUserAccount.UserState m_ePreviousUserState = IUserAccount.UserState.Unknown;

    private boolean mContactListWasRequested = false;
    private int[] refGetAutoLoginUrl = null;

    private ArrayList<CProvider> mProviderList = new ArrayList<>();
    private EProviderListState mProviderListState = UserControl.EProviderListState.Idle;
    private int[] mGetProviderListStateReference = new int[1];

    private long checkCounter = 0L;
    private boolean newValidateCodeRequestResult = false;
    private boolean mCreatingNewUserAccount = false;
    private boolean mCreateNewUserSuccess = false;

    private ValidateRequest lastValidateRequest = null;
    private AppVerificationRequest lastVerificationRequest = null;

    private final CheckBillingResult checkBillingResult = new CheckBillingResult();

    private String[] lastReceivedSIPProviders = null;
    private Integer currentSIPProivderReference = null;

    private AppBanner appBanner = new AppBanner();
    private AppBanner appBannerDummyHidden = new AppBanner();

    private boolean mBuyCreditStartedByUser = false;
    private IUserAccount.ConnectionType mProtocolConnectionType = IUserAccount.ConnectionType.TCP;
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

    private int mCurrentAlertDialogId = -1;
    private Alert mCurrentAlert = null;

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
    public AppUserControl(MobileApplication m_application, int wxxProductNumber)
    {
        this.mContext = m_application;
        this.mApplication = m_application;
        this.mWxxProductNumber = wxxProductNumber;
        appUserStateMachine = new AppUserStateMachine(m_application);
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
        if (iError == 3007)
            PopupToast("Invalid proxy details", 1, 17);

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
}
