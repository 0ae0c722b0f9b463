/*
 * Routes call audio between the phone and a connected Bluetooth A2DP device, and keeps a user wish
 * plus a button state that it announces by broadcasting
 * BROADCASTID_BLUETOOTH_BUTTON_STATE_CHANGED. onCreate checks for an adapter and SDK level 14 or
 * higher, seeds both states from the current connection, and registers a receiver for A2DP
 * connection changes that onDestroy unregisters. toggleBluetooth records the wish and then either
 * requests Bluetooth routing or returns audio to the phone. The receiver repeats that routing when
 * a device connects or drops, but only while the wish is BluetoothOn.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.security.InvalidParameterException;

public abstract class BlueToothControl extends BaseFragment
{
	/**
	 * Action of the broadcast sent after the button state may have changed; the intent carries no
	 * extras, so receivers must ask getBlueToothButtonState for the value.
	 */
	public static final String BROADCASTID_BLUETOOTH_BUTTON_STATE_CHANGED = "solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED";

	protected static final String TAG = "AUDIO_CTRL_BT";

	private AudioManager audioManager;

	private BluetoothAdapter bluetoothAdapter = null;

	/**
	 * Stays BluetoothOn after a request even when no device is connected yet, so the receiver can
	 * route audio as soon as one connects.
	 */
	EUserWishState m_eUserWishState = EUserWishState.BluetoothOff;

	BluetoothConnectActivityReceiver mBluetoothPickerReceiver = null;

	/**
	 * Starts as Hide; onCreate switches it to Active or Inactive only when an adapter exists and
	 * the SDK level is 14 or higher.
	 */
	private EButtonState m_eButtonState = EButtonState.Hide;

	public enum EUserWishState
	{
		// @formatter:off

				BluetoothOn(0), BluetoothOff(1);;

				// @formatter:on

		private final int	id;

		EUserWishState(final int id)
		{
			this.id = id;
		};

		public int getId()
		{
			return this.id;
		}

		/**
		 * Reverses the ids given in the constructor, for example parse(1) returns BluetoothOff;
		 * any value other than 0 or 1 throws InvalidParameterException.
		 */
		public static EUserWishState parse(int eType)
		{
			// @formatter:off
			switch (eType)
			{
				case 0:  return BluetoothOn ;
				case 1:  return BluetoothOff ;
			
				default: throw new InvalidParameterException();
			}
			// @formatter:on
		}
	};

	public enum EButtonState
	{
		// @formatter:off

				Inactive(0), Active(1), NotClickable(2), Hide(3);

			// @formatter:on

		private final int	id;

		EButtonState(final int id)
		{
			this.id = id;
		};

		public int getId()
		{
			return this.id;
		}

		/**
		 * Reverses the constructor ids, for example parse(2) returns NotClickable; values outside
		 * 0 to 3 throw InvalidParameterException.
		 */
		public static EButtonState parse(int eType)
		{
			// @formatter:off
			switch (eType)
			{
				case 0: return Inactive;
				case 1: return Active;
				case 2: return NotClickable;
				case 3: return Hide;
			
				default: throw new InvalidParameterException();
			}
			// @formatter:on
		}
	};

	public class BluetoothConnectActivityReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "BluetoothConnectActivityReceiver::onReceive() -> action: " + intent.getAction());

			// only do anything if we have this intent
			if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()))
			{
				// The fallback 0 equals BluetoothProfile.STATE_DISCONNECTED, so an intent without
				// this extra is handled as a disconnect and sends audio back to the phone while
				// the wish is on.
				int status = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);

				Log.d(TAG, "BluetoothConnectActivityReceiver::onReceive() -> status: " + status);

				// Connection changes are ignored while the user wants audio on the phone, so a
				// device connecting mid-call does not take over the audio.
				if (m_eUserWishState == EUserWishState.BluetoothOn)
				{
					// Route audio to bluetooth once it connects
					if (status == BluetoothA2dp.STATE_CONNECTED)
					{
						routeAudioBlueTooth();
					}

					// Fall back to the phone when bluetooth disconnects
					if (status == BluetoothA2dp.STATE_DISCONNECTED || status == BluetoothA2dp.STATE_DISCONNECTING)
					{
						routeAudioPhone();
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

		try
		{
			// A RuntimeException here is logged and handled like a missing adapter, which leads to
			// the Hide branch below and no receiver.
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (RuntimeException e)
		{
			Log.e(TAG, "", e);
			bluetoothAdapter = null;
		}

		// in effect check if we support bluetooth (we need minimal SDK level 14!!!)
		if (bluetoothAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// set graphics correct..
			if (isBluetoothDeviceConnected())
			{
				m_eButtonState = EButtonState.Active;
				m_eUserWishState = EUserWishState.BluetoothOn;
			}
			else
			{
				m_eButtonState = EButtonState.Inactive;
				m_eUserWishState = EUserWishState.BluetoothOff;
			}

			// Registered on the activity, so onDestroy must unregister it through getActivity(); a
			// null field means nothing was registered.
			mBluetoothPickerReceiver = new BluetoothConnectActivityReceiver();

			// Register Onchange intent
			getActivity().registerReceiver(	mBluetoothPickerReceiver,
											new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
		}
		else
		{
			m_eButtonState = EButtonState.Hide;
			m_eUserWishState = EUserWishState.BluetoothOff;
			mBluetoothPickerReceiver = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Broadcasts on every resume, including the first, so listeners learn the state that
		// onCreate chose.
		broadCastButtonState();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mBluetoothPickerReceiver != null)
		{
			getActivity().unregisterReceiver(mBluetoothPickerReceiver);
			mBluetoothPickerReceiver = null;
		}
	}

	/**
	 * True only when the adapter exists, is enabled and reports an A2DP connection; any exception
	 * from the profile query leaves the result false.
	 */
	public boolean isBluetoothDeviceConnected()
	{
		if (bluetoothAdapter == null) return false;

		boolean retval = false;

		if (bluetoothAdapter.isEnabled())
		{
			try
			{
				retval = (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);
			} catch (Exception e)
			{
			}
		}
		return retval;
	}

	public EUserWishState GetBluetoothWantedState()
	{
		return m_eUserWishState;
	}

	public void toggleBluetooth(boolean bOn)
	{
		if (bOn)
		{
			Log.d(TAG, "BluetoothControl::toggleBluetooth() => ON");

			m_eUserWishState = EUserWishState.BluetoothOn;

			routeAudioBluetoothRequest();
		}
		else
		{
			Log.d(TAG, "BluetoothControl::toggleBluetooth() => OFF");

			m_eUserWishState = EUserWishState.BluetoothOff;

			routeAudioPhone();
		}

	}

	/**
	 * When no device is connected, the button state stays as it is and the user is sent to the
	 * system Bluetooth settings. If no activity handles that intent, or starting it throws, a
	 * toast reports the failure. The wish set by toggleBluetooth stays on, so a later connect
	 * broadcast finishes the routing.
	 */
	public void routeAudioBluetoothRequest()
	{
		if (isBluetoothDeviceConnected() == true)
		{
			Log.d(TAG,
					"BluetoothControl::routeAudioBluetoothRequest() is Connected, call -> routeAudioBlueTooth()");

			routeAudioBlueTooth();
		}
		else
		{
			Log.d(TAG,
					"BluetoothControl::routeAudioBluetoothRequest() NOT Connected call -> ACTION_BLUETOOTH_SETTINGS()");

			try
			{
				Intent intentBluetooth = new Intent();
				intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);

				// Open the system bluetooth settings
				if (BaseActivity.isIntentAvailable(getBaseActivity(), intentBluetooth)) startActivity(intentBluetooth);
				else
				{
					getApp().mUserControl.PopupToast(	getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed),
													Toast.LENGTH_LONG,
													0);
				}
			} catch (Throwable t)
			{
				Log.e(TAG, "", t);

				getApp().mUserControl.PopupToast(	getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed),
												Toast.LENGTH_LONG,
												0);
			}
		}
	}

	private void routeAudioBlueTooth()
	{

		Log.d(TAG, "BluetoothControl::routeAudioBlueTooth()");

		// Checked again because the receiver also calls this method; if nothing is connected, the
		// audio mode and button state stay unchanged and no broadcast is sent.
		if (isBluetoothDeviceConnected() == true)
		{
			Log.d(TAG, "BluetoothControl::routeAudioBlueTooth() => ENABLE");

			// SCO is switched on while in normal mode, and only afterwards does the mode move to
			// in-communication. The button turns Active before the link is up, since startBluetoothSco()
			// works asynchronously.
			audioManager.setMode(AudioManager.MODE_NORMAL);

			audioManager.setBluetoothScoOn(true);
			audioManager.startBluetoothSco();

			m_eButtonState = EButtonState.Active;

			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

			Log.d(TAG, "BluetoothControl::routeAudioBlueTooth() => ENABLED  Send broadcast for state");

			broadCastButtonState();
		}
		else
		{
			Log.d(TAG, "Bluetooth NOT CONNECTED!!");
		}
	}

	public void routeAudioPhone()
	{
		Log.d(TAG, "BluetoothControl::routeAudioPhone() => Switch BLUETOOTH OFF go back to phone");

		// BlueTooth SCO
		audioManager.setMode(AudioManager.MODE_NORMAL);

		// Runs in normal mode before the mode goes back to in-communication, matching the order in
		// routeAudioBlueTooth.
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();

		// BlueTooth NON SCO:
		audioManager.setSpeakerphoneOn(false);

		// Back to communication mode
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		m_eButtonState = EButtonState.Inactive;

		broadCastButtonState();
	}

	public EButtonState getBlueToothButtonState()
	{
		return m_eButtonState;
	}

	/**
	 * Uses getActivity(), so it only works while the fragment is attached.
	 */
	void broadCastButtonState()
	{
		Intent iIntent = new Intent(BROADCASTID_BLUETOOTH_BUTTON_STATE_CHANGED);
		getActivity().sendBroadcast(iIntent);
	}
}
