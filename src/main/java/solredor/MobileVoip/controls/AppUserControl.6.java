package solredor.MobileVoip.controls;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import solredor.MobileVoip.NonWidgets.webrequest.IWebRequest;
import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.CallLogResolver;

public class AppUserControl implements UserControl, IAsyncContacts, IWebRequest, CallLogResolver.CallLogReceiver {

    /**
     * Listener for validation requests started from a parsed SMS; it forwards every finished
     * request unchanged.
     */
    VerificationRequestListener verificationRequestListenerBroadcaster = new VerificationRequestListener () {

        @Override
        public void OnFinished(VerificationRequest request) {
            // Pass the finished verification request on
            sendVerificationResult(request);
        }
    };
    private Context mContext;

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

    private class ValidateRequest extends AppVerificationRequest {

        public ValidateRequest (VerificationRequestListener listener) {
            super (listener);
        }

        public void Start (String phoneNumber, String code) {

            finished = false;
            this.phoneNumber = phoneNumber;
            int[] iSystemReference = new int[1];

            if (UserAccount.getInstance().startValidateVerificationRequest(iSystemReference, phoneNumber, code) == 0)
                requestReference = iSystemReference[0];
            else
                finish(false, false, phoneNumber, ResultCode.rcSystemError);
        }

        @Override
        public void cancel () {

            if (requestReference != null)
                UserAccount.getInstance().cancelValidateVerificationRequest(requestReference);

            finish(false, false);
        }

        public Type getType () {
            return Type.Validate;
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

    /**
     * Maps user-state changes and user actions to login states and keeps the UI draw state the
     * screens read. Static, so it reaches the control only through mAppUserControl.
     */
    public static class SipLoginStateMachine implements UserControl.UserInterfaceState {

        // UIDraw state signifies at what point the screen is drawn
        private class UIDrawState {
            public boolean mAllowdToRedraw;
            public UIState mUIState;
            public String mNotificationBar;
            public String mBlockingNotification;

            // Login button
            public boolean mEnableLoginButton;

            // Sip login details
            public String mUsername;
            public String mPassword;
            public String mProvider;
            public String mSipServer;
            public String mProxy;
            public int mPort;

            // Initialize with defaults
            public UIDrawState() {
                // True at start so the first allowedToRedraw() call lets the screen draw.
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
                // 5060 is the standard SIP port.
                mPort = 5060;
            }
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
        class CachedEvent  {

            private Event mEvent;

            CachedEvent(Event event) {
                mEvent = event;
            }

            Event getEvent() {
                return mEvent;
            }
        }

        private enum State {
            loggedOff,
            loggedOffBusy,
            loggingOn,
            loggedOn,
            loggedOnBusy,
            loggingOff
        }

        public enum Event {
            vccbFinalStateTransitionLoggedOn,
            vccbFinalStateTransitionLoggedOff,
            vccbFinalStateTransitionLogonFailed,
            vccbFinalStateTransitionNoInternet,
            vccbNonFinalStateTransition,
            userLogon,
            userLogoff,
        }

        UIDrawState mUIDrawState = new UIDrawState();
        private State mState = State.loggedOff;
        private SIPLogin mSipLoginDetails = null;
        private CachedEvent mCachedEvent = null;
        private Context mContext;
        private AppUserControl mAppUserControl;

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

    }
}
