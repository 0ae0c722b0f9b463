package solredor.MobileVoip.controls;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import solredor.MobileVoip.NonWidgets.webrequest.IWebRequest;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import shared.Data.IAsyncContacts;
import shared.MobileVoip.CallLogResolver;
import shared.MobileVoip.EventDbs;

// This Control implements the state machine in charge of logging in and out, and the ability to send user feedback.
// Events flow in with method calls, UI updates flow out as broadcasts.
public class AppUserControl implements UserControl, IAsyncContacts, IWebRequest, CallLogResolver.CallLogReceiver
{
	private Context mContext;

	// Login state machine that turns engine and user events into the state the UI has to draw
	public static class SipLoginStateMachine implements UserControl.UserInterfaceState
	{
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
		
		
		/**
		 * Holds at most one deferred user event for a busy state. It is replayed once the engine
		 * reports a final transition.
		 */
		class CachedEvent
		{
			CachedEvent(final Event event) { mEvent = event; }
			Event getEvent() { return mEvent; }
			
			private Event mEvent;
		}

    /**
     * The vccb events report engine transitions. userLogon and userLogoff come from SIPUserLogin
     * and SIPUserLogoff.
     */
    public enum Event 
    {
    	vccbFinalStateTransitionLoggedOn,
    	vccbFinalStateTransitionLoggedOff,
    	vccbFinalStateTransitionLogonFailed,
    	vccbFinalStateTransitionNoInternet,
    	vccbNonFinalStateTransition,
    	userLogon,
    	userLogoff
    };
		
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

    private class SIPLogin
    {
    	SIPLogin(final String username, final String password, final String SIPProviderName, final String SIPServer, final String SIPProxy, final int SIPPort)
    	{
    		mSIPUserLoginUsername = username;
    		mSIPUserLoginPassword = password;
        mSIPUserLoginProvidername = SIPProviderName; 

    		mSIPUserLoginServer = SIPServer;
    		mSIPUserLoginProxy = SIPProxy;
    		mSIPUserLoginPort = SIPPort; 	
    	}
    	
    	public String mSIPUserLoginUsername; 
      public String mSIPUserLoginPassword;
      public String mSIPUserLoginProvidername; 

    	public String mSIPUserLoginServer;
    	public String mSIPUserLoginProxy;
    	public int mSIPUserLoginPort; 
    };

		/**
		 * The busy states are the only ones that defer a user event in mCachedEvent instead of
		 * acting on it at once.
		 */
		private enum State
		{
			loggedOff,
			loggedOffBusy,
			loggingOn,
			loggedOn,
			loggedOnBusy,
			loggingOff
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
  		return (State)state == (State)notifiedState;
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
  
  private class CheckBillingResult
  {
  	boolean supported = false;
  }
}
