package GarleLin.Media;

/**
 * Callback interface for the audio devices the core needs during a call.
 */
public interface IMedia
{
	public abstract void IMediaStartMicrophoneAndSpeaker(int iMicrophoneSampleRateHz, int iSpeakerSampleRateHz, boolean bIsCalibrating);
	public abstract void IMediaStopMicrophoneAndSpeaker();
	public abstract void IMediaAudioMethodSwitched(int iMethod);
	/**
	 * iQuality is -1 or 0 to 10.
	 */
	public abstract void IMediaStreamPlayoutQuality(int iQuality);
}
