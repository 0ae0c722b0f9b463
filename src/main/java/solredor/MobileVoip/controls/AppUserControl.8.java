package solredor.MobileVoip.controls;

import GarleLin.CLock;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.WakeUp.IWakeUp;

import android.content.Context;
import solredor.MobileVoip.NonWidgets.webrequest.IWebRequest;
import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import java.util.Locale;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.MobileApplication;

/**
 * Tracks the current account state for permission checks and owns the in-app credit purchase
 * request.
 */
public class AppUserControl implements UserControl, IAsyncContacts, IWebRequest, CallLogResolver.CallLogReceiver {

	private PhoneDataControl mPhoneDataControl;
	/**
	 * Starts as Unknown, which getAuthorizedSessionPermission resolves by whether credentials are
	 * stored.
	 */
	private	IUserAccount.UserState	m_eCurrentUserState = IUserAccount.UserState.Unknown;
	private final CheckBillingResult checkBillingResult = new CheckBillingResult();
	private Context mContext;
	private MobileApplication mApplication;
	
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

   /**
    * run only traces the identifier, and only when it is non-null.
    */
   class AsyncSetPushToken implements Runnable{
	   IWakeUp.WakeUpIdentifier wakeUpId;

	   public AsyncSetPushToken(final IWakeUp.WakeUpIdentifier wakeUpId){
		   this.wakeUpId = wakeUpId;		   
	   }//AsyncSetPushToken
	   
	   /*
	    * Execute the operation.
	    * 
	    * @see java.lang.Runnable#run()
	    */
	   public void run(){
		   if(this.wakeUpId!=null){
			   Debug.Trace(this, "wakeUpId=%s", this.wakeUpId);
		   }
	   }//run
   }//AsyncSetPushToken
   
   /**
    * Events of the account creation flow.
    */
   enum ECreationEvent {
	   disconnected,
	   create_requested,
	   create_failed,
	   ask_validation,
	   validation_requested,
	   validation_ok,
	   validation_wrong,
	   validation_cancelled,
	   request_new_validate_code,
	   request_new_validate_code_result;	   
   }
}//AppUserControl
