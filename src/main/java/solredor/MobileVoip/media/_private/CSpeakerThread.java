/*
 * Plays 16-bit mono PCM, pulled from the Media singleton, through an Android AudioTrack on its own
 * thread. run() sets up a track on the voice-call stream and falls back to the music stream; once
 * the track plays, StartPlayer writes 20 ms frames and paces itself to keep about five to seven
 * frames queued. Stop() tears the track down on a separate thread, while Cancel() only clears the
 * run flag and drops the callback. The run flag and the track reference are shared between the
 * playing thread and those callers, and calls into Media and AudioController, Stop's teardown and
 * the end callback are made while holding the CLock singleton. When run() ends, the ISpeakerThread
 * callback, if still set, gets the error flag and the last error text.
 */
package solredor.MobileVoip.media._private;

import GarleLin.CLock;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Media.Media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.media.AudioController;
import solredor.MobileVoip.services.CrashlyticsWrapper;

/**
 * Speaker thread that links to an AudioTrack
 */
public class CSpeakerThread
    implements Runnable
{
    /**
     * Output rate in Hz, used to size the frame and the track buffer.
     */
    private final int               m_iSpeakerSampleRateHz;
    /**
     * Null before InitPlayer creates it and again after any release; written both by the playing
     * thread and by Stop's teardown thread.
     */
    private       AudioTrack        m_cAudioTrack;
    /**
     * Receives the single end report from run(); Cancel() sets it to null so no report is made.
     */
    private       ISpeakerThread    m_cItf;
    /**
     * Loop condition for StartPlayer, also checked by InitPlayer before it creates a track;
     * cleared by Stop(), Cancel() and setup failures.
     */
    private       boolean           m_bKeepRunning;
    /**
     * Set by Stop() when nothing is running, so a run() that has not started yet does not play.
     */
    private       boolean           m_bStopRequested;
    /**
     * Log tag; run() replaces it with one that carries the playing thread's id.
     */
    private       String            m_Tag;
    /**
     * Text of the latest failure, empty when none; handed to the callback and to the analytics
     * record.
     */
    private       String            m_Error;
    private       Context           m_cContext;
    /**
     * Samples in one 20 ms frame, set by InitPlayer as rate / 50 (160 at 8000 Hz); zero until
     * then.
     */
    private       int               m_iSamplesPerFrame;

    public CSpeakerThread( int iSpeakerSampleRateHz,
                           Context context,
                           ISpeakerThread itf )
    {
        m_iSpeakerSampleRateHz = iSpeakerSampleRateHz;
        m_iSamplesPerFrame = 0;
        m_cContext = context;
        m_cItf = itf;
        m_bKeepRunning = false;
        m_Tag = "media_player";
        m_cAudioTrack = null;
        m_Error = "";
    }

    /**
     * Called to stop the player
     */
    public void Stop()
    {
        Log.d(m_Tag, "[" + getClass().getName() + "] > Stop() AudioTrack (SPEAKER) (" + m_cAudioTrack + ")");

        // Teardown runs on a new thread, so Stop() returns without waiting for CLock or for
        // playback to end. With no track and no run in progress, only the run flag is cleared and
        // the stop is kept for a run() that has not started yet.
        if (m_cAudioTrack != null || m_bKeepRunning)
        {
            Thread cThread =
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Clearing the flag first lets the play loop leave on its next check while
                        // this thread waits for the lock.
                        m_bKeepRunning = false;

                        // InitPlayer's track creation and StartPlayer's head-position read hold
                        // the same lock, so the track is not released in the middle of either.
                        CLock.getInstance().myLock();
                        try
                        {
                            //Note: AudioTrack may be null if initialization failed
                            if (m_cAudioTrack != null)
                            {
                                Log.d(m_Tag, "[" + getClass().getName() + "] > Stop() - Flushing");

                                // Pause then flush discards the queued samples, so stop() does not
                                // play them out; the loop below polls every 5 ms until the state
                                // leaves PLAYING.
                                if (m_cAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                                    m_cAudioTrack.pause();
                                    m_cAudioTrack.flush();
                                    m_cAudioTrack.stop();

                                    Log.d(m_Tag, "[" + getClass().getName() + "] > Stop() - Waiting");

                                    while (m_cAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                        //Avoid busy waiting
                                        SystemClock.sleep(5);
                                    }
                                }
                                // Release also runs for a track that never initialized, so its
                                // native resources are freed in both cases.
                                Log.d(m_Tag, "[" + getClass().getName() + "] > Stop() - Releasing");
                                m_cAudioTrack.release();
                                m_cAudioTrack = null;

                                Log.d(m_Tag, "[" + getClass().getName() + "] > Stop() - Stopped");
                            }
                        }
                        catch (Throwable t)
                        {
                            Log.wtf(m_Tag, "[" + getClass().getName() + "] > Exception while stopping player: " + t.toString());
                            CrashlyticsWrapper.log(getClass().getName() + ".run() > Exception while stopping player: " + t.toString());
                            // The track is still released when teardown throws, so a failed stop
                            // does not keep the audio resources.
                            if (m_cAudioTrack != null)
                            {
                                m_cAudioTrack.release();
                                m_cAudioTrack = null;
                            }
                        }
                        CLock.getInstance().myUnlock();
                    }
                });
            cThread.start();
        }
        else
        {
            m_bKeepRunning = false;
            m_bStopRequested = true;
            Log.d(m_Tag, "[" + getClass().getName() + "] > Stop() AudioTrack (SPEAKER) -> NOTHING TO STOP????? m_cAudioTrack: " + m_cAudioTrack);
        }
    }

    /**
     * Called when the thread should cancel operation without callback
     */
    public void Cancel()
    {
        // Only the flag and the callback are cleared; the track is left for run() or Stop() to
        // release, and run() ends without reporting.
        Log.d(m_Tag, "[" + getClass().getName() + "] > Cancel() AudioTrack (SPEAKER)");
        m_bKeepRunning = false;
        m_cItf = null;
    }
    /**
     * Runs on the playing thread: initializes the track, plays until stopped or failed, releases
     * the track on error, then reports once through the callback.
     */
    @Override
    public void run()
    {

        m_Tag = "media_player [" + Thread.currentThread().getId() + "] ";
        boolean bError;

        // Overwrites a flag cleared by an earlier Cancel(); a Stop() made before run() keeps it
        // false. A null m_cItf from Cancel() stays.
        m_bKeepRunning = !m_bStopRequested;
        m_Error = "";

        Log.d(m_Tag, "[" + getClass().getName() + "] > run() - Start the Speaker thread");
        try
        {
            // First try with the voice call stream.
            if (InitPlayer(AudioManager.STREAM_VOICE_CALL))
            {
                // StartPlayer blocks until the run flag clears or a write fails, and returns true
                // only on failure.
                bError = StartPlayer();
            }
            else
            {
                // try with the music stream.
                if (InitPlayer(AudioManager.STREAM_MUSIC))
                {
                    bError = StartPlayer();
                }
                else
                {
                    // Both streams failed; m_Error holds the reason from the music-stream attempt,
                    // since every failing path of InitPlayer overwrites it.
                    bError = true;
                    m_bKeepRunning = false;
                }
            }
        }
        catch (Throwable t)
        {
            Log.e(m_Tag, "[" + getClass().getName() + "] > run() Exception occured in Speaker thread: " + t.toString());
            bError = true;
            m_bKeepRunning = false;
            // A message already set by InitPlayer or StartPlayer is more specific than the
            // exception text, so it is kept.
            if(m_Error.isEmpty()) {
                m_Error = t.getMessage();
            }
        }

        if (bError)
        {
            Log.e(m_Tag, "[" + getClass().getName() + "] > run() Error occured, cleanup AudioTrack, error: " + m_Error);
            // Released here without CLock, after StartPlayer has returned.
            if (m_cAudioTrack != null)
            {
                m_cAudioTrack.release();
                m_cAudioTrack = null;
            }
        }

        // The report is made on success as well as failure, so bError tells the receiver which it
        // was.
        CLock.getInstance().myLock();
        if (m_cItf != null)
        {
            Log.d(m_Tag, "[" + getClass().getName() + "] > run(), SpeakerThread is STOPPED!!");
            m_cItf.ISpeakerThread_Stopped(bError, m_Error);
        }
        else
        {
            Log.e(m_Tag, "[" + getClass().getName() + "] > run(), No interface speaker stopped!!");
        }
        CLock.getInstance().myUnlock();
    }

    /**
     * Returns true only when a track was created and play() succeeded. It sizes the buffer,
     * requests audio focus and sets the volume and stream type; every failure path from the focus
     * request onward releases the track and abandons focus. One analytics record is sent per call,
     * whatever the outcome.
     */
    private boolean InitPlayer(int StreamType)
    {
        boolean bRet = true;

        // Raises the calling thread, which is the playing thread, to urgent-audio priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        int i_sampleFreq = m_iSpeakerSampleRateHz;
        // Result is in bytes, or a negative AudioTrack error code.
        int iAndroidMinBufferSize = AudioTrack.getMinBufferSize(i_sampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int iBufferSize = iAndroidMinBufferSize;

        //20ms frame
        this.m_iSamplesPerFrame = i_sampleFreq / 50;

        // Values below 320 bytes, negative error codes included, go to the error branch.
        if (iBufferSize >= 320) //iAndroidMinBufferSize is in bytes
        {
            //Round up to a round frame size
            iBufferSize = (iBufferSize / (2) + this.m_iSamplesPerFrame) / this.m_iSamplesPerFrame * this.m_iSamplesPerFrame;

            //[120ms] remember bytes is double the samples size (2bytes for 1 sample (16bit))
            final int AMOUNT_OF_MILISECONDS = 120;
            // 120 ms in samples: 8000 * 120 / 1000 = 960, so the 800 above is raised to 960.
            int MINIMUM_BUFFER_SIZE = ( i_sampleFreq * AMOUNT_OF_MILISECONDS / 1000 );

            if (iBufferSize < MINIMUM_BUFFER_SIZE) // check if we have a minimum of 120ms
            {
                iBufferSize = MINIMUM_BUFFER_SIZE;
            }

            Log.d(m_Tag, "<<+++ Speakerbuffersize @"+ i_sampleFreq+ " Hz = " + iBufferSize + " bytes " + (1000 * iBufferSize / i_sampleFreq) + " ms +++>>");
        }
        else
        {
            if (iBufferSize == AudioTrack.ERROR_BAD_VALUE)
            {
                m_Error = "[Player] ERROR: an invalid parameter was passed, Reason: AudioTrack.ERROR_BAD_VALUE";
                bRet = false;
            }
            else if (iBufferSize == AudioTrack.ERROR)
            {
                m_Error = "[Player] ERROR: Unable to query for output properties, or the minimum buffer size expressed in bytes, Reason: AudioTrack.ERROR";
                bRet = false;
            }
            else
            {
                m_Error = "[Player] ERROR: Buffer size too small, size: " + iBufferSize;
                Log.w(m_Tag, m_Error);
                bRet = false;
            }
        }

        CLock.getInstance().myLock();
        if (bRet)
        {
            // When focus is refused, bRet goes false and the track is not created.
            if (AudioController.Instance().requestAudioFocus(StreamType) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                m_Error = "[Player] ERROR: Request AudioFocus [" + StreamType + "] NOT GRANTED!";
                Log.wtf(m_Tag, "[" + getClass().getName() + ".Speaker()] " + m_Error);
                bRet = false;
            }
            // A cleared run flag means Stop() or Cancel() came first, so no track is created.
            if (bRet && m_bKeepRunning)
            {
                // Samples to bytes for 16-bit mono, for example 960 samples to 1920 bytes.
                int iBytes = iBufferSize << 1;
                try
                {
                    m_cAudioTrack = new AudioTrack(StreamType, i_sampleFreq, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, iBytes, AudioTrack.MODE_STREAM);

                    // The constructor can return a track in the uninitialized state instead of
                    // throwing, so the state is checked as well.
                    if (m_cAudioTrack.getState() != AudioTrack.STATE_INITIALIZED)
                    {
                        m_Error = "[Player] ERROR: Could not initialize the AudioTrack using: " + StreamType +
                                  ", iSampleFreq = " + i_sampleFreq + ", iBufferSize = " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize +
                                  ") , Reason: AudioTrack.STATE_UNINITIALIZED [" + m_cAudioTrack.getState() + "]";
                        bRet = false;
                    }
                }
                catch (IllegalArgumentException e)
                {
                    m_Error = "[Player] ERROR: Could not initialize the AudioTrack using: " + StreamType +
                              ", iSampleFreq = " + i_sampleFreq + ", iBufferSize = " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize +
                              ") , Reason: " + e.toString();
                    bRet = false;
                }
            }
            else if (bRet)
            {
                m_Error = "[Player] ERROR: AudioTrack already stopped before initialising, due to an error";
                bRet = false;
            }

            if (bRet)
            {
                Log.d(m_Tag, "[" + getClass().getName() + "] > Speaker() Android API: " + Build.VERSION.SDK_INT);
                // setVolume() is available from API 21; older releases use the per-channel
                // setStereoVolume().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    Log.d(m_Tag, "[" + getClass().getName() + "] > Speaker() -> call setVolumeLvl21()");
                    setVolumeLvl21();
                }
                else
                {
                    Log.d(m_Tag, "[" + getClass().getName() + "] > Speaker() -> call setVolumeLvl3()");
                    setVolumeLvl3();
                }

                AudioController.Instance().setAudioStreamType(StreamType);

                try
                {
                    // After play(), StartPlayer is the only writer of samples.
                    m_cAudioTrack.play();
                }
                catch (IllegalStateException e)
                {
                    m_Error = "[Player] ERROR: Unable to start the AudioTrack -> not properly initialized, Reason: " + e.toString();
                    m_cAudioTrack.release();
                    m_cAudioTrack = null;
                    bRet = false;

                    AudioController.Instance().abandonAudioFocus();
                }
            }
            else
            {
                Log.wtf(m_Tag, "[" + getClass().getName() + ".InitPlayer()] " + m_Error);

                // A track exists here when it was built but failed the state check.
                if (m_cAudioTrack != null)
                {
                    m_cAudioTrack.release();
                    m_cAudioTrack = null;
                }
                // Focus is abandoned on every failure in this branch, including a refused request.
                AudioController.Instance().abandonAudioFocus();
            }
        }
        CLock.getInstance().myUnlock();

        //Send to analytics the Audio Initialisation
        CLock.getInstance().myLock();
        KeyValueDataMessageBuilder statBuilder = KeyValueDataMessageBuilder.Create( m_cContext.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit) );
        statBuilder.Add( m_cContext.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType),  "AudioTrack");
        statBuilder.Add( m_cContext.getResources().getString(R.string.StatisticsBuilderKey_StreamType),  StreamType);
        statBuilder.Add( m_cContext.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), i_sampleFreq);
        statBuilder.Add( m_cContext.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), m_iSamplesPerFrame);
        // Size reported in bytes, twice the sample count used above.
        statBuilder.Add( m_cContext.getResources().getString(R.string.StatisticsBuilderKey_BufferSize),  (iBufferSize << 1));
        statBuilder.Add( m_cContext.getResources().getString(R.string.StatisticsBuilderKey_Result),  (bRet ?  "[Player] Initialization successful" : m_Error));
        statBuilder.Send();
        statBuilder.Release();
        CLock.getInstance().myUnlock();
        //END Send to analytics the Audio Initialisation
        return bRet;
    }

    /**
     * Writes one frame per 20 ms pass and tracks samples written against the playback head. Below
     * five frames queued it tops the buffer up; above seven it adds an extra pacing sleep. Returns
     * true only when a write or head-position read fails with an error.
     */
    private boolean StartPlayer()
    {
        final int MININUM_FRAMES = 5; 	//We wait for 5 frames before playing.
        final int MAXIMUM_FRAMES = 7;  	//Above 7 frames in the buffer the loop slows down
        final int FRAME_PERIOD   = 20;	//Period of one frame in ms

        boolean bError = false;
        long i64SamplesWritten = 0;
        long i64SamplesPlayed = 0;
        int iPlayPos;
        int iPrevPlay =0;
        long time_now, last_tx_time = 0, next_tx_delay;
        int sync_adj = 0;

        Log.d(m_Tag, "[" + getClass().getName() + "] > Speaker(), SPEAKER INITIALIZED -> start getting samples");
        System.gc();

        // One frame buffer, reused for every fetch and every write.
        short[] asSamples = new short[m_iSamplesPerFrame];

        for (int i = 0; i < MININUM_FRAMES; i++)
        {
            if(m_bKeepRunning)
            {
                CLock.getInstance().myLock();
                Media.getInstance().GetSamplesForPlayer(this.m_iSamplesPerFrame, asSamples);
                CLock.getInstance().myUnlock();
            }
        }

        int frame_period = FRAME_PERIOD;
        int iMinimumFrameReady = MININUM_FRAMES;
        int iMaximumFrameReady = MAXIMUM_FRAMES;

        // Each pass fetches and writes one frame, sleeps out the rest of the period, then reads
        // the head position to correct the queue depth.
        while (!bError && m_bKeepRunning)
        {
            int iWritten = 0;

            CLock.getInstance().myLock();
            Media.getInstance().GetSamplesForPlayer(this.m_iSamplesPerFrame, asSamples);
            CLock.getInstance().myUnlock();

            if (m_bKeepRunning)
            {
                // A missing or stopped track leaves iWritten at 0, which the check below turns
                // into a loop exit without an error flag.
                if (m_cAudioTrack != null && m_cAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
                {
                    iWritten = m_cAudioTrack.write(asSamples, 0, m_iSamplesPerFrame);
                }
                else
                {
                    Log.d(m_Tag,"[" + getClass().getName() + "]Not playing anymore -> stop");
                }
                //Error handling
                if (iWritten != m_iSamplesPerFrame)
                {
                    if (iWritten == AudioTrack.ERROR_INVALID_OPERATION)
                    {
                        m_Error = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
                        bError = true;
                    }
                    else if (iWritten == AudioTrack.ERROR_BAD_VALUE)
                    {
                        m_Error = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
                        bError = true;
                    }
                    else if (iWritten == AudioTrack.ERROR_DEAD_OBJECT)
                    {
                        m_Error = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
                        bError = true;
                    }
                    else
                    {
                        m_Error = "[Player] ERROR: No bytes are written?";
                    }

                    Log.w(m_Tag, "AudioTrack.write -> " +m_Error);
                    break;
                }
                if (iWritten > 0)
                {
                    i64SamplesWritten += iWritten;
                }
            }

            time_now = System.currentTimeMillis();
            // Delay is the period minus time since the last mark: with the mark at 1000 and now
            // 1006 it sleeps 14 ms. On the first pass the mark is 0, so the delay is negative and
            // there is no sleep.
            next_tx_delay = (frame_period - (time_now - last_tx_time));

            last_tx_time = time_now;

            if (!bError)
            {
                if (next_tx_delay > 0)
                {
                    try
                    {
                        Thread.sleep(next_tx_delay);
                    }
                    catch (InterruptedException e)
                    {
                        //ignore sleep exception.
                    }
                    // sync_adj is never changed, so the mark becomes now plus the slept delay:
                    // 1006 + 14 = 1020, which keeps marks on a 20 ms grid when the thread is on
                    // time.
                    last_tx_time += next_tx_delay - sync_adj;
                }
            }

            //get play process:
            iPlayPos = iPrevPlay; //at first do nothing

            if (!bError && m_bKeepRunning)
            {
                CLock.getInstance().myLock();
                try
                {
                    if (m_bKeepRunning && m_cAudioTrack != null)
                    {
                        // For mono the head position counts samples, so it can be subtracted
                        // straight from the written total.
                        iPlayPos = m_cAudioTrack.getPlaybackHeadPosition();
                    }
                }
                catch (IllegalStateException e)
                {
                    m_Error = "[Player] ERROR: GetPlaybackHeadPosition failed, the AudioTrack is not initialized, reason: " + e.toString();
                    bError = true;
                    Log.w(m_Tag, m_Error);
                }
                CLock.getInstance().myUnlock();
            }

            if (!bError && (iPlayPos != iPrevPlay))
            {
                i64SamplesPlayed += (iPlayPos - iPrevPlay);
                iPrevPlay = iPlayPos;
                // Samples written but not yet played: 1600 written minus 960 played is 640, which
                // is 4 frames at 160, one short of the minimum.
                long lBufSize = i64SamplesWritten - i64SamplesPlayed;

                if (lBufSize/ m_iSamplesPerFrame < iMinimumFrameReady)
                {
                    // Integer division floors, so 4.5 frames counts as 4 and fetches 1.
                    int iFramesToFetch = iMinimumFrameReady - (int) (lBufSize/ m_iSamplesPerFrame);

                    // Notify when the speaker buffer ran empty
                    if (m_bKeepRunning && lBufSize == 0)
                    {
                        Log.w(m_Tag, "<* Speaker played empty detected *>" + (float) lBufSize/ m_iSamplesPerFrame + " frames ahead PlayPos ="+iPlayPos);
                        CLock.getInstance().myLock();
                        Media.getInstance().SpeakerBufferPlayedEmptyDetected();
                        CLock.getInstance().myUnlock();
                    }

                    // In these top-up writes, a short write without an error code only leaves this
                    // for loop; the outer loop goes on.
                    for (int i = 0; i < iFramesToFetch; i++)
                    {
                        if(m_bKeepRunning)
                        {
                            CLock.getInstance().myLock();
                            Media.getInstance().GetSamplesForPlayer(this.m_iSamplesPerFrame, asSamples);
                            CLock.getInstance().myUnlock();
                        }
                        int iVal = 0;
                        if (m_bKeepRunning)
                        {
                            if (m_cAudioTrack != null && m_cAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
                            {
                                iVal = m_cAudioTrack.write(asSamples, 0, m_iSamplesPerFrame);
                            }
                            else
                            {
                                Log.d(m_Tag,"[" + getClass().getName() + "]Not playing anymore -> stop");
                            }
                            //Error handling
                            if (iVal != m_iSamplesPerFrame)
                            {
                                if (iVal == AudioTrack.ERROR_INVALID_OPERATION)
                                {
                                    m_Error = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
                                    bError = true;
                                }
                                else if (iVal == AudioTrack.ERROR_BAD_VALUE)
                                {
                                    m_Error = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
                                    bError = true;
                                }
                                else if (iVal == AudioTrack.ERROR_DEAD_OBJECT)
                                {
                                    m_Error = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
                                    bError = true;
                                }
                                else
                                {
                                    m_Error = "[Player] ERROR: No bytes are written?";
                                }

                                Log.w(m_Tag, "AudioTrack.write -> " +m_Error);
                                break;
                            }
                            if (iVal > 0)
                            {
                                i64SamplesWritten += iVal;
                            }
                        }
                    }
                }

                if (!bError)
                {

                    // Uses the depth measured before any top-up; more than 7 frames (1120 samples
                    // at 160 per frame) adds a second pacing sleep so the track drains.
                    if (lBufSize > (m_iSamplesPerFrame * iMaximumFrameReady) && m_bKeepRunning)
                    {
                        time_now = System.currentTimeMillis();
                        next_tx_delay = (frame_period - (time_now - last_tx_time));

                        last_tx_time = time_now;

                        if (next_tx_delay > 0)
                        {
                            try
                            {
                                Thread.sleep(next_tx_delay);
                            }
                            catch (InterruptedException e)
                            {
                                //ignore sleep exception.
                            }
                            last_tx_time += next_tx_delay - sync_adj;
                        }
                    }
                }
            }
        }

        Log.d(m_Tag, "[" + getClass().getName() + "] > Speaker() -> not running anymore, stopped.");
        // True only when a write or head read failed with an error; a plain stop returns false.
        return bError;
    }

    /**
     * Sets full gain (1.0) on API 21 and later; a failure is only logged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setVolumeLvl21()
    {
        Log.d(m_Tag, "[" + getClass().getName() + "] > setVolumeLvl21() -> call setVolume() to: " + Float.toString(1.0f));
        if (m_cAudioTrack != null && m_cAudioTrack.setVolume(1.0f) == AudioTrack.ERROR_INVALID_OPERATION)
        {
            Log.e(m_Tag,"[" + getClass().getName() + "] > Speaker() -> setVolumeLvl21 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION");
        }
    }

    /**
     * Full gain on both channels for releases before API 21; a failure is only logged.
     */
    @SuppressWarnings("deprecation")
    private void setVolumeLvl3()
    {
        Log.d(m_Tag, "[" + getClass().getName() + "] > setVolumeLvl3() -> call setStereoVolume() to: " + Float.toString(1.0f));
        if (m_cAudioTrack != null && m_cAudioTrack.setStereoVolume(1.0f, 1.0f) == AudioTrack.ERROR_INVALID_OPERATION)
        {
            Log.e(m_Tag,"[" + getClass().getName() + "] > Speaker() -> setVolumeLvl3 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION");
        }
    }
}
