/*
 * Java-side bridge to a native audio engine, reached through a lazily created singleton whose
 * native Init runs on the first getInstance call. Microphone samples are pushed in with
 * MicrophoneData and playback samples are pulled out with GetSamplesForPlayer. Other native calls
 * control muting, volume, gain, echo-canceller tracing and the codec list. TCodec describes one
 * codec.
 */
package GarleLin.Media;

import java.util.ArrayList;

public class Media 
{
	/**
	 * Immutable: every field is set once in the constructor and afterwards only read through the
	 * getters.
	 */
	static public class TCodec
	{
		private int iCodec;
		private int iDataRate;
		private int iSampleRate;
		private int iFrameTime;
		private String sDescription;

		public TCodec(int px_iCodec,int px_iDataRate, int px_iSampleRate, int px_iFrameTime , String px_sDescription)
		{
			iCodec = px_iCodec;
			iDataRate = px_iDataRate;
			iSampleRate = px_iSampleRate;
			iFrameTime = px_iFrameTime;
			sDescription = px_sDescription; 
		}

		public int getCodec()
		{
			return iCodec;			
		}

		public int getDataRate()
		{
			return iDataRate;
		}

		public int getSampleRate()
		{
			return iSampleRate;
		}

		public int getFrameTime()
		{
			return iFrameTime;
		}

		public String getDescription()
		{
			return sDescription;
		}
	}

	private static Media m_cInstance = null;

	private Media()
	{

	}

	public static Media getInstance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new Media();
			m_cInstance.Init();
		}
		return m_cInstance;
	}

	public native int Init();

	public native void SpeakerBufferPlayedEmptyDetected();
	public native int MicrophoneData(short []px_asSamples, int px_iSamples);
	/**
	 * The method returns void, so the samples come back through the caller-supplied array.
	 */
	public native void GetSamplesForPlayer(int px_iPlayerID, short []px_asSamples);
	public native void JavaAudioStopped(boolean px_bAnswered, String px_sPhoneNumber);
	public native void SwitchAudioMethod();
	public native void MuteMicrophone(boolean px_bMute);

	public native int GetEchoCancellerSamplesPerFrame();
	public native void SetEchoCancellerTraceMaxBufferSize(int px_iMaxEchoCancellerTraceBufferSize);
	public native boolean GetEchoCancellerTraceFrame(short[] px_asNear, short[] px_asFar);
	
	/**
	 * Returns a raw ArrayList, so callers must cast each element they read.
	 */
	public native ArrayList GetSupportedCodecs();
	
	public native void SetSpeakerVolumePercentage(int px_iSpeakerVolumePercentage);
	public native void SetMicrophoneGainPercentage(int px_iMicrophoneGainPercentage);


}
