/*
 * Resolves per-device audio and sensor settings in layers: a built-in default from DeviceDefault,
 * then a phone-specific value read through the application's configuration control, and for some
 * settings a user override on top. Most getters and setters take the global CLock before any work
 * and release it in a finally block, so an exception never leaves the lock held. Integer flags
 * become booleans by comparing with 1. The two AudioManager methods do more than read: they push
 * the resolved mode, speakerphone state and an unmuted microphone into AudioController.
 */
package solredor.MobileVoip.media;

import GarleLin.CLock;

import android.hardware.SensorEvent;
import android.view.Gravity;
import android.widget.Toast;

import solredor.MobileVoip.R;
import solredor.MobileVoip.controls.PermissionControl;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.services.CrashlyticsWrapper;

import java.util.Locale;

import shared.MobileVoip.EventDbs;
import shared.MobileVoip.MobileApplication;

/**
 * Device independent access to the audio and sensor settings.
 * Defaults come from DeviceDefault and are passed through the
 * ConfigurationControl, so that the actual value can be overruled
 * during runtime.
 */

public class DeviceSpecific
{
	/**
	 * Single shared instance, created by Instance() on its first call and returned unchanged
	 * afterwards.
	 */
	private static DeviceSpecific m_cInstance = null;

	/**
	 * Private so that Instance() is the only way to obtain an object.
	 */
	private DeviceSpecific()
	{
	}

	public static DeviceSpecific Instance()
	{
		// Creation is lazy, and this check runs without CLock or synchronization.
		if (m_cInstance == null)
		{
			m_cInstance = new DeviceSpecific();
		}

		return m_cInstance;
	}

	/**
	 * Unlike the other getters, this one takes no CLock and does not consult DeviceDefault. It
	 * reads a general setting rather than a phone-specific one, starting from 0 so the feature is
	 * off unless configured.
	 */
	public boolean getEnableMicRecording()
	{
	     Debug.EnterFunction();

	     boolean rval = false;

	     try
	     {
	          int defaultValue = 0;

	          defaultValue = MobileApplication.instance.mConfigurationControl.GetGeneralSetting("EnableMicRecording", defaultValue);

	          Debug.Trace(this, "defaultValue: %d", defaultValue);

	          // Only a stored 1 turns the feature on; 0, 2 or -1 all give false.
	          if (defaultValue == 1)
	          {
	        	  rval = true;
	          }
	     }
	     finally
	     {
	          Debug.ExitFunction();
	     }

	     return rval;
	}

