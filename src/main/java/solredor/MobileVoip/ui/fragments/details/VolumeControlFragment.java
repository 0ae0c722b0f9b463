/*
 * Shows a volume panel that turns slider and checkbox changes into calls on the shared
 * AudioController and into system stream volume changes. The microphone slider runs from 0 to 400
 * and is scaled by the boost checkbox before it is passed on. The speaker slider is a 0 to 100
 * percentage mapped onto the current stream's volume index. Listeners are attached only after each
 * control gets its stored value, so loading the view pushes nothing to AudioController. The
 * default button later drives every control through those same listeners.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.media.AudioController;
import solredor.MobileVoip.media.DeviceDefault;
import solredor.MobileVoip.media.DeviceSpecific;

/**
 * Volume Control "Child" Fragment.
 */
public class VolumeControlFragment extends BaseDetailFragment {

	/**
	 * Resets the microphone slider, both boost checkboxes and the speaker slider to their defaults
	 * when clicked.
	 */
	private Button ButtonDefault;
	
	
	private AudioManager cAudioManager;
	private ImageView ivMicrophone;
	private ImageView ivSpeaker; 
	
	
	/**
	 * Stream type read once when the view is built and used only for the speaker slider's starting
	 * position; the speaker listener asks AudioController for the stream type again on each
	 * change.
	 */
	private int m_AudioStreamType = 0;
	
	private SeekBar mMicrophoneVolumeSeekbar;
	private SeekBar mSpeakerVolumeSeekbar;
	
	private CheckBox chbBoostSpeakerVolume;
	private CheckBox chbBoostMicrophoneVolume;
	
	/**
	 * Zero is treated as muted, both for the microphone icon and for the first toast branch.
	 */
	final int MutedMicrophoneVolumeValue = 0;
	final int WarningLowMicrophoneVolumeValue = 75;
	final int MaximumMicrophoneVolumeValue = 400;
	/**
	 * The low and high toast limits are compared against the stored microphone gain on the same 0
	 * to 400 scale.
	 */
	final int WarningLowVolumeValue = 60;
	final int WarningHighVolumeValue = 350;
	final int MicrophoneBoostValue = 4; // 4 * 100 ist maximum !!
	/**
	 * Wanted speaker percentage sent while speaker boost is checked, whatever the speaker slider
	 * shows.
	 */
	final int SpeakerBoostValue = 400;
	
	/**
	 * Records which microphone icon was set last.
	 */
	boolean MutedImageMicShown = false;

	public VolumeControlFragment() {
        mTitle = "Volume Control";
    }

