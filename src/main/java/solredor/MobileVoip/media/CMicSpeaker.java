/*
 * Runs microphone capture and speaker playback, each on its own thread, and tracks each side with
 * a small state machine so that Start and Stop can be called while an earlier thread is still
 * shutting down. Start launches a CMicThread and a CSpeakerThread for each idle side, or stores
 * the new sample rate and marks the side for restart while it is still stopping. Stop asks running
 * threads to stop. Each thread reports back through IMicThread_Stopped or ISpeakerThread_Stopped,
 * which either return the side to idle or launch the pending restart. Whichever side reports last
 * calls Media.JavaAudioStopped under CLock with the collected error.
 */
package solredor.MobileVoip.media;

import GarleLin.CLock;
import GarleLin.Media.Media;

import android.content.Context;

import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.media._private.CMicThread;
import solredor.MobileVoip.media._private.CSpeakerThread;
import solredor.MobileVoip.media._private.IMicThread;
import solredor.MobileVoip.media._private.ISpeakerThread;
import solredor.MobileVoip.services.CrashlyticsWrapper;

import shared.MobileVoip.MobileApplication;

public class CMicSpeaker implements IMicThread, ISpeakerThread
{
	
	/**
	 * stateStoppingStarting means Start arrived while a stop was pending, so the stopped callback
	 * must start a fresh thread with the stored sample rate.
	 */
	enum EMyState
	{
		stateIdle,
		stateRunning,
		stateStopping,
		stateStoppingStarting
	}
	
	/**
	 * Created on the first call to Instance and then reused for every later call.
	 */
	private static CMicSpeaker m_cInstance = null;
	CMicThread m_cMicThread;
	
	
	CSpeakerThread m_cSpeakerThread;
	/**
	 * Both sample rates are written only when Start arrives during stateStopping, and are read
	 * only when a callback recreates a thread.
	 */
	int m_iMicSampleRateHz;
	int m_iSpkSampleRateHz;
	EMyState m_eMyMicState = EMyState.stateIdle;
	EMyState m_eMySpkState = EMyState.stateIdle;
	/**
	 * True while that side has no running thread; each stopped callback checks the other side's
	 * flag to decide whether it is the last to stop.
	 */
	private boolean m_bPlayerStopped = true;
	private boolean m_bRecorderStopped = true;
	/**
	 * Error state gathered across both callbacks and reset by every Start.
	 */
	private boolean m_bErrorOccured = false;
	private String m_sError = "";
	Context m_cContext = null;
	
