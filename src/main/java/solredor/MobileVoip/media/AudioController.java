/*
 * Wraps Android's AudioManager for a VoIP app as a lazily created singleton. Start binds the
 * system audio service and, on first run only, seeds speaker, microphone and boost settings from
 * device defaults. Many public methods run between CLock myLock and myUnlock, and every
 * AudioManager call is skipped while no manager is bound, so Start must come first.
 * requestAudioFocus registers the shared focus listener; losing focus, or calling
 * abandonAudioFocus, turns off Bluetooth SCO and speakerphone and returns the mode to normal.
 * Volume and gain are percentages persisted in configuration and forwarded to Media, and
 * isSampleRateSupported probes hardware with short-lived AudioRecord or AudioTrack objects.
 */
package solredor.MobileVoip.media;

import GarleLin.CLock;
import GarleLin.DeviceInfo.CDeviceInfo;
import GarleLin.Media.Media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;
import solredor.MobileVoip.ui.activities.BaseActivity;

import shared.MobileVoip.MobileApplication;

public class AudioController {
  protected static final String TAG = "AUDIO_CTRL";

  // Singleton instance
  private static AudioController m_cInstance = null;
  /**
   * Set only by Start. Every AudioManager call below checks it for null, so before Start those
   * calls are skipped and the isSpeakerphoneOn and isWiredHeadsetOn queries return false.
   */
  private AudioManager m_audioManager = null;

  /**
   * Stored by Start and passed to Debug.Trace calls; stays null until then.
   */
  private Context m_cContext;

  private int m_iLastStreamMusicVolume = -1;  // last STREAM_MUSIC volume
  private int m_iLastStreamCallVolume = -1;   // last STREAM_VOICE_CALL volume

  /**
   * Audio mode captured by setAudioManagerForRinging so resetAudioManagerForRinging can put it
   * back.
   */
  private int m_iSavedAudioMode = -1;
  /**
   * Stream whose volume scale volumeChanged uses. It is changed by setAudioStreamType, which also
   * points an activity's hardware volume keys at it.
   */
  private int m_iAudioStreamType = AudioManager.STREAM_VOICE_CALL;
  