	public static int getLayoutIds() {
        return R.layout.fragment_volume_control;
    }
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	        final Bundle savedInstanceState) {
		final View view = inflater.inflate(getLayoutIds(), container, false);
        // A clickable root consumes taps so they do not fall through to views behind this panel.
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Eat clicks from the fragment.
            }
        });

		if (savedInstanceState == null){
			getArguments();
		}
		
		cAudioManager = (AudioManager)getApp().getSystemService(Context.AUDIO_SERVICE);
		
		ivMicrophone = (ImageView)view.findViewById(R.id.imageviewMicrophone);
		ivMicrophone.setColorFilter( ContextCompat.getColor(getBaseActivity(), R.color.SliderIcons) );
		
		ivSpeaker = (ImageView)view.findViewById(R.id.imageviewSpeaker);
		ivSpeaker.setColorFilter( ContextCompat.getColor(getBaseActivity(), R.color.SliderIcons) );
		
		ButtonDefault = (Button) view.findViewById(R.id.Btn_MicrophoneVolumeDefault);
		// Each setProgress or setChecked below fires the matching listener when the value changes,
		// so AudioController and the stream volume get the defaults through the normal paths.
		ButtonDefault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 1. Microphone volume
				mMicrophoneVolumeSeekbar.setProgress(DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(false));
				// 2. Speaker boost
				chbBoostSpeakerVolume.setChecked(DeviceSpecific.Instance().getEnableBoostSpeakerVolume(false));
				// 3. Microphone boost
				chbBoostMicrophoneVolume.setChecked(DeviceSpecific.Instance().getEnableBoostMicrophoneVolume(false));

				// Used when the stream type is neither music nor voice call.
				int volume = 100;
				if (AudioController.Instance().getAudioStreamType() == AudioManager.STREAM_MUSIC)
					volume = DeviceDefault.Instance().getDefaultAppVolumeMusic();
				else if (AudioController.Instance().getAudioStreamType() == AudioManager.STREAM_VOICE_CALL)
					volume = DeviceDefault.Instance().getDefaultAppVolumeCall();
				
				mSpeakerVolumeSeekbar.setProgress(volume);
			}
		});	
		
		mMicrophoneVolumeSeekbar = (SeekBar) view.findViewById(R.id.MicrophoneVolumeSeekbar);
		mMicrophoneVolumeSeekbar.setMax(MaximumMicrophoneVolumeValue);
		// Set before the listener is attached, so loading the stored value sends no gain and no
		// analytics event.
		mMicrophoneVolumeSeekbar.setProgress(DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true)); // load from store
		mMicrophoneVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {	
				
				// The boost multiplies the slider value, so 100 becomes 400, the most it can give.
				// Zero is left alone, so a muted slider stays muted and the icon check below still
				// sees 0.
				if (progress > 0 && chbBoostMicrophoneVolume.isChecked())
					progress = Math.min(progress * MicrophoneBoostValue, MaximumMicrophoneVolumeValue);
				
				// Receives the boosted value when boost is on, for example slider 50 with boost
				// gives 200.
				AudioController.Instance().setWantedMicrophoneGainPercentage(progress);
				
				updateImageViewMicrophone(progress == MutedMicrophoneVolumeValue);
				
				// GOOGLE ANALYTICS:
				mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl), 
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicVolChanged), 
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
						(long) 1);
				// GOOGLE ANALYTICS END
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Warnings come only on release, not on every step of a drag.
				toastWarings();
			}
		});
		
		
		// >>>> Speaker volume
		
		m_AudioStreamType = AudioController.Instance().getAudioStreamType();
		
		mSpeakerVolumeSeekbar = (SeekBar) view.findViewById(R.id.SpeakerVolumeSeekbar);
		// The speaker slider is a percentage, independent of how many volume steps the stream has.
		mSpeakerVolumeSeekbar.setMax(100);
		int max = cAudioManager.getStreamMaxVolume(m_AudioStreamType);
		int current = cAudioManager.getStreamVolume(m_AudioStreamType);
		// Current index as a percentage, truncated, for example index 7 of 15 gives 46.
		double volume = ((double)current / (double)max) * 100d;
		mSpeakerVolumeSeekbar.setProgress((int)volume);
		mSpeakerVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {					
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {			
				
			}
			
			// Also fires for programmatic setProgress calls, such as from the default button.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// GOOGLE ANALYTICS:
				mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl), 
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerVolChanged), 
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
						(long) 1);
				// GOOGLE ANALYTICS END
				
				int max = cAudioManager.getStreamMaxVolume(AudioController.Instance().getAudioStreamType());			    	
	    		// Percentage back to a stream index, for example 50 percent of max 15 gives 7.5,
	    		// cast to 7 below.
	    		double currentVolume = progress / 100d * max;
	    		
	    		int old = cAudioManager.getStreamVolume(AudioController.Instance().getAudioStreamType());
	    		Log.d("VOLUME", "VolumeControl -> onProgressChanged(), old: " + old + ", value: " + progress + ", max: " + max + ", volume: " + currentVolume);
	    		
	    		// Flags of 0 change the volume without showing the system volume UI.
	    		cAudioManager.setStreamVolume(AudioController.Instance().getAudioStreamType(), (int)currentVolume, 0);
	    		
	    		AudioController.Instance().setWantedSpeakerVolumePercentage(progress);
				
			}
		});
		
		
		// >>>> Boost Volumes
		chbBoostSpeakerVolume = (CheckBox)view.findViewById(R.id.CheckBox_BoostSpeakerVolume);
		// Set before the listener is attached, so the stored state is not sent back to
		// AudioController.
		chbBoostSpeakerVolume.setChecked(DeviceSpecific.Instance().getEnableBoostSpeakerVolume(true));
		chbBoostSpeakerVolume.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {	        	
	        	// GOOGLE ANALYTICS:
	        	String sBoostState = "[" + (isChecked ? "on" : "off") + "]";
				mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl), 
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerBoost) + sBoostState, 
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
						(long) 1);
				// GOOGLE ANALYTICS END
				
	        	// Boost Correction in AudioController
				AudioController.Instance().setboostSpeakerVolume(isChecked);
				// Volume Correction in AudioController
				int iGain = mSpeakerVolumeSeekbar.getProgress();
				// With boost on, the wanted speaker percentage is fixed at 400; with boost off, it
				// returns to the slider value.
				if (chbBoostSpeakerVolume.isChecked()) {
					iGain = SpeakerBoostValue;
				}
				AudioController.Instance().setWantedSpeakerVolumePercentage(iGain);
	        }
	    });
		
		chbBoostMicrophoneVolume = (CheckBox)view.findViewById(R.id.CheckBox_BoostMicrophoneVolume);
		chbBoostMicrophoneVolume.setChecked(DeviceSpecific.Instance().getEnableBoostMicrophoneVolume(true));
		chbBoostMicrophoneVolume.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
	        {	
	        	// GOOGLE ANALYTICS:
	        	String sBoostState = "[" + (isChecked ? "on" : "off") + "]";
				mTracker.sendEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl), 
						getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicBoost) + sBoostState, 
						getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
						(long) 1);
				// GOOGLE ANALYTICS END
				
	        	// Boost Correction in AudioController
				AudioController.Instance().setboostMicrophoneVolume(isChecked);
				// Volume Correction in AudioController
				int iGain = mMicrophoneVolumeSeekbar.getProgress();
				// Unchecking sends the raw slider value, so the gain falls back to the unboosted
				// level.
				if (chbBoostMicrophoneVolume.isChecked()) {
					// The mic boost scales the current slider value up to 400, for example 75 becomes 300.
					// This matches the scaling in the slider listener.
					iGain = Math.min(iGain * MicrophoneBoostValue, MaximumMicrophoneVolumeValue);
				}
				AudioController.Instance().setWantedMicrophoneGainPercentage(iGain);
	        }
	    });
		
		FloatingActionButton fabClose = view.findViewById(R.id.close_subview);
        fabClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Closes the panel the same way as the system back action.
                getActivity().onBackPressed();
            }
        });

		return view;
	}
	
	@Override
    public void onResume() {
		super.onResume();
    	
		// The icon follows the stored gain rather than the slider, so it matches what was saved
		// when the panel comes back into view.
		updateImageViewMicrophone(DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true) == MutedMicrophoneVolumeValue);
    }
	
	/**
	 * Swaps the microphone icon between its muted and unmuted images.
	 */
	private void updateImageViewMicrophone(final boolean muted) {
		if (muted) {
			// Übergang zu no sound
			ivMicrophone.setBackgroundResource(R.drawable.ic_mic_off_white_36dp);
			MutedImageMicShown = true;
		} else {
			// Übergang zu sound
			ivMicrophone.setBackgroundResource(R.drawable.ic_mic_white_36dp);
			MutedImageMicShown = false;
		}
	}
	
	/**
	 * Reads the stored gain, not the slider, and checks zero first so a muted value never reaches
	 * the low-volume branch. For example, 40 gives the low-volume toast, 380 gives the high-volume
	 * toast, and 200 gives no toast at all.
	 */
	private void toastWarings() {
		int CurentVolume = DeviceSpecific.Instance().getDefaultMicrophoneGainPercentage(true);
		if (CurentVolume == MutedMicrophoneVolumeValue)
			getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastMuted), Toast.LENGTH_LONG, Gravity.CENTER);
		else if (CurentVolume <= WarningLowVolumeValue)
			getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume), Toast.LENGTH_LONG, Gravity.CENTER);
		else if (CurentVolume >= WarningHighVolumeValue)
			getApp().mUserControl.PopupToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastHighVolume), Toast.LENGTH_LONG, Gravity.CENTER);
	}	
	
}
