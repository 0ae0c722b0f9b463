package solredor.MobileVoip.media._private;

import GarleLin.CLock;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.media.DeviceDefault;
import solredor.MobileVoip.media.DeviceSpecific;
import solredor.MobileVoip.services.CrashlyticsWrapper;

//**********************************************************************************************************************
//     class CMicThread - Responsible for the Microphone access ! (Mic Capture, send to Media)
//**********************************************************************************************************************
public class CMicThread implements Runnable
{
  // DATA SECTION ------------------------------------------------------------------------------------------------------

  AudioRecord m_cAudioRecord;    // AudioRecord object for recording audio
  IMicThread  m_cItf;            // Listener notified when the microphone thread stops
  int m_iMicrophoneSampleRateHz;
  int m_iSamplesPerFrame;
  Context m_cContext;
  volatile boolean m_bKeepRunning;
  volatile boolean m_bStopThreadReports; // Set when Stop() starts the thread that reports the stop
  boolean m_bStopRequested;              // Set by Stop() when nothing is recording yet, so run() does not start
  String m_Tag;
  String m_Error;


  // PUBLIC SECTION ----------------------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------------------------
  // CTOR       : initialize
  // PARAMETERS : iMicrophoneSampleRateHz, cCaller (context), cInterface (listener)
  // RETURN     : -
  //--------------------------------------------------------------------------------------------------------------------
  public CMicThread (int iMicrophoneSampleRateHz,Context cCaller, IMicThread cInterface)
  {
    m_cItf = cInterface;
    m_iMicrophoneSampleRateHz = iMicrophoneSampleRateHz;
    m_iSamplesPerFrame = 0;
    m_cContext = cCaller;
    m_bKeepRunning = false;
    m_Tag =  "media_recorder";
    m_Error = "";
  }

