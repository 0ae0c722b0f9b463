/*
 * Coordinates the app's calls and messages: VoIP calls through the engine's CallControl,
 * peer-to-peer sessions through P2P, two-leg callback calls through Phone2PhoneControl, SMS, and
 * local access calls handed to the native dialer. Engine callbacks and user requests update shared
 * fields (VoIP call state, P2P state machine, selected number, pending call log record, phone-busy
 * flag) and report each change to the UI as a broadcast intent. Most engine calls are bracketed by
 * the global CLock. SetDependencies must run before callbacks arrive, because nearly every path
 * uses the controls it stores. A finished VoIP call's log record waits three seconds for a
 * TotalCharge that carries charge and duration.
 */
package solredor.MobileVoip.controls;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.ErrorServerInfo.ErrorServerInfo;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.LocalAccess.LocalAccess;
import GarleLin.Notibox.NotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.P2P.P2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Sms.Sms;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;
import GarleLin.Vtp.VtpProxies;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import solredor.MobileVoip.BuildConfig;
import solredor.MobileVoip.NonWidgets.AppSignatureHelper;
import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.logging.CPUMonitor;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.media.AudioController;
import solredor.MobileVoip.services.CrashlyticsWrapper;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.details.ActiveCallbackDetailFragment;
import solredor.MobileVoip.ui.fragments.details.LoginDetailFragment;
import solredor.MobileVoip.ui.fragments.main.DialerFragment;
import solredor.MobileVoip.ui.fragments.settings.CallerIDFragment;
import solredor.MobileVoip.ui.fragments.settings.DiagnoseFragment;
import solredor.MobileVoip.ui.fragments.settings.FeedbackFragment;
import solredor.MobileVoip.ui.fragments.settings.LocalAccessFragment;
import solredor.MobileVoip.ui.fragments.settings.NotiboxFragment;
import solredor.MobileVoip.ui.fragments.settings.RegistrationFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CallLogger;
import shared.MobileVoip.ContactEnrichment;
import shared.MobileVoip.EventDbs;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.PhoneAddress;
import shared.MobileVoip.VCCBError;

public class AppCommunicationControl implements CommunicationControl
{
	/**
	 * Action names for intents this class broadcasts or receives; the ones handled here are wired
	 * up in registerBroadcastReceivers. For example, BROADCAST_END_CALL is what the end button of
	 * the ongoing-call notification sends, and its handler calls StopCall.
	 */
	static public final String BROADCAST_SHOW_CALL = "MobibleVoipApplication_Broadcast_SHOW_Call";
	static public final String BROADCAST_END_CALL = "MobibleVoipApplication_Broadcast_End_Call";
	static public final String BROADCAST_END_CALLBACK = "MobibleVoipApplication_Broadcast_End_CallBack";
	static public final String BROADCAST_CALL_ENDED = "MobibleVoipApplication_Broadcast_Call_Ended";
	public static final String BROADCAST_PUSH_NOTIFICATION = "MobibleVoipApplication_Broadcast_Push_Notification";
	public static final String BROADCAST_PUSH_NOTIFICATION_PROXIES = "MobibleVoipApplication_Broadcast_Push_Notification_Proxies";
	public static final String BROADCAST_PUSH_NOTIFICATION_STARTTEST = "MobibleVoipApplication_Broadcast_Push_Notification_StartTest";
	public static final String BROADCAST_PUSH_HIDE_EMPTY_LIST = "MobibleVoipApplication_Broadcast_Push_Hide_Empty_List";
	public static final String BROADCAST_SWITCH_TO_VIEW = "MobibleVoipApplication_Broadcast_Switch_to_View";
	public static final String BROADCAST_WAIT_FOR_CHARGE = "MobibleVoipApplication_Broadcast_Wait_For_Charge";


	/**
	 * Static, so it is shared across instances; StartCall stores the requesting activity here
	 * while it holds CLock.
	 */
	static BaseActivity mActivityForDrawingActiveCallFragment = null;

	/**
	 * General-settings key under which the default local access number is stored and read.
	 */
	private static final String DEFAULT_LOCAL_ACCESS = "dlan";
	/**
	 * StartCall, StartPhone2PhoneCall and StartCallSession each check this before anything else.
	 * While it is true they refuse with a toast and never reach the engine. Only SetCallBlock
	 * changes it.
	 */
	boolean mBlockCallStart;
	private ConfigurationControl mConfigurationControl;
	/**
	 * Used for resources, system services and all broadcasts; set once in the constructor.
	 */
	private Context mContext;
	/**
	 * Label passed to each CallLogger.InsertCallLogCall made in this class.
	 */
	private String mCallLogLabel;
	private CallLogger mCallLogger;
	private UserControl mUserControl;
	private PhoneDataControl mPhoneDataControl;
	private ToneControl mToneControl;
	private ConnectivityControl mConnectivityControl;
	private MobileApplicationBroadcastReceiver mBroadcastReceiver;

	//Incoming
	private String mIncomingPhoneNumber;
	/**
	 * Set together with mIncomingPhoneNumber only when an incoming P2P session is taken, that is
	 * when the phone is not busy. It is read back through GetIncommingPhoneNumber and
	 * GetIncommingName and is not cleared when the session ends.
	 */
	private String mIncomingName;
	//Outgoind
	private Date mCallStartTime;
	/**
	 * End cause from the latest call state change. Transitions other than an end carry
	 * VALUE_NO_END_CAUSE, so IsEndCauseNoBalance is true only after an End with
	 * END_CAUSE_NO_CREDIT and until the next state change.
	 */
	private int mEndCause;
	//SMS
	private RequestedSMS requestSMS = null;
	/**
	 * State of the VoIP-out call, kept apart from mP2PState; IsACallInProgress treats both Idle
	 * and Ended as no call.
	 */
	private ECallState m_eCurrentCallState = ECallState.Idle;
	private ECallType m_eCurrentCallType = ECallType.None;
	/**
	 * Engine reference from the last successful StartCall. SendDTMF, StopCall and
	 * AudioDeviceStopped use it, and it is not cleared when the call ends.
	 */
	private int m_iCallSystemReference;
	/**
	 * Monitor for mP2PState: getP2PState reads the state inside it and onP2PEvent changes the
	 * state inside it.
	 */
	private final Object p2pSync = new Object();
	/**
	 * Reference of the current P2P session. Each engine session callback overwrites it with its
	 * own reference, and EndSession, AcceptSession and RejectSession act on whatever value it last
	 * held.
	 */
	private int mP2PSessionSystemReference;
	/**
	 * Changed only by onP2PEvent.
	 */
	private EP2PState mP2PState = EP2PState.idle;

	/**
	 * The single outgoing call record that is waiting for a charge. prepareCallLog fills it when a
	 * call ends. Then either processPostponedCallLog (the charge arrived) or processCallLog (the
	 * wait expired) inserts it and sets it back to null, so the record is written once.
	 */
	private VoipOutCallLog mCallLog = null;
	/**
	 * Shared by every postponeWaitForCharge. A java.util.Timer runs its tasks on one background
	 * thread, so the end of the wait is handed back through a broadcast.
	 */
	Timer mPostponedTimer = new Timer();
	/**
	 * Task of the latest wait, kept so that the next postponeWaitForCharge can cancel it.
	 */
	private TimerTask mWaitForCharge = null;

	/**
	 * SMS accepted by the engine, keyed by the reference SendSms got back for it. Each entry stays
	 * until ISmsResult removes it and records the final result.
	 */
	private Hashtable<Integer, SmsStorage.Sms> pendingSms = new Hashtable<Integer, SmsStorage.Sms>();
	///////////////////////////////////////
	//CallBack data
	///////////////////////////////////////
	TestCallUdpDisruption mTestCallUdpDisruption = null;
	/**
	 * Reference of the running callback call. A non-null value counts as a call in progress;
	 * EndPhone2PhoneCall and IPhone2PhoneControlCallEnd reset it to null.
	 */
	Integer m_iPhone2PhoneReference = null;
	/**
	 * Reference of an outstanding local access number request. A new StartLocalAccessCall cancels
	 * it first, and either result callback clears it.
	 */
	Integer localAccessSystemReference = null;
	int m_iChargeSystemReference = 0;
	//VCC
	private String m_sSelectedPhoneNumber = "";
	private String m_sSelectedPhoneName = "";
	/**
	 * Position in the number kept for the dialer; reset to 0 together with the number.
	 */
	private int m_iCurrentPositionInNumber = 0;
	/**
	 * Filled lazily by getCurrencySymbol; a null or empty value means the symbol is worked out
	 * again on the next use.
	 */
	private String mCurrencySymbol = null;
	/**
	 * Formatted running tariff from the last Charge callback; reset to empty whenever a call ends
	 * or is stopped.
	 */
	private String m_sCurrentCharge = "";
	/**
	 * One-shot number handed out by GetRequestCallPhoneNumber, which clears it; CheckRequestCall
	 * tests it for null.
	 */
	private String mRequestCallPhoneNumber = null;
	/**
	 * Number dialed natively by StartAutoVerificationCall. It is sent back through
	 * CallEndAutoVerifyRequest when the phone returns to idle.
	 */
	private String m_sAutoVerificationNumber = "";
	/**
	 * Set after the telephony listener is registered, so startPhoneListener does not register it a
	 * second time.
	 */
	private boolean mListening = false;
	/**
	 * True while the native phone is ringing or off hook. Incoming P2P sessions are then ended as
	 * busy instead of being offered.
	 */
	private boolean mPhoneBusy = false;
	/**
	 * Persisted under smswarned; once it is true, SendSms no longer shows the missing caller ID
	 * dialog.
	 */
	private boolean wasWarnedAboutSmsSender = false;
	/**
	 * Persisted under calleridwarned; userHasToChooseCallerId shows its one-time warning only
	 * while this is false.
	 */
	private boolean wasWarnedAboutCallerID = false;

	/**
	 * Set just before the native dialer is started for a local access number, so the next idle
	 * state is treated as the end of that call.
	 */
	private boolean m_bLocalAccessCallStarted = false;
	/**
	 * Same role as the flag above, for the auto verification call; the phone state listener reads
	 * and resets both flags.
	 */
	private boolean m_bAutoVerifyCallStarted = false;

	/**
	 * Guard checked by both call log insert paths; while it is set, a second insert of the same
	 * record is skipped.
	 */
	private boolean m_bInsertingCallLog = false;
	/**
	 * Private preferences file whose Allowed flag lets the user call without a caller ID; read in
	 * userHasToChooseCallerId.
	 */
	SharedPreferences mAnonymousCallerIdPreferences;

	/**
	 * Formatted setup charge from the last Charge callback; unlike m_sCurrentCharge, it is not
	 * reset when a call ends.
	 */
	String m_sCurrentSetupCharge = "";
	/**
	 * Listens to the native telephony call state; startPhoneListener registers it with
	 * LISTEN_CALL_STATE. It keeps mPhoneBusy current, notices when a natively dialed local access
	 * or verification call ends, and ends the app's own calls when a native call goes off hook.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			Log.d("APPCOMCTRL]", "[PhoneStateListener:onCallStateChanged] state: " + state);
			switch (state)
			{
				case TelephonyManager.CALL_STATE_IDLE:
				{
					mPhoneBusy = false;
					// Runs on every return to idle, before the checks below.
					mPhoneDataControl.InitCallLogState(true);

					// A native local access call has just ended. Its record is updated, and the
					// break skips the auto-verify check for this transition; the busy broadcast
					// after the switch still runs.
					if (m_bLocalAccessCallStarted == true)
					{
						mPhoneDataControl.UpdateLocalAccessCall();
						m_bLocalAccessCallStarted = false;
						break;
					}

					if (m_bAutoVerifyCallStarted == true)
					{
						Log.d("APPCOMCTRL", ">>>>>>> Auto Verify Call ended <<<<<<");
						// The engine request is made under CLock; the finally block releases the
						// lock even if the request throws.
						CLock.getInstance().myLock();
						try
						{
							mUserControl.CallEndAutoVerifyRequest(m_sAutoVerificationNumber);
						}
						finally
						{
							CLock.getInstance().myUnlock();
						}
						m_bAutoVerifyCallStarted = false;
					}


					break;
				}
				case TelephonyManager.CALL_STATE_RINGING:
				{
					mPhoneBusy = true;
					break;
				}
				case TelephonyManager.CALL_STATE_OFFHOOK:
				{
					// A native call has taken the line; stopAnyCalls then ends any VoIP call or
					// P2P session the app still has open.
					mPhoneBusy = true;
					stopAnyCalls();

					break;
				}
			}
			// Reached for every state. An unknown state leaves the busy value as it was.
			// setPhoneBusy assigns the field again and broadcasts it.
			setPhoneBusy(mPhoneBusy);
			Debug.Trace(this, "PhoneStateListener.onCallStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(mPhoneBusy));
		}
	};

	/**
	 * Runs before SetDependencies, so the broadcast handlers and the phone listener are live while
	 * the controls they use are still null. SetDependencies is expected right after construction.
	 */
	public AppCommunicationControl(Context context, String callLogLabel)
	{
		mContext = context;
		mCallLogLabel = callLogLabel;

		mBroadcastReceiver = new MobileApplicationBroadcastReceiver(context);

		// Handlers are added to the subscription before RegisterReceivers registers it with the
		// context.
		registerBroadcastReceivers(mBroadcastReceiver);

		mBroadcastReceiver.RegisterReceivers();


		startPhoneListener();

		mAnonymousCallerIdPreferences = context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the controls that the call paths use. It then reads the two warned flags from
	 * configuration and stores the app signature, so configurationControl must be non-null.
	 */
	public void SetDependencies(ToneControl toneControl,
	                            UserControl userControl,
	                            ConnectivityControl connectivityControl,
	                            CallLogger callLogger,
	                            ConfigurationControl configurationControl,
	                            PhoneDataControl phoneDataControl,
	                            PhoneDataControl predictiveDataControl,
	                            PhoneDataControl messageControl,
	                            ContactEnrichment contactEnrichment,
	                            PermissionControl permissionControl) {
		mToneControl = toneControl;
		mConnectivityControl = connectivityControl;
		mCallLogger = callLogger;
		mUserControl = userControl;
		mConfigurationControl = configurationControl;
		mPhoneDataControl = phoneDataControl;
		mContactEnrichment = contactEnrichment;

		// Both flags default to false when nothing is stored yet, so each missing caller ID
		// warning can appear once.
		wasWarnedAboutSmsSender = mConfigurationControl.GetGeneralSetting("smswarned", false);
		wasWarnedAboutCallerID = mConfigurationControl.GetGeneralSetting("calleridwarned", false);

		// Stores the first app signature in phone-specific settings; this runs on every
		// SetDependencies call.
		GenerateVerificationAppId();
	}


	/*----------------------------------------------------------------------------------------------------------------------------------
	 *
	 * Number management
	 */

	@Override
	public String GetSelectedPhoneNumber()
	{
		return m_sSelectedPhoneNumber;
	}

	public String GetSelectedPhoneName() {
		return m_sSelectedPhoneName;
	}

	public int GetPositionInPhoneNumber()
	{
		return m_iCurrentPositionInNumber;
	}

	/**
	 * Sets number and name together; the paths that end a call pass ("", null).
	 */
	@Override
	public void SetSelectedPhoneNumber(String sSelectedPhoneNumber, String sName)
	{
		m_sSelectedPhoneNumber = sSelectedPhoneNumber;
		m_sSelectedPhoneName = sName;
	}

	@Override
	public void SetPositionInPhoneNumber(int iPosition)
	{
		m_iCurrentPositionInNumber = iPosition;
	}

	/*----------------------------------- ICallControlItf -----------------------------------*/
	@Override
	public void Ringing(int iSystemReference)
	{
		// Engine callback for the VoIP call. It only moves the state to Ringing, which marks the
		// call active and broadcasts the change.
		Debug.Trace(this, "Ringing - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call ringing");

		setCurrentCallState(ECallState.Ringing);
	}

	/**
	 * Engine callback for when the VoIP call is answered. The connect time becomes the base of the
	 * notification chronometer and, later, the date of the call log entry.
	 */
	@Override
	public void Connected(int iSystemReference)
	{
		Debug.Trace(this, "Connected - iSystemReference=%d", iSystemReference);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call connected");

		mCallStartTime = new Date();
		setCurrentCallState(ECallState.Connected);
		// Uses the same foreground notification id as the one StartCall shows, so the dialing
		// notification is replaced by one with a running chronometer.
		createActiveCallNotification(mContext, m_sSelectedPhoneNumber, mCallStartTime);

	}

	/**
	 * Blocked when a call starts dialing and unblocked when it ends, both in setCurrentCallState.
	 */
	private ContactEnrichment mContactEnrichment;

	/**
	 * Engine callback for a VoIP call ended by the far side or the network. The order is: save the
	 * call log record, clear the number, play a tone, explain the cause, report it, move to Ended,
	 * release the Wi-Fi lock, then start the three-second wait for the total charge.
	 */
	@Override
	public void End(int iSystemReference, int iEndCause, String sInfo)
	{
		Debug.Trace(this, "End - iSystemReference=%d, iEndCause=%d, sInfo='%s'", iSystemReference, iEndCause, sInfo);

		// if a call log record is waiting for charges, we must addCallLog it now.
		prepareCallLog();

		// Cleared only after prepareCallLog has copied the number and name into the pending
		// record. As a result, the Ended broadcast below carries an empty number.
		SetSelectedPhoneNumber("", null);
		SetPositionInPhoneNumber(0);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "Call end, cause=" + iEndCause);

		m_sCurrentCharge = "";

		// Cause 2 plays the busy tone; every other cause, unknown ones included, plays the end
		// tone.
		if (iEndCause == 2)
		{
			mToneControl.StartBusyTone();
		}
		else
		{
			mToneControl.StartEndTone();
		}

		// Default label for causes without a case; for example, 7 gives "Unknown (7)" and no
		// toast.
		String sEndCause = "Unknown (" + iEndCause + ")";
		String sOpponentReason = null;

		// Maps the numeric cause to an analytics label and, for failures, to a user message.
		// sOpponentReason stays null for cause 1 and for unknown causes, so no toast follows for
		// them.
		switch (iEndCause)
		{
			case 1:
				sEndCause = "Normal (" + iEndCause + ")";
				break;
			case 2:
				sEndCause = "Busy (" + iEndCause + ")";
				sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
				break;
			case 3:
				sEndCause = "NoAnswer (" + iEndCause + ")";
				sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
				break;
			// END_CAUSE_NO_CREDIT cannot equal any literal label in this switch, or the switch
			// would not compile. When ShowBuyCreditDialog returns true, no toast is added.
			case END_CAUSE_NO_CREDIT:
				sEndCause = "BalanceTooLow (" + iEndCause + ")";
				if (mUserControl.ShowBuyCreditDialog() == false)
				{
					sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
				}
				break;
			case 4:
				sEndCause = "SystemFailure (" + iEndCause + ")";
				sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 5:
				sEndCause = "ExternalProtocolCause (" + iEndCause + ")";
				sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			// Causes 8 and 9 share the invalid number message.
			case 8:
			case 9:
				sEndCause = "InvalidNumber (" + iEndCause + ")";
				sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
				break;
			case 10:
				sEndCause = "ServiceNotAllowdForThisLabel (" + iEndCause + ")";
				sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 11:
				sEndCause = "SIP_Unauthorized (" + iEndCause + ")";
				sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
				break;
			case 12:
				sEndCause = "SIP_PaymentRequired (" + iEndCause + ")";
				sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
				break;
			case 13:
				sEndCause = "SIP_Unspecified_Error (" + iEndCause + ")";
				sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
				break;
			case 16:
				sEndCause = "Timeout (" + iEndCause + ")";
				sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 17:
				sEndCause = "NetworkFailure (" + iEndCause + ")";
				sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			default:
				break;
		}

		if (sOpponentReason != null)
		{
			String sHeader = ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
			mUserControl.PopupToast(sHeader, sOpponentReason, Toast.LENGTH_LONG, Gravity.CENTER);
		}

		// Analytics are sent only while the application instance exists. For cause 4 the label
		// names the device; for example, manufacturer "acme" and model "Z1" give "Device: ACME
		// Z1". Other causes use the total-clicks label.
		if (MobileVoipApplication.instance != null)
		{
			String sManufacturer = Build.MANUFACTURER;
			String sModel = Build.MODEL;
			String sEventLabel;
			if (iEndCause == 4)
			{
				sEventLabel = "Device: " + sManufacturer.toUpperCase() + " " + sModel;
			}
			else
			{
				sEventLabel = mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);
			}
			MobileVoipApplication.instance.getDefaultTracker().sendEvent(mContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall), mContext.getResources()
							.getString(R.string.AnalyticsEventAction_EndCause) + sEndCause,
					sEventLabel,
					(long) 1
			);
			MobileVoipApplication.instance.getDefaultTracker().sendEvent(mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
					mContext.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause
			);

