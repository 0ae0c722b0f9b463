package GarleLin.Phone2PhoneControl;

/**
 * Wrapper for phone-to-phone (callback) calls. Updates and the end of a call arrive through
 * IPhone2PhoneControl.
 */
public class Phone2PhoneControl
{
	private static Phone2PhoneControl m_cInstance = null;

	// Singleton
	private Phone2PhoneControl()
	{
	}

	/**
	 * liefert Instanz der Klasse
	 */
	public static Phone2PhoneControl getInstance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new Phone2PhoneControl();
		}

		return m_cInstance;
	}

	// native Prototypen
	public native boolean IsPhone2PhoneAllowed();
	/**
	 * Returns 0 when the call was started and writes its reference into iSystemReference[0].
	 */
	public native int StartCall(int[] iSystemReference, String sANumber, String sBNumber);
	public native int EndCall(int iSystemReference);
	/**
	 * Returns the current state of the call, or null when the reference is unknown.
	 */
	public native IPhone2PhoneControl.CallInformation GetInformation(int iSystemReference);
}