  public void Stop()
  {
    Log.d(m_Tag, "[" + getClass().getName() + "] > Stop() AudioRecord (MICROPHONE) (" + m_cAudioRecord + ")");
    if (m_cAudioRecord != null)
    {
      // Create a Thread to run any blocking call to stop the AudioRecord so the calling thread won't be blocked while waiting for the stop
      Thread t = new Thread(new Runnable() {
        @Override
        public void run()
        {
          // Cleared before waiting for the lock so the capture loop, which checks this flag
          // without locking, can leave while the lock is held elsewhere.
          m_bKeepRunning = false;
          CLock.getInstance().myLock();
          try
          {
            if (m_cAudioRecord != null)
            {
              if (m_cAudioRecord.getState() == AudioRecord.STATE_INITIALIZED)
              {
                // Stop it and wait until it really stops
                m_cAudioRecord.stop();
                Log.d(m_Tag, "[" + getClass().getName() + "] > Stop() - Waiting");
                // Polls every 5 ms until the recorder leaves the recording state before releasing
                // it.
                while (m_cAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                {
                  SystemClock.sleep(5);
                }
              }

              Log.d(m_Tag, "[" + getClass().getName() + "] > Stop() - Releasing");
              m_cAudioRecord.release();
              m_cAudioRecord = null;

              if (m_cItf != null)
              {
                Log.d(m_Tag, "[" + getClass().getName() + "] > Stop()- Call IMicThread_Stopped");
                // A requested stop is reported as no error with an empty message.
                m_cItf.IMicThread_Stopped(false,"");
              }

              Log.d(m_Tag, "[" + getClass().getName() + "] > Stop() - Stopped");
            }
          }
          catch (Throwable t)
          {
            Log.wtf(m_Tag, "Exception while stopping player: " + t.toString());
          }

          // Throwable is caught above, so the lock is always released here.
          CLock.getInstance().myUnlock();
        }
      });

      // Start the stop (Might become blocking for some time), and make sure the calling thread will not be damaged
      m_bStopThreadReports = true;
      t.start();

    }
    else
    {
      m_bKeepRunning = false;
      m_bStopRequested = true;
      Log.d(m_Tag, "[" + getClass().getName() + "] > Stop() AudioRecord (MICROPHONE) -> NOTHING TO STOP????? m_cAudioRecord: " + m_cAudioRecord);
    }
  }

  public void Cancel()
  {
    // Clearing the listener means neither Stop nor run() will report the stop.
    m_bKeepRunning = false;
    m_cItf = null;
  }

  @Override
  public void run()
  {
    m_bKeepRunning = !m_bStopRequested;
    m_Tag = "media_recorder [" + Thread.currentThread().getId() + "] ";
    m_Error = "";
    boolean bErrorOccured;

    try
    {
      // Init(Start) at this point we still don't know who's our Source!
      // First try the voice communication source, fall back to the plain microphone
      if (InitRecorder(MediaRecorder.AudioSource.VOICE_COMMUNICATION))
      {
        bErrorOccured = StartRecorder();
      }
      else if (InitRecorder(MediaRecorder.AudioSource.MIC))
      {
        bErrorOccured = StartRecorder();
      }
      else
      {
        bErrorOccured = true;
        m_bKeepRunning=false;
      }
    }
    catch (Throwable t)
    {
      Log.e(m_Tag, "[" + getClass().getName() + "] > run() Exception occured in Microphone thread: " + t.toString());
      if (m_Error.isEmpty())
      {
        m_Error = t.getMessage();
      }
      bErrorOccured = true;
      m_bKeepRunning = false;
    }

    if (bErrorOccured || !m_bStopThreadReports)
    {
      Log.e(m_Tag, "[" + getClass().getName() + "] > run() Error occured, cleanup AudioRecord, error: " + m_Error);
      if (m_cAudioRecord != null)
      {
        // Release the audio recorder on the driver
        m_cAudioRecord.release();
        m_cAudioRecord = null;
      }

      // Reset the echo canceller mode
      DeviceSpecific.Instance().setEchoCancellerMode(DeviceDefault.ECHO_CANCELLER_ANDROID);

    }
    // At this point all the threads are stopped, but lets make sure nobody is still trying to pass on data !
    CLock.getInstance().myLock();
    // A stop that the stop thread handles is reported there, so only errors and other stops are
    // reported here.
    if ((bErrorOccured || !m_bStopThreadReports) && (m_cItf != null))
    {
      Log.d(m_Tag, "[" + getClass().getName() + "] > run(), MicThread is STOPPED!!");
      m_cItf.IMicThread_Stopped(bErrorOccured, m_Error);
    }
    else if (bErrorOccured || !m_bStopThreadReports)
    {
      Log.e(m_Tag, "[" + getClass().getName() + "] > run(), No interface mic stopped!!");
    }
    CLock.getInstance().myUnlock();
  } // End run()

  private boolean InitRecorder(int iMicSource)
  {
    int iSampleFreq;
    int iBufferSize;
    int iAndroidMinBufferSize;
    boolean bResult = true;

    // Select the echo canceller mode before creating the AudioRecord instance
    if (iMicSource == MediaRecorder.AudioSource.MIC)
    {
      DeviceSpecific.Instance().setEchoCancellerMode(DeviceDefault.ECHO_CANCELLER_VCCB);
    }
    else
    {
      DeviceSpecific.Instance().setEchoCancellerMode(DeviceDefault.ECHO_CANCELLER_ANDROID);
    }

    // Raise the thread priority to urgent audio
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

    // Determine or adjust the buffer size to store recorded samples
    iSampleFreq = m_iMicrophoneSampleRateHz;
    // 8000 Hz gives 160 samples per frame, 16000 Hz gives 320.
    m_iSamplesPerFrame = iSampleFreq / 50; // 20mSec buffers
    iAndroidMinBufferSize = AudioRecord.getMinBufferSize(iSampleFreq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    iBufferSize = iAndroidMinBufferSize;

    // A minimum between 1 and 4096 is replaced by 6144, which becomes 12288 once doubled below.
    // Larger minimums are kept as they are and only doubled.
    if ((iAndroidMinBufferSize > 0) && (iAndroidMinBufferSize <= (4096)))
    {
      iBufferSize= 3 * 2048; // Small minimum sizes are raised to 3 * 2048
    }
    else
    {
      if (iAndroidMinBufferSize == AudioRecord.ERROR_BAD_VALUE)
      {
        m_Error = "[Recorder] ERROR: The recording parameters are not supported by the hardware or invalid, Reason: AudioRecord.ERROR_BAD_VALUE";
        bResult = false;
      }
      else if (iAndroidMinBufferSize == AudioRecord.ERROR)
      {
        m_Error = "[Recorder] ERROR: The implementation was unable to query the hardware for its input properties, or the minimum buffer size expressed in bytes, Reason: AudioRecord.ERROR";
        bResult = false;
      }
    }

    // Init(Start) Recorder
    CLock.getInstance().myLock();
    if (bResult)
    {
      // Try to allocate/initialize the recorder
      if (m_bKeepRunning)
      {
        try
        {
          m_cAudioRecord = new AudioRecord(iMicSource, iSampleFreq, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (iBufferSize << 1)); // Times two, because the size is expressed in bytes

          if (m_cAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
          {
            m_Error = "[Recorder] ERROR: Invalid argument used, iMicSource :" + iMicSource + ", iSampleFreq: " + iSampleFreq + " iBufferSize: " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize + ") , Reason: AudioRecord.STATE_UNINITIALIZED [" + m_cAudioRecord.getState() + "]";
            bResult = false;
          }
        }
        catch (IllegalArgumentException e)
        {
          m_Error = "[Recorder] ERROR: Invalid argument used, iMicSource :" + iMicSource + ", iSampleFreq: " + iSampleFreq + " iBufferSize: " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize + ") , Reason: " + e.toString();
          CrashlyticsWrapper.log(getClass().getName() + ".Mic() ->" + m_Error);
          bResult = false;
        }
      }
      else
      {
        m_Error = "[Recorder] ERROR: AudioRecorder already stopped before initialising, due to an error";
        bResult = false;
      }

      // Start Recording
      if (bResult)
      {
        try
        {
          // If starting fails, the recorder is released here so the caller never gets a
          // half-started instance.
          m_cAudioRecord.startRecording();
        }
        catch (IllegalStateException e)
        {
          m_Error = "[Recorder] ERROR: Could not start recording -> wrong state, Reason: " + e.toString();
          CrashlyticsWrapper.log(getClass().getName() + ".Mic() ->" + m_Error);
          m_cAudioRecord.release();
          m_cAudioRecord = null;
          bResult = false;
        }
      }
      else
      {
        // A recorder that was created but not initialised is released, so a failed attempt leaves
        // m_cAudioRecord null.
        Log.wtf(m_Tag,"[" + getClass().getName() + ".InitRecorder()] " + m_Error);
        if (m_cAudioRecord != null)
        {
          // Release the audio recorder on the driver
          m_cAudioRecord.release();
          m_cAudioRecord = null;
        }
      }
    }
    CLock.getInstance().myUnlock();

    // Collecting Statistics
    CLock.getInstance().myLock();
    KeyValueDataMessageBuilder statBuilder = KeyValueDataMessageBuilder.Create(m_cContext.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit));
    // Adding data to the statstics builder
    statBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType),"AudioRecord");
    statBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_MicSource), iMicSource);
    statBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), iSampleFreq);
    statBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), m_iSamplesPerFrame);
    statBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), (iBufferSize << 1));
    statBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_EchoCancellerMode), DeviceSpecific.Instance().getEchoCancellerMode());
    statBuilder.Add(m_cContext.getResources().getString(R.string.StatisticsBuilderKey_Result), bResult ? "[Recorder] Initialization successful" : m_Error);
    // Sending message
    statBuilder.Send();

    // Release resources
    statBuilder.Release();
    CLock.getInstance().myUnlock();

    return bResult;
  }

  private boolean StartRecorder()
  {
    boolean bError = false;
    int iActualRead = 0;
    short asSamples[];
    Integer iError;

    m_Error = "";

    asSamples = new short[m_iSamplesPerFrame];

    // TX Frame synchronization variables
    long next_tx_delay;
    // Capture is paced to one frame every 20 ms; one frame is m_iSamplesPerFrame samples, one
    // fiftieth of the sample rate.
    final int frame_period = 20;
    final int sync_adj = 2;
    long last_tx_time = System.currentTimeMillis();
    try
    {
      Thread.sleep(frame_period);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    while (!bError && m_bKeepRunning)
    {
      long time_now = System.currentTimeMillis();
      // If 15 ms passed since last_tx_time, the delay is 5 ms. After sleeping, last_tx_time is set
      // 2 ms before the wake-up time (time_now + 3), so the next wait is a little shorter and
      // reads run slightly ahead of 20 ms.
      next_tx_delay = frame_period - (time_now - last_tx_time);
      last_tx_time = time_now;
      if (next_tx_delay > 0)
      {
        try
        {
          Thread.sleep(next_tx_delay);
        }
        catch (InterruptedException e)
        {
        }
        last_tx_time += next_tx_delay - sync_adj;
        }
      // When not recording, iActualRead is 0 and the loop keeps spinning through the zero-read
      // branch until stopped.
      CLock.getInstance().myLock();
      if (m_bKeepRunning && (m_cAudioRecord != null) && (m_cAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING))
      {
        iActualRead = m_cAudioRecord.read(asSamples, 0, m_iSamplesPerFrame);
      }
      else
      {
        iActualRead = 0;
      }
      CLock.getInstance().myUnlock();

      if (m_bKeepRunning && (iActualRead > 0))
      {
        // Held while data is passed on, so Stop's release and the stop callbacks, which take the
        // same lock, cannot interleave with MicrophoneData.
        CLock.getInstance().myLock();
        iError = Media.getInstance().MicrophoneData(asSamples, iActualRead);
        CLock.getInstance().myUnlock();

        // Only codes 1002 and 1999 end capture; any other result is ignored and reading continues.
        switch (iError)
        {
          case 1002:
          {
            m_Error = "[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlWrongState (" + iError + ")";
            bError = true;
            break;
          }
          case 1999:
          {
            m_Error = "[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlUnknownError (" + iError + ")";
            bError = true;
            break;
          }
        }
        if (bError)
        {
          Log.e(m_Tag, m_Error);
          bError = true;
          m_bKeepRunning = false;
        }
       }
      else
      {
        // Negative read codes end the loop with an error; a zero read is only logged.
        if (iActualRead == AudioRecord.ERROR_INVALID_OPERATION)
        {
          m_Error = "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized, Reason: AudioRecord.ERROR_INVALID_OPERATION";
          Log.e(m_Tag, "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized, Reason: AudioRecord.ERROR_INVALID_OPERATION");
          // Release the audio recorder on the driver
          m_cAudioRecord.release();

          bError = true;
        }
        else if (iActualRead == AudioRecord.ERROR_BAD_VALUE)
        {
          m_Error = "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes, Reason: AudioRecord.ERROR_BAD_VALUE";
          Log.e(m_Tag, "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes, Reason: AudioRecord.ERROR_BAD_VALUE");
          // Release the audio recorder on the driver
          m_cAudioRecord.release();

          bError = true;
        }
        else if (iActualRead < 0)
        {
          m_Error = "[Recorder] ERROR: Could not read bytes, Reason: AudioRecord read error (" + iActualRead + ")";
          Log.e(m_Tag, m_Error);
          bError = true;
        }
        else
        {
          Log.d(m_Tag, "[" + getClass().getName() + "] > StartRecorder() -> READING 0 bytes???.");
        }
      }
    }  // while()

    // We reached here because either stopped, or some error occured
    Log.d(m_Tag, "[" + getClass().getName() + "] > StartRecorder() -> not running anymore, stopped.");


    // Returns true on error, which run() takes as bErrorOccured.
    return bError;
  }

} // End class CMicThread
