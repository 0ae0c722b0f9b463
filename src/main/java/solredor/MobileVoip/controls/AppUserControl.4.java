package solredor.MobileVoip.controls;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.UserAccount.VerificationType;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentManager;
import solredor.MobileVoip.NonWidgets.webrequest.IWebRequest;
import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.LoginDetailFragment;
import java.util.Arrays;
import java.util.Locale;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.MobileApplication;

/**
 * Bridges the UI to the UserAccount singleton. At most one verification request and one validate
 * request are tracked at a time. Asynchronous results are matched to them by the system reference
 * that UserAccount returned when the request started.
 */
public class AppUserControl implements UserControl, IAsyncContacts, IWebRequest, CallLogResolver.CallLogReceiver {
	private Context mContext;
	private MobileApplication mApplication;

	private BuyCredit currentBuyCreditState;
	private SubmitFeedback mSubmitFeedback;
	private SipLoginStateMachine mSipLoginStateMachine;
	private IConfigurationStorage.ApplicationType mApplicationType;
	
	private ValidateRequest lastValidateRequest = null;
	private AppVerificationRequest lastVerificationRequest = null;

	private final CheckBillingResult checkBillingResult = new CheckBillingResult();
	
	private String[] lastReceivedSIPProviders = null;
	private Integer currentSIPProivderReference = null;
	
	private boolean mBuyCreditStartedByUser = false;
	
	private class ValidateRequest extends AppVerificationRequest {
		public ValidateRequest(VerificationRequestListener listener) {
			super(listener);
		}

		public void Start(String phoneNumber, String pIN) {
			// Clears finished so isFinished reports false while the request is outstanding.
			finished = false;
			this.phoneNumber = phoneNumber;
			int[] iSystemReference = new int[1];
			// The reference comes back through a one-element out array. A return value of 0 means
			// the request started. On any other value the listener gets rcSystemError before Start
			// returns.
			if ( UserAccount.getInstance().startValidateVerificationRequest(iSystemReference,phoneNumber,pIN) == 0) {
				requestReference = iSystemReference[0];
			}
			else {
				finish(false, false, phoneNumber, VerificationRequest.ResultCode.rcSystemError);
			}
		}
		
		@Override
		public void cancel() {
			// requestReference is only set when the start succeeded, so a request that failed to
			// start is finished without a cancel call to UserAccount.
			if (requestReference != null) {
				UserAccount.getInstance().cancelValidateVerificationRequest(requestReference);
			}
			finish(false, false);
		}

		@Override
		public VerificationRequest.Type getType() {
			return VerificationRequest.Type.Validate;
		}
	}	

	private class NarratorRequest extends AppVerificationRequest {
		public NarratorRequest(VerificationRequestListener listener) {
			super(listener);
		}

		public void Start(String phoneNumber) {
			finished = false;
			this.phoneNumber = phoneNumber;
			int[] iSystemReference = new int[1];
			if ( UserAccount.getInstance().startNarratorVerificationRequest(iSystemReference,phoneNumber) == 0) {
				requestReference = iSystemReference[0];
			}
			else {
				finish(false, false, phoneNumber, VerificationRequest.ResultCode.rcSystemError);
			}
		}

		@Override
		public void cancel() {
			if (requestReference != null) {
				UserAccount.getInstance().cancelNarratorVerificationRequest(requestReference);
			}
			finish(false, false);
		}

		@Override
		public VerificationRequest.Type getType() {
			return VerificationRequest.Type.PhoneCall;
		}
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

		lastValidateRequest = null;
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

		// The tracked request is cleared whether or not the result matched it.
		lastVerificationRequest = null;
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

  private CommunicationControl mCommunicationControl;

  @Override
  public VerificationRequest GetLastValidationRequest()
	{
		// This is null once a validate result has been handled, because the result callback clears
		// the field.
		return lastValidateRequest;
	}
}
