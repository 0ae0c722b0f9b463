/*
 * Exposes native call control through a lazily created singleton: a permission check, starting and
 * ending calls, sending DTMF digits, an enforced codec that can be set, read and reset, and a
 * report that an audio device has stopped. The six-argument StartCall takes up to four preferred
 * codec numbers from the Codec_ fields. The two-argument overload fills all four codec slots with
 * Codec_AllSupported.
 */
package GarleLin.CallControl;

import GarleLin.Media.Media;

@SuppressWarnings("unused")
public class CallControl {

	/**
	 * These codec numbers are instance fields rather than static ones, so callers read them
	 * through getInstance(). They are sparse values that StartCall receives as plain ints.
	 */
	public final int Codec_G726 = 4;   
	public final int Codec_iLBC = 7;
	public final int Codec_Silk_8khz = 9;
	public final int Codec_Silk_12khz = 10;
	public final int Codec_Silk_16khz = 11;
	public final int Codec_AMR_OA_12K2 = 12;
	public final int Codec_AMR_OA_10K2 = 13;
	public final int Codec_AMR_OA_7K95 = 14;
	public final int Codec_AMR_OA_7K4 = 15;	
	public final int Codec_AMR_OA_6K7 = 16;
	public final int Codec_AMR_OA_5K9 = 17;   
	public final int Codec_AMR_OA_5K15 = 18;
	public final int Codec_AMR_OA_4K75 = 19;
	public final int Codec_OPUS = 30;
	public final int Codec_AMR_NB_OA = 31;
	public final int Codec_AMR_WB_OA = 33;
	public final int Codec_SILK = 35;
	
	/**
	 * The value -1 lies outside every public codec number. Only the two-argument StartCall uses
	 * it, passing it for all four codec slots.
	 */
	private final int Codec_AllSupported = -1;
	
	private static CallControl m_cInstance = null;

	// Singleton
	private CallControl() {
	}

	/**
	 * liefert Instanz der Klasse
	 */
	public static CallControl getInstance() {

		if (m_cInstance == null) {			
			m_cInstance = new CallControl();			
		}

		return m_cInstance;
	}

	// native Prototypen
	public native boolean IsVoipCallAllowed();
	public native int StartCall(int[] iSystemReference, String sBNummer, int iFirstCodec, int iSecondCodec, int iThirdCodec, int iFourthCodec);
	public native int EndCall(int iCallReference);
	public native int SendDtmf(int iCallReference, String sDtmfDigits);
	public native void SetEnforcedCodec(Media.TCodec eCodec);
	public native void ResetEnforcedCodec();
	public native Media.TCodec GetEnforcedCodec();
	public native void AudioDeviceStopped(int iCallReference, String sBNummer);
	
	public int StartCall(int[] iSystemReference, String sBNummer) {
		
		return StartCall(iSystemReference, sBNummer, Codec_AllSupported, Codec_AllSupported, Codec_AllSupported, Codec_AllSupported);
	}

}
