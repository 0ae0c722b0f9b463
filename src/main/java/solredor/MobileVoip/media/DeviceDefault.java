/*
 * Supplies per-device audio and call settings as a lazily created singleton. Most answers are
 * fixed values or are chosen from the SDK level, build model, manufacturer, brand or CPU
 * architecture. Start must be called first to store a context and an AudioManager. Methods that
 * read m_audioManager fall back to defaults until then. Several getters wrap their work in CLock's
 * lock, released in a finally block, along with Debug enter/exit tracing. App volumes are stored
 * as percentages of each stream's maximum in the configuration control and read back from there.
 */
package solredor.MobileVoip.media;

import GarleLin.CLock;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;

import shared.MobileVoip.MobileApplication;

public class DeviceDefault
{
	private static DeviceDefault m_cInstance = null; 
	
	private Context m_cContext = null; 
	private AudioManager m_audioManager = null; 
	/**
	 * Both build strings are upper-cased once, when the instance is constructed.
	 */
	private String m_upperCaseBuildModel = Build.MODEL.toUpperCase(); 
	private String m_buildMANUFACTURER = Build.MANUFACTURER.toUpperCase(); 

	
	/**
	 * Echo-canceller mode codes; getEchoCancellerMode only ever returns ECHO_CANCELLER_VCCB.
	 */
	public static final int ECHO_CANCELLER_VCCB = 0; 
	public static final int ECHO_CANCELLER_ANDROID = 1;
	public static final int ECHO_CANCELLER_OFF = -1;

	/**
	 * Audio method codes returned by getPreferredAudioMethod, which chooses between JAVA and
	 * OPENSLES.
	 */
	public static final int AUDIO_METHOD_JAVA = 0; 
	public static final int AUDIO_METHOD_OPENSLES = 1; 
	public static final int AUDIO_METHOD_UNKNOWN = -1;  
	
