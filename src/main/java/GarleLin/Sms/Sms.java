package GarleLin.Sms;

/**
 * Wrapper for sending SMS through the service. The result of SendSms arrives through ISms.
 */
public class Sms
{
	private static Sms m_cInstance = null;

	// Singleton
	private Sms()
	{
	}

	/**
	 * liefert Instanz der Klasse
	 */
	public static Sms getInstance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new Sms();
		}

		return m_cInstance;
	}

	// native Prototypen
	public native boolean IsSmsAllowed();
	/**
	 * Returns a VCCBError id and writes the request reference into iSystemReference[0].
	 */
	public native int SendSms(int[] iSystemReference, String sPhoneNumber, String sText);
	/**
	 * Each array is an out parameter that receives its value at index 0.
	 */
	public native void SmsInfo(String sText, int[] iMaxCharacterCount, int[] iCurrentPartCount, int[] iCurrentCharacterCount, int[] iVirtualCharacterCountForCurrentPartCount);
}
