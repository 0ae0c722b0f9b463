/*
 * Plays the app's call tones, DTMF digits and incoming-call ringing on Android's audio and
 * vibration services. Timed tones share one lazily created ToneGenerator. Starting a timed tone
 * stops whatever timed tone is still playing, and a delayed handler task stops the new one when
 * its duration ends. The Tone record, mCurrentTone and the mToneSync lock let a superseded tone's
 * timer see that it was cancelled, so that timer cannot cut off a newer tone. Incoming ringing
 * uses a Ringtone that a 500 ms handler loop replays, and a repeating vibration, both ended by
 * StopIncomingRingtone.
 */
package solredor.MobileVoip.controls;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;

import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.media.AudioController;
import solredor.MobileVoip.services.CrashlyticsWrapper;

public class AppToneControl implements ToneControl
{
    /****************************
     *        VARIABLES
     ***************************/
    //
    //Private
    private Context mContext;
    /**
     * Every tone method uses this one generator, so any stopTone call silences whichever tone is
     * playing; it stays null after a failed creation, so each InitToneGenerator call tries to
     * create it again.
     */
    private ToneGenerator mToneGenerator = null;
    /**
     * Percentage passed to the ToneGenerator when it is created, held at 80 or more.
     */
    private int m_iVolume = 100;

    // Tone Management
    private Handler mToneHandler = new Handler();
    /**
     * Guards mCurrentTone and each Tone's active flag between tone starts, stops and the delayed
     * stop tasks on mToneHandler.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Object mToneSync = new Object();
    /**
     * The timed tone whose delayed stop is still pending, or null when none is; the untimed
     * outgoing ringing is never stored here.
     */
    private Tone mCurrentTone = null;

    /* Ringing */
    private Ringtone mRingtone = null;
    private Vibrator mVibrator = null;
    /**
     * Both handlers are created with the no-argument constructor, so they post to the looper of
     * the thread that built this object, and that thread must have a looper.
     */
    private Handler		 		mLoopHandler = new Handler();


    /****************************
     *        CONSTRUCTOR
     ***************************/
    public AppToneControl(Context cContext)
    {
        super();
        mContext = cContext;
        InitToneGenerator();
    }

    /****************************
     *          METHODS
     ***************************/

    /**
     * Init Tone Generator
     * @return True-success, False
     */
    private boolean InitToneGenerator()
    {
        //voice call
        m_iVolume = AudioController.Instance().getSpeakerVolumePercentage();
        // The volume is recomputed on every call but only used when a new generator is made; an
        // existing generator keeps the volume it was created with. Example: a speaker volume of 45
        // gives 80, and 90 stays 90.
        if (m_iVolume<80) m_iVolume = 80;
        //end voice call


        if (mToneGenerator != null) return true;

        Log.d("TONE", "InitToneGenerator() -> m_iVolume: " + m_iVolume + ", audioType: " + AudioController.Instance().getAudioStreamType());
        try
        {
            // Tones go out on the system stream, not on the stream that AudioController reports in
            // the log line above.
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, m_iVolume);
            return true;
        }
        catch(Exception e)
        {
            String ExceptionString = getClass().getName() + ".InitToneGenerator() > Exception: " + e.toString();
            CrashlyticsWrapper.log(ExceptionString);
            Log.e("ToneGenerator", ExceptionString);
        }