	public boolean getEnableSRTP()
	{
	     // The lock is taken before the try block, so the finally block only unlocks a lock this
	     // call actually acquired.
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     boolean rval = false;

	     try
	     {
	          int defaultValue = 0;

	         	// The DeviceDefault boolean is mapped to 1 or 0 and handed to the configuration
	         	// lookup as its default value, so a stored phone-specific setting can replace it.
	         	if (DeviceDefault.Instance().androidEnableSRTP())
	              defaultValue = 1;

	          defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("EnableSRTP", defaultValue);

	          Debug.Trace(this, "defaultValue: %d", defaultValue);

	          if (defaultValue == 1)
	          {
	        	  rval =  true;
	          }
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return rval;
	}

	public boolean getEnable16kHzMicrophone()
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     boolean rval = false;

	     try
	     {
	          int defaultValue = 0;

	          if (DeviceDefault.Instance().androidEnable16kHzMicrophone())
	              defaultValue = 1;

	          defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("16kHzMicrophone", defaultValue);

	          Debug.Trace(this, "defaultValue: %d", defaultValue);

	          if (defaultValue == 1)
	        	  rval =  true;
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return rval;
	}

	/**
	 * When useOverrideSetting is true, a user override is read last, with the phone-specific
	 * result as its default. Example: DeviceDefault false gives 0, the phone-specific setting
	 * stores 1 and the user override stores 0, so the result is false. With useOverrideSetting
	 * false, the same data gives true.
	 */
	public boolean getEnableBoostSpeakerVolume(boolean useOverrideSetting)
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     boolean rval = false;

	     try
	     {
	          int defaultValue = 0;

	          if (DeviceDefault.Instance().getEnableBoostSpeakerVolume())
	              defaultValue = 1;

	          defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("BoostSpeakerVolume", defaultValue);
	          if (useOverrideSetting == true)
	              defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneUserOverride("BoostSpeakerVolume", defaultValue);

	          Debug.Trace(this, "defaultValue: %d", defaultValue);

	          if (defaultValue == 1)
	              rval = true;
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return rval;
	}

	/**
	 * Resolved the same way as the speaker boost: device default, then phone-specific value, then,
	 * if requested, the user override under the same key.
	 */
	public boolean getEnableBoostMicrophoneVolume(boolean useOverrideSetting)
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     boolean rval = false;

	     try
	     {
	          int defaultValue = 0;

	          if (DeviceDefault.Instance().getEnableBoostMicrophoneVolume())
	              defaultValue = 1;

	          defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("BoostMicrophoneVolume", defaultValue);
	          if (useOverrideSetting == true)
	              defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneUserOverride("BoostMicrophoneVolume", defaultValue);

	          Debug.Trace(this, "defaultValue: %d", defaultValue);

	          if (defaultValue == 1)
	        	  rval =  true;
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return rval;
	}

	/**
	 * Returns the raw mode integer without mapping it to a boolean; DeviceDefault supplies the
	 * value passed as default to the phone-specific lookup.
	 */
	public int getEchoCancellerMode()
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     int defaultValue;

	     try
	     {
	    	 defaultValue = DeviceDefault.Instance().getEchoCancellerMode();

	    	 defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("EchoCancellerMode", defaultValue);

	          Debug.Trace(this, "defaultValue: %d", defaultValue);
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return defaultValue;
	}

	/**
	 * Writes the phone-specific value that getEchoCancellerMode reads, so later reads see mode
	 * regardless of the device default.
	 */
	public void setEchoCancellerMode(int mode)
	{
         CLock.getInstance().myLock();
         Debug.EnterFunction();

         try
         {
              MobileApplication.instance.mConfigurationControl.SetSettingsPhoneSpecific("EchoCancellerMode", mode);
         }
         finally
         {
             Debug.ExitFunction();
             CLock.getInstance().myUnlock();
         }
	}

	/**
	 * Returns the device default's audio method code unless configuration holds another integer;
	 * nothing here checks the range.
	 */
	public int getPreferredAudioMethod()
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     int defaultValue;

	     try
	     {
	         defaultValue = DeviceDefault.Instance().getPreferredAudioMethod();

	         defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("PreferredAudioMethod", defaultValue);
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return defaultValue;
	}

	public void setPreferredAudioMethod(int audioMethod)
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     try
	     {
	          Debug.Trace(this, "setPreferredAudioMethod: %d", audioMethod);

	          String sAudioMethod = "";
	          // The label only feeds the crash log, the event database and the toast; the integer
	          // itself is what gets stored.
	          switch (audioMethod)
	          {
	              case DeviceDefault.AUDIO_METHOD_UNKNOWN:
	                   sAudioMethod = "UnKnown";
	                   break;
	              case DeviceDefault.AUDIO_METHOD_JAVA:
	                   sAudioMethod = "Java";
	                   break;
	              case DeviceDefault.AUDIO_METHOD_OPENSLES:
	                   sAudioMethod = "OpenSLES";
	                   break;
	              // An unmatched code keeps the initial empty label but is still logged and saved
	              // below.
	              default:
	                  break;
	          }

	          CrashlyticsWrapper.log( this.getClass().getName() + ".setPreferredAudioMethod() > use AudioMethod: " + sAudioMethod);
			EventDbs.instance.Add(EventDbs.EventType.Phone, String.format(Locale.US, "SetPreferredAudioMethod ref: %s", sAudioMethod.toString()));

	          // Storing happens after logging, so the log entries exist even if this write throws.
	          MobileApplication.instance.mConfigurationControl.SetSettingsPhoneSpecific("PreferredAudioMethod", audioMethod);

	          // The toast is shown only when the custom test screen permission is allowed.
	          if (MobileApplication.instance.mPermissionControl.isAllowed(PermissionControl.Permission.display_custom_testscreen))
			  {
				  MobileApplication.instance.mUserControl.PopupToast(MobileApplication.instance.getResources().getString(R.string.VolumeControlActivity_ToastAudioModeSwitched) + " to: " + sAudioMethod, Toast.LENGTH_SHORT, Gravity.CENTER);
			  }
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }
	}

