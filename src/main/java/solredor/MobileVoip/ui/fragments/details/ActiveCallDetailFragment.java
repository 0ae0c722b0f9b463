/*
 * Drives the in-call screen of a VoIP call: it builds the view, wires the mute, dialpad,
 * bluetooth, speaker, end-call and call-type buttons, and turns the twelve keypad buttons into
 * DTMF tones that are also echoed into the number field. While the call is Connected, the
 * SecondTick runnable on mHandler redraws the duration once per second. CallStateChanged, the
 * proximity listener and the lifecycle methods start and stop that tick. onResume registers the
 * headset receiver and the proximity listener, and onPause removes them. Broadcasts push charge,
 * quality, call-state and bluetooth updates in, and Finish stops the call activity once, after a
 * 1.5 s delay.
 */
package solredor.MobileVoip.ui.fragments.details;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.NonWidgets.AudioStreamVolumeObserver;
import solredor.MobileVoip.NonWidgets.CallTypeFabButtons;
import solredor.MobileVoip.NonWidgets.EchoCancelerSoundSave;
import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.controls.AppCommunicationControl;
import solredor.MobileVoip.controls.CallControl;
import solredor.MobileVoip.controls.CommunicationControl;
import solredor.MobileVoip.controls.ContactsControl;
import solredor.MobileVoip.controls.MediaControl;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.media.AudioController;
import solredor.MobileVoip.media.DeviceSpecific;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;

import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplicationBroadcastReceiver;
import shared.MobileVoip.ProximityHandling;

/**
 * Fragment for an ongoing call; the bluetooth state helpers it calls (getBlueToothButtonState,
 * toggleBluetooth, GetBluetoothWantedState) come from the inherited class, and it listens for
 * stream volume changes to pass them on to AudioController.
 */
public class ActiveCallDetailFragment extends BlueToothControl implements AudioStreamVolumeObserver.OnAudioStreamVolumeChangedListener {

	/**
	 * Static, so it is filled from the string resource only by the first onCreateView in the
	 * process and kept for every later instance.
	 */
	private static String sAppTag = null;
	/**
	 * Layout resource that onCreateView inflates; every findViewById in this class expects its ids
	 * to be in it, with some (dialer, quality, charges, calling state) checked for null.
	 */
	public static int getLayoutIds() {
		return  R.layout.detail_fragment_activecall;
	}

	/**
	 * Keypad buttons; each one sends a single DTMF character and writes the same character into
	 * the visible number field through WriteChar.
	 */
	private ImageButton buttonpound;
	private ImageButton button9;
	private ImageButton button8;
	private ImageButton button7;
	private ImageButton buttonstar;
	private ImageButton button6;
	private ImageButton button5;
	private ImageButton button4;
	private ImageButton button3;
	private ImageButton button2;
	private ImageButton button1;
	private ImageButton button0;
	private ImageButton buttonDialer;

	private Button buttonEndCall;
	private ImageButton buttonMicrophone;
	private ImageButton buttonBlueTooth;
	private ImageButton buttonSpeaker;

	private ImageView imageViewHistoryDetailsCallsAvatar;

	private LinearLayout linearLayoutBluetooth;

	private EditText textviewPhoneNumber;
	private EditText textviewName;

	/**
	 * Contact lookup result for the selected number, filled inside the CLock section of
	 * onCreateView and used only for the avatar picture.
	 */
	private ContactsControl.Match match;

	private TextView textviewSetupCharge;
	private TextView textviewCharge;
	private TextView textviewDuration;
	private TextView textviewCallingState;

	private RatingBar mCallQuality;
	private TextView mCallQualityText;

	/**
	 * Guarded by the ProximityEventListener monitor: set true only after the sensor listener is
	 * registered in onResume and cleared in onPause, so events that arrive after unregistering are
	 * dropped.
	 */
	private boolean eventListenerRegistered = false;
	/**
	 * Posts SecondTick; every remove/post pair on it is wrapped in synchronized(mHandler) so that
	 * at most one tick is queued at a time.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Recreated for each new view, started in onStart and stopped in onDestroy or when
	 * onCreateView replaces it.
	 */
	private AudioStreamVolumeObserver mAudioStreamVolumeObserver;
	private CallTypeFabButtons mCallTypeFabButtons;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		Log.d("VIEW", "Creating ActiveCall Fragment");
		if(sAppTag == null)
		{
			sAppTag = getResources().getString(R.string.hello);
		}

		// Get view
		View cView = inflater.inflate(getLayoutIds(), container, false);

		String sSetupCharge = null;
		String sCharge = null;

		// On a first creation there is no saved state, so the launch arguments are read with the
		// keys that onSaveInstanceState writes.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}

		if (savedInstanceState != null) {
			sSetupCharge = savedInstanceState.getString("setupcharge");
			sCharge = savedInstanceState.getString("charge");
			// Restoring the headset flags lets SetAudioSettings choose the right speaker button
			// state when the view is rebuilt, e.g. after rotation.
			m_bHeadsetInUse = savedInstanceState.getBoolean("headsetInUse");
			m_bHeadsetAndSpeakerInUse = savedInstanceState.getBoolean("headsetAndSpeakerInUse");
		}

		// *********************************************************
		//
		// Button: "Mute microphone"
		// State selected: mute is on
		// 
		// *********************************************************
		buttonMicrophone = cView.findViewById(R.id.imagebuttonmicrophone);

