package GarleLin.ErrorServerInfo;

/**
 * Error texts sent by the server. Each getter returns the server's text, or the default passed in
 * when the server sent none.
 */
public class ErrorServerInfo
{
	private static ErrorServerInfo m_cInstance = null;

	// Singleton
	private ErrorServerInfo()
	{
	}

	/**
	 * liefert Instanz der Klasse
	 */
	public static ErrorServerInfo getInstance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new ErrorServerInfo();
		}

		return m_cInstance;
	}

	// native Prototypen
	public native String GetHeader(String sDefault);
	public native String GetMediumText(String sDefault);
}
