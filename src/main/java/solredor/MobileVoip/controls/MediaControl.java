/*
 * Adds broadcast action and extra keys to the media interface for Bluetooth audio routing requests
 * and call and network quality reports. It also adds an audio settings snapshot with speakerphone
 * and microphone-mute flags, and two toggles for these.
 */
package solredor.MobileVoip.controls;

import GarleLin.Media.IMedia;

/**
 * Settings for the audio path
 */

public interface MediaControl extends

	IMedia

{


	public static final String BROADCASTID_BLUETOOTH_ROUTEAUDIOREQUEST = "finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST";
	public static final String BROADCASTID_QUALITY = "finerae.MobileVoip.BroadcastId.QUALITY";
	public static final String VALUE_QUALITY_INT = "solredor.MobileVoip.Value.QUALITY_INT";
	public static final String VALUE_NETWORK_QUALITY_STRING = "solredor.MobileVoip.Value.NETWORK_QUALITY_STRING";
	public static final String VALUE_CALL_QUALITY_STRING = "solredor.MobileVoip.Value.CALL_QUALITY_STRING";



	/**
	 * The constructor is package-private, so instances are created only inside this package, and
	 * both flags start false.
	 */
	public static class CAudioSettings {
		CAudioSettings() {
		}

		public boolean bSpeakerPhone = false;
		public boolean bMicrophoneMuted = false;
	}

	public CAudioSettings GetAudioSettings();

	/**
	 * Toggles the audio route
	 */
	public void ToggleSpeakerPhone();

	/**
	 * Toggles the state of the microphone
	 */
	public void ToggleMicrophoneMute();


}