	/**
	 * Integer limit read with the device default as fallback, using the key spelled exactly as it
	 * stands here; any other code reading or writing this setting must use the identical key.
	 */
	public int getMaxAudioMethodSwitches()
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     int defaultValue;

	     try
	     {
	         defaultValue = DeviceDefault.Instance().getMaxAudioMethodSwitches();

	         defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("MAxAudioMethodSwitches", defaultValue);
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return defaultValue;
	}

	public boolean useSpecialSamsungAudioManagerFix()
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     boolean rval = false;

	     try
	     {
	          int defaultValue = 0;

	          // Unlike the other device defaults, this one is read through a static DeviceDefault
	          // method rather than through Instance().
	          if (DeviceDefault.useSpecialSamsungAudioManagerFix())
	              defaultValue = 1;

	          defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("UseSpecialSamsungAudioMangerFix", defaultValue);

	          Debug.Trace(this, "defaultValue: %d", defaultValue);

	          if (defaultValue == 1)
	        	  rval = true;
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return rval;
	}

	/**
	 * The phone-specific key and the override key differ here: "DefaultMicrophoneGainPercentage"
	 * versus "MicrophoneGainPercentage". Example: device default 80, phone-specific 60 and
	 * override 90 give 90 when useOverrideSetting is true, and 60 otherwise.
	 */
	public int getDefaultMicrophoneGainPercentage(boolean useOverrideSetting)
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     int defaultValue = 0;

	     try
	     {
	         defaultValue = DeviceDefault.Instance().getDefaultMicrophoneGainPercentage();

	         defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("DefaultMicrophoneGainPercentage", defaultValue);
	         if (useOverrideSetting == true)
	             defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneUserOverride("MicrophoneGainPercentage", defaultValue);

	          Debug.Trace(this, "defaultValue: %d", defaultValue);
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return defaultValue;
	}

	/**
	 * Same layering as the microphone gain, but both lookups share the key
	 * "SpeakerVolumePercentage".
	 */
	public int getDefaultSpeakerVolumePercentage(boolean useOverrideSetting)
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     int defaultValue;

	     try
	     {
	          defaultValue = DeviceDefault.Instance().getDefaultSpeakerVolumePercentage();

	          defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("SpeakerVolumePercentage", defaultValue);
	          if (useOverrideSetting == true)
	              defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneUserOverride("SpeakerVolumePercentage", defaultValue);

	          Debug.Trace(this, "defaultValue: %d", defaultValue);
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return defaultValue;
	}

	/**
	 * The caller supplies the default and DeviceDefault is not consulted; the phone-specific
	 * lookup receives the caller's value as its default.
	 */
	public int getOverruleVolumeControl(int defaultValue)
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     int rval;

	     try
	     {
	          rval = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("OverruleVolumeControl", defaultValue);

	          Debug.Trace(this, "defaultValue: %d", rval);
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return rval;
	}

	/**
	 * Same pattern as getOverruleVolumeControl: the caller's default is passed to the
	 * phone-specific lookup under its own key.
	 */
	public int getRequestAudioFocus(int defaultValue)
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     int rval;

	     try
	     {
	         rval = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("RequestAudioFocus", defaultValue);

	          Debug.Trace(this, "defaultValue: %d", rval);
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return rval;
	}

	/**
	 * Returns a mode integer for ringing and, unlike the call and speakerphone methods, leaves
	 * AudioController untouched.
	 */
	public int getAudioManagerForRinging()
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     int defaultValue;