	public static DeviceDefault Instance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new DeviceDefault();
		}

		return m_cInstance;
	}

	
	public void Start(Context context)
	{
		m_cContext = context;
		// Without this call, getAudioManagerForSpeakerPhone, storeAppVolumes and the app-volume
		// getters take their fallback branches.
		m_audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE); 	
	}

	
	// **** JavaVoip via JAVA-SDK specific value. **** BEGIN ****
	public boolean androidEnableSRTP()
	{
		boolean bEnableSRTP = false;

		Debug.EnterFunction();
		try
		{
			// Always returns true.
			bEnableSRTP = true;
		}
		finally
		{
			Debug.ExitFunction();
		}

		return bEnableSRTP;
	}
	
	public boolean androidEnable16kHzMicrophone()
	{
		boolean bEnable16kHz = false;

		Debug.EnterFunction();
		try
		{
			// True on API level 14 and above, false on anything older.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) // 4.0 ICS
		   	{
			   	bEnable16kHz = true;
		   	}
		}
		finally
		{
			Debug.ExitFunction();
		}

		return bEnable16kHz;
	}
	
	public int getEchoCancellerMode() {		
		int echoCancellerMode = ECHO_CANCELLER_VCCB; 

		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {	

			
			
		} finally {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
		
		return echoCancellerMode; 
	}
	
	public int getPreferredAudioMethod() {		
		int audioMethod = AUDIO_METHOD_JAVA; 

		
		Debug.EnterFunction();
		try
		{
			// x86 devices prefer OpenSL ES
			if (System.getProperty("os.arch").toUpperCase().contains("I686")) {
				audioMethod = AUDIO_METHOD_OPENSLES;
			}
		  	
			Log.d("DEVICE_DEF", "> getPreferredAudioMethod: " + audioMethod);		  	

		} finally {
			Debug.ExitFunction();		
		}
		
		return audioMethod;
	}
	
	public int getMaxAudioMethodSwitches() {		
		//return maximum number of Java to OpenSL switches, if Java is preferred
		//return maximum number of OpenSL to Java switches, if OpenSL is preferred
		int maxAudioMethodSwitches = 2;
		
		Debug.EnterFunction();
		try
		{

		} finally {
			Debug.ExitFunction();		
		}
		
		return maxAudioMethodSwitches;
	}
	
	public static boolean useSpecialSamsungAudioManagerFix()
	{
		boolean bUseSpecialSamsungAudioManagerFix = false;

		Debug.EnterFunction();
		try
		{
			String model = Build.MODEL;

			// Each check is a substring test on the upper-cased model, so an entry such as
			// "GT-P75" matches every model string that contains it.
			if (model.toUpperCase().contains("GT-I9100") || model.toUpperCase().contains("SPH-D700")
			       || model.toUpperCase().contains("SGH-I897") || model.toUpperCase().contains("SGH-T959")
			       || model.toUpperCase().contains("SCH-I500") || model.toUpperCase().contains("SCH-I400")
			       || model.toUpperCase().contains("NEXUS S") || model.toUpperCase().contains("GALAXY NEXUS")
			       || model.toUpperCase().contains("GT-P1000") || model.toUpperCase().contains("GT-S5300")
				   || model.toUpperCase().contains("GT-I5800") || model.toUpperCase().contains("GT-P75"))
			{
				bUseSpecialSamsungAudioManagerFix = true;
			}
		}
		finally
		{
			Debug.ExitFunction();
		}

		return bUseSpecialSamsungAudioManagerFix;
	}
	// **** JavaVoip via JAVA-SDK specific value. **** END ****
	
	
	// **** JavaVoip via JAVA-SDK and JavaVoip via XMPP common value. **** BEGIN ****
	public int getDefaultMicrophoneGainPercentage()
	{
		// Fixed at 100; the locked block does no work.
		int iMicrophoneGainPercentage = 100;

		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{

		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}

		return iMicrophoneGainPercentage;
	}

	public int getDefaultSpeakerVolumePercentage()
	{
		int iSpeakerVolumePercentage = 100;

		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{

		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}

		return iSpeakerVolumePercentage;
	}
	
	public boolean getEnableBoostSpeakerVolume()
	{
		boolean bVolumeBoost = false;

		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			// True when the upper-cased manufacturer contains either of the two listed strings,
			// and false for any other manufacturer.
			if (m_buildMANUFACTURER.toUpperCase().contains("HTC"))
			{
				bVolumeBoost = true;
			}
			else if (m_buildMANUFACTURER.toUpperCase().contains("SC6820"))
			{
				bVolumeBoost = true;
			}
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}

		return bVolumeBoost;
	}

	public boolean getEnableBoostMicrophoneVolume()
	{
		boolean bGainBoost = false;

		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{

		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}

		return bGainBoost;
	}
	
	public boolean OverruleVolumeControl() {
		boolean bOverruleVolumeControl = false;
		// Gets its AudioManager from the application's base context rather than the one stored by
		// Start, so this method works before Start has been called.
		AudioManager audioManager = (AudioManager) MobileApplication.instance.getBaseContext().getSystemService(Context.AUDIO_SERVICE);    
		// Returns true only when Bluetooth SCO is off and the SDK level is ICE_CREAM_SANDWICH or
		// lower.
		if (audioManager.isBluetoothScoOn()) {
			//bluetooth headset active: never overrule the volume control
		}
		else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			bOverruleVolumeControl = true;
		}
	
		return bOverruleVolumeControl;
	}
	
	public int getAudioManagerModeForCall()
	{
		// Always MODE_IN_COMMUNICATION; the locked block only writes a trace.
		int AudioManagerMode = AudioManager.MODE_IN_COMMUNICATION;

		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			Debug.Trace(m_cContext,"getAudioManagerModeForCall() New AudioMode{AudioManager.MODE_IN_COMMUNICATION}");

		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}

		return AudioManagerMode;
	}
	
	public int getAudioManagerForSpeakerPhone(boolean bSpeakerPhoneOnOff)
	{
		int AudioManagerMode = AudioManager.MODE_NORMAL;

		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			// On SDK levels below FROYO with a brand equal to "Samsung", ignoring case, the mode
			// follows the switch: IN_CALL when on and NORMAL when off. Otherwise the current
			// AudioManager mode is returned, or MODE_NORMAL if Start was not called.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO && Build.BRAND.equalsIgnoreCase("Samsung"))
			{
				if (bSpeakerPhoneOnOff)
				{
					AudioManagerMode = AudioManager.MODE_IN_CALL;
				}
				else
				{
					AudioManagerMode = AudioManager.MODE_NORMAL;
				}

				Debug.Trace(m_cContext, "getAudioManagerForSpeakerPhone() New AudioMode{AudioManager.MODE_IN_CALL}");
			}
			else
			{
				if (m_audioManager != null)	AudioManagerMode = m_audioManager.getMode();
			}
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}

		return AudioManagerMode;
	}

	public void storeAppVolumes(final int StreamMusicVolume, final int StreamCallVolume)
	{
		Debug.EnterFunction();
		try
		{
			// Falls back to storing 10 for each stream when Start was never called.
			double dVolumeMusic = 10;
			double dVolumeCall = 10;
			if (m_audioManager != null)
			{
				// Converts to a percentage of the stream's maximum volume, and the int cast
				// truncates it. Example: a volume of 7 with a maximum of 15 gives 46.67, stored as
				// 46.
				dVolumeMusic = ((double)StreamMusicVolume) / ((double)m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * 100;
				dVolumeCall = ((double)StreamCallVolume) / ((double)m_audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) * 100;
			}
		
			MobileApplication.instance.mConfigurationControl.SetSettingsPhoneUserOverride("AppStreamMusicVolume", (int) dVolumeMusic);
			MobileApplication.instance.mConfigurationControl.SetSettingsPhoneUserOverride("AppStreamCallVolume", (int) dVolumeCall);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}
	
	
	public int getDefaultAppVolumeMusic()
	{
		int iAppStreamMusicVolume = 100;
		// Reads the stored override only after Start; otherwise, or when no override exists,
		// returns 100.
		if (m_audioManager != null) iAppStreamMusicVolume = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneUserOverride("AppStreamMusicVolume",  iAppStreamMusicVolume);
		
		return iAppStreamMusicVolume;
	}
	
	public int getDefaultAppVolumeCall()
	{
		int iAppStreamCallVolume = 100;
		if (m_audioManager != null) iAppStreamCallVolume = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneUserOverride("AppStreamCallVolume",  iAppStreamCallVolume);
		
		return iAppStreamCallVolume;
	}
	
	public int getAudioManagerForRinging()
	{
		return AudioManager.MODE_RINGTONE;
	}
	
	/**
	 * Returns 1 above SDK level FROYO and 0 on FROYO or older.
	 */
	public int getDefaultAppRequestAudioFocus()
	{
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			return 1;
		}

		return 0;
	}
	
	
	public int invertProximitySensorValues(String SensorName)
	{
		Debug.EnterFunction();
		try
		{
			// String.matches must match the whole name, so only names exactly equal to one of the
			// two listed strings return 1. Any other name returns 0, and a null name throws.
			if (SensorName.matches("GP2AP"))
			{
				return 1;
			}
			else if (SensorName.matches("APDS9900"))
			{
				return 1;
			}
		}
		finally
		{
			Debug.ExitFunction();
		}

		return 0;
	}
	// **** JavaVoip via JAVA-SDK and JavaVoip via XMPP common value. **** END ****
}