        // The exception is only logged, so callers just skip the start or stop call on the
        // generator.
        return false;
    }

    @Override
    public void StartIncomingRingtone()
    {
        //voice call
        AudioController.Instance().setAudioManagerForRinging(mContext);
        //end voice call

        AudioManager cAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int iMode = cAudioManager.getRingerMode();
        // Silent mode gets neither vibration nor, further down, any different handling of the
        // ringtone, which still plays.
        if (iMode==AudioManager.RINGER_MODE_VIBRATE || iMode==AudioManager.RINGER_MODE_NORMAL)
        {
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (mVibrator != null) {
                // The vibrator reads this as 500 ms off, 800 ms on, 400 ms off; repeat index 1
                // loops from the 800 ms entry, so after the first delay it cycles 800 on and 400
                // off until cancel().
                long[] pattern = { 500, 800, 400 };
                mVibrator.vibrate(pattern, 1);
            }
        }


        // The Ringtone is looked up once and kept for later calls; it stays null when the device
        // has no default ringtone, and then only vibration signals the call.
        if (mRingtone == null)
        {
            Uri uRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (uRingtone!=null) //sometimes there is no default ringtone ... device dependent
            {
                mRingtone = RingtoneManager.getRingtone(mContext, uRingtone);
            }
        }

        if (mRingtone != null)
        {
            // The loop is posted even when play() was just called, because a Ringtone plays once
            // and the looper restarts it each time it has finished.
            if(!mRingtone.isPlaying()) mRingtone.play();

            // set the repeat
            mLoopHandler.postDelayed(mRingtoneLoper, 500);
        }
    }

    @Override
    public void StopIncomingRingtone()
    {
        if (mRingtone != null)
        {
            // remove the repeat
            mLoopHandler.removeCallbacks(mRingtoneLoper);

            // The looper is removed before stopping, otherwise it could play the ringtone again
            // within 500 ms of this stop.
            if(mRingtone.isPlaying()) mRingtone.stop();
        }

        if (mVibrator != null)
        {
            mVibrator.cancel();
        }

        //voice call
        AudioController.Instance().resetAudioManagerForRinging(mContext);
        //end voice call
    }

    /**
     * Re-posts itself every 500 ms for as long as mRingtone is set; it only ends through
     * removeCallbacks in StopIncomingRingtone.
     */
    private final Runnable mRingtoneLoper = new Runnable()
    {
        @Override
        public void run()
        {
            if (mRingtone != null)
            {
                if(!mRingtone.isPlaying()) mRingtone.play();
                // re-schedule to loop
                mLoopHandler.postDelayed(mRingtoneLoper, 500);
            }
        }
    };

    @Override
    public void StartOutgoingRingingTone()
    {
        // Untimed and not tracked in mCurrentTone. It plays until a stop call, and every Stop
        // method stops the one shared generator. A timed tone still running is dropped, so its
        // timer does not stop the ringing.
        synchronized(mToneSync)
        {
            if (mCurrentTone != null)
            {
                mCurrentTone.active = false;
                mCurrentTone = null;
            }
            if (InitToneGenerator())
                mToneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
        }
    }

    @Override
    public void StopOutgoingRingingTone()
    {
        // This only silences the generator and leaves mCurrentTone alone, so the timer of a timed
        // tone can still fire later and stop the generator again.
        if (InitToneGenerator())
            mToneGenerator.stopTone();
    }

    @Override
    public void StartBusyTone()
    {
        // Busy plays for 3000 ms unless StopBusyTone or another timed tone cuts it short.
        int iMilliseconds = 3000;

        startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, iMilliseconds);
    }

    @Override
    public void StopBusyTone()
    {
        synchronized(mToneSync)
        {
            if (InitToneGenerator())
                mToneGenerator.stopTone();
            // Clearing the flag makes the pending delayed stop a no-op when it fires.
            if (mCurrentTone != null)
            {
                mCurrentTone.active = false;
                mCurrentTone = null;
            }
        }
    }

    @Override
    public void StartEndTone()
    {
        int iMilliseconds = 2000;

        startTone(ToneGenerator.TONE_SUP_CONFIRM, iMilliseconds);
    }

    @Override
    public void StopEndTone()
    {
        if (InitToneGenerator())
            mToneGenerator.stopTone();
    }

    @Override
    public void StartErrorTone()
    {
        int iMilliseconds = 2000;

        startTone(ToneGenerator.TONE_SUP_ERROR, iMilliseconds);
    }

    @Override
    public void StopErrorTone()
    {
        if (InitToneGenerator())
            mToneGenerator.stopTone();
    }

    @Override
    public void PlayDTMF(int iToneType)
    {
        //voice call
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        //end voice call

        Log.d("TONE", "PlayDTMF() -> Volume: " + AudioController.Instance().getSpeakerVolumePercentage() + ", audioType: " + AudioController.Instance().getAudioStreamType() + ", ringer mode: " + audioManager.getRingerMode());
        if (audioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL) {
            // DTMF digits play only in normal ringer mode, for 20 ms each; iToneType must be a
            // ToneGenerator tone id. A digit pressed within 20 ms of the last one stops the
            // earlier digit first.
            int iDuration = 20;
            startTone(iToneType, iDuration);
        }
    }

    @Override
    public void StopDTMF()
    {
        if (InitToneGenerator())
            mToneGenerator.stopTone();
    }

    /**
     * Starts a timed tone and schedules its stop. Example: busy starts at t=0 for 3000 ms and the
     * error tone starts at t=1000 for 2000 ms. Busy is stopped and marked inactive, so its timer
     * at t=3000 does nothing, and the error tone's timer also fires at t=3000 and stops the error
     * tone.
     */
    private void startTone(int ToneID, int iMilliseconds)
    {
        try
        {
            synchronized(mToneSync)
            {
                // Cancel any pending stop requests
                if (mCurrentTone != null)
                {
                    // A tone is still in flight, so it is silenced and its pending stop is
                    // disarmed before the new one starts.
                    if (InitToneGenerator())
                        mToneGenerator.stopTone();
                    mCurrentTone.active  = false;
                    mCurrentTone = null;
                }

                //
                final Tone newTone = new Tone(ToneID, iMilliseconds);

                // Start the new Tone
                if (InitToneGenerator())
                    mToneGenerator.startTone(newTone.toneId);

                // Stop this new tone if not cancelled before its duration
                // completes
                mToneHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized(mToneSync)
                        {
                            // Only a tone that was never superseded or stopped may stop the
                            // generator; otherwise this task would cut off a newer tone.
                            if (newTone.active == true)
                            {
                                stopTone();
                            }
                        }
                    }
                }, newTone.toneDuration);

                // Recorded after the stop task is posted; both happen under the lock, so the task
                // cannot run before this assignment.
                mCurrentTone = newTone;
            }
        }
        catch(Exception ex)
        {
            Log.e("ToneGenerator", "Error: " + ex.getMessage());
        }
    }

    /**
     * Called only from a tone's own timer, so the tone's flag is left as is; it is no longer
     * referenced once mCurrentTone is cleared.
     */
    private void stopTone()
    {
        synchronized(mToneSync)
        {
            if (InitToneGenerator())
                mToneGenerator.stopTone();
            mCurrentTone = null;
        }
    }

    /****************************
     *     PRIVATE CLASSES
     ***************************/
    private class Tone
    {
        public int toneId = 0;
        public int toneDuration = 0;
        /**
         * Set true on creation and cleared only when a newer tone or StopBusyTone replaces it.
         */
        public boolean active = false;

        public Tone(int iToneID, int iToneDuration)
        {
            toneId = iToneID;
            toneDuration = iToneDuration;
            active = true;
        }
    }
}
