/*
 * Drives the login screen of a VoIP app: it collects a username and password, or a SIP provider
 * and server for the SipGo application type, and hands them to the user control to start a
 * sign-in. Login progress is not polled. Broadcasts carrying the current user state, plus one
 * state snapshot synthesized in onResume, all go through update(), which switches between the
 * login form and a "logging in" overlay with a looping frame animation. update() also toggles the
 * helper buttons by permission and removes the fragment once no credentials are needed and no
 * login is running. The mUserIsTryingToLogin flag, the last entered credentials and the single
 * pending animation Runnable are the shared state tying the click handlers, update() and the
 * lifecycle methods together.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.UserAccount.IUserAccount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.NonWidgets.NetworkHelper;
import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.controls.UserControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.settings.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.settings.FeedbackFragment;
import solredor.MobileVoip.ui.fragments.settings.RegistrationFragment;
import solredor.MobileVoip.ui.widgets.NoDefaultSpinner;

import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;

public class LoginDetailFragment extends BaseDetailFragment
{
	//Layout
	private Button mOverlayDiagnoseButton;
	private Button mOverlayFeedbackButton;
	private Button mOverlayCloseButton;
	private LinearLayout mLayoutLoginHolder;
	private LinearLayout mLayoutLogin;
	private EditText mEditTextUserName;
	private EditText mEditTextPassword;
	private Button mButtonLogin;
	private Button mButtonNewUser;
	private Button mButtonForgotUserName;
	private Button mButtonForgotPassword;
	private LinearLayout mLayoutLoggingInOverlay;
	private TextView mTextViewLoggingInText;
	private ImageView mImageViewLargeLogo;
	private ImageView mImageLoginLogo;

	/**
	 * Set when the user dismisses the overlay with the close button, so onResume stops forcing a
	 * refresh; update() resets it when a LoggedOff or LoggedOn state arrives.
	 */
	private Boolean mOverlayClosedByUser = false;
	private String mAppName;
	//User Account
	private boolean mUserIsTryingToLogin = false;

	/**
	 * Index into mLoaderImages of the frame on screen; drawNext wraps it to 0 once it passes
	 * mLoaderImageMaxCount.
	 */
	private int mCurrentLoaderImage = 0;
	/**
	 * Highest frame index the animation reaches, inclusive: 16 cycles all 17 frames, and
	 * onCreateView lowers it to 9 for the "mobicalls" app name, so only frames 0 to 9 are shown.
	 */
	private int mLoaderImageMaxCount = 16;
	private int[] mLoaderImages = new int[17];
	private ImageView mLoaderView;
	private Handler mLoaderHandler = new Handler();
	/**
	 * The one pending animation step, or null when none is scheduled; updatePending() reads it,
	 * and updateLater() uses it to keep at most one step queued.
	 */
	private Runnable mProgressDraw = null;
	/**
	 * Reset to false at the start of each update() and set only by that method's default switch
	 * branch, i.e. for any known state not handled explicitly; it then counts like a running login
	 * and keeps the login page open.
	 */
	private boolean vccbLoggingIn;

	/**
	 * Credentials of the last login attempt; checkUserAccountChanged compares new input against
	 * them to decide whether the stored account must be changed before signing in.
	 */
	private String sLastUsername = "";
	private String sLastPassword = "";

	/**
	 * Set only when real providers were loaded, so an empty provider list lets a later
	 * fillSipProviderSpinner call try again.
	 */
	boolean mSipProviderSpinnerFilled = false;
	// Sip-Go
	private LinearLayout mSipCustomServerMoreLinearLayout;
	private EditText mSipLoginSipServerEditText;
	private EditText mSipLoginProxyEditText;
	private EditText mSipLoginPortEditText;
	private ToggleButton mSipLoginMore;
	private NoDefaultSpinner mSipGoProviderSpinner;
	private RelativeLayout mSipCustomServerLinearLayout;


	public LoginDetailFragment()
	{
		mTitle = "Login";
	}

	public static int getLayoutIds()
	{
		return R.layout.fragment_login;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The empty click listener makes the root view clickable, so taps on blank areas are
		// consumed here instead of reaching views behind the fragment.
		View mainView = inflater.inflate(getLayoutIds(), container, false);
		mainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//we do nothing here ;-)
			}
		});
		String className = this.getClass().getName();
		Log.d("LOGINFRAGMENT", "[" + className + "] > onCreateView()");
		// Only used below to pick the shorter loader animation for one app name.
		mAppName = this.getResources().getString(R.string.hello);

		mLayoutLoginHolder = (LinearLayout) mainView.findViewById(R.id.LinearLayoutLoginHolder);
		mLayoutLogin = (LinearLayout) mainView.findViewById(R.id.LinearLayoutLogin);
		mOverlayDiagnoseButton = (Button) mainView.findViewById(R.id.LayoutSettings_Diagnose);
		mOverlayFeedbackButton = (Button) mainView.findViewById(R.id.LayoutSettings_Feedback);
		mOverlayCloseButton = (Button) mainView.findViewById(R.id.LayoutSettings_Close);
		mEditTextPassword = (EditText) mainView.findViewById(R.id.EditTextSettingsPassword);
		mButtonLogin = (Button) mainView.findViewById(R.id.ButtonSettingsLogin);

		// Sip-Go
		mSipGoProviderSpinner = (NoDefaultSpinner) mainView.findViewById(R.id.SipProviderSpinner);
		mSipCustomServerLinearLayout = (RelativeLayout) mainView.findViewById(R.id.sip_login_custom_server);
		mSipCustomServerMoreLinearLayout = (LinearLayout) mainView.findViewById(R.id.sip_login_custom_server_more);
		mSipLoginSipServerEditText = (EditText) mainView.findViewById(R.id.sip_login_sip_server);
		mSipLoginProxyEditText = (EditText) mainView.findViewById(R.id.sip_login_proxy);
		mSipLoginPortEditText = (EditText) mainView.findViewById(R.id.sip_login_port);
		mSipLoginMore = (ToggleButton) mainView.findViewById(R.id.sip_login_more_push);
		mSipLoginMore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The "more" toggle only expands the extra custom-server fields (proxy and port);
				// it does not change the selected provider.
				if(isChecked) {
					mSipCustomServerMoreLinearLayout.setVisibility(View.VISIBLE);
				} else {
					mSipCustomServerMoreLinearLayout.setVisibility(View.GONE);
				}
			}
		});
		mSipGoProviderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				String selectedProvider = (String) mSipGoProviderSpinner.getSelectedItem();
				// Picking the custom entry shows the server fields and fills in the default port
				// if it is blank; any other provider hides them and wipes server and proxy, so
				// stale custom values never travel with a named provider.
				if (selectedProvider.compareToIgnoreCase(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {
					if (mSipLoginPortEditText.getText().toString().isEmpty()) {
						mSipLoginPortEditText.setText(getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
					}
					mSipCustomServerLinearLayout.setVisibility(View.VISIBLE);
				} else {
					mSipCustomServerLinearLayout.setVisibility(View.GONE);
					mSipCustomServerMoreLinearLayout.setVisibility(View.GONE);
					mSipLoginMore.setChecked(false);
					mSipLoginSipServerEditText.setText("");
					mSipLoginProxyEditText.setText("");
					mSipLoginPortEditText.setText(getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}});

		mButtonNewUser = (Button) mainView.findViewById(R.id.ButtonNewUser);
		Drawable drw = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_person_add_white_36dp);
		drw.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

		mButtonForgotUserName = (Button) mainView.findViewById(R.id.ButtonForgotUserName);
		drw = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_forgot_username_white_36dp);
		drw.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

		mButtonForgotPassword = (Button) mainView.findViewById(R.id.ButtonForgotPassword);
		drw = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_forgot_password_white_36dp);
		drw.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

		mEditTextUserName = (EditText) mainView.findViewById(R.id.EditTextSettingsName);
		mLayoutLoggingInOverlay = (LinearLayout) mainView.findViewById(R.id.LoggingInOverlay);
		mTextViewLoggingInText = (TextView) mainView.findViewById(R.id.LoggingInText);

		// The extra login logo is shown only for the Callmi application type and stays at its
		// layout default otherwise.
		if(getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.Callmi)
		{
			mImageLoginLogo = (ImageView) mainView.findViewById(R.id.imageLoginLogo);
			mImageLoginLogo.setVisibility(View.VISIBLE);
		}
		mOverlayDiagnoseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					CLock.getInstance().myLock();
					Debug.EnterFunction();
					try
					{

						Activity mainActivity = getBaseActivity();

						if (mainActivity instanceof BaseActivity)
						{
							// The test run is started before the diagnose screen is shown, so that
							// screen opens with a test already in progress; both steps run under
							// the global CLock.
							getApp().mTestControl.StartTest("\nStart testing, this can take serveral minutes ...\n", getBaseActivity().getProximitySensorInfo());
							((BaseActivity) mainActivity).displayLoggedOffView(DiagnoseFragment.class);
						}
					}
					finally
					{
						Debug.ExitFunction();
						CLock.getInstance().myUnlock();
					}
				}
		});
		mOverlayFeedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity mainActivity = getBaseActivity();

				if (mainActivity instanceof BaseActivity)
				{
					((BaseActivity) mainActivity).displayLoggedOffView(FeedbackFragment.class);
				}
			}
		});
		mButtonNewUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Registration is opened only with a network connection; without one an alert
				// explains why, and no analytics event is sent.
				if(NetworkHelper.isNetworkAvailable(LoginDetailFragment.this.getContext()))
				{
					Activity mainActivity = getBaseActivity();

					if (mainActivity instanceof BaseActivity)
					{
						((BaseActivity) mainActivity).displayLoggedOffView(RegistrationFragment.class);
						mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
								getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewUser),
								getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
					}
				}
				else
				{
					getApp().mUserControl.ShowAlertDialog(LoginDetailFragment.this.getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet),
							LoginDetailFragment.this.getString(R.string.SettingsActivity_CreateUserNoConnection), new UserControl.Alert.Button(LoginDetailFragment.this.getString(R.string.Global_ButtonTextOk), null), null);
				}
			}
		});
		mButtonForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity mainActivity = getBaseActivity();

				// The forgot-password and forgot-username flows exist only on MainActivity, so in
				// any other host activity these buttons do nothing.
				if (mainActivity instanceof MainActivity)
				{
					((MainActivity) mainActivity).startForgotPasswordAction();
					mTracker.sendEvent( getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotPassword),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
				}
			}
		});
		mButtonForgotUserName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity mainActivity = getBaseActivity();
				if (mainActivity instanceof MainActivity)
				{
					((MainActivity) mainActivity).startForgotUsernameAction();
					mTracker.sendEvent( getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotUsername),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

				}
			}
		});
		mOverlayCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			// Closing the overlay stops the animation and brings the form back, while
			// mUserIsTryingToLogin stays as it is, so a result arriving later is still reported.
			clearUpdate();
			mOverlayClosedByUser = true;
			mLayoutLoggingInOverlay.setVisibility(View.GONE);
			mLayoutLoginHolder.setVisibility(View.VISIBLE);
		}
	});
		mButtonLogin.setOnClickListener(new View.OnClickListener()  {
		@Override
		public void onClick(View v) {
			// Validation, the choice between a plain sign-in and an account change, and the SipGo
			// path all live in checkUserAccountChanged; the analytics event is sent on every
			// click, even when the input is rejected.
			checkUserAccountChanged();
			mTracker.sendEvent( getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail),
                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Login),
                    getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
		}
	});
		mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Either a hardware Enter key or the keyboard's Done action submits the form;
			// returning false leaves the event unconsumed so the default editor handling still
			// runs.
			if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				mButtonLogin.performClick();
			else
			{
				if(actionId == EditorInfo.IME_ACTION_DONE)
					mButtonLogin.performClick();
			}
			return false;
		}
	});

	// Loader Frames
	mLoaderImages[0] = R.drawable.loader_frame_1;
	mLoaderImages[1] = R.drawable.loader_frame_2;
	mLoaderImages[2] = R.drawable.loader_frame_3;
	mLoaderImages[3] = R.drawable.loader_frame_4;
	mLoaderImages[4] = R.drawable.loader_frame_5;
	mLoaderImages[5] = R.drawable.loader_frame_6;
	mLoaderImages[6] = R.drawable.loader_frame_7;
	mLoaderImages[7] = R.drawable.loader_frame_8;
	mLoaderImages[8] = R.drawable.loader_frame_9;
	mLoaderImages[9] = R.drawable.loader_frame_10;
	mLoaderImages[10] = R.drawable.loader_frame_11;
	mLoaderImages[11] = R.drawable.loader_frame_12;
	mLoaderImages[12] = R.drawable.loader_frame_13;
	mLoaderImages[13] = R.drawable.loader_frame_14;
	mLoaderImages[14] = R.drawable.loader_frame_15;
	mLoaderImages[15] = R.drawable.loader_frame_16;
	mLoaderImages[16] = R.drawable.loader_frame_17;


	mLoaderView = (ImageView) mainView.findViewById(R.id.LoggingInLoader);
	// Example: with the app name "mobicalls" the maximum becomes 9, so drawNext cycles 0..9 and
	// frames 10 to 16 never show.
	if(mAppName.equalsIgnoreCase("mobicalls")) {
		mLoaderImageMaxCount = 9;
	}
	mCurrentLoaderImage = 0;
	// Shows frame 0 at once so the overlay never appears with an empty loader.
	drawCurrentImage();

	if (getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.SipGo) {
		// The provider spinner is filled and shown only for the SipGo application type; for others
		// it keeps its layout visibility.
		fillSipProviderSpinner();
		mSipGoProviderSpinner.setVisibility(View.VISIBLE);
	}
	CLock.getInstance().myLock();

		try
		{
			Debug.Trace(this, "onCreate - End");
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		return mainView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Clearing focus on pause drops the cursor from both fields; the animation is stopped so
		// no step fires while the fragment is paused.
		mEditTextUserName.clearFocus();
		mEditTextPassword.clearFocus();

		if(updatePending())
			clearUpdate();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// After the user has closed the overlay, resuming leaves the screen as it is until a
		// LoggedOff or LoggedOn state resets the flag.
		if(!mOverlayClosedByUser)
		{
			// if user is logged off and wants to be logged on, and update is not running, start update
			if(mUserIsTryingToLogin && !updatePending())
				updateLater();

			// A state intent is built by hand so the screen matches the current user state right
			// away, without waiting for the next broadcast.
			int iState = getApp().mUserControl.GetCurrentUserState().getId();
			Intent intent = new Intent();
			intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", iState);
			update(intent);
		}
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
	{
		// update() reads the user-state extra from this balance broadcast too, with -1 when the
		// extra is missing; it runs only while the fragment is visible.
		broadcastSubscription.Add("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
					@Override
					public void receive(Intent intent) {
						//update credit display
						if (isVisible())
							update(intent);
					}
				});
		broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {

					@Override
					public void receive(Intent intent) {
						CLock.getInstance().myLock();
						try
						{
							// The raw number is kept next to the parsed state only so the trace
							// shows both.
							int state = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
							IUserAccount.UserState userState = IUserAccount.UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
							Debug.Trace(this, "[SettingsActivity::onSetupReceivers] receive - BROADCASTID_CURRENT_USER_STATE triggered, state: %s(%d)", userState.toUserFriendlyString(), state);

							// While hidden, the state change is dropped rather than queued;
							// onResume makes up for it by reading the current state again.
							if (isVisible())
							{
								update(intent);
							}
							else
							{
								Debug.Trace("SKIPPING BROADCASTID_CURRENT_USER_STATE UPDATE!!!!");
							}
						}
						finally
						{
							CLock.getInstance().myUnlock();
						}
					}
				});
	}

	private void drawCurrentImage()
	{
		mLoaderView.setImageResource(mLoaderImages[mCurrentLoaderImage]);
	}

	/**
	 * The single place where the screen reacts to a user state: it picks the form or the overlay,
	 * drives the animation, sets the helper buttons and the status text, and finally either
	 * removes the fragment or refills the credential fields.
	 */
	private void update(Intent intent)
	{
		String className = this.getClass().getName();
		Log.d("LOGINFRAGMENT", "[" + className + "] > update()");
		CLock.getInstance().myLock();
		try
		{
			// Read up front, under the lock, so the credential fields shown at the end match the
			// account at the time of this update.
			IUserAccount.UserAccountInfo userAccountInfo = getApp().mUserControl.GetCurrentAccountInfo();

			vccbLoggingIn = false;

			int state = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
			Debug.Trace(this, "[LoginFragment] update - userState: %s(%d)", IUserAccount.UserState.parse(state).toUserFriendlyString(), state);

			// An Unknown state (which may be what the -1 default parses to) leaves every view
			// untouched.
			if (IUserAccount.UserState.parse(state) != IUserAccount.UserState.Unknown)
			{
				switch (IUserAccount.UserState.parse(state))
				{
					case LoggedOff:
					case LoggedOn:
						// LoggedOff and LoggedOn have no break and fall through into the
						// LoggedOnFailed branch, so checkTryingToLogIn runs twice for them; after
						// a LoggedOn the first call has already cleared mUserIsTryingToLogin, so
						// the second does nothing.
						mOverlayClosedByUser = false;
						// if user was trying to login before
						checkTryingToLogIn(IUserAccount.UserState.parse(state), intent);
					case LoggedOnFailed:
						if(this.mLayoutLoginHolder != null)
						{
							this.mLayoutLoginHolder.setVisibility(View.VISIBLE);
						}
						mLayoutLoggingInOverlay.setVisibility(View.GONE);
						checkTryingToLogIn(IUserAccount.UserState.parse(state), intent);
						// do not update anymore
						clearUpdate();
						break;
					// In these in-progress states the overlay replaces the form, and each
					// broadcast advances the loader by one frame on top of the timed animation.
					case ReadyCalibrating:
					case StartCalibrating:
					case LogonRequest:
					case Disconnected:
					case Connecting:
					case LoggingOn:
					case NoInternet:
						if(this.mLayoutLoginHolder != null)
							this.mLayoutLoginHolder.setVisibility(View.GONE);
						mLayoutLoggingInOverlay.setVisibility(View.VISIBLE);
						drawNextUpdateLater();
						checkTryingToLogIn(IUserAccount.UserState.parse(state), intent);
						break;
					default:
						vccbLoggingIn = true;
						break;
				}
				// switch layouts
				if(IUserAccount.UserState.parse(state) == IUserAccount.UserState.NoInternet)
				{
					mOverlayDiagnoseButton.setVisibility(View.VISIBLE);
					mOverlayFeedbackButton.setVisibility(View.VISIBLE);
					mOverlayCloseButton.setVisibility(View.VISIBLE);
				}
				else
				{
					mOverlayDiagnoseButton.setVisibility(View.GONE);
					mOverlayFeedbackButton.setVisibility(View.GONE);
					mOverlayCloseButton.setVisibility(View.GONE);
				}

				// update loading status text
				switch (IUserAccount.UserState.parse(state)) {
				case Connecting:
					mTextViewLoggingInText.setText(this.getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextConnecting));
					break;
				case Disconnected:
					mTextViewLoggingInText.setText(this.getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextDisconnected));
					break;
				case LoggingOn:
					mTextViewLoggingInText.setText(this.getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextLogging));
					break;
				case NoInternet:
					mTextViewLoggingInText.setText(this.getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet));
					// The first switch started the animation for NoInternet; it is stopped here,
					// so the overlay keeps the last frame drawn together with the message.
					clearUpdate();
					break;
				default:
					break;
				}

				// update the sign-up button only while credentials are needed or a login is running
				if (getApp().mUserControl.UserShouldProvideCredentials()
						|| mUserIsTryingToLogin || vccbLoggingIn)
				{
					if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.sign_up))
					{
						mButtonNewUser.setVisibility(View.VISIBLE);
					}
					else
					{
						mButtonNewUser.setVisibility(View.GONE);
					}
				}
				if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.forgot_username))
				{
					mButtonForgotUserName.setVisibility(View.VISIBLE);
				}
				else
				{
					mButtonForgotUserName.setVisibility(View.GONE);
				}
				if(getApp().mPermissionControl.isAllowed(PermissionControl.Permission.forgot_password))
				{
					mButtonForgotPassword.setVisibility(View.VISIBLE);
				}
				else
				{
					mButtonForgotPassword.setVisibility(View.GONE);
				}

				// leave the login page once no credentials are needed and no login is running
				if(!getApp().mUserControl.UserShouldProvideCredentials()
						&& !mUserIsTryingToLogin
						&& !vccbLoggingIn)
				{
					// hide soft keyboard
					InputMethodManager imm = (InputMethodManager) getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Both fields' window tokens are passed, hiding the keyboard whichever field
					// had it.
					imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(mEditTextUserName.getWindowToken(), 0);
					mLayoutLogin.setVisibility(View.GONE);
					if(mImageViewLargeLogo != null)
					{
						mImageViewLargeLogo.setVisibility(View.GONE);
					}

					// remove this fragment
					SharedPreferences sharedPref = getBaseActivity().getPreferences(Context.MODE_PRIVATE);
					// The preference defaults to true, so a fresh install counts as a first run
					// until a LoggedOn state arrives while MainActivity is the host.
					boolean bFirstTimeRun = sharedPref.getBoolean("FirstTimeRun", true);
					if(getBaseActivity().getClass().getName() == MainActivity.class.getName() && IUserAccount.UserState.parse(state) == IUserAccount.UserState.LoggedOn && bFirstTimeRun)
					{
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putBoolean("FirstTimeRun", false);
						editor.commit();

						// The fragment is removed in both branches; only the first-run flag
						// handling differs.
						getBaseActivity().removeMainFragment(getFragmentTag());
					} else {
						Log.d("FRAGMENT", String.format(Locale.US, "Removing LoginDetailsFragment with tag %s", this.getFragmentTag()));
						getBaseActivity().removeMainFragment(getFragmentTag());
					}
				}
				else
				{
					mLayoutLogin.setVisibility(View.VISIBLE);
					if(mImageViewLargeLogo != null)
					{
						mImageViewLargeLogo.setVisibility(View.VISIBLE);
					}

					// The form is refilled from the stored account on every update that keeps it
					// shown.
					if(userAccountInfo != null)
						updateUserAccount(userAccountInfo.sUserName, userAccountInfo.sPassword);
				}
			}
			else
			{
				Debug.Trace("[LoginFragment] update - Unknown UserState. Do nothing");
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * The password argument is only checked for emptiness: the password field shows sLastPassword,
	 * which is cleared when either value is null or empty and otherwise stays as the last entered
	 * one. Example: ("bob", "") empties the password field, while ("bob", "x") keeps whatever
	 * password was typed last.
	 */
	public void updateUserAccount(String sUsername, String sPassword)
	{
		this.sLastUsername = sUsername;
		if(sUsername == null
				|| sUsername.compareTo("") == 0
				|| sPassword == null
				|| sPassword.compareTo("") == 0)
		{
			sLastPassword = "";
		}

		this.mEditTextUserName.setText(sUsername);
		this.mEditTextPassword.setText(sLastPassword);
	}

	/**
	 * The flag guards the layout switch, so repeated successful sign-in calls neither restart the
	 * animation nor toggle views again.
	 */
	private void setUserTryingToLogin()
	{
		if(!mUserIsTryingToLogin)
		{
			// get layouts ready for showing overlay
			if(this.mLayoutLoginHolder != null)
				mLayoutLoginHolder.setVisibility(View.GONE);
			mLayoutLoggingInOverlay.setVisibility(View.VISIBLE);

			// waiting for logging in to start
			drawNextUpdateLater();

			mUserIsTryingToLogin = true;
		}
	}

	/**
	 * Only acts while a user-started login is pending; error text and header come from the
	 * intent's registration extras and fall back to string resources when missing or empty.
	 */
	private void checkTryingToLogIn(IUserAccount.UserState userState, Intent intent)
	{
		if(mUserIsTryingToLogin)
		{
			String sErrorString = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
			String sErrorHeader = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");
			if(sErrorHeader == null || sErrorHeader.isEmpty())
			{
				sErrorHeader = this.getBaseResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle);
			}

			switch (userState)
			{
				// Success only ends the waiting; leaving the page is done by update() once
				// credentials are no longer needed.
				case LoggedOn:
					mUserIsTryingToLogin = false;
					clearUpdate();
					break;
				case LoggedOnFailed:

					if(sErrorString == null || sErrorString.isEmpty())
					{
						sErrorString = this.getBaseResources().getString(R.string.SettingsActivity_UpdatereportLoginResultFailed);
					}
					getApp().mUserControl.PopupToast(sErrorHeader, sErrorString, Toast.LENGTH_LONG, Gravity.CENTER);
					mUserIsTryingToLogin = false;
					clearUpdate();
					break;
				case NoInternet:
					if(sErrorString == null || sErrorString.isEmpty())
					{
						sErrorString = this.getBaseResources().getString(R.string.SettingsActivity_UpdatereportLoginResultNoInternet);
					}
					getApp().mUserControl.PopupToast(sErrorHeader, sErrorString, Toast.LENGTH_LONG, Gravity.CENTER);
					mUserIsTryingToLogin = false;
					clearUpdate();
					break;
				// Any other state means the login is still running, so the flag stays set and the
				// overlay keeps waiting.
				default:
					break;
			}
		}
	}

	private void checkUserAccountChanged()
	{
        // Without login permission nothing is validated; a connectivity check runs instead.
        if(getApp().mUserControl.IsUserPermittedTo(UserControl.EPermission.LogIn))
		{
			// read current set credentials
			String sCurrentUsername = mEditTextUserName.getText().toString();
			String sCurrentPassword = mEditTextPassword.getText().toString();
			// remove unwanted spaces and paragraphs
			sCurrentUsername = sCurrentUsername.replaceAll("\n","").replaceAll("\t","").trim();
			sCurrentPassword = sCurrentPassword.replaceAll("\n","").replaceAll("\t","").trim();

			if ((sCurrentUsername!=null && !sCurrentUsername.equalsIgnoreCase("")) || (sCurrentPassword!=null && !sCurrentPassword.equalsIgnoreCase("")))
			{
				// Which prompt appears follows the order of these checks: an empty username asks
				// for the username even if a password was typed, and an empty password asks for
				// the password.
				if(sCurrentUsername!=null && !sCurrentUsername.equalsIgnoreCase(""))
				{
					if(sCurrentPassword!=null && !sCurrentPassword.equalsIgnoreCase(""))
					{
						// check if username is the same anyways, than startSignIn is used
						if((sLastUsername == null || sLastUsername.equalsIgnoreCase(sCurrentUsername))
						// and the password as well
						&& (sLastPassword == null || sLastPassword.compareTo(sCurrentPassword) == 0))
						{
							// sip login is a little different
							if(getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.SipGo)
							{
								startSipLogin();
							}
							else
							{
								CLock.getInstance().myLock();
								// A return value of 0 is what switches the screen to the overlay;
								// any other value leaves the form as it is.
								if (getApp().mUserControl.StartSignIn(sCurrentUsername) == 0)
								{
									setUserTryingToLogin();
								}
								CLock.getInstance().myUnlock();
							}
							return;
						}

						// save entered username and password
						this.sLastUsername = sCurrentUsername;
						this.sLastPassword = sCurrentPassword;

						// sip login is a little different
						if(getApp().mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.SipGo)
						{
							startSipLogin();
						}
						else
						{
							// change UserAccount in Control
							if (getApp().mUserControl.SetChangedUserAccount(sCurrentUsername, sCurrentPassword, "", "", -1, "", -1) == true)
							{
								// start signing in
								CLock.getInstance().myLock();
								if (getApp().mUserControl.StartSignIn(sCurrentUsername) == 0)
								{
									setUserTryingToLogin();
								}
								CLock.getInstance().myUnlock();
							}
						}
					}
					else
					{
						getApp().mUserControl.PopupToast(this.getBaseResources().getString(R.string.LogOn_CheckParametersAskForPassword), Toast.LENGTH_SHORT, Gravity.CENTER);
					}
				}
				else
				{
					getApp().mUserControl.PopupToast(this.getBaseResources().getString(R.string.LogOn_CheckParametersAskForUsername), Toast.LENGTH_SHORT, Gravity.CENTER);
				}
			}
			else
			{
				getApp().mUserControl.PopupToast(this.getBaseResources().getString(R.string.LogOn_CheckParametersAskForCredentials), Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		}
		else
		{
			getApp().mConnectivityControl.CheckConnectivity();
		}
	}

	/**
	 * Unlike the other sign-in path, this one never sets mUserIsTryingToLogin, so SIP results show
	 * only through state broadcasts and not through the failure toasts of checkTryingToLogIn.
	 */
	private void startSipLogin() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

		String provider = (String) mSipGoProviderSpinner.getSelectedItem();

		// Nothing is sent when no spinner entry is selected.
		if (provider == null) {
			return;
		}

		// A custom server is sent with a null provider and the entered server, proxy and port; a
		// named provider is sent with null server and proxy and port -1.
		if (provider.compareToIgnoreCase(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {
			String SIPServer = mSipLoginSipServerEditText.getText().toString();
			String proxy = mSipLoginProxyEditText.getText().toString();
			int port = 0;
			try {
				// A blank or non-numeric port leaves 0 in place; "5060" becomes 5060.
				port = Integer.parseInt(mSipLoginPortEditText.getText().toString());
			} catch (NumberFormatException e) {
				// keep port 0 when no valid number was entered
			}
			CLock.getInstance().myLock();
			getApp().mUserControl.SIPUserLogin(sLastUsername, sLastPassword, null, SIPServer, proxy, port);
			CLock.getInstance().myUnlock();
		} else {
			CLock.getInstance().myLock();
			getApp().mUserControl.SIPUserLogin(sLastUsername, sLastPassword, provider, null, null, -1);
			CLock.getInstance().myUnlock();
		}

	}

	public void fillSipProviderSpinner() {
		String className = this.getClass().getName();
		Log.d("FRAGMENT", "[" + className + "] > fillSipProviderSpinner()");

		if (mSipProviderSpinnerFilled) {
			return;
		}

        String[] providers = getApp().mUserControl.GetSIPProviders();
		if(providers == null || providers.length == 0)
		{
			// A single empty entry keeps the list non-empty while the flag stays false, so a later
			// call can retry.
			providers = new String[]{""};
		}
		else
		{
			mSipProviderSpinnerFilled = true;
		}

		// One extra slot of capacity is reserved for the custom entry the adapter appends below.
		ArrayList<String> providerList = new ArrayList<String>(providers.length + 1);
		for(String s : providers) {
			providerList.add(s);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.dropdown_item, providerList);
		// The custom entry always comes last. Example: providers {"A","B"} give the list A, B,
		// Custom.
		adapter.add(getResources().getString(R.string.MobileVoipActivity_SipGo_Custom));
		mSipGoProviderSpinner.setAdapter(adapter);
	}


	/**
	 * Each call draws one frame right away and queues the next step; updateLater's null check
	 * keeps it from queuing more than one.
	 */
	private void drawNextUpdateLater()
	{
		drawNext();
		updateLater();
	}

	private void drawNext()
	{
		// Example with the maximum of 16: index 16 becomes 17, which is greater than 16, so it
		// wraps to 0 and 17 frames loop.
		mCurrentLoaderImage++;
		if(mCurrentLoaderImage > mLoaderImageMaxCount)
			mCurrentLoaderImage = 0;
		drawCurrentImage();
	}

	private void updateLater()
	{
		if(mProgressDraw == null)
		{
			// The Runnable clears the field before rescheduling; otherwise updateLater would see a
			// pending step and the loop would stop after one frame. The result is one frame about
			// every 100 ms until clearUpdate.
			mProgressDraw = new Runnable() {
				@Override
				public void run() {
					mProgressDraw = null;
					drawNextUpdateLater();
				}
			};
			mLoaderHandler.postDelayed(mProgressDraw, 100);
		}
	}

	private void clearUpdate()
	{
		mLoaderHandler.removeCallbacks(mProgressDraw);
		// The index is parked at the maximum, so the next drawNext wraps to 0 and a restarted
		// animation begins at the first frame.
		mCurrentLoaderImage = mLoaderImageMaxCount;
		mProgressDraw = null;
	}

	private boolean updatePending()
	{
		return mProgressDraw != null;
	}

}