	private CMicSpeaker()
	{
		
	}
	
	
	public static CMicSpeaker Instance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new CMicSpeaker();
		}
		
		return m_cInstance;
	}
	
	public void Start(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, Context cContext)
	{
		// The context is kept so that the stopped callbacks can build replacement threads later.
		m_cContext = cContext;
		m_bErrorOccured = false;
		m_sError = "";
		
		// Idle starts a thread and stopping defers the start; running or already-restarting leaves
		// the side untouched.
		switch (m_eMyMicState)
		{
			case stateIdle:
			Log.d("MICSPEAKER", "[" + getClass().getName() + "] > Start() -> create CMicThread (state: stateIdle)");
			m_cMicThread = new CMicThread(iMicrophoneSampleRateHz, cContext, this);
			
			Thread cThread =  new Thread(m_cMicThread);
			Log.d("MICSPEAKER", "[" + getClass().getName() + "] > Start() -> start Microphone thread, "
			+ "m_cMicThread: " + m_cMicThread + ", cThread: " + cThread);
			cThread.start();
			
			
			
			m_eMyMicState = EMyState.stateRunning;
			m_bRecorderStopped = false;
			break;
			
			case stateStopping:
			// Example: Start(16000, …) during stateStopping stores 16000, and IMicThread_Stopped
			// later builds CMicThread(16000).
			m_iMicSampleRateHz = iMicrophoneSampleRateHz;
			m_eMyMicState = EMyState.stateStoppingStarting;
			break;
			
			
			default: // in all other states we can assume that everything is OK.
			break;
		}
		
		switch (m_eMySpkState)
		{
			case stateIdle:
			Log.d("MICSPEAKER", "[" + getClass().getName() + "] > Start() -> create CSpeakerThread (r92)");
			// Uses the stored m_cContext, which was just set from cContext, so it is the same
			// context the mic thread got.
			m_cSpeakerThread = new CSpeakerThread(iSpeakerSampleRateHz, m_cContext, this);
			
			Thread cThread =  new Thread(m_cSpeakerThread);
			Log.d("MICSPEAKER", "[" + getClass().getName() + "] > Start() -> start Speaker thread - m_cSpeakerThread: "
			+ m_cSpeakerThread + "(" + cThread + ")");
			cThread.start();
			
			m_eMySpkState = EMyState.stateRunning;
			m_bPlayerStopped = false;
			break;
			
			case stateStopping:
			m_iSpkSampleRateHz = iSpeakerSampleRateHz;
			m_eMySpkState = EMyState.stateStoppingStarting;
			break;
			
			
			default: // in all other states we can assume that everything is OK.
			break;
		}
		
		
		
	}
	
	public void Stop()
	{
		// A running side is only asked to stop and stays in stateStopping until its callback
		// arrives; stateStoppingStarting just cancels the pending restart.
		switch (m_eMyMicState)
		{
			case stateRunning:
			Log.d("MICSPEAKER", "[" + getClass().getName() + "] > Stop() -> stop Microphone thread, " + "m_cMicThread: " + m_cMicThread);
			m_cMicThread.Stop();
			m_eMyMicState = EMyState.stateStopping;
			break;
			
			case stateStoppingStarting:
			m_eMyMicState = EMyState.stateStopping;
			break;
			
			
			default: // in all other states we can assume that everything is OK.
			break;
		}
		
		switch (m_eMySpkState)
		{
			case stateRunning:
			Log.d("MICSPEAKER", "[" + getClass().getName() + "] > Stop() -> stop Speaker thread, " + "m_cSpeakerThread: " + m_cSpeakerThread);
			m_cSpeakerThread.Stop();
			m_eMySpkState = EMyState.stateStopping;
			break;
			
			case stateStoppingStarting:
			m_eMySpkState = EMyState.stateStopping;
			break;
			
			
			default: // in all other states we can assume that everything is OK.
			break;
		}
	}
	
	@Override
	public void IMicThread_Stopped(boolean errorOccured, String error) {
		Log.d("MICSPEAKER", "[" + getClass().getName() + "] > IMicThread_Stopped() -> m_bPlayerStopped: " + 
			m_bPlayerStopped + ", errorOccured: " + errorOccured + ", error: " + error);
			
		// The flag is set on any error, but the message is kept only while the speaker is still
		// running. An error from the side that stops last therefore leaves m_sError unchanged.
		if (errorOccured) {		
			m_bErrorOccured = errorOccured;
			if(!m_bPlayerStopped)
			{
				m_sError = error;
			}
		}
		
		m_bRecorderStopped = true;
		// The recorder flag is set first, so the speaker callback that arrives later sees both
		// sides stopped and sends the notification instead.
		if (m_bPlayerStopped)
		{
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try
			{
				Log.d("MICSPEAKER", "[" + getClass().getName() + "] > IMicThread_Stopped() -> stop Java Audio! (m_eMyMicState: " 
					+ m_eMyMicState + ")");
				Media.getInstance().JavaAudioStopped(m_bErrorOccured, m_sError);
			}
			finally
			{
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}
		// An unexpected stop with an error goes through speakerMicErrorOccuredWhileRunning, whose
		// Stop() call also stops the speaker. The mic state is then forced back to idle.
		switch(m_eMyMicState)
		{
			case stateRunning:
			if (errorOccured) {
				speakerMicErrorOccuredWhileRunning(error);				
			}
			m_eMyMicState = EMyState.stateIdle;
			break;
			
			case stateStopping:
			m_eMyMicState = EMyState.stateIdle;
			break;
			
			case stateStoppingStarting:
			Log.d("MICSPEAKER", "[" + getClass().getName() + "] > Start() -> create CMicThread (m_eMyMicState: stateStoppingStarting");
		
		
			m_cMicThread = new CMicThread(m_iMicSampleRateHz, m_cContext, this);
			
			Thread cThread =  new Thread(m_cMicThread);
			Log.d("MICSPEAKER", "[" + getClass().getName() + "] > IMicThread_Stopped() -> start new Microphone thread!, m_cMicThread: " + m_cMicThread + "(" + cThread + ")");
			// Cleared before the thread starts, so the speaker callback no longer counts the
			// recorder as stopped.
			m_bRecorderStopped = false;
			cThread.start();
		
			m_eMyMicState = EMyState.stateRunning;
			break;
			
			default:
			break;
		
		}
		
	}
	
	/**
	 * Mirror of IMicThread_Stopped for the speaker side. Here the error message is kept only while
	 * the recorder is still running.
	 */
	@Override
	public void ISpeakerThread_Stopped(boolean errorOccured, String error) {
		
		Log.d("MICSPEAKER", "[" + getClass().getName() + "] > ISpeakerThread_Stopped() -> m_bRecorderStopped: " + 
			m_bRecorderStopped + ", errorOccured: " + errorOccured + ", error: " + error);
			
		if (errorOccured)
		{
			m_bErrorOccured = errorOccured;
			if(!m_bRecorderStopped)
			{
				m_sError = error;
			}
		}
		
		m_bPlayerStopped = true;
		if (m_bRecorderStopped)
		{
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try
			{
				Log.d("MICSPEAKER", "[" + getClass().getName() + "] > ISpeakerThread_Stopped() -> stop Java Audio!");
				Media.getInstance().JavaAudioStopped(m_bErrorOccured, m_sError);
			}
			finally
			{
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}
		switch(m_eMySpkState)
		{
			case stateRunning:
			if (errorOccured) {
				speakerMicErrorOccuredWhileRunning(error);				
			}
			m_eMySpkState = EMyState.stateIdle;
			break;
			
			case stateStopping:
			m_eMySpkState = EMyState.stateIdle;
			break;
			
			case stateStoppingStarting:
			Log.d("MICSPEAKER", "[" + getClass().getName() + "] > ISpeakerThread_Stopped() -> create CSpeakerThread (r248) m_eMySpkState: stateStoppingStarting");
		
		
			m_cSpeakerThread = new CSpeakerThread(m_iSpkSampleRateHz, m_cContext, this);
			
			Thread cThread =  new Thread(m_cSpeakerThread);
			Log.d("MICSPEAKER", "[" + getClass().getName() + "] > ISpeakerThread_Stopped() -> start new Speaker thread!, m_cSpeakerThread: " + m_cSpeakerThread + "(" + cThread + ")");
			m_bPlayerStopped = false;
			cThread.start();
		
			m_eMySpkState = EMyState.stateRunning;
			break;
			
			default:
			break;
		}
		
	}
	
	private void speakerMicErrorOccuredWhileRunning(String error) {
		
		
		
		// Records the error through CrashlyticsWrapper, stops both sides, and, when communication
		// control exists, calls SetSelectedPhoneNumber with an empty string and null.
		CrashlyticsWrapper.log(getClass().getName() + ".speakerMicErrorOccuredWhileRunning() > Failed to initialize audiotrack. You can not hear the other party. (" + error + ")");
		Log.w("MICSPEAKER", "[" + getClass().getName() + "] > speakerMicErrorOccuredWhileRunning()");
		
		Stop();
		if (MobileApplication.instance.mCommunicationControl != null)
		{			
			MobileApplication.instance.mCommunicationControl.SetSelectedPhoneNumber("", null);
		}
	
	}
	

}
