/*
 * Bridges media-engine callbacks to the device and UI: it starts and stops microphone and speaker
 * through CMicSpeaker, turns playout quality numbers into text and broadcasts them, and reapplies
 * the stored speakerphone and mute choices after an audio method switch. m_cAudioSettings holds
 * the wanted speaker and mute state, and m_bMediaAudioMethodSwitched, set by
 * IMediaAudioMethodSwitched and cleared on stop, makes the next start reapply that state.
 * Start(context) must run before any method that uses mContext, and SetDependencies before a poor
 * quality report, which reads mConnectivityControl.
 */
package solredor.MobileVoip.controls;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.media.CMicSpeaker;
import solredor.MobileVoip.media.DeviceDefault;
import solredor.MobileVoip.media.DeviceSpecific;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;

/**
 * Application specific media control.
 * 
 * All visible values and events will be implemented here!
 * 
 */
public class AppMediaControl implements MediaControl
{
    /**
     * History of microphone measurement results that keeps at most the ten newest entries.
     */
    private class LimitedArrayList extends ArrayList<String>
    {
       private static final long serialVersionUID = 1L;

       public LimitedArrayList()
       {
          super();
          // Seeds the list with the stored last measurement, or an empty string when none is
          // stored; creating this control therefore needs MobileApplication.instance and its
          // configuration control to exist already.
          add(MobileApplication.instance.mConfigurationControl.GetGeneralSetting("LastMicrophoneMeasurementResult", ""));
       }

       public boolean add(String item)
       {
          final int maxResults = 10;
          // Once ten entries are held, the oldest at index 0 is dropped before appending, so an
          // eleventh add leaves entries two to eleven and the size stays ten.
          if (size() < maxResults)
          {
             return super.add(item);
          }
          else
          {
             remove(0);
             return super.add(item);
          }
       }
    }

    LimitedArrayList mMeasurementResultList = new LimitedArrayList();
    /** Application Media Control dependencies */
    private Context mContext;

    /** Dependency to Connectivity Control */
    private ConnectivityControl mConnectivityControl;

    /**
     * Constructor
     * 
     * @param context
     *           application context
     */
    public AppMediaControl(Context context)
    {
    }

    /**
     * Sets dependency's to other controls.
     * 
     * @param connectivityControl
     */
    public void SetDependencies(ConnectivityControl connectivityControl)
    {
        mConnectivityControl = connectivityControl;
    }

    public void Start(Context context)
    {
        mContext = context;
    }

    public void Stop()
    {
    }

    /**
     * Marks whether the audio method has been switched.
     */
    private boolean m_bMediaAudioMethodSwitched = false;