  /**
   * Listener for AUDIOFOCUS changes
   */
  private AudioManager.OnAudioFocusChangeListener mAfChangeListener = new AudioManager.OnAudioFocusChangeListener()
  {
        /* (non-Javadoc)
         * @see android.media.AudioManager.OnAudioFocusChangeListener#onAudioFocusChange(int)
         */
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // The same listener instance is registered by requestAudioFocus and passed to
            // abandonAudioFocus, so the system can match the abandon to the earlier request.
            Log.d(TAG, "onAudioFocusChange -> AUDIOFOCUS CHANGED");
                
            // A permanent loss and a transient loss are handled alike. abandonAudioFocus drops
            // focus and also tears down SCO, speakerphone and the call mode.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                Log.d(TAG, "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS");
                abandonAudioFocus();
            }
            else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            {
                Log.d(TAG, "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                abandonAudioFocus();
            }
            else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                Log.d(TAG, "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                // Regaining focus, like a duckable loss, is only logged; routing torn down by an
                // earlier loss is not rebuilt here.
                Log.d(TAG, "onAudioFocusChange -> focusChange: AudioManager.AUDIOFOCUS_GAIN");
            }

            Log.d(TAG, "onAudioFocusChange -> focusChange: "+focusChange);
        }
  };

  /**
   * Private, so instances come only from Instance(). Field initializers run before this body, so
   * the listener already exists when it is logged.
   */
  private AudioController() {
    super();
    // Print debug message
    Log.d(TAG, "AudioController -> mAfChangeListener: " + mAfChangeListener + " created.");
  }

  /**
   * Return instance of the audio controller singleton
   * 
   * @return Instance of the audio controller singleton
   */
  public static AudioController Instance() {
    // Created on the first call, and later calls return the same object. It has no AudioManager
    // until Start runs.
    if (m_cInstance == null) {
      m_cInstance = new AudioController();
    }
    return m_cInstance;
  }

  /**
   * Start audio controller singleton
   * 
   * @param context
   */
  public void Start(Context context) {
    // The lock is held for the whole setup, and the finally releases it even when the settings
    // work throws.
    CLock.getInstance().myLock();
    Debug.EnterFunction();
    try {
      // Set context
      m_cContext = context;

      // A later Start replaces the manager and context, but the seeding below is skipped once a
      // MicrophoneGainPercentage override is stored.
      m_audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);      
      
    // -99 is the default returned when no MicrophoneGainPercentage override exists.
    // setWantedMicrophoneGainPercentage below stores one, so later Starts skip this block and keep
    // the user's values.
    if (MobileApplication.instance.mConfigurationControl.GetSettingsPhoneUserOverride("MicrophoneGainPercentage", -99) == -99) {
      int iSpeakerPercentage = 0;
      int iMicrophonePercentage = 0;
      // No we are initializing the settings if that is not done before. Do
      // this only once.
      {
        iSpeakerPercentage = DeviceSpecific.Instance().getDefaultSpeakerVolumePercentage(true);

        iMicrophonePercentage = DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true);
        setWantedMicrophoneGainPercentage(iMicrophonePercentage);
            
        setWantedSpeakerVolumePercentage(iSpeakerPercentage);
      }

      // Boost flags are seeded in the same first-run block, so they too keep any later user
      // choice.
      setboostSpeakerVolume(DeviceSpecific.Instance().getEnableBoostSpeakerVolume(true));
      setboostMicrophoneVolume(DeviceSpecific.Instance().getEnableBoostMicrophoneVolume(true));
    }
    } catch (Throwable Ex) {
      // Any failure is only logged. m_audioManager stays assigned if it was fetched before the
      // failure.
      Log.e(TAG, "Init Failed, unable to set stream volume");
    } finally {
      Debug.ExitFunction();
      CLock.getInstance().myUnlock();
    }

  }

  private int AudioManagerUserAudiomode;
  private boolean m_bAudioManagerBluetooth;
  private boolean m_bAudioManagerSpeakerPhone;
  private boolean m_bAudioManagerMicrophoneMute;
  private boolean m_bAudioSettingsStored = false;

  /**
   * Enable echo canceler
   * 
   * @return TRUE, if echo canceler has been applied
   */
  public boolean EnableEchoCanceler() {
    CLock.getInstance().myLock();
    Debug.EnterFunction();
    try {
      // VCCB is chosen when the device mode asks for it, or below HONEYCOMB when the mode is not
      // OFF, and in both cases only if CDeviceInfo reports VFP support. Example: mode OFF on API 9
      // gives false, and mode VCCB without VFP gives false.
      if ( ( DeviceSpecific.Instance().getEchoCancellerMode() == DeviceDefault.ECHO_CANCELLER_VCCB ||
        ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && DeviceSpecific.Instance().getEchoCancellerMode() != DeviceDefault.ECHO_CANCELLER_OFF ) ) &&
           CDeviceInfo.getInstance().HasVfpSupport() ) {
        Debug.Trace(this, "Using VCCB Echo canceller");

        Log.d(TAG, "Using VCCB Echo Canceller");
        // Nothing is switched on here; the result only tells the caller whether this canceller
        // applies. The finally still unlocks on this early return.
        return true;
      } else {
        Debug.Trace(this, "NOT using VCCB Echo canceller");

        Log.d(TAG, "NOT using VCCB Echo Canceller");
      }
    } finally {
      Debug.ExitFunction();
      CLock.getInstance().myUnlock();
    }
    return false;
  }

  /**
   * Persists the percentage as a phone user override, which also makes later Start calls skip
   * their first-run seeding, then forwards it to Media. The value is passed on without a range
   * check.
   */
  public void setWantedMicrophoneGainPercentage(int MicrophoneGainPercentage) {
    CLock.getInstance().myLock();
    Debug.EnterFunction();
    try {
      // Save in settings db

      MobileApplication.instance.mConfigurationControl.SetSettingsPhoneUserOverride("MicrophoneGainPercentage", MicrophoneGainPercentage);

      Media.getInstance().SetMicrophoneGainPercentage(MicrophoneGainPercentage);
    } finally {
      Debug.ExitFunction();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Follows the same pattern as the microphone setter: persist SpeakerVolumePercentage, then
   * forward it to Media. volumeChanged feeds it values derived from the hardware volume index.
   */
  public void setWantedSpeakerVolumePercentage(int SpeakerVolumePercentage)
  {      
      CLock.getInstance().myLock();
      Debug.EnterFunction();
      try
      {
          // Save in settings db
          MobileApplication.instance.mConfigurationControl.SetSettingsPhoneUserOverride("SpeakerVolumePercentage", SpeakerVolumePercentage);

          Media.getInstance().SetSpeakerVolumePercentage(SpeakerVolumePercentage);
      }
      finally
      {
          Debug.ExitFunction();
          CLock.getInstance().myUnlock();
      }
  }
   
  public int getSpeakerVolumePercentage()
  {
      // Reads the stored override and falls back to 100 when none has been saved.
      return MobileApplication.instance.mConfigurationControl.GetSettingsPhoneUserOverride("SpeakerVolumePercentage", 100);
  }


  /**
   * Store the current audio mode and switch the audio manager to ringing mode
   * 
   * @param context
   */
  public void setAudioManagerForRinging(Context context)
  {
      CLock.getInstance().myLock();
      Debug.EnterFunction();
	      
      try
      {
          if (m_audioManager != null)
          {
              // The current mode is captured before switching. Calling this twice without a reset
              // overwrites the saved mode with the ringing mode.
              m_iSavedAudioMode = m_audioManager.getMode();
              // The ringing mode value comes from DeviceSpecific, so it can differ per device.
              setAudioManagerMode(DeviceSpecific.Instance().getAudioManagerForRinging(), false);
          }           
      }
      catch (Throwable Ex)
      {
          Log.e(TAG, "Failed, unable to set audio mode");
      }
      finally
      {
          Debug.ExitFunction();
          CLock.getInstance().myUnlock();
      }
  }
  
  /**
   * Reset audio manager to original start (idle) mode
   * 
   * @param context
   */
  public void resetAudioManagerForRinging(Context context)
  {
      CLock.getInstance().myLock();
      Debug.EnterFunction();        
      // The saved mode is not cleared after restoring, so a second reset applies it again.
      try
      {
          if (m_audioManager != null)
          { 
              // Restores the mode saved by setAudioManagerForRinging. If that method never ran,
              // m_iSavedAudioMode still holds its initial -1.
              setAudioManagerMode(m_iSavedAudioMode, false);
          }
      }
      catch (Throwable Ex)
      {
          Log.e(TAG, "Failed, unable to reset audio mode");
      }
      finally
      {
          Debug.ExitFunction();
          CLock.getInstance().myUnlock();
      }
  }
  
  /**
   * Evaluate and compute normalized volume and set new level 
   * @param volume
   */
  public void volumeChanged(int volume) {
      // Converts a raw stream volume index to a percentage of the stream's maximum and stores it
      // as the wanted speaker volume. Example: volume 5 on a stream with maximum 15 gives 33.33,
      // which is truncated to 33.
      if (m_audioManager != null) {
          // The maximum is looked up for the stream chosen through setAudioStreamType, so the same
          // index can map to different percentages on different streams.
          final int maxVolume = m_audioManager.getStreamMaxVolume(AudioController.Instance().getAudioStreamType());
          // Casting to double keeps the fraction; integer division would give 0 for any volume
          // below the maximum.
          double dNormVolume = (((double) volume / maxVolume)) * 100;
          // Debug print
          Log.d(TAG, "AudioController -> volumeChanged(), maxVolume: " + maxVolume + ", volume: " + volume + " (" + dNormVolume + "%)");

          // Set volume
          AudioController.Instance().setWantedSpeakerVolumePercentage((int) dNormVolume);
      }
  }
  
  /**
   * Request audio focus for particular stream
   * @param streamType type of the stream
   * 
   * @return value describing the result of request
   */
  public int requestAudioFocus(int streamType)
  {
      // Starts as GRANTED. When the device configuration disables focus requests, or
      // m_audioManager is null, the caller is told focus was granted even though no request was
      // made.
      int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
      CLock.getInstance().myLock();
      Debug.EnterFunction();
      try
      {
         Debug.Trace(m_cContext,"streamType: " + streamType);
         // The app default is passed to DeviceSpecific, which may replace it per device. Only the
         // value 1 turns the request on.
         int reqAudioFocus = DeviceDefault.Instance().getDefaultAppRequestAudioFocus();
         reqAudioFocus = DeviceSpecific.Instance().getRequestAudioFocus(reqAudioFocus);    	  
         if(reqAudioFocus == 1)
         {
             String sStreamType = "";
             // This label is used only in logs, and any stream other than STREAM_VOICE_CALL is
             // logged as STREAM_MUSIC.
             if (streamType == AudioManager.STREAM_VOICE_CALL)
             {
                 sStreamType = "STREAM_VOICE_CALL";
             }
             else
             {
                 sStreamType = "STREAM_MUSIC";
             } 
             
             if(m_audioManager != null)
             {
                 // From Android O the request is built from voice-communication AudioAttributes
                 // and the streamType argument is not used. Older versions pass the stream type
                 // directly. Both ask for AUDIOFOCUS_GAIN_TRANSIENT.
                 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                     AudioAttributes mPlaybackAttributes = new AudioAttributes.Builder()
                             .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                             .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                             .build();
                     AudioFocusRequest mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                             .setAudioAttributes(mPlaybackAttributes)
                             .setAcceptsDelayedFocusGain(true)
                             .setOnAudioFocusChangeListener(mAfChangeListener)
                             .build();

                     // Because delayed gain is accepted, the system may answer
                     // AUDIOFOCUS_REQUEST_DELAYED and grant focus later through mAfChangeListener.
                     result = m_audioManager.requestAudioFocus(mFocusRequest);
                 } else {
                     result = m_audioManager.requestAudioFocus(mAfChangeListener, streamType,
                             AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                 }
            }
            
            // Any other result, DELAYED or FAILED included, is logged and sent to
            // CrashlyticsWrapper, then rewritten to GRANTED. So whenever this method returns
            // normally, it returns GRANTED.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                Debug.Trace(null, "requestAudioFocus => GRANTED!! (result = " + sStreamType + ")");
                Log.d(TAG,"AudioFocus granted for" + sStreamType + ", mAfChangeListener: " + mAfChangeListener );
            }
            else
            {
                Debug.Trace(null, "requestAudioFocus => NOT GRANTED!! (result = " + sStreamType + ")");
                Log.e(TAG, "AudioFocus NOT granted for" + sStreamType);
                CrashlyticsWrapper.log(getClass().getName() + ".requestAudioFocus() > AudioFocus NOT granted for" + sStreamType);
                result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
         }
      }
      finally
      {
        Debug.ExitFunction();
        CLock.getInstance().myUnlock();
      }
      return result;
  }
 
  /**
   * Abandon the audio focus 
   */
  public void abandonAudioFocus()
  {
      CLock.getInstance().myLock();
      Debug.EnterFunction();

      try
      {
          // Used both directly and as the focus-loss handler. It releases focus, turns off and
          // stops Bluetooth SCO, turns off the speakerphone and sets MODE_NORMAL, in that order.
          if (m_audioManager != null && mAfChangeListener != null)
          {
              m_audioManager.abandonAudioFocus(mAfChangeListener);
              m_audioManager.setBluetoothScoOn(false);
              m_audioManager.stopBluetoothSco();
              m_audioManager.setSpeakerphoneOn(false);
              setAudioManagerMode(AudioManager.MODE_NORMAL, false); 
          }
      }
      catch (Throwable Ex)
      {
          // An exception skips the remaining teardown steps; it is logged with its stack trace and
          // not rethrown.
          Log.e(TAG, "Failed, unable to abandon audio focus", Ex);
      }
      finally
      {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
      }
  }
  
  /**
   * Writes the flag twice, as a boolean general setting and as a 1/0 phone user override. Unlike
   * the volume setters, it takes no lock.
   */
  public void setboostSpeakerVolume(boolean BoostEnabled)
  {
      // Save in settings db
      MobileApplication.instance.mConfigurationControl.SetGeneralSetting("BoostSpeakerVolume", BoostEnabled);

      // Save as phone user override
      MobileApplication.instance.mConfigurationControl.SetSettingsPhoneUserOverride("BoostSpeakerVolume", BoostEnabled ? 1 : 0);
  }
   
  
  /**
   * Microphone counterpart of setboostSpeakerVolume, with the same two writes.
   */
  public void setboostMicrophoneVolume(boolean BoostEnabled)
  {
      // Save in settings db
      MobileApplication.instance.mConfigurationControl.SetGeneralSetting("BoostMicrophoneVolume", BoostEnabled);

      // Save as phone user override
      MobileApplication.instance.mConfigurationControl.SetSettingsPhoneUserOverride("BoostMicrophoneVolume", BoostEnabled ? 1 : 0);
  }
  
  /**
   * Set stream volume for particular StreamType
   * 
   * @param StreamType StreamType to which we apply new volume value
   * @param Percentage Value to store
   */
  public void setStreamVolume(int StreamType, int Percentage) {
    if (m_audioManager != null) {
      try {
        // Scales the percentage to the stream's own index range and truncates it. Example: maximum
        // 15 at 50 percent gives 7.5, which is set as 7. Dividing by 100.0 keeps the math in
        // floating point, and flag 0 asks for no UI or sound.
        double dVolume = m_audioManager.getStreamMaxVolume(StreamType) * (Percentage / 100.0);
        m_audioManager.setStreamVolume(StreamType, (int) dVolume, 0);
      } catch (SecurityException ex) {
          // A SecurityException from the system is logged to CrashlyticsWrapper instead of
          // propagating, leaving the volume unchanged.
          CrashlyticsWrapper.log(getClass().getName() + ".setStreamVolume() > Exception:" + ex.toString());
      }
    }
  }

  /**
   * Set audio manager stream type
   * 
   * @param type
   */
  public void setAudioStreamType(int type) {
    Log.d(TAG, "setAudioStreamType() -> type: " + type);
    m_iAudioStreamType = type;

      // Prefers the current activity and falls back to the previous one, so the hardware volume
      // keys adjust the chosen stream. With neither present, only the field changes.
      if (BaseActivity.currentActivity != null) {
          BaseActivity activity = BaseActivity.currentActivity;
          if (activity != null) {
              Log.d(TAG, "setAudioStreamType() -> setVolumeControlStream: " + type + ", activity: " + activity);
              activity.setVolumeControlStream(type);
          }
      } else if (BaseActivity.previousActivity  != null) {
          BaseActivity activity = BaseActivity.previousActivity;
          if (activity != null) {
              Log.d(TAG, "setAudioStreamType() -> setVolumeControlStream: " + type + ", activity: " + activity);
              activity.setVolumeControlStream(type);
          }
      }
  }

  /**
   * Init audio manager stream type
   */
  public void initAudioManager() {
      Log.d(TAG, ">>>>>>>>>>>>>>>>>>> initAudioManager() <<<<<<< using m_iAudioStreamType: " + m_iAudioStreamType + " <<<<<<<<<<< ");
      DeviceSpecific.Instance().getAudioManagerModeForCall();
  }
  
  public int getAudioStreamType() {
    return m_iAudioStreamType;
  }
  
  /**
   * Set the audio manager mode to all devices
   * 
   * @param iAudioMode
   * @param bForceSpeaker
   */
  public void setAudioManagerMode(int iAudioMode, boolean bForceSpeaker)
  {
    // The name is used only for the log line. Values outside the four cases are logged as
    // MODE_UNKNOWN but still passed to setMode unchanged.
    String sAudioMode = "MODE_UNKNOWN";
    
    switch(iAudioMode)
    {
      case AudioManager.MODE_IN_CALL:
          sAudioMode = "MODE_IN_CALL";
          break;
      case AudioManager.MODE_IN_COMMUNICATION:
          sAudioMode = "MODE_IN_COMMUNICATION";
          break;
      case AudioManager.MODE_NORMAL:
          sAudioMode = "MODE_NORMAL";
          break;
      case AudioManager.MODE_RINGTONE:
          sAudioMode = "MODE_RINGTONE";
          break;
      default:
          sAudioMode = "MODE_UNKNOWN";
    }
    Log.d(TAG, "AudioController > setAudioManagerMode: " + sAudioMode + " ("+iAudioMode+"), SpeakerOn: " + bForceSpeaker + "(" + isSpeakerphoneOn() + ")");
    
    try
    {
      // Takes no lock itself. Locked callers such as setAudioManagerForRinging and
      // abandonAudioFocus reach it inside their own CLock section, and failures are logged and
      // swallowed.
      if (m_audioManager != null)
      {
        m_audioManager.setMode(iAudioMode);
      }
    }
    catch (Throwable ex)
    {
      Log.e(TAG, "Failed, unable to set audio mode", ex);
    }    
  }

  public boolean isBluetoothConnected(){
      boolean connected =  false;

      // Checks only the A2DP profile, so a device linked only for calls counts as not connected.
      // Returns false when the device has no Bluetooth adapter.
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if(adapter != null)
          connected =  (adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED);

      // Debug print
      Log.d(TAG, "isBluetoothConnected() > connected: " + connected);
      return connected;
  }

  /**
   * Set the speakerphone to ON (TRUE) or OFF (FALSE) 
   * 
   * @param bOn
   */
  public void setSpeakerphoneOn(boolean bOn)
  {
    CLock.getInstance().myLock();
    Debug.EnterFunction();

    try
    {
      Debug.Trace(m_cContext,"Switch to Speaker: " + bOn);
      if (m_audioManager != null)
      {
         // Changes only the speaker routing; the audio mode is left as it is.
         m_audioManager.setSpeakerphoneOn(bOn);
       
      }
    }
    catch (Throwable Ex)
    {
      Log.e(TAG, "Failed, unable to set speakerphone on", Ex);
    }
    finally
    {
      Debug.ExitFunction();
      CLock.getInstance().myUnlock();
    }
  }
  
  /**
   * Mute microphone with particular value 
   * 
   * @param bOn
   */
  public void setMicrophoneMute(boolean bOn)
  {
    CLock.getInstance().myLock();
    Debug.EnterFunction();
    
    try
    {
      Debug.Trace(m_cContext,"Mute Microphone: " + bOn);
      if (m_audioManager != null)
      {
        // Mutes at the system level through AudioManager, separately from the gain percentage sent
        // to Media.
        m_audioManager.setMicrophoneMute(bOn);
      }
    }
    catch (Throwable Ex)
    {
      Log.e(TAG, "Failed, unable to set microphone mute", Ex);
    }
    finally
    {
        Debug.ExitFunction();
        CLock.getInstance().myUnlock();
    }
  }
  
  
  /**
   * Sets Samsung mode in call.
   */
  public void switchAudioManagerModeInCall()
  {
    CLock.getInstance().myLock();
    Debug.EnterFunction();
    
    try
    {
        Debug.Trace(m_cContext, "switchAudioManagerModeInCall() Samsung mode");
         
       // Sets MODE_IN_CALL without saving the previous mode, so resetAudioManagerForRinging does
       // not undo it.
       if (m_audioManager != null){
                setAudioManagerMode(AudioManager.MODE_IN_CALL, false);
        }
        // Give audio manager some time.
       try {
          // The pause runs while CLock is still held, so other locked calls wait for it, and it
          // runs even when m_audioManager is null.
          Thread.sleep(200);
        } catch (InterruptedException e) {
          // An interrupt only cuts the pause short and prints the trace.
          e.printStackTrace();
        }
    }
    catch (SecurityException ex) {
        // Only SecurityException is caught here; any other exception still propagates after the
        // finally releases the lock.
        CrashlyticsWrapper.log(getClass().getName() + ".switchAudioManagerModeInCall() > Exception:" + ex.toString());
    }
    finally {
        Debug.ExitFunction();
      CLock.getInstance().myUnlock();
    }
  }

  /**
   * Chooses which path isSampleRateSupported probes: capture through AudioRecord or playback
   * through AudioTrack.
   */
  public enum AudioDevice {
	  MICROPHONE,
	    SPEAKER};

  /**
   * Returns TRUE if the sampling can be used on this device 
   * 
   * @param sRate  sampling rate 
   * @param ad     input/output device
   * @param stream output stream
   * 
   * @return TRUE, if the sampling rate can be used on this device
   */
  public boolean isSampleRateSupported(int sRate, AudioDevice ad, int stream) {
    // Support is tested by building a real recorder or player for 16-bit mono PCM at sRate and
    // checking that it reaches STATE_INITIALIZED. Example: 44100 Hz on MICROPHONE is true only if
    // the VOICE_COMMUNICATION recorder initializes.
    boolean hasIndex = false;

    CLock.getInstance().myLock();
    Debug.EnterFunction();
    
    	try {
          Debug.Trace(m_cContext,"Indexing " + sRate + "Hz Sample Rate" + ", device: "+ad+", streamType: "+stream);

          int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
          int tmpBufferSize = 0;

          switch(ad) {
              case MICROPHONE:

          		final int inputSource        = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
      	        final int inputChannelConfig = AudioFormat.CHANNEL_IN_MONO;
              
      	        // getMinBufferSize returns ERROR_BAD_VALUE for parameters the hardware rejects,
      	        // and the smallest valid size is used for the probe object.
      	        tmpBufferSize = AudioRecord.getMinBufferSize(sRate, inputChannelConfig, audioFormat);
                if (tmpBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                  AudioRecord cAudioRecord = new AudioRecord(inputSource, sRate, inputChannelConfig, audioFormat, tmpBufferSize);

                  if (cAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    // Display results
                    final String configResume = "isSampleRateSupported() has found settings supported by the device:"
                        + "\nSource     = "      + "MICROPHONE"
                        + "\nsRate      = "      + sRate + "Hz"
                        + "\nBufferSize = "      + tmpBufferSize
                        + "\nChannel    = "      + "MONO"
                        + "\nEncoding   = "      + "16BIT";
                    
                    Debug.Trace(m_cContext,configResume);  
                    hasIndex = true;
                }
                    // Release runs after the state check in both outcomes, so the probe does not
                    // keep holding the capture device.
                    cAudioRecord.release();
                } else {
                	Debug.Trace(m_cContext,"Incorrect buffer size detected.");
                }
            break;

            case SPEAKER:
          		final int outputChannelConfig = AudioFormat.CHANNEL_OUT_MONO;

                tmpBufferSize = AudioTrack.getMinBufferSize(sRate, outputChannelConfig, audioFormat);
                if (tmpBufferSize != AudioTrack.ERROR_BAD_VALUE) {
           	      // The stream argument matters only here, as the AudioTrack stream type; the
           	      // microphone path ignores it.
           	      AudioTrack cAudioTrack = new AudioTrack(stream, sRate, outputChannelConfig, audioFormat, tmpBufferSize, AudioTrack.MODE_STREAM);

           	      if (cAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    // Display results
                    final String configResume = "isSampleRateSupported() has found settings supported by the device:"
                        + "\nSource     = "        + "SPEAKER"
                        + "\nStreamType = "        + stream
                        + "\nsRate      = "        + sRate + "Hz"
                        + "\nBufferSize = "        + tmpBufferSize 
                        + "\nChannel    = "        + "MONO"
                          + "\nEncoding   = "        + "16BIT";
                    
                    Debug.Trace(m_cContext,configResume);  
                    hasIndex = true;
                }
           	      cAudioTrack.release();
                } else {
               Debug.Trace(m_cContext,"Incorrect buffer size detected.");
            }
                break;

              default:
			    Debug.Trace(m_cContext,"Not supported Device used.");
            break;
          }      
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from a constructor leaves hasIndex false, so the rate is
            // reported as unsupported instead of the exception propagating.
            Debug.Trace(m_cContext,"Exception caught, error: " + e.toString());
    } finally {
    		Debug.ExitFunction();
            CLock.getInstance().myUnlock();
    	}

    // Reached for every false outcome: bad buffer size, uninitialized object, constructor
    // exception or unknown device. It runs after the lock is released.
    if (!hasIndex) {
      Debug.Trace(m_cContext, "The " + sRate + "Hz Sampling Rate is not supported on this device");
    }
    return hasIndex;
  }

  /**
   * setAudioManagerMode calls this for its log line, so it must not take CLock.
   */
  public boolean isSpeakerphoneOn()
  {
    boolean result = false;
    
    if (m_audioManager != null) {
      result = m_audioManager.isSpeakerphoneOn();
    }
    return result;
    
  }
  
  /**
   * Returns false before Start has bound the AudioManager, like isSpeakerphoneOn.
   */
  public boolean isWiredHeadsetOn()
  {
    boolean result = false;
    
    if (m_audioManager != null) {
      result = m_audioManager.isWiredHeadsetOn();
    }
    return result;
    
  }
}
