package GarleLin.LocalAccess;

/**
 * Wrapper for local access numbers. The result of RequestLocalAccessNumber arrives through
 * ILocalAccess.
 */
public class LocalAccess
{
	private static LocalAccess m_cInstance = null;

	// Singleton
	private LocalAccess()
	{
	}

	/**
	 * liefert Instanz der Klasse
	 */
	public static LocalAccess getInstance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new LocalAccess();
		}

		return m_cInstance;
	}

	// native Prototypen
	public native boolean IsLocalAccessAllowed();
	/**
	 * Returns 0 when the request was started and writes its reference into iSystemReference[0].
	 */
	public native int RequestLocalAccessNumber(int[] iSystemReference, String sToNumber, int iMobileCountryCode, int iMobileOperatorCode);
	public native void CancelRequest(int iSystemReference);

	public native boolean GetWizardCompleted();
	public native void SetWizardCompleted();
	public native String GetOwnNumber();
	public native void SetOwnNumber(String sOwnNumber);

	public native int GetSIMIsoCountryCode();
	public native int GetCallIsoCountryCode();
	public native void SetCallImsiCountryCode(int iCountryCode);
	public native void SetSIMImsiCountryCode(int iCountryCode);
	public native void SetSIMImsiOperatorCode(int iOperatorCode);
}