	     try
	     {
	         defaultValue = DeviceDefault.Instance().getAudioManagerForRinging();

	         defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("AudioManagerForRinging", defaultValue);

	          Debug.Trace(this, "defaultValue: %d", defaultValue);
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return defaultValue;
	}

	/**
	 * Despite its name and void return, this applies the resolved call mode to AudioController,
	 * then forces the speakerphone off and the microphone unmuted.
	 */
	public void getAudioManagerModeForCall()
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     try
	     {
	         int defaultValue = DeviceDefault.Instance().getAudioManagerModeForCall();

	         defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("AudioManagerForCall", defaultValue);

	         // useSpecialSamsungAudioManagerFix acquires CLock itself while this method already
	         // holds it; when it returns true, an extra in-call mode switch runs before the mode
	         // is set.
	         if (useSpecialSamsungAudioManagerFix())
	             AudioController.Instance().switchAudioManagerModeInCall();
	         // The second argument is false here and true in the speakerphone method below.
	         AudioController.Instance().setAudioManagerMode(defaultValue, false);

	         AudioController.Instance().setSpeakerphoneOn(false);
	         AudioController.Instance().setMicrophoneMute(false);
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }
	}

	/**
	 * Starts from the same device default as the call mode but reads the
	 * "AudioManagerForSpeakerPhone" key, so the two methods can resolve to different modes only
	 * through configuration.
	 */
	public void getAudioManagerForSpeakerPhone(boolean bOn)
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     try
	     {
	          int defaultValue = DeviceDefault.Instance().getAudioManagerModeForCall();

	          defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("AudioManagerForSpeakerPhone",  defaultValue);

	          Debug.Trace(this, "defaultValue: %d", defaultValue);

	          AudioController.Instance().setAudioManagerMode(defaultValue, true);

	          // The speakerphone follows bOn, while the microphone is always unmuted.
	          AudioController.Instance().setSpeakerphoneOn(bOn);
	          AudioController.Instance().setMicrophoneMute(false);
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }
	}

	/**
	 * The sensor's name goes to DeviceDefault, which returns an integer flag. A single
	 * configuration key can replace that flag for every sensor, and only 1 yields true. sEv and
	 * its sensor are dereferenced after the lock is taken, and the finally block still releases it
	 * if that throws.
	 */
	public boolean invertProximitySensorValues(SensorEvent sEv)
	{
	     CLock.getInstance().myLock();
	     Debug.EnterFunction();

	     boolean rval = false;

	     try
	     {
	          int defaultValue = 0;

	          defaultValue = DeviceDefault.Instance().invertProximitySensorValues(sEv.sensor.getName());

	          defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("InvertProximitySensorValues", defaultValue);

	          Debug.Trace(this, "defaultValue: %d", defaultValue);

	          if (defaultValue == 1)
	        	  rval = true;
	     }
	     finally
	     {
	          Debug.ExitFunction();
	          CLock.getInstance().myUnlock();
	     }

	     return rval;
	}

	/**
	 * Delegates directly, without CLock or logging.
	 */
	public void abandonAudioFocus()
	{
	     AudioController.Instance().abandonAudioFocus();
	}

	public void toggleProximitySensor(boolean enable)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		try
		{
			// Stored as 1 or 0 so that isProximitySensorEnabled can compare with 1.
			MobileApplication.instance.mConfigurationControl.SetSettingsPhoneSpecific("EnableProximitySensor", (enable == true ? 1 : 0));
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	public boolean isProximitySensorEnabled()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();

		// Starts at 1, so the sensor counts as enabled until a 0 is stored.
		int defaultValue = 1;

		try
		{
			defaultValue = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("EnableProximitySensor", defaultValue);
			Debug.Trace(this, "defaultValue: %d", defaultValue);

			// Returning from inside try still runs the finally block, so the lock is released on
			// both branches.
			if (defaultValue == 1)
				return true;
			else
				return false;
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
}