			Debug.Trace(this, "End -> sEndCause = %s, sEventLabel = %s", sEndCause, sEventLabel);

			EventDbs.instance.Add(EventDbs.EventType.Phone, String.format(Locale.US, "End -> sEndCause = %s, sEventLabel = %s", sEndCause.toString(), sEventLabel.toString()));

		}

		CrashlyticsWrapper.setString("CallEnded", "[End] Call ended -> sEndCause: " + sEndCause + ", Reason: " + sOpponentReason);

		// The media statistics message is sent under CLock. Its reason uses the engine's sInfo,
		// while the toast uses the mapped text.
		CLock.getInstance().myLock();
		try
		{
			SendKvdmLogging("", 0, "Call", "Call Ended", "Remote call ended -> sEndCause: " + sEndCause + ", Reason: " + sInfo);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		// Moving from an active state to Ended runs the end hooks in setCurrentCallState: the CPU
		// monitor, contact enrichment, the disruption test and the active call screen.
		setCurrentCallState(ECallState.Ended, iEndCause);
		mConnectivityControl.ReleaseWifiLock();

		Log.d("APPCOM", "[" + getClass().getName() + "] End() > Remote Call is ended -> waitForCharge()");

		postponeWaitForCharge();


		// Failure causes 4, 5, 16 and 17 start a dynamic test run labelled with the cause; for 16
		// the engine information is added in angle brackets.
		switch (iEndCause)
		{
			case 4:
				MobileVoipApplication.instance.StartDynamicTestRun("EndCause: SystemFailure (4)", null, false, null);
				break;
			case 5:
				MobileVoipApplication.instance.StartDynamicTestRun("EndCause: ExternalProtocolCause (5)", null, false, null);
				break;
			case 16:
				MobileVoipApplication.instance.StartDynamicTestRun("EndCause: Timeout (16) <" + sInfo + ">", null, false, null);
				break;
			case 17:
				MobileVoipApplication.instance.StartDynamicTestRun("EndCause: NetworkFailure (17)", null, false, null);
				break;
			default:
				break;
		}


	}


	/**
	 * Wrapper that calls getCurrencySymbol while holding CLock.
	 */
	public String GetCurrencySymbol()
	{
		String sCurrencySymbol = "";
		CLock.getInstance().myLock();
		try
		{
			sCurrencySymbol = getCurrencySymbol();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		return sCurrencySymbol;
	}

	/**
	 * Maps the account currency code to a symbol, ignoring case, and caches it; for example, "gbp"
	 * gives the pound sign. An unknown code caches an empty string, which the length check treats
	 * as not cached. The account is therefore asked again on every call until a known code
	 * appears.
	 */
	private String getCurrencySymbol()
	{
		if (mCurrencySymbol == null || mCurrencySymbol.length() == 0)
		{
			String sCurrency = UserAccount.getInstance().GetCurrency();
			Debug.Trace(this, "GetCurrency = %s", sCurrency);
			if (sCurrency.compareToIgnoreCase("EUR") == 0)
			{
				mCurrencySymbol = "\u20ac";
			}
			else if (sCurrency.compareToIgnoreCase("GBP") == 0)
			{
				mCurrencySymbol = "\u00a3";
			}
			else if (sCurrency.compareToIgnoreCase("USD") == 0)
			{
				mCurrencySymbol = "$";
			}
			else
			{
				mCurrencySymbol = "";
			}
		}

		return mCurrencySymbol;

	}
	public String getCurrentCharge()
	{
		return m_sCurrentCharge;
	}

	public String getCurrentSetupCharge()
	{
		return m_sCurrentSetupCharge;
	}

	/**
	 * Engine callback with the final charge of the VoIP call. Only a valid total is used.
	 * Otherwise the pending record is left for the wait timer, which logs it without charge or
	 * duration.
	 */
	@Override
	public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs)
	{
		Debug.Trace(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference, bValidTotalCharge ? "true" : "false", lChargeMicroCents, iDurationMs);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format(Locale.US, "TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));
		if(bValidTotalCharge)
		{
			// The call log keeps the duration in seconds.
			processPostponedCallLog(lChargeMicroCents, iDurationMs / 1000);

			// After a valid total, the rating prompt (startReview) is requested only when the
			// duration is over 30 and the last known balance is positive; a null balance or saldo
			// skips it.
			UserControl.UserBalance balance = mUserControl.GetUserBalance();

			if (iDurationMs > 30 && balance != null && balance.mLastSaldo != null && balance.mLastSaldo > 0)
			{
				startReview();
			}
		}
	}

	/**
	 * Engine callback with the tariff in force. Both formatted strings are kept for the getters
	 * and broadcast for any screen listening.
	 */
	@Override
	public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval)
	{
		Debug.Trace(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
		EventDbs.instance.Add(EventDbs.EventType.VoipOut, String.format(Locale.US, "Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));
		m_sCurrentCharge = FormatCharge(lTariff, iTariffInterval);
		m_sCurrentSetupCharge = FormatSetupCharge(lSetupCharge);

		Intent iIntent = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
		iIntent.putExtra("solredor.MobileVoip.Value.CHARGE", m_sCurrentCharge);
		iIntent.putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", m_sCurrentSetupCharge);

		mContext.sendBroadcast(iIntent);
	}

	@Override
	public void IChargeInfoSuccess(int systemReference, long setupCharge, long netTariff, int interval) {

	}

	@Override
	public void IChargeInfoFailed(int systemReference) {

	}

	/**
	 * Divides the tariff by one million and prints it with at least three and at most seven
	 * decimals: 25000 gives "0.025", 1234567 gives "1.234567" and 5 gives "0.000005".
	 * DecimalFormat uses the default locale's decimal separator, so Locale.US below affects only
	 * the resource format, not the number already formatted.
	 */
	public String FormatCharge(long lTariff, int iTariffInterval) {
		String sCurrencySymbol = getCurrencySymbol();
		double dblTariff = (double) lTariff / (double) 1000000;
		DecimalFormat dec = new DecimalFormat("0.000####");
		String sTariff = dec.format(dblTariff);


		String format = mContext.getResources().getString(R.string.AppCommunicationControl_FormatCharge);
		return String.format(Locale.US, format, sCurrencySymbol, sTariff);
	}

	/**
	 * Same conversion as FormatCharge, but joined as symbol, space, amount without a resource
	 * string. For example, 500000 with euros gives "€ 0.500"; an unknown currency leaves a leading
	 * space before the amount.
	 */
	public String FormatSetupCharge(long lSetupCharge)
	{
		String sCurrencySymbol = getCurrencySymbol();
		double dblTariff = (double)lSetupCharge / (double)1000000;
		DecimalFormat dec = new DecimalFormat("0.000####");
		String sTariff = dec.format(dblTariff);


		return sCurrencySymbol + " " + sTariff;
	}


	@Override
	public void SetCallBlock(boolean block) {
		mBlockCallStart = block;
	}

	@Override
	public boolean ShouldCallBeBlocked() {
		return mBlockCallStart;
	}

	@Override
	public ECallState GetCallState()
	{
		return getCurrentCallState();
	}

	/**
	 * Only the P2P side is reset, by feeding a reset event to the state machine; the VoIP call
	 * state is left unchanged.
	 */
	@Override
	public void ResetCallStates()
	{
		if (mP2PState != EP2PState.idle)
		{
			onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
		}
		
	}
	
	public ECallState getCurrentCallState()
	{
		return m_eCurrentCallState;
	}

	public int GetEndCause() {
		return mEndCause;
	}

	@Override
	public boolean IsEndCauseNoBalance() {
		return mEndCause == END_CAUSE_NO_CREDIT;
	}

	/**
	 * Central VoIP state change. It compares the new state with the old one so the start and end
	 * hooks run once per edge, then stores the state and cause and broadcasts the state, number
	 * and call type.
	 */
	public void setCurrentCallState(ECallState eCurrentCallState, int endCause)
	{
		Debug.Trace(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", m_eCurrentCallState, eCurrentCallState, endCause);
		Log.d("MobileVoip", String.format(Locale.US, "Call is %s (%d)", eCurrentCallState, endCause));
		EventDbs.instance.Add(EventDbs.EventType.VoipOut, "Call is " + eCurrentCallState.toString());

		// Dialing, Ringing and Connected count as an active call for BaseActivity; every other
		// state clears that flag.
		if( (eCurrentCallState == ECallState.Dialing) ||
		    (eCurrentCallState == ECallState.Ringing) ||
		    (eCurrentCallState == ECallState.Connected))
		{
			BaseActivity.callSetActive(true);
		}
		else
		{
			BaseActivity.callSetActive(false);
		}

		// End hooks run only on the edge from an active state into Ended or Idle. StopCall sets
		// Ended and then Idle: the hooks run at Ended, and the Idle step sees an old state of
		// Ended and skips them.
		if(((eCurrentCallState == ECallState.Ended) ||((eCurrentCallState == ECallState.Idle ))) &&
				((m_eCurrentCallState != ECallState.Ended) &&(m_eCurrentCallState != ECallState.Idle )))
		{

			CPUMonitor.getInstance().stop();
			EventDbs.instance.Add(EventDbs.EventType.Connectivity, "Unblock Contact Enrichment ");
			mContactEnrichment.Unblock();
			if(mTestCallUdpDisruption != null)
			{
				mTestCallUdpDisruption.OnCallEnded();
			}
			Log.d("CONTROLER", "[" + getClass().getName() + "] > setCurrentCallState() > state: " + eCurrentCallState + " -> Stop active call");
			StopActiveCall(ActiveCallDetailFragment.class.getName());
		}


		// Start hooks run only on entering Dialing; the Ringing and Connected steps that follow do
		// not repeat them.
		if( (m_eCurrentCallState != ECallState.Dialing) &&
		    (eCurrentCallState == ECallState.Dialing))
		{
			CPUMonitor.getInstance().start(5);
			EventDbs.instance.Add(EventDbs.EventType.Connectivity, "Block Contact Enrichment ");
			mContactEnrichment.Block();
			if(mTestCallUdpDisruption != null)
			{
				mTestCallUdpDisruption.OnCallStarted();
			}
		}

		// Stored only after both edge checks, because they compare against the previous value.
		m_eCurrentCallState = eCurrentCallState;
		mEndCause = endCause;

		// Receivers get the state id, the selected number as it stands at this moment, and the
		// current call type.
		Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
		iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", eCurrentCallState.getId());
		iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", m_sSelectedPhoneNumber);
		iIntent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", GetCurrentCallType().getId());

		Debug.Trace(this,"SENDING BROADCASTID_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
		mContext.sendBroadcast(iIntent);
	}

	public void setCurrentCallState(ECallState eCurrentCallState)
	{
		// For transitions that are not an end; it records VALUE_NO_END_CAUSE.
		setCurrentCallState(eCurrentCallState, VALUE_NO_END_CAUSE);
	}

	/**
	 * Removes the ongoing call notification by taking the bound service out of the foreground.
	 * With no current or previous activity, or with an unbound service, nothing happens.
	 */
	private void cancelCallNotification()
	{
		BaseActivity activity = null;
		if (BaseActivity.currentActivity != null)
		{
			activity = BaseActivity.currentActivity;
		}
		else
		{
			activity = BaseActivity.previousActivity;
		}

		if ((activity != null) && (activity.getApp().isServiceBound()))
		{
			activity.getApp().getService().stopForeground(true);
		}
	}

	@Override
	public ECallType GetCurrentCallType()
	{
		return m_eCurrentCallType;
	}

	public void setCurrentCallType(ECallType eCurrentCallType)
	{
		m_eCurrentCallType = eCurrentCallType;
	}

	/**
	 * Read-once: the number is returned and the field cleared, so a second call returns null.
	 */
	@Override
	public String GetRequestCallPhoneNumber()
	{
		String result = mRequestCallPhoneNumber;
		mRequestCallPhoneNumber = null;
		return result;
	}

	@Override
	public boolean CheckRequestCall()
	{
		return mRequestCallPhoneNumber != null;
	}

	@Override
	public String GetIncommingPhoneNumber()
	{
		return mIncomingPhoneNumber;
	}

	@Override
	public String GetIncommingName()
	{
		return mIncomingName;
	}

	@Override
	public EP2PState GetP2PState()
	{
		return getP2PState();
	}

	@Override
	public boolean GetPhoneBusy()
	{
		return mPhoneBusy;
	}

	/**
	 * Stores the flag and broadcasts it; the action and the extra share the same name.
	 */
	private void setPhoneBusy(boolean busy)
	{
		Debug.Trace(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(busy));
		EventDbs.instance.Add(EventDbs.EventType.Phone, busy ? "Phone is busy" : "Phone is not busy");

		mPhoneBusy = busy;

		// send intent
		Intent iIntent = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
		iIntent.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", busy);

		mContext.sendBroadcast(iIntent);
	}

	/**
	 * Registers the listener once. Any failure, for example a missing telephony service, is only
	 * logged and leaves mListening false.
	 */
	private void startPhoneListener()
	{
		try
		{
			if (!mListening)
			{
				TelephonyManager tMgr = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				tMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
				mListening = true;
			}
		}
		catch (Throwable t)
		{
			Log.e("MobileVoip", "", t);
		}
	}

	/**
	 * Ends the app's own calls when a native call goes off hook. A VoIP call in any state other
	 * than Idle, Ended included, goes through StopCall, and a non-idle P2P session is ended with
	 * "Phone off hook".
	 */
	protected void stopAnyCalls()
	{
		Log.d("APPCOM", "[" + getClass().getName() + "] stopAnyCalls() > state: " + getCurrentCallState());
		if (getCurrentCallState() != ECallState.Idle)
		{
			StopCall();
		}

		if (getP2PState() != EP2PState.idle)
		{
			EndSession("Phone off hook");
		}
	}

	/**
	 * Called when the audio device stops with an error during a call. Under CLock it reports the
	 * stop to the engine, saves the call log record, clears the number and goes straight to Idle;
	 * coming from an active state, this still runs the end hooks. The record then waits for a
	 * charge like any other end.
	 */
	public void AudioDeviceStopped(String error)
	{
		Log.d("APPCOM", "[" + getClass().getName() + "] > AudioDeviceStopped() -> error: " + error);
		CLock.getInstance().myLock();
		try
		{
			EventDbs.instance.Add(EventDbs.EventType.VoipOut, "Audio Device stoppped, error: " + error);
			GarleLin.CallControl.CallControl.getInstance().AudioDeviceStopped(m_iCallSystemReference, error);

			m_sCurrentCharge = "";
			prepareCallLog();

			SetSelectedPhoneNumber("", null);
			SetPositionInPhoneNumber(0);
			setCurrentCallState(ECallState.Idle);

			mConnectivityControl.ReleaseWifiLock();

			mToneControl.StartEndTone();

			Log.d("APPCOM", "[" + getClass().getName() + "] AudioDeviceStopped() > waitForCharge()");
			postponeWaitForCharge();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/*----------------------------------- IP2PItf -----------------------------------*/
	@Override
	public void IP2PIncommingSession(
			int iSystemReference,
			IP2P.SessionType sessionType,
			String sOtherParty,
			String sOtherPartyName,
			String sInformation)
	{
		Debug.Trace(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sOtherPartyName, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PIncommingSession");

		// While a native call is ringing or off hook, the session is ended at once with a busy
		// result and the state machine is never told, so P2P stays idle.
		if (mPhoneBusy == true)
		{
			EventDbs.instance.Add(EventDbs.EventType.VCCB, "EndSession because Busy");
			Debug.Trace(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
			CLock.getInstance().myLock();
			P2P.getInstance().EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
			CLock.getInstance().myUnlock();
		}
		else
		{
			// Otherwise the caller is stored and the state machine moves from idle to incomming,
			// taking the Wi-Fi lock and starting the ringtone.
			setCurrentCallType(ECallType.P2PIncoming);
			mP2PSessionSystemReference = iSystemReference;
			mIncomingPhoneNumber = sOtherParty;
			mIncomingName = sOtherPartyName;
			onP2PEvent(new NamedSessionEvent(sessionType, sOtherParty, sOtherPartyName, sInformation, EP2PEvent.incomming));
		}
	}

	/**
	 * Engine callback that the P2P session ended. Non-empty information is shown as a toast, and
	 * "Busy" in any letter case selects the busy tone.
	 */
	@Override
	public void IP2PEndSession(
			int iSystemReference,
			IP2P.SessionType sessionType,
			String sOtherParty,
			IP2P.SessionResult eSessionResult,
			String sInformation)
	{
		Debug.Trace(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, eSessionResult.toString(), sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PEndSession");
		// sInformation is used directly here, so the engine must pass at least an empty string.
		if (sInformation.compareTo("") != 0)
		{
			mUserControl.PopupToast(sInformation, Toast.LENGTH_LONG, Gravity.CENTER);
		}
		if (sInformation.equalsIgnoreCase("Busy"))
		{
			mToneControl.StartBusyTone();
		}
		else
		{
			mToneControl.StartEndTone();
		}
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.ended));
	}

	/**
	 * Engine callback that the far side is alerting. From dialing or waking up it moves P2P to
	 * ringing and starts the outgoing ringing tone.
	 */
	@Override
	public void IP2PSessionAlerting(
			int iSystemReference,
			IP2P.SessionType sessionType,
			String sOtherParty,
			String sInformation)
	{
		Debug.Trace(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAlerting");
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.alterting));
	}

	/**
	 * Engine callback that the far side accepted. Besides the state event, an outgoing entry is
	 * written to the call log right away, without charge or duration.
	 */
	@Override
	public void IP2PSessionAccepted(
			int iSystemReference,
			IP2P.SessionType sessionType,
			String sOtherParty,
			String sInformation)
	{
		Debug.Trace(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, sessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionAccepted");
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sInformation, EP2PEvent.accepted));
		mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.OUTGOING_TYPE, mCallLogLabel, sOtherParty, null, null, null);
	}

	/**
	 * Engine callback for a session error: the error tone plays, then an error event returns any
	 * non-idle state to idle.
	 */
	@Override
	public void IP2PSessionError(
			int iSystemReference,
			IP2P.SessionType sessionType,
			String sOtherParty,
			int iError,
			String sErrorString)
	{
		Debug.Trace(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", iSystemReference, sessionType.toString(), sOtherParty, iError, sErrorString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionError");
		mToneControl.StartErrorTone();
		mP2PSessionSystemReference = iSystemReference;
		onP2PEvent(new SessionEvent(sessionType, sOtherParty, sErrorString, EP2PEvent.error));
	}

	/**
	 * Per-session statistics from the engine; insertCallLog logs only call sessions.
	 */
	@Override
	public void IP2PCallStatistics(
			IP2P.SessionType eSessionType,
			String sOtherParty,
			String sOtherPartyName,
			IP2P.SessionResult eSessionResult)
	{
		Debug.Trace(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", eSessionType.toString(), sOtherParty, sOtherPartyName, eSessionResult.toString());
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PCallStatistics");
		insertCallLog(eSessionType, sOtherParty, sOtherPartyName, eSessionResult);
	}

	/**
	 * Server information during a session. The text "wakingupdevices", in any letter case, becomes
	 * a wakeup event that moves dialing to wakingupdevice. Anything else, null included, becomes
	 * an info event that the state machine ignores but still broadcasts.
	 */
	@Override
	public void IP2PSessionServerInformation(
			int iSystemReference,
			IP2P.SessionType eSessionType,
			String sOtherParty,
			String sInformation)
	{
		Debug.Trace(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, "IP2PSessionServerInformation");
		mP2PSessionSystemReference = iSystemReference;
		if (sInformation != null && sInformation.equalsIgnoreCase("wakingupdevices"))
		{
			onP2PEvent(new WakingUpDevicesEvent(eSessionType, sOtherParty));
		}
		else
		{
			onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, EP2PEvent.info));
		}
	}

	/**
	 * Starts an outgoing P2P session. It returns 1001 without contacting the engine when calls are
	 * blocked, or when a P2P session or a VoIP call is already active. Otherwise it returns the
	 * engine's result, where 0 means started.
	 */
	@Override
	public int StartCallSession(String sBNummer, String sInformation)
	{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "StartCallSession " + sBNummer);
		if (mBlockCallStart)
		{
			mUserControl.PopupToast(mContext.getResources().getString(R.string.toast_call_failed), Toast.LENGTH_LONG, Gravity.CENTER);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "Start blocked");
			return 1001;
		}
		if (mP2PState != EP2PState.idle ||
				!(m_eCurrentCallState == ECallState.Idle || m_eCurrentCallState == ECallState.Ended))
		{
			mUserControl.PopupToast(mContext.getResources().getString(R.string.toast_call_failed_call_active), Toast.LENGTH_LONG, Gravity.CENTER);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "P2P block - already calling");
			return 1001;
		}

		// The call type is set before the engine call, so it stays P2POutgoing even if the start
		// fails.
		setCurrentCallType(ECallType.P2POutgoing);

		// Single-element array used as an out parameter for the new session reference.
		int[] ref = new int[1];
		CLock.getInstance().myLock();
		int result = P2P.getInstance().StartCallSession(ref, sBNummer, sInformation);
		CLock.getInstance().myUnlock();
		Debug.Trace(this, "StartCallSession - <<< sBNummer=%s, sInformation=%s, result=%d, ref[0]=%d", sBNummer, sInformation, result, ref[0]);
		// Only a successful start records the reference and moves the state machine from idle to
		// dialing.
		if (result == 0)
		{
			mP2PSessionSystemReference = ref[0];
			onP2PEvent(new StartEvent(sBNummer, sInformation));
		}
		else
		{
			Log.e("P2P", "StartCallSession failed, result=" + result);
		}
		return result;
	}

	/**
	 * Ends the current session by its last known reference. On success the end tone plays, and an
	 * end event returns dialing, ringing or connected to idle; in incomming an end event is
	 * ignored.
	 */
	@Override
	public int EndSession(String sInformation)
	{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "EndSession");
		CLock.getInstance().myLock();
		int result = P2P.getInstance().EndSession(mP2PSessionSystemReference, sInformation);
		CLock.getInstance().myUnlock();
		Debug.Trace(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
		if (result == 0)
		{
			mToneControl.StartEndTone();
			onP2PEvent(new EndEvent(sInformation));
		}
		else
		{
			Log.e("P2P", "EndSession failed, result=" + result);
		}
		return result;
	}

	/**
	 * Accepts the incoming session. The accept event is fed before the engine call, so the state
	 * moves from incomming to connected, with the ringtone stopped, whatever the engine returns.
	 */
	@Override
	public int AcceptSession(String sInformation)
	{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "AcceptSession");
		onP2PEvent(new AcceptEvent(sInformation));
		CLock.getInstance().myLock();
		int result = P2P.getInstance().AcceptSession(mP2PSessionSystemReference, sInformation);
		CLock.getInstance().myUnlock();
		Debug.Trace(this, "AcceptSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
		if (result != 0)
		{
			Log.e("P2P", "AcceptSession failed, result=" + result);
		}
		return result;
	}

	/**
	 * Rejects the incoming session; only on success does a reject event return incomming to idle.
	 */
	@Override
	public int RejectSession(String sInformation)
	{
		EventDbs.instance.Add(EventDbs.EventType.P2P, "RejectSession");
		CLock.getInstance().myLock();
		int result = P2P.getInstance().RejectSession(mP2PSessionSystemReference, sInformation);
		CLock.getInstance().myUnlock();
		Debug.Trace(this, "RejectSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", mP2PSessionSystemReference, sInformation, result);
		if (result == 0)
		{
			onP2PEvent(new RejectEvent(sInformation));
		}
		else
		{
			Log.e("P2P", "RejectSession failed, result=" + result);
		}
		return result;
	}

	/*-------------------------------------------------------------------------------------------------------------------------------
	 *
	 * P2P State machine
	 */

	public EP2PState getP2PState()
	{
		// Reading under p2pSync waits for any transition that is in progress.
		synchronized (p2pSync)
		{
			return mP2PState;
		}
	}

	/**
	 * P2P state machine. Each state reacts only to the events listed for it; any other event
	 * leaves the state unchanged but is still logged and broadcast with the old and new state ids.
	 * Every way back to idle releases the Wi-Fi lock and removes the call notification, and it
	 * stops the state's tone where that state has one.
	 */
	public synchronized void onP2PEvent(P2PEvent p2pEvent)
	{
		synchronized (p2pSync)
		{

			Debug.Trace(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, mP2PState);

			EP2PState oldState = mP2PState;
			switch (mP2PState)
			{
				// From idle, only incomming (with ringtone) and start lead anywhere; both take the
				// Wi-Fi lock that each way back to idle releases.
				case idle:
					switch (p2pEvent.What())
					{
						case incomming:
							mConnectivityControl.GetWifiLock();
							mToneControl.StartIncomingRingtone();
							mP2PState = EP2PState.incomming;
							break;
						case start:
							mConnectivityControl.GetWifiLock();
							mP2PState = EP2PState.dialing;
							break;
					}
					break;
				// Incoming session: the far side ending, an error, a reset and a local reject all
				// go back to idle with the same cleanup. A local accept stops the ringtone and
				// connects, keeping the Wi-Fi lock.
				case incomming:
					switch (p2pEvent.What())
					{
						case ended:
						case error:
						case reset:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mToneControl.StopIncomingRingtone();
							mP2PState = EP2PState.idle;
							break;
						case accept:
							mToneControl.StopIncomingRingtone();
							mP2PState = EP2PState.connected;
							break;
						case reject:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mToneControl.StopIncomingRingtone();
							mP2PState = EP2PState.idle;
							break;
					}
					break;
				// wakingupdevice behaves the same as dialing; a wakeup event only switches between
				// the two labels.
				case dialing:
				case wakingupdevice:
					switch (p2pEvent.What())
					{
						case ended:
						case error:
						case reset:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
							break;

						case alterting:
							mToneControl.StartOutgoingRingingTone();
							mP2PState = EP2PState.ringing;
							break;
						case end:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
							break;
						case wakeup:
							mP2PState = EP2PState.wakingupdevice;
							break;
					}
					break;
				// Ringing out: accepted here is the far side's answer, and every exit to idle also
				// stops the outgoing ringing tone started on alerting.
				case ringing:
					switch (p2pEvent.What())
					{
						case accepted:
							mToneControl.StopOutgoingRingingTone();
							mP2PState = EP2PState.connected;
							break;
						case ended:
						case error:
						case reset:
							mConnectivityControl.ReleaseWifiLock();
							mToneControl.StopOutgoingRingingTone();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
							break;
						case end:
							mConnectivityControl.ReleaseWifiLock();
							mToneControl.StopOutgoingRingingTone();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
							break;
					}
					break;
				// Connected: end events return to idle; there is no tone to stop here.
				case connected:
					switch (p2pEvent.What())
					{
						case ended:
						case error:
						case reset:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
							break;
						case end:
							mConnectivityControl.ReleaseWifiLock();
							cancelCallNotification();
							mP2PState = EP2PState.idle;
							break;
					}
					break;
			}

			Debug.Trace(this, "onP2PEvent - transition from %s to %s", oldState, mP2PState);
			EventDbs.instance.Add(EventDbs.EventType.P2P, "P2P is " + mP2PState.toString());
			Log.d("MobileVoip", String.format(Locale.US, "P2P is %s", mP2PState));

			// Sent for every event, even when the state did not change; the event adds its own
			// extras through setExtras.
			Intent intent = new Intent("solredor.MobileVoip.BroadCastId.P2P");
			intent.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", mP2PState.getId());
			intent.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", oldState.getId());

			intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", GetCurrentCallType().getId());

			p2pEvent.setExtras(intent);

			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Writes the result of an incoming call session to the phone's call log. If call log
	 * permission is missing, it asks for it through the current or previous activity, and the
	 * insert is still attempted right away.
	 */
	private void insertCallLog(IP2P.SessionType eSessionType,
	                           String sOtherParty,
	                           String sOtherPartyName,
	                           IP2P.SessionResult eSessionResult)
	{
		Log.d("APPCOM", "[" + getClass().getName() + "] insertCallLog()");
		BaseActivity activity = null;
		if (BaseActivity.currentActivity != null)
		{
			activity = BaseActivity.currentActivity;
		}
		else
		{
			activity = BaseActivity.previousActivity;
		}
		if(mContext != null)
		{
			if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED ||
					ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)
			{
				Log.e("PERMISSION", "[" + getClass().getName() + "] insertCallLog() -> We've not been granted the WRITE_CALL_LOG permission");
				if (activity != null)
				{
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
						ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.WRITE_CALL_LOG},
								9);
				}
			}
		}

		if (eSessionType == IP2P.SessionType.sessionTypeCall)
		{
			// Accepted on this device or on another device logs an incoming call; Reject and
			// Missed both log a missed call; other results write nothing.
			switch (eSessionResult)
			{
				case Accepted:
				case AcceptedOtherDevice:
					mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.INCOMING_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
					break;
				case Reject:
					mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
					break;
				case Missed:
					mCallLogger.InsertCallLogCall(new Date(), CallLog.Calls.MISSED_TYPE, mCallLogLabel, sOtherParty, sOtherPartyName, null, null);
					break;
			}
		}
	}


	/**
	 * True if any of the three kinds of call is active: P2P not idle, a VoIP state other than Idle
	 * or Ended, or a callback reference present.
	 */
	@Override
	public boolean IsACallInProgress()
	{

		return (mP2PState != EP2PState.idle) ||
		       ((m_eCurrentCallState != ECallState.Idle) &&  (m_eCurrentCallState != ECallState.Ended)) ||
		       (m_iPhone2PhoneReference != null);
	}

	/**
	 * Ends each active kind of call while holding CLock once, in the order P2P, VoIP, callback.
	 */
	@Override
	public void AbortAllCalls()
	{
		Log.d("APPCOM", "[" + getClass().getName() + "] AbortAllCalls() > state: " + m_eCurrentCallState);
		CLock.getInstance().myLock();
		try
		{
			if (mP2PState != EP2PState.idle)
			{
				EndSession("Exit");
			}
			if ((m_eCurrentCallState != ECallState.Idle) && (m_eCurrentCallState != ECallState.Ended))
			{
				StopCall();
			}
			if (m_iPhone2PhoneReference != null)
			{
				EndPhone2PhoneCall();
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}





	/*-------------------------------------------------------------------------------------------------------------------------------
	 *
	 * VCC-B
	 */
	private String createNotificationChannel()
	{
		// From API level O, notifications need a channel. This one has importance NONE and private
		// lockscreen visibility, and creating it again with the same id leaves the existing
		// channel in place.
		String NOTIFICATION_CHANNEL_ID = "call_service";
		String channelName = "My Background Service";
		NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
				channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

		notificationManager.createNotificationChannel(chan);
		return NOTIFICATION_CHANNEL_ID;
	}

	/**
	 * Builds the ongoing VoIP call notification. Tapping it opens CallActivity with
	 * activecall=true, and its action fires BROADCAST_END_CALL, which StopCall handles. With a
	 * connect time it shows a chronometer from that moment; without one its time is 0. It is shown
	 * by putting the bound service into the foreground, and any failure is only logged.
	 */
	private void createActiveCallNotification(Context context, String phoneNumber, Date connectTime)
	{
		Log.d("APPCOM", "[" + getClass().getName() + "] createActiveCallNotification -> BROADCAST_END_CALL ");

		String NOTIFICATION_CHANNEL_ID = "";

		Intent endCallIntent = new Intent(BROADCAST_END_CALL);
		PendingIntent pending_endCall = null;

		Intent showCallIntent = new Intent(context, CallActivity.class);
		showCallIntent.putExtra("activecall", true);
		showCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending_showCall;
		// From API level S, PendingIntents must declare their mutability, so FLAG_IMMUTABLE is
		// added there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			pending_showCall = PendingIntent.getActivity(context, 0, showCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			pending_showCall = PendingIntent.getActivity(context, 0, showCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NOTIFICATION_CHANNEL_ID = createNotificationChannel();
		}


		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
		builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		builder.setLargeIcon(bm);
		builder.setContentTitle(context.getResources().getString(R.string.hello));
		builder.setContentText(phoneNumber);
		builder.setLocalOnly(true);
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// Request code 1 keeps this broadcast PendingIntent separate from the activity one,
			// which uses code 0; FLAG_ONE_SHOT lets the end action fire once.
			pending_endCall = PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
		} else {
			pending_endCall = PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_ONE_SHOT);
		}
		builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), pending_endCall));

		builder.setContentIntent(pending_showCall);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setWhen(0);
		if (connectTime != null)
		{
			builder.setWhen(connectTime.getTime());
			builder.setUsesChronometer(true);
		}

		try
		{

			Notification notification = builder.build();


			BaseActivity activity = null;
			if (BaseActivity.currentActivity != null)
			{
				activity = BaseActivity.currentActivity;
			}
			else
			{
				activity = BaseActivity.previousActivity;
			}

			if ((activity != null) && (activity.getApp().isServiceBound()))
			{
				activity.getApp().getService().startForeground(MobileVoipApplication.NOTIFICATION_ACTIVE_CALL, notification);
			}
			else
			{
				Log.e("APPCOM", "[" + getClass().getName() + "] > createActiveCallNotification() ->  Activity: " + (activity == null ? "NULL" : activity) + " or Service is not bound!");
			}
		}
		catch (Throwable t)
		{
			Log.e("MobileVoip", "", t);
		}
	}

	/**
	 * Callback-call counterpart of createActiveCallNotification: its text shows both numbers, its
	 * end action fires BROADCAST_END_CALLBACK, and the service uses the callback notification id.
	 */
	private void createActiveCallBackNotification(Context context, String sANummer, String sBNummer, Date connectTime)
	{

		String NOTIFICATION_CHANNEL_ID = "";

		Intent endCallIntent = new Intent(BROADCAST_END_CALLBACK);
		PendingIntent pending_endCall = null;

		Intent showCallIntent = new Intent(context, CallActivity.class);
		showCallIntent.putExtra("activecall", true);
		showCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pending_showCall;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			pending_showCall = PendingIntent.getActivity(context, 0, showCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			pending_showCall = PendingIntent.getActivity(context, 0, showCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NOTIFICATION_CHANNEL_ID = createNotificationChannel();
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
		builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
		builder.setLargeIcon(bm);
		builder.setContentTitle(context.getResources().getString(R.string.hello));
		builder.setContentText(sANummer + " - " + sBNummer);
		builder.setLocalOnly(true);
		builder.setAutoCancel(false);
		builder.setOngoing(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			pending_endCall = PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
		} else {
			pending_endCall = PendingIntent.getBroadcast(context, 1, endCallIntent, PendingIntent.FLAG_ONE_SHOT);
		}

		builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), pending_endCall));

		builder.setContentIntent(pending_showCall);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setWhen(0);
		if (connectTime != null)
		{
			builder.setWhen(connectTime.getTime());
			builder.setUsesChronometer(true);
		}

		Notification notification = builder.build();

		BaseActivity activity = null;
		if (BaseActivity.currentActivity != null)
		{
			activity = BaseActivity.currentActivity;
		}
		else
		{
			activity = BaseActivity.previousActivity;
		}

		if ((activity != null) && (activity.getApp().isServiceBound()))
		{
			activity.getApp().getService().startForeground(MobileVoipApplication.NOTIFICATION_ACTIVE_CALLBACK, notification);
		}
	}

	/**
	 * Starts a VoIP call. Under CLock it checks permission, the call block and any call in
	 * progress, and returns false without an engine call if any check fails. Otherwise it creates
	 * a fresh call id, logs the request and asks the engine. On success it stores the reference,
	 * moves to Dialing, which runs the start hooks, and shows the dialing notification.
	 */
	@Override
	public boolean StartCall(String sPhoneNumber, String sName, BaseActivity activity)
	{
		// Cancelled before the checks, so even a refused start stops a pending dynamic test run.
		MobileVoipApplication.instance.CancelDynamicTestRun();


		CLock.getInstance().myLock();
		mActivityForDrawingActiveCallFragment = activity;
		try
		{
			//no permission no VOIP Call at all
			if (!mUserControl.IsUserPermittedTo(UserControl.EPermission.CallVoip))
			{
				return false;
			}

			if(mBlockCallStart)
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
				return false;
			}

			if (IsACallInProgress())
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress), Toast.LENGTH_LONG, Gravity.CENTER);
				EventDbs.instance.Add(EventDbs.EventType.P2P, "Call block - already calling");
				return false;
			}



			SetSelectedPhoneNumber(sPhoneNumber, sName);

			int[] iReference = new int[1];

			// A new UUID is stored before the statistics message, so that message and the later
			// ones for this call carry the same id.
			GenerateCallId();
			CLock.getInstance().myLock();
			SendKvdmLogging("", 0, "Call", "Call Requested", "Start Call requested");
			CLock.getInstance().myUnlock();

			// Return code 0 means started; iReference[0] then holds the engine's reference.
			int iErrorCode = GarleLin.CallControl.CallControl.getInstance().StartCall(iReference, sPhoneNumber);

			if (iErrorCode == 0)
			{
				m_iCallSystemReference = iReference[0];
				setCurrentCallType(ECallType.VoIPOut);
				setCurrentCallState(ECallState.Dialing);

				createActiveCallNotification(mContext, m_sSelectedPhoneNumber, null);

				Log.d("MobileVOIP", "Notification sent!");
			}
			else
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
				String sError = String.format(Locale.US, "StartCall - FAILED with errorcode{%d}", iErrorCode);
				Debug.Trace(this, sError);
				Log.e("VPO", sError);
				return false;
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		return true;
	}

	/**
	 * Callback through which the number picker starts a call from the chosen source number.
	 */
	private interface Call
	{
		void StartCall(String fromNumber, boolean defaultMatched);
	}

	/**
	 * Returns true when a dialog was shown and the caller should wait for the user instead of
	 * calling. ApplicationType.Callmi never asks and marks the user as warned, and a stored caller
	 * ID never asks. Without one: if anonymous calls are not allowed, a dialog offers to select a
	 * caller ID; if they are allowed and caller ID is a permitted feature, a one-time warning
	 * offers Select now or Later.
	 */
	public boolean userHasToChooseCallerId(int iCallType, final String sPhoneNumber, final String sName)
	{
		CLock.getInstance().myLock();
		String sCallerID = mUserControl.GetCallerId();
		CLock.getInstance().myUnlock();

		if(mUserControl.GetApplicationType() == IConfigurationStorage.ApplicationType.Callmi)
		{
			userHasBeenWarnedAboutCallingWithoutCallerId(true);
			return false;
		}

		if(sCallerID != null && !sCallerID.equals(""))
		{
			return false;
		}
		else
		{
			// Defaults to true when the preferences are missing; the stored flag itself defaults
			// to false.
			Boolean result = true;

			if(mAnonymousCallerIdPreferences != null)
			{
				result = mAnonymousCallerIdPreferences.getBoolean("Allowed", false);
			}

			if (!result)
			{
				if ((sCallerID != null) && (!sCallerID.isEmpty()))
				{
					return false;
				}
				else
				{
					mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
							mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous),
							new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextSelectNow),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											Intent iIntent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
											mContext.sendBroadcast(iIntent);
										}
									}),
							new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextCancel),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
										}
									})
					);

					return true;
				}
			}
			else if(MobileApplication.instance.mPermissionControl.isAllowed(PermissionControl.Permission.caller_id))
			{
				if((sCallerID == null || sCallerID.contentEquals("")) && !wasWarnedAboutCallerID)
				{
					// The warning is marked as shown before the dialog appears, so it shows at
					// most once even if the user dismisses it.
					userHasBeenWarnedAboutCallingWithoutCallerId(true);
					CLock.getInstance().myLock();
					try
					{
						mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
								mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall),
								new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextSelectNow),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												Intent iIntent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
												mContext.sendBroadcast(iIntent);
											}
										}),
								new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												// Later sends the call type, number and name in a
												// broadcast whose handler starts the call anyway
												// through CallControl.
												Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID");
												iIntent.putExtra("CallType", iCallType);
												iIntent.putExtra("PhoneNumber", sPhoneNumber);
												iIntent.putExtra("ContactName", sName);
												mContext.sendBroadcast(iIntent);
											}
										}));
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}


					return true;
				}
			}
			return false;
		}
	}

	/**
	 * DTMF goes to the last VoIP call reference, whatever the current state is.
	 */
	@Override
	public void SendDTMF(String sDtmf)
	{
		Debug.Trace(this, "SendDTMF - sDtmf=%s", sDtmf);
		CLock.getInstance().myLock();

		GarleLin.CallControl.CallControl.getInstance().SendDtmf(m_iCallSystemReference, sDtmf);

		CLock.getInstance().myUnlock();
	}

	/**
	 * User-initiated end of the VoIP call. Ended is set first, so the end hooks run before the
	 * engine is asked; then the record is saved. If the engine succeeds, the number is cleared and
	 * the state goes to Idle with the end tone and analytics. If it fails, the state stays Ended
	 * and the number stays set.
	 */
	@Override
	public void StopCall()
	{
		Log.d("APPCOM", "[" + getClass().getName() + "] > StopCall()");
		CLock.getInstance().myLock();
		try
		{
			EventDbs.instance.Add(EventDbs.EventType.VoipOut, "User ends call");
			setCurrentCallState(ECallState.Ended);

			int result = GarleLin.CallControl.CallControl.getInstance().EndCall(m_iCallSystemReference);

			m_sCurrentCharge = "";
			prepareCallLog();
			if (result == 0)
			{
				SetSelectedPhoneNumber("", null);
				SetPositionInPhoneNumber(0);
				setCurrentCallState(ECallState.Idle);

				mConnectivityControl.ReleaseWifiLock();

				mToneControl.StartEndTone();
				MobileVoipApplication.instance.getDefaultTracker().sendEvent(mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
						mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal)
				);
			}
			else
			{
				Log.e("VPO", "StopCall failed, result=" + result);
			}

			Log.d("APPCOM", "[" + getClass().getName() + "] > StopCall() -> waitForCharge()");
			// Reached whether or not EndCall succeeded, so the pending record is always logged
			// after the wait.
			postponeWaitForCharge();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Turns the current call into the pending record, replacing any record already pending. The
	 * record is dated by the connect time if the call connected, and by the current time
	 * otherwise; only in that second case does a null number skip it.
	 */
	private void prepareCallLog()
	{
		Log.d("APPCOM", "[" + getClass().getName() + "] > prepareCallLog() -> mCallStartTime: " + mCallStartTime);
		if (mCallStartTime != null)
		{
			addCallLog(mCallStartTime, GetSelectedPhoneNumber(), GetSelectedPhoneName());
		}
		else
		{
			String sPhoneNumber = GetSelectedPhoneNumber();
			if (sPhoneNumber != null)
			{
				addCallLog(new Date(), sPhoneNumber, GetSelectedPhoneName());
			}
		}
	}

	/**
	 * Ends the callback call and closes its screen.
	 */
	@Override
	public void StopPhone2PhoneCall()
	{
		EndPhone2PhoneCall();
		StopActiveCall(ActiveCallbackDetailFragment.class.getName());
	}

	@Override
	public Date GetCallStartTime()
	{
		return mCallStartTime;
	}

	/**
	 * Replaces any earlier pending record; there is at most one.
	 */
	private void addCallLog(Date date, String number, String name)
	{
		mCallLog = new VoipOutCallLog(date, number, name);
	}

	/**
	 * At a call's end: a TotalCharge within the wait logs the call with charge and duration, then
	 * BROADCAST_WAIT_FOR_CHARGE has waitForCharge log a call for which no charge came. A wait still
	 * pending belongs to an earlier end, so it is cancelled: it would log this call before its charge.
	 */
	private synchronized void postponeWaitForCharge()
	{
		// cancel() stops a task that has not yet run and leaves the Timer usable for the new task.
		if (mWaitForCharge != null)
		{
			mWaitForCharge.cancel();
		}
		mWaitForCharge = new TimerTask()
		{
			@Override
			public void run()
			{
				mContext.sendBroadcast(new Intent(BROADCAST_WAIT_FOR_CHARGE));
			}
		};
		// 3000 ms from now the task broadcasts BROADCAST_WAIT_FOR_CHARGE, whose handler calls
		// waitForCharge.
		mPostponedTimer.schedule(mWaitForCharge, 3000);
	}

	/**
	 * Hands the record still pending after the wait to processCallLog, under CLock.
	 * processCallLog inserts it without charge or duration.
	 */
	private void waitForCharge()
	{
		if (mCallLog != null)
		{
			Log.d("APPCOM", "[" + getClass().getName() + "] waitForCharge -> mCallLog: nr: " + mCallLog.mPhoneNumber + ", date: " + mCallLog.mDate.toString());
			CLock.getInstance().myLock();
			try
			{
				processCallLog(mCallLog);
			}
			finally
			{
				CLock.getInstance().myUnlock();
			}
		}
		else
		{
			Log.d("APPCOM", "[" + getClass().getName() + "] waitForCharge -> mCallLog is NULL!");
		}
	}

	/**
	 * Inserts the pending record with the final charge and the duration in seconds; for example,
	 * 65400 ms arrives as 65. It then clears the record and the connect time, so the timer's later
	 * waitForCharge finds nothing. With no record, or with an insert in progress, it only traces.
	 */
	private void processPostponedCallLog(long charge, long duration)
	{
		Log.d("APPCOM", "[" + getClass().getName() + "] processPostponedCallLog()");


		if((mCallLog == null) || (m_bInsertingCallLog == true))
		{
			Debug.Trace(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d, m_bInsertingCallLog: %s, mCallLog: %s", charge, duration, m_bInsertingCallLog, mCallLog);
		}
		else
		{
			m_bInsertingCallLog = true;
			mCallLogger.InsertCallLogCall(mCallLog.mDate, CallLog.Calls.OUTGOING_TYPE, mCallLogLabel, mCallLog.mPhoneNumber, mCallLog.mName, charge, duration);
			mCallLog = null;
			mCallStartTime = null;
			m_bInsertingCallLog = false;
		}
	}

	/**
	 * Asks the Play in-app rating API for a flow and launches it on the current or previous
	 * activity; if there is no activity, the flow is dropped. Whatever the outcome, only debug
	 * builds show a toast.
	 */
	private void startReview()
	{
		ReviewManager manager = ReviewManagerFactory.create(mContext);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task ->
		{

			if (task.isSuccessful())
			{
				// We can get the ReviewInfo object
				BaseActivity activity = null;
				if (BaseActivity.currentActivity != null)
				{
					activity = BaseActivity.currentActivity;
				}
				else
				{
					activity = BaseActivity.previousActivity;
				}

				if(activity == null)
				{
					return;
				}

				ReviewInfo reviewInfo = task.getResult();
				Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
				CrashlyticsWrapper.setString("RatingActivity", "Current Activity: " + activity);

				flow.addOnCompleteListener(task2 ->
				{
					// The flow has finished. The API does not indicate whether the user
					// reviewed or not, or even whether the review dialog was shown. Thus, no
					// matter the result, we continue our app flow.
					if(BuildConfig.DEBUG)
					{
						Toast.makeText(mContext, "Rating Completed, Thank You!", Toast.LENGTH_SHORT).show();
					}
				});
			}
			else
			{
				// There was some problem, continue regardless of the result.
				if(BuildConfig.DEBUG)
				{
					Toast.makeText(mContext, "Failed to open Review Form!", Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Proceeds only if the given record is the pending one and no insert is running. A record with
	 * an empty number is dropped without being written; otherwise it is inserted with no charge or
	 * duration. Either way, the record and the connect time are cleared.
	 */
	private void processCallLog(VoipOutCallLog postponedCallLog)
	{
		Log.d("APPCOM", "[" + getClass().getName() + "] processCallLog");
		if ((mCallLog != postponedCallLog)|| (m_bInsertingCallLog == true))
		{
			Debug.Trace(this, "processCallLog - No Call log to insert");
		}
		else
		{
			m_bInsertingCallLog = true;

			if((mCallLog == null) || mCallLog.mPhoneNumber.isEmpty())
			{
				Log.d("APPCOM", "[" + getClass().getName() + "] mCallLog is not valid!");
			}
			else
			{
				mCallLogger.InsertCallLogCall(mCallLog.mDate, CallLog.Calls.OUTGOING_TYPE, mCallLogLabel, mCallLog.mPhoneNumber, mCallLog.mName, null, null);
			}
			mCallLog = null;
			mCallStartTime = null;

			m_bInsertingCallLog = false;
		}
	}

	/*-------------------------------------------------------------------------------------------------------------------------------
	 *
	 * CallBack
	 */

	@Override
	public void StartPhone2PhoneCall(String  sANummer, String sBNummer)
	{
		// Starts a callback call from sANummer to sBNummer under CLock. It returns silently
		// without permission, and with a toast when calls are blocked or a callback call is
		// already running. On engine success the reference is kept and the callback notification
		// shown; on failure the toast includes the error code as a support code.
		MobileVoipApplication.instance.CancelDynamicTestRun();

		CLock.getInstance().myLock();
		try
		{
			if (!mUserControl.IsUserPermittedTo(UserControl.EPermission.CallBack))
			{
				return;
			}

			if(mBlockCallStart)
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
				return;
			}

			if (m_iPhone2PhoneReference != null)
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL|Gravity.CENTER);
				return;
			}
			int[] iReference = new int[1];

			int error = Phone2PhoneControl.getInstance().StartCall(iReference, sANummer, sBNummer);

			if (error == 0)
			{
				m_iPhone2PhoneReference = iReference[0];
				createActiveCallBackNotification(mContext, sANummer, sBNummer, null);
			}
			else
			{
				mUserControl.PopupToast(String.format(Locale.US, mContext.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), error), Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Ends the running callback call, if there is one. The reference is cleared right after the
	 * request, so IsACallInProgress stops counting the call even before IPhone2PhoneControlCallEnd
	 * arrives.
	 */
	@Override
	public void EndPhone2PhoneCall()
	{
		CLock.getInstance().myLock();
		try
		{

			if (m_iPhone2PhoneReference == null)
			{
				return;
			}

			// The selected number stays until IPhone2PhoneControlCallEnd has logged the call.
			Phone2PhoneControl.getInstance().EndCall(m_iPhone2PhoneReference);

			mConnectivityControl.ReleaseWifiLock();
			m_iPhone2PhoneReference = null;
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Relays the engine's status for each leg to receivers: the number, state id and connected
	 * seconds for each side, plus the setup charge, tariff and interval when that side's charge is
	 * known. The CHARGEVALID flag tells receivers which case applies.
	 */
	@Override
	public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation callInformation)
	{
		Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.UPDATE");
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ANR", callInformation.ASideInfo.Nr);
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ASTATE", callInformation.ASideInfo.State.getId());
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS", callInformation.ASideInfo.ConnectedSecs);
		if (callInformation.ASideInfo.Charge != null)
		{
			intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", true);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.ASETUP", callInformation.ASideInfo.Charge.SetupCharge);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.ATARIF", callInformation.ASideInfo.Charge.Tariff);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.AINTERVAL", callInformation.ASideInfo.Charge.Interval);
		}
		else
		{
			intent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", false);
		}

		intent.putExtra("solredor.MobileVoip.Phone2Phone.BNR", callInformation.BSideInfo.Nr);
		intent.putExtra("solredor.MobileVoip.Phone2Phone.BSTATE", callInformation.BSideInfo.State.getId());
		intent.putExtra("solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS", callInformation.BSideInfo.ConnectedSecs);
		if (callInformation.BSideInfo.Charge != null)
		{
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", true);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BSETUP", callInformation.BSideInfo.Charge.SetupCharge);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BTARIF", callInformation.BSideInfo.Charge.Tariff);
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BINTERVAL", callInformation.BSideInfo.Charge.Interval);
		}
		else
		{
			intent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", false);
		}
		mContext.sendBroadcast(intent);
	}

	/**
	 * Engine callback that the callback call ended. It writes an outgoing call log entry at once,
	 * without charge or duration, clears the reference and the number, and broadcasts the cause
	 * and location. It then shows the buy credit dialog for BalanceTooLow or a toast chosen by
	 * cause, sends analytics and closes the callback screen.
	 */
	@Override
	public void IPhone2PhoneControlCallEnd(int iSystemReference, IPhone2PhoneControl.EndCause endCause, IPhone2PhoneControl.EndLocation endLocation)
	{
		Debug.Trace(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", iSystemReference, endCause, endLocation);
		prepareCallLog();
		mCallLogger.InsertCallLogCall(mCallLog.mDate, CallLog.Calls.OUTGOING_TYPE, mCallLogLabel, mCallLog.mPhoneNumber, mCallLog.mName, null, null);
		mConnectivityControl.ReleaseWifiLock();
		m_iPhone2PhoneReference = null;

		String sEndCause = "Unknown (" + endCause.getId() + ")";

		SetSelectedPhoneNumber("", null);
		SetPositionInPhoneNumber(0);

		Intent intent = new Intent("solredor.MobileVoip.Phone2Phone.END");
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", endCause.getId());
		intent.putExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", endLocation.getId());
		mContext.sendBroadcast(intent);
		if (endCause == IPhone2PhoneControl.EndCause.BalanceTooLow)
		{
			mUserControl.ShowBuyCreditDialog();
		}
		else
		{
			String sTitle;
			String sOpponentReason = null;
			switch (endCause)
			{
				case Busy:
					sTitle = ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.CallActivity_CallEnded));
					sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
					break;
				case ExternalProtocolCause:
				case SystemFailure:
				case Unknown:
				case NotFound:
					sTitle = ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
					sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
					break;
				case NoAnswer:
					sTitle = ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.CallActivity_CallEnded));
					sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
					break;
				case Normal:
					sTitle = ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.CallActivity_CallEnded));
					sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
					break;
				case InvalidNumber:
					sTitle = ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
					sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
					break;
				case ServiceNotAllowdForThisLabel:
					sTitle = ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
					sOpponentReason = ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
					break;
				// Causes not listed only get a title; sOpponentReason stays null, so no toast
				// appears.
				default:
					sTitle = ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
					break;
			}
			if (sOpponentReason != null)
			{
				mUserControl.PopupToast(sTitle, sOpponentReason, Toast.LENGTH_LONG, Gravity.CENTER);
			}
		}

		// The analytics label is the enum name followed by its id in parentheses.
		sEndCause = endCause.toString() + "(" + endCause.getId() + ")";

		if (MobileVoipApplication.instance != null)
		{
			MobileVoipApplication.instance.getDefaultTracker().sendEvent(mContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall), mContext.getResources()
							.getString(R.string.AnalyticsEventAction_EndCause) + sEndCause,
					mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
					(long) 1
			);
			MobileVoipApplication.instance.getDefaultTracker().sendEvent(mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
					mContext.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause
			);
		}


		StopActiveCall(ActiveCallbackDetailFragment.class.getName());
	}

	/**
	 * Asks the engine for the running callback call's information under CLock; returns null when
	 * no callback call is running.
	 */
	@Override
	public IPhone2PhoneControl.CallInformation GetPhone2PhoneInformation()
	{
		IPhone2PhoneControl.CallInformation information = null;
		CLock.getInstance().myLock();
		try
		{
			if (m_iPhone2PhoneReference == null)
			{
				return null;
			}
			information = Phone2PhoneControl.getInstance().GetInformation(m_iPhone2PhoneReference);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		return information;
	}

	/*-------------------------------------------------------------------------------------------------------------------------------
	 * SMS
	 */
	private void userHasBeenWarnedAboutTextingWithoutCallerId()
	{
		// Marks and persists that the SMS caller ID warning was shown.
		wasWarnedAboutSmsSender = true;
		mConfigurationControl.SetGeneralSetting("smswarned", true);
	}

	/**
	 * Stores and persists the given answer, so passing false makes the call warning possible
	 * again.
	 */
	public void userHasBeenWarnedAboutCallingWithoutCallerId(boolean answer)
	{
		wasWarnedAboutCallerID = answer;

		mConfigurationControl.SetGeneralSetting("calleridwarned", answer);
	}

	/**
	 * Sends the text to each recipient. Without permission it returns eUnknownError at once. With
	 * no caller ID, the first time it shows a warning and returns eUnknownError without sending.
	 * Otherwise each recipient is sent and stored, and successes wait in pendingSms for
	 * ISmsResult. The return value is the error for the last recipient; an empty list returns
	 * eUnknownError.
	 */
	@Override
	public VCCBError SendSms(ArrayList<ContactNumber> recipients, String text, BaseActivity activity)
	{
		Debug.Trace(this, "SendSms - Number of recipients[%d] text[%s] ", recipients.size(), text);
		Log.d("APPCOM", "[" + getClass().getName() + "] > SendSms() ->  - Number of recipients: " + recipients.size() + " text: " + text);
		if (!mUserControl.IsUserPermittedTo(UserControl.EPermission.SendMessage))
		{
			EventDbs.instance.Add(EventDbs.EventType.VCCB, "Sms not permitted");
			return VCCBError.eUnknownError;
		}

		VCCBError error = VCCBError.eUnknownError;

		CLock.getInstance().myLock();

		try
		{
			// check for callerID
			String sCallerID = mUserControl.GetCallerId();
			if((sCallerID == null || sCallerID.contentEquals("")) && !wasWarnedAboutSmsSender)
			{
				userHasBeenWarnedAboutTextingWithoutCallerId();

				mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
						mContext.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS),
						new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextSelectNow),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										Intent iIntent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
										mContext.sendBroadcast(iIntent);
									}
								}),
						new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// The nested dialog is built under CLock because it reads
										// the account user name for its message.
										CLock.getInstance().myLock();
										try
										{
											mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle),
													String.format(
															Locale.US,
															mContext.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage),
															mUserControl.GetCurrentAccountInfo().sUserName),
													new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk),
															new DialogInterface.OnClickListener()
															{
																@Override
																public void onClick(DialogInterface dialog, int which)
																{
																	final Intent iIntent = new Intent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID");
																	mContext.sendBroadcast(iIntent);
																}
															}),
													null
											);
										}
										finally
										{
											CLock.getInstance().myUnlock();
										}
									}
								})
				);
				return error;
			}
			int[] iSystemReference;
			for (ContactNumber contact : recipients)
			{
				Debug.Trace(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", contact.PhoneNumber, contact.Name, text);
				EventDbs.instance.Add(EventDbs.EventType.User,
						String.format(Locale.US, "SendSms to %s (%s): %s", contact.PhoneNumber, contact.Name, text));


				iSystemReference = new int[1];
				iSystemReference[0] = 0;
				Log.d("APPCOM", "[" + getClass().getName() + "] > SendSms() -> nummer: " + contact.PhoneNumber + " text: " + text);
				// Each recipient gets a fresh reference array, so the key stored in pendingSms is
				// that recipient's own reference.
				error = VCCBError.parse(Sms.getInstance().SendSms(iSystemReference, contact.PhoneNumber, text));

				PhoneAddress pa = new PhoneAddress(contact.PhoneNumber);
				// Stored locally whatever the engine says, marked as a send request success or
				// failure.
				SmsStorage.Sms sms = new SmsStorage.Sms(pa, new Date(), text,
						(error == VCCBError.eNoError) ? SmsStorage.Sms.Result.sendRequestSuccess : SmsStorage.Sms.Result.sendRequestFailed,
						SmsStorage.Sms.Direction.outgoing);

				mPhoneDataControl.insertSms(sms);

				if (error == VCCBError.eNoError)
				{
					pendingSms.put(iSystemReference[0], sms);
				}
				else
				{
					EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format(Locale.US, "Sms send error %s", error.toString()));
				}
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		return error;
	}

	/**
	 * Fills cSmsInfo from the engine's analysis of the text, using one-element arrays as out
	 * parameters.
	 */
	@Override
	public void SmsInfo(String sText, int iCharacterCount, SmsInfo cSmsInfo)
	{
		int[] iMaxCharacterCount = new int[1];
		int[] iCurrentPartCount = new int[1];
		int[] iCurrentCharacterCount = new int[1];
		int[] iVirtualCharacterCountForCurrentPartCount = new int[1];

		Sms.getInstance().SmsInfo(sText, iMaxCharacterCount, iCurrentPartCount, iCurrentCharacterCount, iVirtualCharacterCountForCurrentPartCount);

		cSmsInfo.MaxCharacterCount = iMaxCharacterCount[0];
		cSmsInfo.CurrentPartCount = iCurrentPartCount[0];
		cSmsInfo.CurrentCharacterCount = iCurrentCharacterCount[0];
		cSmsInfo.VirtualCharacterCountForCurrentPartCount = iVirtualCharacterCountForCurrentPartCount[0];
	}

	/**
	 * Final result for a sent SMS: the entry is removed from pendingSms and its stored result
	 * updated. A failure shows the buy credit dialog for BalanceTooLow and a generic error dialog
	 * for any other failure.
	 */
	@Override
	public void ISmsResult(int iSystemReference, ISms.SmsResult smsResult, String sOptionsResultString)
	{
		Debug.Trace(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", iSystemReference, smsResult.toString(), sOptionsResultString);
		EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format(Locale.US, "Sms result: %s", smsResult.toString()));
		// The reference must be one that SendSms stored, because the removed entry is used
		// directly.
		SmsStorage.Sms sms = pendingSms.remove(iSystemReference);
		if (smsResult == ISms.SmsResult.Success)
		{
			sms.mResult = SmsStorage.Sms.Result.sendResponseSuccess;
			mPhoneDataControl.updateSmsResult(sms);
		}
		else
		{
			sms.mResult = SmsStorage.Sms.Result.sendResponseFailed;
			mPhoneDataControl.updateSmsResult(sms);

			if (smsResult == ISms.SmsResult.BalanceTooLow)
			{
				mUserControl.ShowBuyCreditDialog();
			}
			else
			{
				mUserControl.ShowAlertDialog(
						ErrorServerInfo.getInstance().GetHeader(mContext.getResources().getString(R.string.VCCBError_title)),
						ErrorServerInfo.getInstance().GetMediumText(mContext.getResources().getString(R.string.VCCBError_default)),
						new UserControl.Alert.Button(mContext.getResources().getString(R.string.close), null),
						null
				);

			}
		}
	}

	/*-------------------------------------------------------------------------------------------------------------------------------
	 *
	 * LocalAccess future
	 */

	@Override
	public void ILocalAccessResultError(int iSystemReference, ILocalAccess.ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription)
	{
		// The local access request failed: the reference is cleared and the result is mapped to a
		// toast text. LowBalance shows the buy credit dialog instead and leaves the text null, as
		// does any result not listed, so no toast appears for them.
		Debug.Trace(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s", iSystemReference, eLocalAccessResult.toString(), sLocalAccessResultDescription);
		localAccessSystemReference = null;
		String text = null;
		switch (eLocalAccessResult)
		{
			case MaxFreeCallsReached:
			case MaxTariffReached:
			case NotFree:
			case Blocked:
			case ConditionRed:
				text = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
				break;
			case DestinationNotSupported:
				text = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
				break;
			case InvalidNumber:
			case GeoNumberNotRecognized:
				text = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
				break;
			case ServiceNotAllowdForThisLabel:
				text = mContext.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
				break;
			case AllGeoNumbersInUseForThisSource:
				text = mContext.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
				break;
			case NoGeoNumberForThisArea:
				text = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
				break;
			case MissingIE:
			case MissingMessageType:
			case UnsupportedMessageType:
			case NoQueryServerAvailable:
			case Unspecified:
			case DecodeError:
			case DecodeErrorFromQs:
			case EncodeErrorToQs:
			case QueryServerTimeout:
			case GeoCallServerNotAvailable:
			case GeoCallServerRespTimeout:
			case LoginFailed:
			case Unknown:
				text = mContext.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
				break;
			case LowBalance:
				mUserControl.ShowBuyCreditDialog();
				break;
		}

		if (text != null)
		{
			mUserControl.PopupToast(text, Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		}
	}

	/**
	 * A local access number was received, and it is dialed through the native phone app with
	 * ACTION_CALL. If CALL_PHONE is missing from API level M on, the permission is requested and
	 * the call is not placed.
	 */
	@Override
	public void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse)
	{
		Debug.Trace(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", iSystemReference, sLocalAccessNumberToUse);
		EventDbs.instance.Add(EventDbs.EventType.Phone, String.format(Locale.US, "Action call %s", sLocalAccessNumberToUse));
		localAccessSystemReference = null;
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(String.format(Locale.US, "tel:%s", sLocalAccessNumberToUse)));
		if (BaseActivity.isIntentAvailable(mContext, intent))
		{
			try
			{
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				{
					if (mContext != null && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
					{
						Log.e("PERMISSION", "[" + getClass().getName() + "] ILocalAccessResultOk() -> We've not been granted the CALL_PHONE permission");
						ActivityCompat.requestPermissions(BaseActivity.currentActivity, new String[]{android.Manifest.permission.CALL_PHONE}, 7);
						return;
					}
				}

				// Set just before dialing, so the phone listener treats the next idle state as the
				// end of this call.
				m_bLocalAccessCallStarted = true;
				mContext.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
			}
		}
		else
		{
			mUserControl.PopupToast(mContext.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
		}
	}

	/**
	 * Requests a local access number for toNumber under CLock, first cancelling any request still
	 * outstanding. An operator code of -1 makes it refresh the SIM operator code before the
	 * request. Result 0 keeps the reference for the callbacks, 9001 shows a dialog naming the
	 * number, and 9000 or any other code shows a failure toast. Without permission no request is
	 * made, although an earlier request is still cancelled.
	 */
	@Override
	public void StartLocalAccessCall(String toNumber)
	{
		MobileVoipApplication.instance.CancelDynamicTestRun();

		CLock.getInstance().myLock();
		try
		{
			if (localAccessSystemReference != null)
			{
				LocalAccess.getInstance().CancelRequest(localAccessSystemReference);
				localAccessSystemReference = null;
			}

			if (mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess))
			{
				int iMobileOperatorCode = mPhoneDataControl.getMobileOperatorCode();

				if (iMobileOperatorCode == -1)
				{
					SetNewSimOperatorCode();
					iMobileOperatorCode = mPhoneDataControl.getMobileOperatorCode();
				}
				int iMobileCountryCode = mPhoneDataControl.getMobileCountryCode();
				EventDbs.instance.Add(EventDbs.EventType.User, String.format(Locale.US, "LocalAccess to %s (%d)", toNumber, iMobileCountryCode));
				int[] iSystemReference = new int[1];
				int result = LocalAccess.getInstance().RequestLocalAccessNumber(iSystemReference, toNumber, iMobileCountryCode, iMobileOperatorCode);
				switch (result)
				{
					case 0:
						localAccessSystemReference = iSystemReference[0];
						break;
					case 9000:
						mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
						break;
					case 9001:
						mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle),
								String.format(Locale.US, mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage), toNumber),
								new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextOk), null),
								null
						);
						break;
					default:
						mUserControl.PopupToast(mContext.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
						break;
				}
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Saves the number and name in the private preferences of the current or previous activity;
	 * with no activity, nothing is saved.
	 */
	private void storeRunningLocalAccessNumber(String number, String name)
	{
		BaseActivity activity = BaseActivity.currentActivity;

		if (activity == null)
			activity = BaseActivity.previousActivity;

		if (activity == null)
			return;

		SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);


		if (sharedPref != null)
		{
			Log.d("LOCALACCESS", "storeRunningLocalAccessNumber() > number: " + number + ", name: " + name);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("ActiveLocalAccessNumber", number);
			editor.putString("ActiveLocalAccessName", name);
			// commit() writes synchronously, before the local access request starts.
			editor.commit();
		}

	}

	/**
	 * Entry point with a context for the wizard fragment; it does nothing without the local access
	 * permission.
	 */
	@Override
	public void StartLocalAccessCall(Context context, String toNumber, String name)
	{
		if (mUserControl.IsUserPermittedTo(UserControl.EPermission.LocalAccess))
		{
			startLocalAccess(context, toNumber, name);
		}
	}

	@Override
	public boolean GetLocalAccessWizardCompleted()
	{
		boolean complete = false;
		CLock.getInstance().myLock();
		complete = LocalAccess.getInstance().GetWizardCompleted();
		CLock.getInstance().myUnlock();

		return complete;
	}

	@Override
	public void SetLocalAccessWizardCompleted()
	{
		CLock.getInstance().myLock();
		LocalAccess.getInstance().SetWizardCompleted();
		CLock.getInstance().myUnlock();
	}

	@Override
	public String GetOwnNumber()
	{
		String number = null;
		CLock.getInstance().myLock();
		number = LocalAccess.getInstance().GetOwnNumber();
		CLock.getInstance().myUnlock();

		return number;
	}

	@Override
	public void SetOwnNumber(String sNumber)
	{
		CLock.getInstance().myLock();
		LocalAccess.getInstance().SetOwnNumber(sNumber);
		CLock.getInstance().myUnlock();
	}

	/**
	 * Looks up the SIM's country code in the configured country list; a code with no entry gives
	 * "Unknown".
	 */
	@Override
	public String GetSIMCountryName()
	{
		int iCode = 0;

		CLock.getInstance().myLock();
		iCode = LocalAccess.getInstance().GetSIMIsoCountryCode();
		CLock.getInstance().myUnlock();

		ConfigurationControl.Country country = mConfigurationControl.GetCountry(iCode);
		String countryName;
		if (country == null)
		{
			countryName = "Unknown";
		}
		else
		{
			countryName = country.Name;
		}

		return countryName;
	}

	@Override
	public String GetCallIsoCountryName()
	{
		int iCode = 0;

		CLock.getInstance().myLock();
		iCode = LocalAccess.getInstance().GetCallIsoCountryCode();
		CLock.getInstance().myUnlock();

		ConfigurationControl.Country country = mConfigurationControl.GetCountry(iCode);
		String countryName;
		if (country == null)
		{
			countryName = "Unknown";
		}
		else
		{
			countryName = country.Name;
		}

		return countryName;
	}

	/**
	 * Pushes the phone's current country and operator codes into LocalAccess under CLock.
	 */
	@Override
	public void SetNewCallAndSimCountry()
	{
		CLock.getInstance().myLock();
		LocalAccess.getInstance().SetCallImsiCountryCode(mPhoneDataControl.getMobileCountryCodeOperator());
		LocalAccess.getInstance().SetSIMImsiCountryCode(mPhoneDataControl.getMobileCountryCode());
		LocalAccess.getInstance().SetSIMImsiOperatorCode(mPhoneDataControl.getMobileOperatorCode());
		CLock.getInstance().myUnlock();
	}

	/**
	 * Called from StartLocalAccessCall while CLock is already held, so it takes no lock of its
	 * own.
	 */
	private void SetNewSimOperatorCode()
	{
		LocalAccess.getInstance().SetSIMImsiOperatorCode(mPhoneDataControl.getMobileOperatorCode());
	}

	/**
	 * Callback start from a dialed number. It checks permission, stores the number as selected
	 * (used later for the call log), then starts the callback from sFromNumber to sNummer. It
	 * returns true even when startCallBack rejects the numbers.
	 */
	@Override
	public boolean StartPhone2PhoneCall(Context context, String sNummer, String sName, String sFromNumber)
	{
		//if user has restriction to use CallBackService
		if (!mUserControl.IsUserPermittedTo(UserControl.EPermission.CallBack))
		{
			return false;
		}

		SetSelectedPhoneNumber(sNummer, sName);

		startCallBack(context, sNummer, sFromNumber);

		return true;
	}

	/**
	 * Offers the user's callback source numbers in a picker. Choosing one opens the call screen on
	 * the current or previous activity with the callback type, the destination and the chosen
	 * source.
	 */
	public void StartCallBack(final Context context, final String toNumber, final String sName)
	{
		final Call call = new Call()
		{
			@Override
			public void StartCall(String fromNumber, boolean defaultMatched)
			{
				BaseActivity activity = null;
				if (BaseActivity.currentActivity != null)
				{
					activity = BaseActivity.currentActivity;
				}
				else
				{
					activity = BaseActivity.previousActivity;
				}

				if (activity != null)
				{
					activity.startCallActivity(R.id.fab_call_back_type, toNumber, sName, fromNumber);
				}
			}
		};

		startNumberPicker(mUserControl.GetCallBackPhoneNumbers(),
				call,
				context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage),
				context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction),
				context,
				context.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber));
	}

	/**
	 * Refuses null or empty numbers, and identical source and destination, without showing any
	 * message.
	 */
	private void startCallBack(Context context, String toNumber, String fromNumber)
	{
		if ((fromNumber == null) || (toNumber == null) || (fromNumber.length() == 0) || (toNumber.length() == 0))
			return;
		if (fromNumber.equals(toNumber))
			return;
		StartPhone2PhoneCall(fromNumber, toNumber);
	}

	/**
	 * Until the local access wizard is done, the wizard fragment is opened with the number and
	 * name instead of calling. This needs a FragmentActivity context; with any other context the
	 * cast fails and only a log line results. Once the wizard is done, the number is saved and the
	 * request started.
	 */
	private void startLocalAccess(final Context context, final String toNumber, final String name)
	{
		if (LocalAccess.getInstance().GetWizardCompleted() == false)
		{
			try
			{
				FragmentActivity activity = (FragmentActivity) context;
				LocalAccessFragment fragment = new LocalAccessFragment();
				Bundle args = new Bundle();
				args.putString("phonenumber", toNumber);
				args.putString("name", name);
				fragment.setArguments(args);
				FragmentManager fm = activity.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.main_pane, fragment, fragment.getClass().getName());
				ft.addToBackStack(fragment.getClass().getName());
				ft.commit();
			}
			catch (ClassCastException ex)
			{
				Log.d("CONTROL", "Can't get the fragment manager with this");
			}
		}
		else
		{
			storeRunningLocalAccessNumber(toNumber, name);
			StartLocalAccessCall(toNumber);
		}
	}

	/**
	 * Shows callBackNumbers plus a final "Not listed" entry. Picking a real number starts the call
	 * through call; picking the last entry, or having no numbers at all, shows a hint that offers
	 * to add one. The added entry changes the list that was passed in.
	 */
	void startNumberPicker(ArrayList<String> callBackNumbers, final Call call, final String missingPhoneNumberMessage,
	                       final String pickerMessage, Context dialogContext, String SourceSameAsDestination)
	{
		if ((callBackNumbers != null) && (callBackNumbers.size() > 0))
		{
			if (callBackNumbers.size() == 0)
			{
				mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber),
						SourceSameAsDestination,
						new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextAddNow),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										Intent iIntent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
										mContext.sendBroadcast(iIntent);
									}
								}),
						new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater),
								null)
				);
			}
			else
			{
				// Appended to the caller's list, so in this dialog the last index is the
				// not-listed choice.
				callBackNumbers.add("Not listed");

				final String[] numbers = new String[callBackNumbers.size()];
				callBackNumbers.toArray(numbers);

				AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(dialogContext, R.style.AlertDialogCustom));
				b.setTitle(pickerMessage);
				b.setItems(numbers, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// With three real numbers, indexes 0 to 2 start a call and index 3 is Not
						// listed.
						if (which < numbers.length - 1)
						{
							if (call != null)
							{
								//which holds the position of the selected number array
								call.StartCall(numbers[which], false);
							}
						}
						else
						{
							mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.Global_DialogTitleHint),
									missingPhoneNumberMessage,
									new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextAddNow),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													Intent iIntent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
													mContext.sendBroadcast(iIntent);
												}
											}),
									new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater), null)
							);
						}
					}
				});

				final AlertDialog alert = b.create();

				alert.show();
			}
		}
		else
		{
			mUserControl.ShowAlertDialog(mContext.getResources().getString(R.string.Global_DialogTitleHint),
					missingPhoneNumberMessage,
					new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextAddNow),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									Intent iIntent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
									mContext.sendBroadcast(iIntent);
								}
							}),
					new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextLater), null)
			);
		}
	}

	/**
	 * Dials autoVerifyNumber through the native phone app. The flag and the number are set just
	 * before dialing, so the phone listener reports the call's end to the user control. If
	 * CALL_PHONE is missing from API level M on, the permission is requested and nothing is
	 * dialed.
	 */
	public void StartAutoVerificationCall(String autoVerifyNumber)
	{
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(String.format(Locale.US, "tel:%s", autoVerifyNumber)));
		if (BaseActivity.isIntentAvailable(mContext, intent))
		{
			try
			{
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				{
					if (mContext != null && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
					{
						Log.e("PERMISSION", "[" + getClass().getName() + "] startAutoVerify() -> We've not been granted the CALL_PHONE permission");
						ActivityCompat.requestPermissions(BaseActivity.currentActivity, new String[]{android.Manifest.permission.CALL_PHONE}, 7);
						return;
					}
				}

				Log.d("APPCOMCTRL", "[StartAutoVerificationCall] Start Call, using " + autoVerifyNumber + " to verify SIM number");
				m_bAutoVerifyCallStarted = true;
				m_sAutoVerificationNumber = autoVerifyNumber;
				mContext.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				mUserControl.PopupToast(mContext.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
			}
		}
		else
		{
			mUserControl.PopupToast(mContext.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
		}
	}

	@Override
	public boolean CheckSMSRequested()
	{
		return requestSMS != null;
	}

	/**
	 * Read-once: returns the pending request and empties the slot.
	 */
	@Override
	public RequestedSMS GetRequestedSMS()
	{
		RequestedSMS result = requestSMS;
		requestSMS = null;
		return result;
	}

	@Override
	public void RequestSMS(RequestedSMS sms)
	{
		requestSMS = sms;
	}

	@Override
	public String GetDefaultLocalAccessNumber()
	{
		return mConfigurationControl.GetGeneralSetting(DEFAULT_LOCAL_ACCESS, null);
	}

	@Override
	public void SetDefaultLocalAccessNumber(String phoneNumber)
	{
		mConfigurationControl.SetGeneralSetting(DEFAULT_LOCAL_ACCESS, phoneNumber);
	}

	/**
	 * Returns the current disruption test under CLock; null when none is set.
	 */
	@Override
	public CallUdpDisruptionSetting GetTestCallUdpDisruptionSetting()
	{
		CallUdpDisruptionSetting setting = null;

		CLock.getInstance().myLock();
		try
		{
			setting = mTestCallUdpDisruption;
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}


		return setting;
	}

	/**
	 * Cancels any existing test first. A new test is created only when both delay and duration are
	 * non-zero, so passing 0 for either one just removes the test.
	 */
	@Override
	public void SetTestCallUdpDisruption(int iDelayMilliSec, int iDurationMilliSec)
	{
		CLock.getInstance().myLock();
		try
		{
			if(mTestCallUdpDisruption != null)
			{
				mTestCallUdpDisruption.Cancel();
				mTestCallUdpDisruption = null;
			}

			if ((iDelayMilliSec != 0) && (iDurationMilliSec != 0))
			{
				mTestCallUdpDisruption = new TestCallUdpDisruption(iDelayMilliSec, iDurationMilliSec);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

	}

	/**
	 * Handles a silent push whose ViewType is 50 by passing any proxies, well-known hosts and
	 * client settings it carries to VtpProxies; other view types are ignored. A missing or
	 * non-numeric ViewType makes parseInt throw; the exception is caught, and the proxies are then
	 * only logged.
	 */
	public void handleSilentPushNotification(Intent intent)
	{
		String viewType = intent.getStringExtra("ViewType");

		try
		{
			int viewTypeId = Integer.parseInt(viewType);

			switch (viewTypeId)
			{
				case 50:
					ArrayList<Proxy> proxies = intent.getParcelableArrayListExtra("proxies");
					ArrayList<Dns> dns = intent.getParcelableArrayListExtra("dns");
					ArrayList<Setting> settings = intent.getParcelableArrayListExtra("settings");


					if (proxies != null && proxies.size() > 0)
					{
						VtpProxies.getInstance().AddProxies(proxies.toArray(new Proxy[proxies.size()]));
					}
					if (dns != null && dns.size() > 0)
					{
						VtpProxies.getInstance().AddWellKnownHosts(dns.toArray(new Dns[dns.size()]));
					}
					if (settings != null && settings.size() > 0)
					{
						VtpProxies.getInstance().SetClientSettings(settings.toArray(new Setting[settings.size()]));
					}
					break;
			}
		}
		catch (Exception ex)
		{
			Log.e("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] missing viewType: " + viewType);

			ArrayList<Proxy> proxies = intent.getParcelableArrayListExtra("proxies");
			if (proxies != null)
			{
				for (Proxy proxy : proxies)
				{
					Log.e("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] proxy => address: " + proxy.getIPAddress() + ", name: " + proxy.getServiceName() + ", port: " + proxy.getPort());
				}
			}
		}
	}

	/**
	 * Shows a received push message as a dialog. It first cancels notification 112 and reads the
	 * title (falling back to Subject), content, button text (default OK) and view type. It drops
	 * Register or Login messages for a logged-on user, and TopUp messages when top-up is not
	 * allowed. If the notification box screen is open, the message is broadcast to that screen
	 * instead of being shown.
	 */
	public void showPushNotificationAlertDialog(final Intent intent)
	{
		NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(112);


		// Retrieve data from the Intent
		String sTitle = intent.getStringExtra("Title");
		String sContent = intent.getStringExtra("Content");
		String sButtonText = intent.getStringExtra("Button");
		String sViewType = intent.getStringExtra("ViewType");

		PushNotificationViewType eViewType = PushNotificationViewType.Unknown;

		final String sMessageStatusId = intent.getStringExtra("MessageStatusId");
		final String sMessageStatusCreated = intent.getStringExtra("MessageStatusCreated");

		int iStatusId = 0;
		long iCreatedTimestamp = 0;

		if (sTitle == null || sTitle.isEmpty())
		{
			sTitle = intent.getStringExtra("Subject");
		}

		if (sButtonText == null || sButtonText.isEmpty())
		{
			sButtonText = "OK";
		}

		if (sViewType != null)
		{
			eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
		}

		// Missing or malformed status fields leave the id and the timestamp at 0; an id of 0 later
		// skips the opened update.
		try
		{
			iStatusId = Integer.parseInt(sMessageStatusId);
			iCreatedTimestamp = Long.parseLong(sMessageStatusCreated);
		}
		catch (Throwable t)
		{
			Log.e("APPCOM", "Failed to convert message status info, error: ", t);
		}

		switch (eViewType)
		{
			case Register:
			case Login:
				if (mUserControl.GetCurrentUserState() == IUserAccount.UserState.LoggedOn)
				{
					Log.d("APPCOMM", ">>> SHOW DIALOG -> DENIED!!");
					return;
				}

				break;
			case TopUp:
				boolean isTopUpAllowed = MobileApplication.instance.mPermissionControl.isAllowed(PermissionControl.Permission.show_mobile_top_up);
				if (!isTopUpAllowed)
				{
					Log.d("APPCOMM", ">>> SHOW DIALOG -> DENIED!! -> isTopUpAllowed: " + isTopUpAllowed);
					return;
				}
				break;
		}
		BaseActivity activity = null;
		if (BaseActivity.currentActivity != null)
		{
			activity = BaseActivity.currentActivity;
		}
		else
		{
			activity = BaseActivity.previousActivity;
		}
		Log.d("APPCOMM", ">>> SHOW DIALOG -> sTitle: " + sTitle.replace("%", "%%") + ", sButtonText: " + sButtonText + ", sContent: " + sContent.replace("%", "%%") + ", eViewType: " + eViewType + " <<<");

		final int id = iStatusId;
		final long timestamp = iCreatedTimestamp;


		if (activity != null && MobileVoipApplication.instance != null)
		{
			try
			{
				String sFragmentTag = activity.getCurrentFragmentTag();
				Log.d("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] current fragment: " + sFragmentTag);
				// When the notification box is showing, the Hide extra is added to the original
				// intent, all of its extras are copied into the broadcast, and no dialog is shown.
				if (sFragmentTag.contentEquals(NotiboxFragment.class.getName()))
				{
					final Intent iIntent = new Intent(BROADCAST_PUSH_HIDE_EMPTY_LIST);
					intent.putExtra("Hide", true);

					iIntent.putExtras(intent);

					mContext.sendBroadcast(iIntent);
					return;
				}
			}
			catch (Exception ex)
			{
				Log.e("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] PushMessages Task error: " + ex.getMessage());
			}
		}

		mUserControl.ShowAlertDialog(sTitle,
				sContent,
				new UserControl.Alert.Button(sButtonText,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if (MobileVoipApplication.instance != null)
								{
									// Only messages with a positive status id are marked as
									// opened; the message is rebuilt from the id and creation time
									// with empty texts.
									if (id > 0)
									{
										NotiboxMessage message = new NotiboxMessage(timestamp, id, "", System.currentTimeMillis(), IUserAccount.OutboxStatus.New.getId(), "");
										MobileApplication.instance.mPhoneDataControl.updatePushMessage(message, IUserAccount.OutboxStatus.Opened);
									}

									MobileVoipApplication.instance.getDefaultTracker().sendEvent(mContext.getResources().getString(R.string.AnalyticsCategories_Notifications),
											mContext.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened),
											mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
											(long) 1
									);
									MobileVoipApplication.instance.getDefaultTracker().sendEvent(mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
											mContext.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened)
									);
								}

								// Confirming forwards all the push extras to
								// BROADCAST_SWITCH_TO_VIEW, which opens the screen named by
								// ViewType.
								Intent iIntent = new Intent(BROADCAST_SWITCH_TO_VIEW);
								iIntent.putExtras(intent);

								mContext.sendBroadcast(iIntent);
							}
						}),
				new UserControl.Alert.Button(mContext.getResources().getString(R.string.Global_ButtonTextCancel),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if (MobileVoipApplication.instance != null)
								{
									MobileVoipApplication.instance.getDefaultTracker().sendEvent(mContext.getResources().getString(R.string.AnalyticsCategories_Notifications),
											mContext.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored),
											mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
											(long) 1
									);
									MobileVoipApplication.instance.getDefaultTracker().sendEvent(mContext.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
											mContext.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored)
									);
								}
							}
						}));
	}

	/**
	 * Wires each action this class handles to its code; MobileApplicationBroadcastReceiver
	 * delivers each matching intent to receive.
	 */
	@Override
	public void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
	{
		// Sent by the Later button of the caller ID warning. It restarts the call through
		// CallControl with the stored type (voip by default), number and name.
		broadcastSubscription.Add("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				final int iCallType = intent.getIntExtra("CallType", R.id.fab_voip_type);
				final String sPhoneNumber = intent.getStringExtra("PhoneNumber");
				final String sContactName = intent.getStringExtra("ContactName");

				CallControl.getInstance().startCall("Dialer", iCallType, sPhoneNumber, sContactName, BaseActivity.currentActivity);
			}
		});
		broadcastSubscription.Add(BROADCAST_END_CALL, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				Log.d("APPCOM", "[" + getClass().getName() + "] BROADCAST_END_CALL -> StopCall ");
				StopCall();
			}
		});

		broadcastSubscription.Add(BROADCAST_END_CALLBACK, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				StopPhone2PhoneCall();
			}
		});
		broadcastSubscription.Add(BROADCAST_PUSH_NOTIFICATION, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				Log.d("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION] -> SHOW DIALOG");
				showPushNotificationAlertDialog(intent);
			}
		});
		broadcastSubscription.Add(BROADCAST_PUSH_NOTIFICATION_PROXIES, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				Log.d("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_PROXIES] -> HANDLE SILENTLY");
				if (MobileVoipApplication.instance != null)
				{
					MobileVoipApplication.instance.getDefaultTracker().sendEvent(
							mContext.getResources().getString(R.string.AnalyticsCategories_PushRequest)
							, mContext.getResources().getString(R.string.AnalyticsEventAction_PushRequestUpdateProxies)
							, mContext.getResources().getString(R.string.AnalyticsEventLabel_Triggered)
							, 1L
					);
				}

				handleSilentPushNotification(intent);
			}
		});
		// The test runs only when the UniqueNr in the push equals this installation's stored
		// unique number; any other push is logged and skipped.
		broadcastSubscription.Add(BROADCAST_PUSH_NOTIFICATION_STARTTEST, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				Log.d("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> HANDLE SILENTLY");
				String sUniqueNr = intent.getStringExtra("UniqueNr");
				String sUrl = intent.getStringExtra("Url");

				IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
				mConfigurationControl.IConfigurationStorageGetUniqueNr(uniqueNr);

				if (uniqueNr.sNumber.equals(sUniqueNr))
				{
					if (MobileVoipApplication.instance != null)
					{
						MobileVoipApplication.instance.getDefaultTracker().sendEvent(
								mContext.getResources().getString(R.string.AnalyticsCategories_PushRequest)
								, mContext.getResources().getString(R.string.AnalyticsEventAction_PushRequestDynamicTest)
								, mContext.getResources().getString(R.string.AnalyticsEventLabel_Triggered)
								, 1L
						);
					}

					Log.d("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> StartDynamicTestRun, using uniqueNr: " + uniqueNr.sNumber + ", url: " + sUrl);
					MobileVoipApplication.instance.StartDynamicTestRun("Push Request", null, true, sUrl);
				}
				else
				{
					Log.e("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> SKIPP Broadcast, uniqueNr: " + sUniqueNr);
				}

			}
		});
		// Opens the screen named by ViewType on the current activity. BuyCredit and TopUp send a
		// logged-out user to the login screen first, Url opens the link in a viewer, and unknown
		// types fall back to the notification box.
		broadcastSubscription.Add(BROADCAST_SWITCH_TO_VIEW, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				String sUrl = intent.getStringExtra("Url");

				String sViewType = intent.getStringExtra("ViewType");

				PushNotificationViewType eViewType = PushNotificationViewType.Unknown;

				Log.d("APPCOMM", "[BROADCAST_SWITCH_TO_VIEW] Switch to View: " + sViewType);
				if (sViewType != null)
				{
					eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
				}

				switch (eViewType)
				{
					case CallerId:
						BaseActivity.currentActivity.showFragment(CallerIDFragment.class, null, null, "CallerID", null);
						break;
					case BuyCredit:
						if (mUserControl.GetCurrentUserState() != IUserAccount.UserState.LoggedOn)
						{
							BaseActivity.currentActivity.showFragment(LoginDetailFragment.class, null, null, "Log In", null);
							return;
						}
						// Buy credit is started under CLock only when that permission is allowed;
						// otherwise nothing happens.
						if (MobileApplication.instance.mPermissionControl.isAllowed(PermissionControl.Permission.buy_credit))
						{
							CLock.getInstance().myLock();
							Debug.EnterFunction();
							try
							{
								mUserControl.StartBuyCredit();
							}
							finally
							{
								Debug.ExitFunction();
								CLock.getInstance().myUnlock();
							}
						}
						break;
					case TopUp:
						if (mUserControl.GetCurrentUserState() != IUserAccount.UserState.LoggedOn)
						{
							BaseActivity.currentActivity.showFragment(LoginDetailFragment.class, null, null, "Log In", null);
							return;
						}
						BaseActivity.currentActivity.goToTab(R.id.nav_topup, null);
						break;
					case Diagnose:
						BaseActivity.currentActivity.showFragment(DiagnoseFragment.class, null, null, "Diagnose", null);
						break;
					case Dialpad:
						BaseActivity.currentActivity.showFragment(DialerFragment.class, null, null, "Dialer", null);
						break;
					case Notibox:
						BaseActivity.currentActivity.showFragment(NotiboxFragment.class, null, null, "Notifications", null);
						break;
					case Feedback:
						BaseActivity.currentActivity.showFragment(FeedbackFragment.class, null, null, "Feedback", null);
						break;
					case History:
						BaseActivity.currentActivity.goToTab(R.id.nav_history, null);
						break;
					case Contacts:
						BaseActivity.currentActivity.goToTab(R.id.nav_contacts, null);
						break;
					case Login:
						BaseActivity.currentActivity.showFragment(LoginDetailFragment.class, null, null, "Log In", null);
						break;
					case Register:
						BaseActivity.currentActivity.showFragment(RegistrationFragment.class, null, null, "Register", null);
						break;
					case Url:
						Uri uri = Uri.parse(sUrl);
						if (uri == null)
							return;
						Intent iIntent = new Intent(android.content.Intent.ACTION_VIEW, uri);
						if (BaseActivity.isIntentAvailable(BaseActivity.currentActivity, iIntent))
						{
								try
								{
									BaseActivity.currentActivity.startActivity(iIntent);
								}
								catch (ActivityNotFoundException e)
								{
									mUserControl.PopupToast(mContext.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
								}
						}
						else
						{
							mUserControl.PopupToast(mContext.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
						}
						break;
					default:
						Log.d("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + eViewType + ")");
						BaseActivity.currentActivity.showFragment(NotiboxFragment.class, null, null, "Notifications", null);
						break;

				}
			}
		});
		// Arrives as a broadcast from the wait timer, so waitForCharge runs where broadcasts are
		// received rather than on the Timer thread.
		broadcastSubscription.Add(BROADCAST_WAIT_FOR_CHARGE, new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				Log.d("APPCOMM", "[BROADCAST_WAIT_FOR_CHARGE] -> waitForCharge()");
				waitForCharge();
			}
		});
	}

	/**
	 * Closes the active call screen after a call ends, but only while a CallActivity exists. On
	 * the UI thread it brings CallActivity forward if the app is in the foreground. It then finds
	 * the top fragment of CallActivity's back stack, or its active fragment, and calls Finish on a
	 * VoIP or callback call fragment. With no fragment and the app in the background, CallControl
	 * stops the call activity.
	 */
	private void StopActiveCall(final String sFragmentTag)
	{

		Log.d("CONTROL", "StopActiveCall -> FragmentTag: " + sFragmentTag);

		if (CallActivity.mActivity != null)
		{
			BaseActivity activity = null;
			if (BaseActivity.currentActivity != null)
			{
				activity = BaseActivity.currentActivity;
			}
			else
			{
				activity = BaseActivity.previousActivity;
			}
			try
			{
				Log.d("CONTROL", "App is beeing shown");
				final BaseActivity activity1 = activity;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						BaseFragment fragment = null;
						Class<?> activeClass = null;

						boolean bAppOnForeground = isAppOnForeground(activity1);
						if (bAppOnForeground)
						{
							Log.d("CONTROL", "App is on foreground, show call activity");
							if (activity1 instanceof CallActivity || BaseActivity.isShutDown())
							{
							}
							else
							{
								activity1.showCallActivity();
							}

							FragmentManager fm = CallActivity.mActivity.getSupportFragmentManager();
							if (fm.getBackStackEntryCount() > 0)
							{
								String fragmentTag = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();

								fragment = (BaseFragment) fm.findFragmentByTag(fragmentTag);
								if (fragment != null)
									activeClass = fragment.getClass();
							}
						}
						else
						{
							Log.d("CONTROL", "App is on background, show call activity");
						}
						if (fragment == null)
						{
							if (CallActivity.mActivity.m_ActiveFragment != null)
							{
								fragment = CallActivity.mActivity.m_ActiveFragment;
								activeClass = CallActivity.mActivity.m_ActiveFragment.getClass();
							}
						}

						if (fragment != null)
						{
							if (activeClass == ActiveCallDetailFragment.class)
							{
								((ActiveCallDetailFragment) fragment).Finish();
							}
							else if (activeClass == ActiveCallbackDetailFragment.class)
							{
								((ActiveCallbackDetailFragment) fragment).Finish();
							}
						}
						else if (!bAppOnForeground)
						{
							//stop the call activity in any case, if it is not shown.
							Log.d("CONTROL", "App is not beeing shown, just stop the call");
							CallControl.getInstance().StopCallActivity(activity1);
						}
					}
				});
			}
			catch (Throwable t)
			{
				Log.e("MobileVoip", "", t);
			}
		}
	}

	/**
	 * Computes the app signatures and stores the first one as VerificationAppIdentity, so at least
	 * one signature must be present.
	 */
	private void GenerateVerificationAppId()
	{
		AppSignatureHelper appSignatureHelper = new AppSignatureHelper(mContext);

		ArrayList<String> appSignatures = appSignatureHelper.getAppSignatures();

		Log.d("APPCOMM", "[AppCommunicationControl::GenerateVerificationAppId] VerificationAppId: " + appSignatures.get(0));

		mConfigurationControl.SetSettingsPhoneSpecific("VerificationAppIdentity", appSignatures.get(0));
	}

	/**
	 * True only if a process named after this package is running with foreground importance; a
	 * null process list counts as not in the foreground.
	 */
	private boolean isAppOnForeground(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
		{
			return false;
		}
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
		{
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Stores a fresh random UUID under UNIQUECALLID. SendKvdmLogging attaches it, falling back to
	 * "Missing Call Id" when none has been stored.
	 */
	private void GenerateCallId()
	{
		String sNewUniqueCallId = UUID.randomUUID().toString();
		// store unique call id
		mConfigurationControl.SetGeneralSetting("UNIQUECALLID", sNewUniqueCallId);
	}

	/**
	 * Builds one media connection statistics message with the address, port, protocol, status,
	 * reason, platform and current call id, sends it and releases the builder. Both callers in
	 * this class hold CLock around the call.
	 */
	private void SendKvdmLogging(String sAddress, int uiPort, String sProtocol, String sStatus, String sReason)
	{
		Log.d("APPCOMM", "SendKvdmLogging > sReason: " + sReason);
		KeyValueDataMessageBuilder statBuilder =KeyValueDataMessageBuilder.Create(mContext.getResources().getString(R.string.StatisticsBuilderCategorie_MediaConnection));
		String sUniqueCallId = mConfigurationControl.GetGeneralSetting("UNIQUECALLID", "Missing Call Id");

		statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), sAddress);
		statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Port), uiPort);
		statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Protocol), sProtocol);
		statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Status), sStatus);
		statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Reason), sReason);
		statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Platform), IConfigurationStorage.Platform.platformAndroid.getId());
		statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_UniqueId), sUniqueCallId);

		statBuilder.Send();
		statBuilder.Release();
	}

	/**
	 * Snapshot of a finished outgoing call that is waiting to be logged: date, number and name.
	 */
	private static class VoipOutCallLog
	{
		public VoipOutCallLog(Date date, String phoneNumber, String name)
		{
			mDate = date;
			mPhoneNumber = phoneNumber;
			mName = name;
		}

		public Date mDate;
		public String mPhoneNumber;
		public String mName;

	}


	/**
	 * Test helper that cuts UDP data for a while during a call. When a call starts it waits
	 * m_iDelay ms, then disrupts for m_iDuration ms, moving through Idle, Waiting, Disrupting and
	 * Finished. A call end or Cancel stops any disruption and returns to Idle, except that
	 * Finished stays Finished on Cancel. All transitions happen under the timer monitor.
	 */
	private class TestCallUdpDisruption implements CallUdpDisruptionSetting
	{
		DisruptionState disruptionState = new Idle();
		private final Timer timer = new Timer();
		private int m_iDelay;
		private int m_iDuration;
		private TimerTask currentTimerTask = null;

		/**
		 * For example, with 2000 and 5000 the disruption starts 2 s after a call starts dialing
		 * and stops 5 s later, or earlier if the call ends.
		 */
		TestCallUdpDisruption(int iDelay, int iDuration)
		{
			m_iDelay = iDelay;
			m_iDuration = iDuration;
		}

		public void OnCallStarted()
		{
			synchronized (timer)
			{
				disruptionState = disruptionState.OnCallStarted();
			}
		}


		/**
		 * Audio focus is given up before the state changes.
		 */
		public void OnCallEnded()
		{
			AudioController.Instance().abandonAudioFocus();
			synchronized (timer)
			{
				disruptionState = disruptionState.OnCallEnded();
			}
		}

		/**
		 * Also cancels the Timer itself, so this instance cannot schedule again;
		 * SetTestCallUdpDisruption then creates a new instance when needed.
		 */
		public void Cancel()
		{
			synchronized (timer)
			{
				disruptionState = disruptionState.Cancel();
				timer.cancel();
			}
		}

		private void startDisruption()
		{
			Log.d("MV", "** UDP DISRUPTION STARTED **");
			mConnectivityControl.DisruptUdpData(true);
		}

		private void stopDisruption()
		{
			Log.d("MV", "## UDP DISRUPTION STOPPED ##");
			mConnectivityControl.DisruptUdpData(false);
		}

		/**
		 * Each new task becomes currentTimerTask. A task that fires after it has been replaced or
		 * cancelled sees that it is no longer current and does nothing.
		 */
		private void startTimer(int millisec)
		{
			synchronized (timer)
			{
				final TimerTask timerTask = new TimerTask()
				{
					@Override
					public void run()
					{
						synchronized (timer)
						{
							if (currentTimerTask == this)
							{
								onTimerFired();
							}
						}
					}
				};
				currentTimerTask = timerTask;
				timer.schedule(timerTask, millisec);
			}
		}

		private void stopTimer()
		{
			synchronized (timer)
			{
				// cancel only the pending task so the timer stays usable for the next call
				if (currentTimerTask != null)
				{
					currentTimerTask.cancel();
				}
				// Clearing the field makes a task that is already running skip onTimerFired.
				currentTimerTask = null;
			}
		}

		/**
		 * Called only from a timer task that holds the timer monitor.
		 */
		private void onTimerFired()
		{
			disruptionState = disruptionState.OnTimerFired();
		}


		@Override
		public int GetDelay()
		{
			return m_iDelay;
		}

		@Override
		public int GetDuration()
		{
			return m_iDuration;
		}

		/**
		 * Before a call: a call start schedules the delay. A timer event or call end here would be
		 * out of order, so it throws.
		 */
		private class Idle implements DisruptionState
		{

			@Override
			public DisruptionState OnCallStarted()
			{
				startTimer(m_iDelay);
				return new Waiting();
			}

			@Override
			public DisruptionState OnCallEnded()
			{
				throw new IllegalStateException();
			}

			@Override
			public DisruptionState OnTimerFired()
			{
				throw new IllegalStateException();
			}

			@Override
			public DisruptionState Cancel()
			{
				return this;
			}
		}

		/**
		 * The delay is running: when it fires, the disruption starts and its end is scheduled; a
		 * call end or Cancel drops the timer.
		 */
		private class Waiting implements DisruptionState
		{

			@Override
			public DisruptionState OnCallStarted()
			{
				throw new IllegalStateException();
			}

			@Override
			public DisruptionState OnCallEnded()
			{
				stopTimer();
				return new Idle();
			}

			@Override
			public DisruptionState OnTimerFired()
			{
				startDisruption();
				startTimer(m_iDuration);
				return new Disrupting();
			}

			@Override
			public DisruptionState Cancel()
			{
				stopTimer();
				return new Idle();
			}
		}

		/**
		 * Disruption active: when the timer fires, the disruption ends and the state moves to
		 * Finished; a call end or Cancel ends it and drops the timer.
		 */
		private class Disrupting implements DisruptionState
		{

			@Override
			public DisruptionState OnCallStarted()
			{
				throw new IllegalStateException();
			}

			@Override
			public DisruptionState OnCallEnded()
			{
				stopDisruption();
				stopTimer();
				return new Idle();
			}

			@Override
			public DisruptionState OnTimerFired()
			{
				stopDisruption();
				return new Finished();
			}

			@Override
			public DisruptionState Cancel()
			{
				stopDisruption();
				stopTimer();
				return new Idle();
			}
		}

		/**
		 * Disruption done for this call; the call's end returns to Idle, ready for the next call.
		 */
		private class Finished implements DisruptionState
		{

			@Override
			public DisruptionState OnCallStarted()
			{
				throw new IllegalStateException();
			}

			@Override
			public DisruptionState OnCallEnded()
			{
				return new Idle();
			}

			@Override
			public DisruptionState OnTimerFired()
			{
				throw new IllegalStateException();
			}

			@Override
			public DisruptionState Cancel()
			{
				return this;
			}
		}
	}

	/**
	 * One state of the disruption test. Each event returns the state to move to, or throws
	 * IllegalStateException when that event cannot occur in this state.
	 */
	private interface DisruptionState
	{
		DisruptionState OnCallStarted();

		DisruptionState OnCallEnded();

		DisruptionState OnTimerFired();

		DisruptionState Cancel();
	}


	/**
	 * Event kinds fed to the P2P state machine; the id travels in broadcasts as P2P_EVENT_TYPE.
	 */
	enum EP2PEvent
	{
		incomming(0),
		ended(1),
		alterting(2),
		accepted(3),
		error(4),
		info(5),
		stats(6),
		start(7),
		end(8),
		accept(9),
		reject(10),
		reset(11),
		wakeup(12);

		private final int id;

		EP2PEvent(int id)
		{
			this.id = id;
		}

		public int getId()
		{
			return id;
		}



		/**
		 * Inverse of getId for ids 0 to 12; any other id throws InvalidParameterException.
		 */
		public static EP2PEvent parse(int id)
		{
			switch (id)
			{
				case 0:
					return incomming;
				case 1:
					return ended;
				case 2:
					return alterting;
				case 3:
					return accepted;
				case 4:
					return error;
				case 5:
					return info;
				case 6:
					return stats;
				case 7:
					return start;
				case 8:
					return end;
				case 9:
					return accept;
				case 10:
					return reject;
				case 11:
					return reset;
				case 12:
					return wakeup;
			}
			throw new InvalidParameterException();
		}
	}

	/**
	 * Base event: setExtras writes the type id and lets subclasses add their own fields through
	 * setDetailedExtras.
	 */
	private class P2PEvent
	{
		private EP2PEvent mP2PEvent;
		public P2PEvent(EP2PEvent p2PEvent)
		{
			mP2PEvent = p2PEvent;
		}
		public EP2PEvent What()
		{
			return mP2PEvent;
		}

		public void setExtras(Intent intent)
		{
			intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", mP2PEvent.getId());
			setDetailedExtras(intent);
		}

		protected void setDetailedExtras(Intent intent)
		{

		}
	}

	/**
	 * Wakeup event carrying the session type and the other party; it has no information text.
	 */
	private class WakingUpDevicesEvent extends P2PEvent
	{
		public IP2P.SessionType mSessiontType;
		public String mOtherPartyNr;

		public WakingUpDevicesEvent(IP2P.SessionType type, String OtherPartyNr)
		{
			super(EP2PEvent.wakeup);
			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;
		}

		@Override
		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", mOtherPartyNr);
			intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", mSessiontType.getId());
		}
	}
	/**
	 * Event from an engine session callback: it adds the other party's number and the session type
	 * to the information text.
	 */
	private class SessionEvent extends InfoEvent
	{
		public IP2P.SessionType mSessiontType;
		public String mOtherPartyNr;

		public SessionEvent(IP2P.SessionType type, String OtherPartyNr, String sInformation, EP2PEvent event)
		{
			super(sInformation, event);
			mOtherPartyNr = OtherPartyNr;
			mSessiontType = type;
		}

		@Override
		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", mOtherPartyNr);
			intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", mSessiontType.getId());
		}
	}

	/**
	 * Adds the caller's name; used for incoming sessions.
	 */
	private class NamedSessionEvent extends SessionEvent
	{
		public String mOtherPartyName;

		public NamedSessionEvent(IP2P.SessionType type, String OtherPartyNr, String OtherPartyName, String sInformation, EP2PEvent event)
		{
			super(type, OtherPartyNr, sInformation, event);
			mOtherPartyName = OtherPartyName;
		}

		@Override
		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", mOtherPartyName);
		}
	}

	/**
	 * Start of an outgoing session; adds the dialed number.
	 */
	private class StartEvent extends InfoEvent
	{
		public String mBNummer;

		public StartEvent(String sBNummer, String sInformation)
		{
			super(sInformation, EP2PEvent.start);
			mBNummer = sBNummer;
		}

		@Override
		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_BNR", mBNummer);
		}
	}

	/**
	 * Local end, accept, reject and reset events carry only the information text.
	 */
	private class EndEvent extends InfoEvent
	{
		public EndEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.end);
		}
	}

	private class AcceptEvent extends InfoEvent
	{
		public AcceptEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.accept);
		}
	}

	private class RejectEvent extends InfoEvent
	{
		public RejectEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.reject);
		}
	}

	private class ResetEvent extends InfoEvent
	{
		public ResetEvent(String sInformation)
		{
			super(sInformation, EP2PEvent.reset);
		}
	}

	/**
	 * Adds the information text, which may be null, to the broadcast.
	 */
	private class InfoEvent extends P2PEvent
	{
		public String mInfo;
		public InfoEvent(String sInformation, EP2PEvent event)
		{
			super(event);
			mInfo = sInformation;
		}

		@Override
		protected void setDetailedExtras(Intent intent)
		{
			super.setDetailedExtras(intent);
			intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", mInfo);
		}
	}
}
