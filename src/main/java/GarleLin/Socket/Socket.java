package GarleLin.Socket;

/**
 * Wrapper for a plain socket connection of the core. Events arrive through the ISocket passed to
 * Start.
 */
public class Socket
{
	private static Socket m_cInstance = null;

	// Singleton
	private Socket()
	{
	}

	/**
	 * liefert Instanz der Klasse
	 */
	public static Socket getInstance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new Socket();
		}

		return m_cInstance;
	}

	// native Prototypen
	/**
	 * Returns true when the connection was started and writes its reference into
	 * iSystemReference[0].
	 */
	public native boolean Start(ISocket itfSocket, int[] iSystemReference, int iType, String sIpAddress, int iPortNr);
	public native void Write(int iSystemReference, byte[] abData, int iDataSize);
	public native void Cancel(int iSystemReference);
}