		buttonMicrophone.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));

		buttonMicrophone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v)
			{
				// A default microphone gain of 0 means the mute button opens the volume screen
				// instead of toggling mute; any gain above 0 toggles mute.
				int iDefaultGain = DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true);
				if(iDefaultGain == 0)
				{
					getBaseActivity().displayDetailsFragment(VolumeControlFragment.class, null);
				}
				else
				{
					// Toggle mute
					getApp().mMediaControl.ToggleMicrophoneMute();

					// The settings are read again after the toggle, so bMicrophoneMuted already
					// holds the new state that the analytics event and the button tint must show.
					MediaControl.CAudioSettings audiosettings = getApp().mMediaControl.GetAudioSettings();
					if (audiosettings.bMicrophoneMuted == true) {
						mTracker.sendEvent(
								getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),  /* category */
								getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOff),               /* action */
								getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),   /* label    optional */
								1L);
					} else {
						mTracker.sendEvent(
								getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),  /* category */
								getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOn),               /* action */
								getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),   /* label    optional */
								1L);
					}
					SetAudioSettings(audiosettings);
				}
			}
		});

		// *********************************************************
		//
		// Button: "Call Dialer"
		// 
		// *********************************************************
		buttonDialer = (ImageButton)cView.findViewById(R.id.imagebuttondialer2);
		// The dialer button exists only in some layouts, hence the null check.
		if (buttonDialer != null) {

			buttonDialer.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));

			buttonDialer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(@NonNull View v) {
					// Toggle
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						mTracker.sendEvent(
								getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),  /* category */
								getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ShowDialer),     /* action */
								getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),    /* label    optional */
								1L);
						// The selected flag is the sole record of whether the dialpad is open;
						// showCallDTMFFragment reads it right after to swap the panes.
						setButtonSelected(buttonDialer,!buttonDialer.isSelected());

						showCallDTMFFragment(buttonDialer.isSelected());
					}
				}
			});
		}

		// *********************************************************
		//
		// Bluetooth button
		//
		// *********************************************************
		buttonBlueTooth = (ImageButton)cView.findViewById(R.id.imagebuttonbluetooth);

		buttonBlueTooth.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));

		buttonBlueTooth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {

				mTracker.sendEvent(
						getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), 				/* category */
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Bluetooth),    		/* action */
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),   		/* label    optional */
						1L);

				// True when bluetooth is currently Inactive, i.e. the click asks to switch it on;
				// any other state asks to switch it off.
				boolean newState = getBlueToothButtonState() == EButtonState.Inactive;

				// Toggle
				toggleBluetooth(newState);

				// Redraws the layout and button tint from the state left by toggleBluetooth.
				updateBlueToothButton();
			}
		});

		// *********************************************************
		//
		// Speaker phone button: "Toggle speakerphone"
		// 
		// *********************************************************
		buttonSpeaker = (ImageButton)cView.findViewById(R.id.imagebuttonspeaker);

		buttonSpeaker.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));

		buttonSpeaker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {

				// An active bluetooth route is switched off before the speakerphone is toggled, so
				// SetAudioSettings then renders the speaker rather than the bluetooth button as
				// selected.
				if (getBlueToothButtonState() == EButtonState.Active) {
					toggleBluetooth(false);
				}

				// Toggle speakerphone
				getApp().mMediaControl.ToggleSpeakerPhone();

				MediaControl.CAudioSettings audiosettings = getApp().mMediaControl.GetAudioSettings();

				if (audiosettings.bSpeakerPhone) {
					mTracker.sendEvent(
							getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall), 	/* category */
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOn),    	/* action */
							getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),   	/* label    optional */
							1L);
				}
				else {
					mTracker.sendEvent(
							getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),		/* category */
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOff),   	/* action */
							getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),  		/* label    optional */
							1L);
				}

				SetAudioSettings(audiosettings);
			}
		});

		//*********************************************************
		//
		// Button: "End call"
		//
		//*********************************************************
		FloatingActionButton fabEndCall = cView.findViewById(R.id.fab_end_call);

		fabEndCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v)
			{
				// EndCall sets m_bEndingCall, so repeated taps, or a back key after a tap, stop
				// the call only once.
				if (m_bEndingCall == false) {
					mTracker.sendEvent(
							getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),  /* category */
							getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_EndCall),    /* action */
							getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),   /* label    optional */
							1L);

					EndCall();
				}
			}
		});

		FloatingActionButton fabHideView = cView.findViewById(R.id.fab_hide_active_call);

		fabHideView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View view) {
				getActivity().onBackPressed();
			}
		});

		FloatingActionButton fabSelectedCallType = cView.findViewById(R.id.fab_selected_call_type);
		fabSelectedCallType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View view) {
				// Reopens the call-type bottom sheet for the type currently chosen;
				// mCallTypeFabButtons is read at click time, after it has been created below.
				int currentCallType = mCallTypeFabButtons.getCallType();
				mCallTypeFabButtons.showBottomSheetCallTypeInfo(currentCallType, true);
			}
		});

		mCallTypeFabButtons = new CallTypeFabButtons(this);
		mCallTypeFabButtons.setupBottomSheet(cView);

		// For the Callmi application type the call-type button is hidden.
		if(fabSelectedCallType != null) {
			IConfigurationStorage.ApplicationType enumAppType = getApp().mUserControl.GetApplicationType();
			if(enumAppType == IConfigurationStorage.ApplicationType.Callmi) {
				fabSelectedCallType.setVisibility(View.GONE);
			}
		}

		// Reset for each new view, so a recreated fragment can end the call again.
		m_bEndingCall = false;
		m_bScreenIsHidden = false;

		textviewPhoneNumber = cView.findViewById(R.id.number);
		textviewName = cView.findViewById(R.id.number_or_name);

		Log.d("FRAGMENT","[" + this.getClass().getName() + "]onCreateView > textviewPhoneNumber: " + this.textviewPhoneNumber);

		textviewDuration = cView.findViewById(R.id.textviewduration);

		CommunicationControl.ECallState eCallState = getApp().mCommunicationControl.GetCallState();
		// In Connected, Ended and Idle the duration is computed from the call start time; during
		// setup it shows zero and may warn about a low microphone gain.
		if (eCallState == CommunicationControl.ECallState.Connected || eCallState == CommunicationControl.ECallState.Ended || eCallState == CommunicationControl.ECallState.Idle) {
			SetTimeDuration();

		} else {
			// if phone is not connected set time duration to 0.
			textviewDuration.setText("0:00:00");

			// Determine if a warning of "volume too low" needs to be given
			int iDefaultGain = DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true);

			// Only show this message when the volume is not set at 0. When 0 the main microphone mute button is in control
			if (iDefaultGain > 0 && iDefaultGain < 60) {
				getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume), Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		}

		// Call network rate measuring
		mCallQualityText = cView.findViewById(R.id.call_quality_text);

		if (mCallQualityText != null)
		{
			// Shows a "measuring" text until the first quality broadcast reaches setQuality.
			mCallQualityText.setText(getBaseResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
			mCallQualityText.setVisibility(View.VISIBLE);
		}

		// Call Quality
		mCallQuality = cView.findViewById(R.id.call_quality_value);
		if(mCallQuality != null) {
			mCallQuality.setRating(0);
		}

		textviewSetupCharge = cView.findViewById(R.id.textviewConnectionFee);
		// Only a non-empty saved setup charge is written here; which charge views are visible is
		// decided later by setCharge inside the locked section.
		if (sSetupCharge != null && sSetupCharge.isEmpty() == false) {
			if (textviewSetupCharge != null) {
				textviewSetupCharge.setText(sSetupCharge);
			}
		}

		textviewCharge = cView.findViewById(R.id.textviewCallingCharge);
		if (textviewCharge != null) {
			if (sCharge != null && sCharge.isEmpty() == false) {
				textviewCharge.setText(sCharge);
			} else {
				textviewCharge.setVisibility(View.GONE);
			}
		}

		// Looked up by resource name at runtime instead of by a compiled id, so a layout without
		// this view gives null and the state text is skipped.
		textviewCallingState = cView.findViewById(getBaseResources().getIdentifier("textviewCallingState", "id", getPackageName()));

		// Set calling state if found
		if (textviewCallingState != null) {
			textviewCallingState.setVisibility(View.GONE);
		}

		// Set state
		CallStateChanged(getApp().mCommunicationControl.GetCallState());

		linearLayoutBluetooth = (LinearLayout)cView.findViewById(R.id.linearLayoutBluetooth);

		// Keypad: every button turns off its click sound and both sends the DTMF character and
		// echoes it into the number field.
		button1 = (ImageButton)cView.findViewById(R.id.imagebutton1);
		// Disable button sound on press
		button1.setSoundEffectsEnabled(false);
		// Add click listener
		button1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				String sButton = "1";
				getApp().mCommunicationControl.SendDTMF(sButton);
				WriteChar(sButton);
			}
		});

		button2 = (ImageButton)cView.findViewById(R.id.imagebutton2);
		// Disable button sound on press
		button2.setSoundEffectsEnabled(false);

		button2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				String sButton = "2";
				getApp().mCommunicationControl.SendDTMF(sButton);
				WriteChar(sButton);
			}
		});

		button3 = (ImageButton)cView.findViewById(R.id.imagebutton3);
		// Disable button sound on press
		button3.setSoundEffectsEnabled(false);

		button3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				String sButton = "3";
				getApp().mCommunicationControl.SendDTMF(sButton);
				WriteChar(sButton);
			}
		});
		
		button4 = (ImageButton)cView.findViewById(R.id.imagebutton4);
		// Disable button sound on press
		button4.setSoundEffectsEnabled(false);

		button4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				String sButton = "4";
				getApp().mCommunicationControl.SendDTMF(sButton);
				WriteChar(sButton);
			}
		});
		
		button5 = (ImageButton)cView.findViewById(R.id.imagebutton5);
		// Disable button sound on press
		button5.setSoundEffectsEnabled(false);

		button5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(@NonNull View v) {
				String sButton = "5";
				getApp().mCommunicationControl.SendDTMF(sButton);
				WriteChar(sButton);
			}
		});

		button6 = (ImageButton)cView.findViewById(R.id.imagebutton6);
		// Disable button sound on press
		button6.setSoundEffectsEnabled(false);

		button6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				String sButton = "6";
				getApp().mCommunicationControl.SendDTMF(sButton);
				WriteChar(sButton);
			}
		});

		button7 = (ImageButton)cView.findViewById(R.id.imagebutton7);
		// Disable button sound on press
		button7.setSoundEffectsEnabled(false);

		button7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				String sButton = "7";
				getApp().mCommunicationControl.SendDTMF(sButton);
				WriteChar(sButton);
			}
		});

		button8 = (ImageButton)cView.findViewById(R.id.imagebutton8);
		// Disable button sound on press
		button8.setSoundEffectsEnabled(false);

		button8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {

				String sButton = "8";
				getApp().mCommunicationControl.SendDTMF(sButton);
				WriteChar(sButton);
			}
		});

		button9 = (ImageButton)cView.findViewById(R.id.imagebutton9);
		// Disable button sound on press
		button9.setSoundEffectsEnabled(false);

		button9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v)
			{
				String sButton = "9";
				getApp().mCommunicationControl.SendDTMF(sButton);
				WriteChar(sButton);
			}
		});

		button0 = (ImageButton)cView.findViewById(R.id.imagebutton0);
		// Disable button sound on press
		button0.setSoundEffectsEnabled(false);

		button0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v)
			{
				String sButton = "0";
				getApp().mCommunicationControl.SendDTMF(sButton);
				WriteChar(sButton);
			}
		});

		buttonpound = (ImageButton)cView.findViewById(R.id.imagebuttonpound);
		// Disable button sound on press
		buttonpound.setSoundEffectsEnabled(false);

		buttonpound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {

				String sButton = "#";
				getApp().mCommunicationControl.SendDTMF(sButton);
				WriteChar(sButton);
			}
		});

		buttonstar = (ImageButton)cView.findViewById(R.id.imagebuttonstar);
		// Disable button sound on press
		buttonstar.setSoundEffectsEnabled(false);

		buttonstar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(@NonNull View v)
			{
				String sButton = "*";
				getApp().mCommunicationControl.SendDTMF(sButton);
				WriteChar(sButton);
			}
		});

		// The name and number come from the communication control, not from the saved state, so
		// the header always reflects the selected call.
		String sCurrPhoneNumber = getApp().mCommunicationControl.GetSelectedPhoneNumber();
		String sCurrPhoneName = getApp().mCommunicationControl.GetSelectedPhoneName();

		// A name is shown only when it differs from the number ignoring case; e.g. a name "0123"
		// with number "0123" is treated as no name and the number goes in the name field.
		if ( (sCurrPhoneName != null) && (textviewName != null) && sCurrPhoneName.compareToIgnoreCase(sCurrPhoneNumber) != 0) {
			Log.d("ACTIVECALL", " -----====== SET Name: " + sCurrPhoneName + " AS PHONE NUMBER ======-----");
			textviewName.setText(sCurrPhoneName);
			textviewName.setTextIsSelectable(false);

			textviewPhoneNumber.setText(sCurrPhoneNumber);
			textviewPhoneNumber.setVisibility(View.VISIBLE);
		} else if ( (textviewName != null) ){
			Log.d("ACTIVECALL", " -----====== SET PhoneNumber: " + sCurrPhoneNumber + " AS PHONE NUMBER ======-----");
			// With no distinct name, the number goes into the selectable name field and the number
			// field is hidden, which makes WriteChar write DTMF digits into the name field.
			textviewName.setText(sCurrPhoneNumber);
			textviewName.setTextIsSelectable(true);

			textviewPhoneNumber.setText("");
			textviewPhoneNumber.setVisibility(View.INVISIBLE);
		} else {
			textviewPhoneNumber.setText(sCurrPhoneNumber);
			textviewPhoneNumber.setVisibility(View.VISIBLE);
		}

		// Sets the bluetooth layout and all audio button states before the view is first shown.
		updateBlueToothButton();

		// When a new view replaces the old one, the previous observer is stopped before a fresh
		// one is created.
		if (mAudioStreamVolumeObserver != null) {
			mAudioStreamVolumeObserver.stop();
		}
		mAudioStreamVolumeObserver = new AudioStreamVolumeObserver(getContext());

		// The charge and contact data are read under the shared CLock; the finally block releases
		// it even if a lookup throws.
		CLock.getInstance().myLock();
		try {
			// If setup fee and/or calling charge are available, display them.
			setCharge(getApp().mCommunicationControl.getCurrentSetupCharge(), getApp().mCommunicationControl.getCurrentCharge());

			MobileVoipApplication cPhoneApp = getApp();
			String sNumber = cPhoneApp.mCommunicationControl.GetSelectedPhoneNumber();

			match = cPhoneApp.mPhoneDataControl.GetMatch(sNumber);

			// When both avatar permissions are granted and both pictures exist, the large picture
			// is set second and so replaces the small one.
			if (match != null) {
				// Small or large avatars?
				if (imageViewHistoryDetailsCallsAvatar != null
						&& (cPhoneApp.mPermissionControl.isAllowed(PermissionControl.Permission.show_SmallContactAvatars) == true)
						&& (match.Picture != null)) {
					imageViewHistoryDetailsCallsAvatar.setImageBitmap(match.Picture);
				}
				if (imageViewHistoryDetailsCallsAvatar != null
						&& (cPhoneApp.mPermissionControl.isAllowed(PermissionControl.Permission.show_LargeContactAvatars) == true)
						&& (match.LargePicture != null)) {

					imageViewHistoryDetailsCallsAvatar.setImageBitmap(match.LargePicture);
				}
			}
		}
		finally {
			CLock.getInstance().myUnlock();
		}

		return cView;
	}

	/**
	 * The back key ends the call unless ending is already under way; the method returns false in
	 * every case, so the key event is never reported as consumed.
	 */
	public boolean onKeyUp(int iKeyCode, @NonNull KeyEvent cKeyEvent) {
		// Handle only on up event as to avoid multiple events
		if ((iKeyCode == KeyEvent.KEYCODE_BACK) && (m_bEndingCall == false)) {

			// End current call
			EndCall();
		}
		return false;
	}

	/**
	 * Maps the inherited bluetooth button state to layout visibility and button enabling, then
	 * redraws every audio button through SetAudioSettings.
	 */
	void updateBlueToothButton() {
		// Check if Bluetooth headset is in use, if so disable speaker button and show layout
		switch (getBlueToothButtonState()) {
			case Inactive: {
				linearLayoutBluetooth.setVisibility(View.VISIBLE);
				buttonBlueTooth.setEnabled(true);
				break;
			}

			case NotClickable: {
				linearLayoutBluetooth.setVisibility(View.VISIBLE);
				buttonBlueTooth.setEnabled(false);
				break;
			}

			// An active bluetooth route forces the speakerphone off, because the two are shown as
			// exclusive choices.
			case Active: {
				linearLayoutBluetooth.setVisibility(View.VISIBLE);
				buttonBlueTooth.setEnabled(true);
				if (getApp().mMediaControl.GetAudioSettings().bSpeakerPhone) {
					getApp().mMediaControl.ToggleSpeakerPhone();
				}
				break;
			}

			case Hide: {
				linearLayoutBluetooth.setVisibility(View.GONE);
				break;
			}
		}

		SetAudioSettings(getApp().mMediaControl.GetAudioSettings());
	}

	/**
	 * Redraws the mute, speaker and bluetooth buttons from the settings; apart from the
	 * m_bHeadsetAndSpeakerInUse flag it changes no audio state.
	 */
	public void SetAudioSettings(MediaControl.CAudioSettings cAudioSettings) {

		setButtonSelected(buttonMicrophone, cAudioSettings.bMicrophoneMuted);

		boolean bTablet = getResources().getBoolean(R.bool.isTablet);

		// Order of precedence: active bluetooth, then a tablet with no wired headset (speaker
		// always shown on), then headset plus speaker, then the plain speaker flag.
		if (getBlueToothButtonState() == EButtonState.Active) {
			setButtonSelected(buttonSpeaker, false);
			setButtonSelected(buttonBlueTooth, true);
		} else {
			// We're unable to detect bluetooth so make sure the speaker is switched on if (!headset) && tablet
			if (bTablet && !AudioController.Instance().isWiredHeadsetOn()) {
				setButtonSelected(buttonSpeaker, true);
			} else {
				// Records that the user chose the speaker while a headset is plugged, so the
				// headset receiver can restore the speaker after a re-plug.
				if(m_bHeadsetInUse == true && cAudioSettings.bSpeakerPhone == true) {
					m_bHeadsetAndSpeakerInUse = true;
					setButtonSelected(buttonSpeaker, true);
				} else {
					setButtonSelected(buttonSpeaker, cAudioSettings.bSpeakerPhone);
					setButtonSelected(buttonBlueTooth, false);
					m_bHeadsetAndSpeakerInUse = false;
				}
			}
		}
	}

    /**
     * Swaps the call info pane and the DTMF pane; if either view is missing from the current
     * layout, nothing changes.
     */
    private void showCallDTMFFragment(boolean show) {
		View cCallInfo = getView().findViewById(R.id.callinfo);
		View cCallDTMF = getView().findViewById(R.id.dtmf_pane);
		if(show) {
			if (cCallInfo != null && cCallDTMF != null) {
				cCallInfo.setVisibility(View.GONE);
				cCallDTMF.setVisibility(View.VISIBLE);
			}
		} else {
			if (cCallInfo != null && cCallDTMF != null) {
				cCallInfo.setVisibility(View.VISIBLE);
				cCallDTMF.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Separate handler for FinishRunnable; Finish removes SecondTick from mHandler, which leaves
     * this pending finish untouched.
     */
    private Handler mFinishHandler = new Handler();
	/**
	 * Starts as null, so the first CallStateChanged call always counts as a change.
	 */
	CommunicationControl.ECallState mLastCallState = null;

	/**
	 * Filled in onResume only while a call is active; onPause checks the list for null before
	 * unregistering.
	 */
	SensorManager m_cSensorManager = null;
	List<Sensor> m_cSensorList;

	/**
	 * Set by EndCall and cleared for each new view; it blocks a second EndCall from the end button
	 * and the back key.
	 */
	boolean m_bEndingCall = false;
	boolean m_bHeadsetAndSpeakerInUse = false;
	boolean m_bHeadsetInUse = false;

	//Create an intent filter to listen to the broadcast sent with the action "ACTION_HEADSET_PLUG"
	IntentFilter headsetReceiverFilter;

	//Initialize the Broadcast receiver
	HeadsetPluggedReceiver headsetReceiver;

	//BroadcastReceiver to determine if Headset is plugged in or not.
	private class HeadsetPluggedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(@NonNull Context context, @NonNull Intent intent) {

			boolean bTablet = getResources().getBoolean(R.bool.isTablet);

			MediaControl.CAudioSettings audiosettings = getApp().mMediaControl.GetAudioSettings();
			// The "state" extra is 0 for unplugged and 1 for plugged; a missing extra gives -1,
			// falls to default and only redraws the buttons.
			switch (intent.getIntExtra("state", -1)) {
				case 0:
					Log.d("onreceive", "off");
					// On a tablet, unplugging forces the speakerphone on and keeps m_bHeadsetInUse
					// true; on a phone it just clears that flag.
					if (bTablet) {
						audiosettings.bSpeakerPhone = true;
						getApp().mMediaControl.setSpeakerPhone(true);
						m_bHeadsetInUse = true;
					}
					else {
						m_bHeadsetInUse = false;
					}
					m_bHeadsetAndSpeakerInUse = false; // once unplugged always have to switch on loudspeaker manually again
					break;
				case 1:
					Log.d("onreceive", "on");
					// On plug-in the speaker is restored only if it was in use together with the
					// headset; otherwise audio leaves the speaker.
					if(m_bHeadsetAndSpeakerInUse == true) {
						getApp().mMediaControl.setSpeakerPhone(true);
						audiosettings.bSpeakerPhone = true;
					}
					else {
						getApp().mMediaControl.setSpeakerPhone(false);
						audiosettings.bSpeakerPhone = false;
					}
					m_bHeadsetInUse = true;
					break;

				default:
					break;
			}

			SetAudioSettings(audiosettings);
		}
	}


	/**
	 * Shares its monitor with the register/unregister code in onResume and onPause, so an event
	 * cannot run halfway through a state change.
	 */
	final SensorEventListener ProximityEventListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// can be safely ignored
		}

		@Override
		public void onSensorChanged(@NonNull SensorEvent cSensorEvent)
		{
			synchronized (ProximityEventListener)
			{
				// Don't even process events while we should be unregistered already
				if (eventListenerRegistered == false)
				{
					return;
				}

				switch (ProximityHandling.HideMe(cSensorEvent))
				{
					// Near: the duration tick stops and the proximity lock is taken through
					// CallControl.
					case Hide: {
						Debug.Trace(this, "ProximityEventListener - ************* HIDE SCREEN");

						synchronized (mHandler) {
							mHandler.removeCallbacks(SecondTick);
						}

						// Enable the proximity lock
						CallControl.getInstance().ProximityLock(getBaseActivity(), true);
					}

						break;

					// Far: the lock is released and, for a Connected call, the tick is posted with
					// no delay so the duration is current at once.
					case Show: {
						Debug.Trace(this, "ProximityEventListener - ************* SHOW SCREEN");

						// Release the proximity lock
						CallControl.getInstance().ProximityLock(getBaseActivity(), false);

						synchronized (mHandler) {
							CommunicationControl.ECallState eCallState = getApp().mCommunicationControl.GetCallState();
							if (eCallState == CommunicationControl.ECallState.Connected) {
								mHandler.postDelayed(SecondTick, 0);
							}
						}
					}
						break;

					default:
						break;
				}
			}
		}
	};

	/**
	 * Runs 1.5 s after the first Finish: it clears the speaker and mute flags, saves the
	 * echo-canceller output and stops the call activity.
	 */
	private Runnable FinishRunnable = new Runnable() {
		public void run() {
			// Might occur that application was flushed from memory
			// Only need to reset some media settings
			if (getApp() != null && getApp().mMediaControl != null) {
				// Reset speakerphone
				getApp().mMediaControl.GetAudioSettings().bSpeakerPhone = false;

				// Reset microphone state
				getApp().mMediaControl.GetAudioSettings().bMicrophoneMuted = false;
			}
			else {
				Log.e("FRAGMENT", "Application or MediaControl is empty. Something went wrong!");
			}

			// Save incoming audio samples to file
			EchoCancelerSoundSave.getInstance().SaveOutput();

			// Stop call activity
			CallControl.getInstance().StopCallActivity((BaseActivity) getActivity());

			// Cleared last, so a later Finish, e.g. from another resume of an ended call, can
			// schedule a new run.
			mFinishDelayed = false;
		}
	};

	boolean m_bScreenIsHidden;

	/**
	 * Returns true only when the state changes to something other than Connected; a new or
	 * repeated Connected restarts the one-second tick and returns false.
	 */
	public boolean CallStateChanged(CommunicationControl.ECallState eState) {
		if(mLastCallState != eState)
		{
			if(textviewCallingState != null)
			{
				// Shows the state read from the communication control, not the eState argument,
				// though the two are normally the same.
				textviewCallingState.setText(getApp().mCommunicationControl.GetCallState().toString());
				if(!textviewCallingState.isShown())
				{
					textviewCallingState.setVisibility(View.VISIBLE);
				}
			}

			// Remember the last state
			mLastCallState = eState;

			// Based on determined state update the call
			switch(eState)
			{
				case Connected:
					synchronized(mHandler)
					{
						mHandler.removeCallbacks(SecondTick);
						mHandler.postDelayed(SecondTick, 1000 );
					}
					break;

				default:

					// State changed to something other than connected
					return true;
			}
		} else if (eState == CommunicationControl.ECallState.Connected) {
			synchronized(mHandler)
			{
				mHandler.removeCallbacks(SecondTick);
				mHandler.postDelayed(SecondTick, 1000 );
			}
		}

		return false;
	}

	private boolean mFinishDelayed = false;

	/**
	 * Stops the tick, then posts FinishRunnable after 1500 ms; calls that come before it has run
	 * are ignored because of mFinishDelayed.
	 */
	public void Finish() {
		mHandler.removeCallbacks(SecondTick);

		// Finish only once, after a short delay
		if(mFinishDelayed == false) {
			mFinishHandler.postDelayed(FinishRunnable, 1500);

			mFinishDelayed = true;
		}
	}

	public static final int ACTIVITY_REQUEST_CALL_END = 1;



	
	/**
	 * Redraws the duration, then requeues itself after 1000 ms; removing before posting keeps a
	 * single pending tick even if someone else posted one.
	 */
	private Runnable SecondTick = new Runnable() {
		@Override
		public void run()
		{
			SetTimeDuration();

			// Schedule the next tick
			synchronized(mHandler)
			{
				mHandler.removeCallbacks(SecondTick);
				mHandler.postDelayed(SecondTick, 1000 );
			}
		}
	};
	

	/**
	 * Reused by SetTimeDuration on the handler thread to avoid building a new string every second.
	 */
	private StringBuilder m_cStrBuild = new StringBuilder();
	
	@Override
	public void onDestroyView()
	{
		Log.d("APPCOM", "["+this.getClass().getName()+"] onDestroyView() > m_bEndingCall: " + m_bEndingCall);
		super.onDestroyView();
	}


	/**
	 * Marks the call as ending first, clears the speaker and mute flags in the settings object
	 * directly, saves the echo-canceller samples and asks the communication control to stop the
	 * call.
	 */
	private void EndCall()
	{
		Log.d("APPCOM", "["+this.getClass().getName()+"] EndCall()");
		m_bEndingCall = true;

		// Restore speakerphone state
		getApp().mMediaControl.GetAudioSettings().bSpeakerPhone = false;

		// Restore muting state
		getApp().mMediaControl.GetAudioSettings().bMicrophoneMuted = false;

		// Save incoming audio samples to file
		EchoCancelerSoundSave.getInstance().SaveOutput();

		// Stop call
		getApp().mCommunicationControl.StopCall();
	}

	/**
	 * Formats the time since the call start as H:MM:SS, and shows 0:00:00 when there is no
	 * application, communication control or start time.
	 */
	private void SetTimeDuration()
	{
		MobileVoipApplication app = getApp();
		long lCallTimeMS = 0;
		boolean bSetTime = false;
		if (app != null)
		{
			AppCommunicationControl appCom = getApp().mCommunicationControl;
			if (null != appCom)
			{
				if (appCom.GetCallStartTime() != null)
				{
					lCallTimeMS = appCom.GetCallStartTime().getTime();
					bSetTime = true;
				}
			}
			else
			{
				Log.e("FRAGMENT", "Unable to get AppCommunicationControl");
			}
		}
		else
		{
			Log.e("FRAGMENT", "Unable to get MobileVoipApplication");
		}

		int iHours = 0;
		int iMinutes = 0;
		int iSeconds = 0;

		if (bSetTime) // call successfully established
		{
			// E.g. 3,725,000 ms elapsed gives hours 1, minutes 62 − 60 = 2, seconds 3725 − 3600 −
			// 120 = 5, shown as "1:02:05"; hours get no padding.
			long lElapsedms = System.currentTimeMillis() - lCallTimeMS;

			iHours = (int) lElapsedms / (60 * 60 * 1000);
			iMinutes = (int) lElapsedms / (60 * 1000) - iHours * 60;
			iSeconds = (int) lElapsedms / 1000 - iHours * 60 * 60 - iMinutes * 60;

			m_cStrBuild.setLength(0);
			m_cStrBuild.append(iHours);
			m_cStrBuild.append(':');
			if (iMinutes < 10)
			{
				m_cStrBuild.append('0');
			}
			m_cStrBuild.append(iMinutes);
			m_cStrBuild.append(':');
			if (iSeconds < 10)
			{
				m_cStrBuild.append('0');
			}
			m_cStrBuild.append(iSeconds);
			// null check
			if (textviewDuration != null)
			{
				textviewDuration.setText(m_cStrBuild.toString());
			}
		}
		else
		{
			textviewDuration.setText("0:00:00");
		}
	}

	/**
	 * Registers the headset receiver on the application context on every resume; onPause
	 * unregisters it, so the two calls must stay paired.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// Handle broadcast
		headsetReceiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetReceiver = new HeadsetPluggedReceiver();
		getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetReceiverFilter);

		// If call has already ended abort
		CommunicationControl.ECallState eState = getApp().mCommunicationControl.GetCallState();
		// For a call that is still live, the audio buttons, screen-on flag and proximity listener
		// are set up; an Ended or Idle call is finished instead.
		if ((eState != CommunicationControl.ECallState.Ended) && (eState != CommunicationControl.ECallState.Idle))
		{
			Bundle args = getArguments();
			if (args != null)
			{
				m_bHeadsetInUse = args.getBoolean("headsetInUse");
				m_bHeadsetAndSpeakerInUse = args.getBoolean("headsetAndSpeakerInUse");
			}

			SetAudioSettings(getApp().mMediaControl.GetAudioSettings());  // Set current Audio Settings

			// Keeps the screen on during the call; onPause clears the flag.
			getBaseActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //do not let screen go of during call

			m_cSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
			m_cSensorList = m_cSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

			// Start listening for proximity changed
			synchronized (ProximityEventListener)
			{
				// Only the first proximity sensor is used, and only when the device-specific
				// setting enables it.
				if (DeviceSpecific.Instance().isProximitySensorEnabled()) {
					if ((m_cSensorList != null) && (m_cSensorList.size() > 0)) {
						Debug.Trace(this, "onResume - REGISTER PROXIMITY LISTENER **************");
						m_cSensorManager.registerListener(ProximityEventListener, m_cSensorList.get(0), android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
						eventListenerRegistered = true;
					}
				}
			}
		} else {
			// Skipped when a finish is already pending; otherwise the fragment registered under
			// this class name in CallActivity is looked up and finished on that activity's UI
			// thread.
			if(mFinishDelayed == false) {
				// Finish activity
				CallActivity.mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						FragmentManager fm = CallActivity.mActivity.getSupportFragmentManager();
						ActiveCallDetailFragment cDetailsFragmentImpl = (ActiveCallDetailFragment) fm.findFragmentByTag(ActiveCallDetailFragment.class.getName());
						if (cDetailsFragmentImpl != null) {
							cDetailsFragmentImpl.Finish();
						}
					}
				});
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		getBaseActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getActivity().getApplicationContext().unregisterReceiver(headsetReceiver);

		// Might be using Proximity timer
		synchronized(mHandler)
		{
			mHandler.removeCallbacks(SecondTick);
		}
		
		// Stop listening for proximity changes
		synchronized (ProximityEventListener)
		{
			// Same conditions as in onResume, so the listener is removed only where it could have
			// been added.
			if (DeviceSpecific.Instance().isProximitySensorEnabled())
			{
				if ((m_cSensorList != null) && (m_cSensorList.size() > 0))
				{
					Debug.Trace(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");
					m_cSensorManager.unregisterListener(ProximityEventListener);
					eventListenerRegistered = false;
				}
			}
		}

	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		outState.putString("setupcharge", textviewSetupCharge.getText().toString());
		outState.putString("charge", textviewCharge.getText().toString());
		outState.putBoolean("headsetInUse", m_bHeadsetInUse);
		outState.putBoolean("headsetAndSpeakerInUse", m_bHeadsetAndSpeakerInUse);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Created in onCreateView, started on every onStart, and stopped in onDestroy or when a new view replaces it.
		if(mAudioStreamVolumeObserver != null) {
			mAudioStreamVolumeObserver.start(AudioController.Instance().getAudioStreamType(), this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		getBaseActivity().setVolumeControlStream(Integer.MIN_VALUE);
		// Make sure we re-enable the touch screen
		CallControl.getInstance().ProximityLock(getBaseActivity(), false);

		if(mAudioStreamVolumeObserver != null) {
			mAudioStreamVolumeObserver.stop();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	protected void registerBroadcastReceivers(@NonNull BroadcastSubscription cBroadcastSubscription)
	{
		/*
		 * Route audio through bluetooth on request, when the user wants bluetooth
		 */
		cBroadcastSubscription.Add("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST",
				new MobileApplicationBroadcastReceiver.IntentReceiver() {
					@Override
					public void receive(Intent cIntent)						{
						// Audio is routed to bluetooth only while the fragment is visible and the
						// user's stored wish is bluetooth on.
						if (isVisible() && (GetBluetoothWantedState() == EUserWishState.BluetoothOn) )
						{
							routeAudioBluetoothRequest();
						}
					}
				});

		/*
		 * Receive Call State Messages from system to determine if remote side has ended the call.
		 *
		 * Parse into ECallState enum.
		 */
		cBroadcastSubscription.Add("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent cIntent)
			{
				// -1 marks a missing extra, and no state change is reported then.
				int iCallState = cIntent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
				if (iCallState != -1)
				{
					CallStateChanged(CommunicationControl.ECallState.parse(iCallState));
				}
			}
		});

		/*
		 * Receive a message for CHARGE updates.
		 *
		 * Will be send as a pair of Strings for the Setup charge and the current calling charge.
		 */
		cBroadcastSubscription.Add("finerae.MobileVoip.BroadcastId.CHARGE", new MobileApplicationBroadcastReceiver.IntentReceiver() {
			@Override
			public void receive(Intent cIntent)
			{
				String sSetupCharge = cIntent.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE");
				String sCharge = cIntent.getStringExtra("solredor.MobileVoip.Value.CHARGE");

				setCharge(sSetupCharge, sCharge);
			}
		});

		/*
		* Receive a message for Call Quality updates.
		*
		* Will be send as a pair of Strings for the network and call quality and a quality value as integer.
		*/
		cBroadcastSubscription.Add("finerae.MobileVoip.BroadcastId.QUALITY", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent cIntent)
			{
				String sNetworkQuality = cIntent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING");
				String sCallQuality = cIntent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING");
				int iQuality = cIntent.getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", 0);

				setQuality(sNetworkQuality, sCallQuality, iQuality);
			}
		});

		/*
		 * Finish detailfragment upon receiving "MobibleVoipApplication_Broadcast_Call_Ended"
		 */
		cBroadcastSubscription.Add("MobibleVoipApplication_Broadcast_Call_Ended", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent cIntent)
			{
				// A call-ended broadcast finishes the screen through the delayed, once-only Finish
				// path.
				Log.d("FRAGMENT",
						String.format(Locale.US, "receive(BROADCAST_CALL_ENDED) > Removing ActiveCallDetailFragment with tag %s",
								getFragmentTag()));
				Finish();
			}
		});

		/*
		 * Update bluetooth-button state
		 */
		cBroadcastSubscription.Add("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new MobileApplicationBroadcastReceiver.IntentReceiver()
		{
			@Override
			public void receive(Intent cIntent)
			{
				updateBlueToothButton();
			}
		});

		super.registerBroadcastReceivers(cBroadcastSubscription);
	}

	/**
	 * Shows each charge only when it is non-null and non-empty, and hides its view otherwise; e.g.
	 * ("", "0.10") hides the setup charge and shows "0.10".
	 */
	void setCharge(String sSetupCharge, String sCharge) {
		// check if there is a sSetupCharge to be displayed
		if (sSetupCharge != null && !sSetupCharge.equals(""))
		{
			textviewSetupCharge.setText(sSetupCharge);
			textviewSetupCharge.setVisibility(View.VISIBLE);
		}
		else
		{
			textviewSetupCharge.setVisibility(View.GONE);
		}

		// check if there is a charge to be displayed
		if (sCharge != null && !sCharge.equals(""))
		{
			textviewCharge.setText(sCharge);
			textviewCharge.setVisibility(View.VISIBLE);
		}
		else
		{
			textviewCharge.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts the quality text in one shared view; the call quality string is checked second, so its
	 * presence or absence decides the final text and visibility.
	 */
	void setQuality(String sNetworkQuality, String sCallQuality, int iQuality) {
		if (mCallQualityText != null) {
			if (sNetworkQuality != null && !sNetworkQuality.equals("")) {
				mCallQualityText.setText(sNetworkQuality);
				mCallQualityText.setVisibility(View.VISIBLE);
			} else {
				mCallQualityText.setVisibility(View.GONE);
			}

			if (sCallQuality != null && !sCallQuality.equals("")) {
				mCallQualityText.setText(sCallQuality);
				mCallQualityText.setVisibility(View.VISIBLE);
			} else {
				mCallQualityText.setVisibility(View.GONE);
			}
		}

		if(mCallQuality != null) {
			// Maps a 0–10 quality value to 1–5 stars, e.g. 7 gives 4 stars and 10 gives 5; values
			// outside 0–10 leave the rating unchanged.
			switch (iQuality) {
				case 0:
				case 1:
					mCallQuality.setRating(1);
					break;
				case 2:
				case 3:
				case 4:
					mCallQuality.setRating(2);
					break;
				case 5:
				case 6:
					mCallQuality.setRating(3);
					break;
				case 7:
				case 8:
				case 9:
					mCallQuality.setRating(4);
					break;
				case 10:
					mCallQuality.setRating(5);
					break;
				default:
					break;
			}
		}
	}

	/*
	 * Write the pressed character to the screen
	 */
	private void WriteChar(String cDigit) {
		EditText numberField = textviewPhoneNumber;

		if (textviewPhoneNumber.getVisibility() != View.VISIBLE) {
			numberField = textviewName;
		}

		if ((cDigit != null) && (cDigit.isEmpty() == false)) {
			// without focus, put the cursor at the end
			if (numberField.hasFocus() == false) {
				numberField.setSelection(numberField.length());
			}

			int iCursorStart = numberField.getSelectionStart();
			int iCursorStop = numberField.getSelectionEnd();

			// nothing selected, insert at the cursor
			if (iCursorStart == iCursorStop) {
				StringBuilder strBuild = new StringBuilder(numberField.getText().toString());

				// Insert string on cursor position
				strBuild.insert(iCursorStart, cDigit);

				numberField.setText(strBuild);
				numberField.setSelection(iCursorStart + 1);  // put cursor after new character

				getApp().mPhoneDataControl.SetSearchQuery(numberField.getText().toString());
			} else {
				// Make sure to use valid locations
				if ((iCursorStart >= 0) && (iCursorStop >= 0)) {
					StringBuilder strBuild = new StringBuilder(numberField.getText().toString());

					// A selection is replaced by the digit only when it lies inside the text:
					// "123" with 0–2 selected and "9" becomes "93", with the cursor at 1.
					if ((strBuild.length() > 0) && (iCursorStart < strBuild.length()) && (iCursorStop <= strBuild.length())) {
						strBuild.replace(iCursorStart, iCursorStop, cDigit);
						numberField.setText(strBuild);
						numberField.setSelection(iCursorStart + 1);  // put cursor after new character

						getApp().mPhoneDataControl.SetSearchQuery(numberField.getText().toString());
					}
				}
			}
		}
	}

	/*
	 * Called when the stream type volume changes.
	 *
	 * @param audioStreamType
	 * @param volume
	 */
	@Override
	public void onAudioStreamVolumeChanged(int audioStreamType, int volume) {
		Log.d("CALL","audioStreamType: " + audioStreamType + ", volume: " + volume);
		AudioController.Instance().volumeChanged(volume);
	}

	/**
	 * Keeps the selected state and the tint in step: a selected button gets the highlighted
	 * colour, and an unselected one the normal colour.
	 */
	private void setButtonSelected(ImageButton button, Boolean isSelected) {
		button.setSelected(isSelected);
		if(isSelected) {
			button.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImageSelected));
		} else {
			button.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
		}
	}
}