    /**
     * Start the microphone and speaker.
     * 
     * @param iMicrophoneSampleRateHz
     *           microphone sample rate in Hz
     * @param iSpeakerSampleRateHz
     *           speaker sample rate in Hz
     * @param bIsCalibrating
     *           true if microphone calibration pending
     */
    public void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating)
    {
       Debug.Trace(this, "IMediaStartMicrophoneAndSpeaker api: " + android.os.Build.VERSION.SDK_INT + ", max api: " + android.os.Build.VERSION_CODES.M);

       // check if we have the necessary permissions to access RECORD_AUDIO
       if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && mContext != null)
       {
          // Without RECORD_AUDIO on API 23 and later, nothing is started; the check is skipped
          // when Start has not yet supplied a context.
          if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
          {
             Log.e("PERMISSION", "[" + getClass().getName() + "] IMediaStartMicrophoneAndSpeaker() -> We've not been" +
                  " granted the RECORD_AUDIO permission");

             return;
          }
       }

       // start microphone and speaker.
       CMicSpeaker.Instance().Start(iMicrophoneSampleRateHz, iSpeakerSampleRateHz, mContext);

       // After a method switch the new audio path gets a Bluetooth routing request and the stored
       // speaker and mute choices, so the user's settings survive the switch.
       if (m_bMediaAudioMethodSwitched)
       {
          Intent iIntent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
          mContext.sendBroadcast(iIntent);
          setSpeakerPhone(m_cAudioSettings.bSpeakerPhone);
          setMicrophoneMute(m_cAudioSettings.bMicrophoneMuted);
       }
    }

    /**
     * Stop the microphone or speaker.
     */
    public void IMediaStopMicrophoneAndSpeaker()
    {
        Debug.Trace(this, "IMediaStopMicrophoneAndSpeaker");

        CMicSpeaker.Instance().Stop();

        // Clearing the flag means a later start with no new switch does not resend the routing
        // request or reapply settings.
        m_bMediaAudioMethodSwitched = false;
    }

    /**
     * Current quality of media stream.
     * 
     * @param iQuality
     *           -1 -> unknown 0.. 4 -> poor 5..6 -> fair 7..9 -> good 10 -> excellent
     */
    public void IMediaStreamPlayoutQuality(int iQuality)
    {
        Debug.Trace(this, "IMediaStreamPlayoutQuality - iQuality=%d", iQuality);

        // update status
        String sNetworkQuality = null;
        String sCallQuality = null;

        // Maps the 0 to 10 score to texts, e.g. 6 gives fair and fair; -1 or any value outside 0
        // to 10 falls to the default, giving unknown network quality and an empty call text.
        switch (iQuality)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // show hint to switch to Wifi
                sNetworkQuality = mContext.getResources().getString(R.string.AppMediaControl_NetworkQualityPoor);

                // For a poor score on a cellular connection the call text suggests switching to
                // Wi-Fi; on any other connection type it just reports poor quality.
                switch (mConnectivityControl.GetInternetConnectionType())
                {
                    case connectionTypeCellular:
                        sCallQuality = mContext.getResources().getString(R.string.AppMediaControl_AskToSwitchToWifi);
                        break;

                    default:
                        sCallQuality = mContext.getResources().getString(R.string.AppMediaControl_CallQualityPoor);
                        break;
                }
                break;

            case 5:
            case 6:
                sNetworkQuality = mContext.getResources().getString(R.string.AppMediaControl_NetworkQualityFair);
                sCallQuality = mContext.getResources().getString(R.string.AppMediaControl_CallQualityFair);
                break;

            case 7:
            case 8:
            case 9:
                sNetworkQuality = mContext.getResources().getString(R.string.AppMediaControl_NetworkQualityGood);
                sCallQuality = mContext.getResources().getString(R.string.AppMediaControl_CallQualityGood);
                break;

            case 10:
                sNetworkQuality = mContext.getResources().getString(R.string.AppMediaControl_NetworkQualityExcellent);
                sCallQuality = mContext.getResources().getString(R.string.AppMediaControl_CallQualityExcellent);
                break;

            default:
                sNetworkQuality = mContext.getResources().getString(R.string.AppMediaControl_NetworkQualityUnknown);
                sCallQuality = "";
                break;
        }

        // Receivers get both texts and the raw score, so they can show the strings or judge the
        // number themselves.
        Intent iIntent = new Intent("finerae.MobileVoip.BroadcastId.QUALITY");
        iIntent.putExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING", sNetworkQuality);
        iIntent.putExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING", sCallQuality);
        iIntent.putExtra("solredor.MobileVoip.Value.QUALITY_INT", iQuality);
        mContext.sendBroadcast(iIntent);
    }

    /**
     * Informs about ended switching procedure.
     * 
     * @param iMethod the recording and playing method
     */
    public void IMediaAudioMethodSwitched(int iMethod)
    {
       Debug.EnterFunction();
       try
       {
         Debug.Trace(this, "IMediaAudioMethodSwitched - iMethod=%d", iMethod);

         // mark method switched
         m_bMediaAudioMethodSwitched = true;

         // setup new method
         setSpeakerPhone(m_cAudioSettings.bSpeakerPhone);
         // The stored settings are reapplied so the newly chosen recording and playing method
         // starts with the same speaker and mute state.
         setMicrophoneMute(m_cAudioSettings.bMicrophoneMuted);

         // setup what echo canceller mode to use
         switch(iMethod)
         {
            // The OpenSL ES method uses the VCCB echo canceller mode; every other method uses the
            // Android one.
            case DeviceDefault.AUDIO_METHOD_OPENSLES:
               DeviceSpecific.Instance().setEchoCancellerMode(DeviceDefault.ECHO_CANCELLER_VCCB);
               break;

            default:
               DeviceSpecific.Instance().setEchoCancellerMode(DeviceDefault.ECHO_CANCELLER_ANDROID);
               break;
         }

         Intent iIntent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
         mContext.sendBroadcast(iIntent);
       }
       finally
       {
          Debug.ExitFunction();
       }
    }

    /**
     * Set Speaker Phone on/off.
     * 
     * @param bOn
     *           true to switch on; false to switch off
     */
    public void setSpeakerPhone(boolean bOn)
    {
        // The wanted state is saved before applying it, so a later start or switch can reapply it.
        m_cAudioSettings.bSpeakerPhone = bOn;

        DeviceSpecific.Instance().getAudioManagerForSpeakerPhone(bOn);
    }

    public void ToggleSpeakerPhone()
    {
        // Toggles from the stored setting, not from the device's actual audio state.
        setSpeakerPhone(!m_cAudioSettings.bSpeakerPhone);
    }

    /**
     * Mute microphone.
     * 
     * @param bMute
     *           true to mute; false to unmute
     */
    public void setMicrophoneMute(boolean bMute)
    {
        m_cAudioSettings.bMicrophoneMuted = bMute;
        Media.getInstance().MuteMicrophone(bMute);
    }

    /**
     * Switch audio methods.
     */
    public void switchAudioMethod()
    {
       // Holds the shared CLock so the switch does not overlap other locked work such as service
       // binding or mute toggling.
       CLock.getInstance().myLock();
       Debug.EnterFunction();
       try
       {
          Media.getInstance().SwitchAudioMethod();
       }
       finally
       {
          Debug.ExitFunction();
          CLock.getInstance().myUnlock();
       }
    }

    /**
     * Toggle the microphone.
     */
    public void ToggleMicrophoneMute()
    {
        // The lock keeps the read of the current mute state and the write of its inverse together,
        // so two concurrent toggles cannot both read the same value.
        CLock.getInstance().myLock();
        setMicrophoneMute(!m_cAudioSettings.bMicrophoneMuted);
        CLock.getInstance().myUnlock();
    }

    /** Information about selected speaker phone and microphone function. */
    private CAudioSettings m_cAudioSettings = new CAudioSettings();

    /**
     * Returns the live settings object, so changes a caller makes to it change what later starts
     * and switches reapply.
     */
    public CAudioSettings GetAudioSettings()
    {
       return m_cAudioSettings;
    }
}
