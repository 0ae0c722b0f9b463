package GarleLin.Test;

/**
 * Wrapper for the diagnose test. Steps and the result arrive through ITest.
 */
public class Test
{
	private static Test m_cInstance = null;

	// Singleton
	private Test()
	{
	}

	/**
	 * liefert Instanz der Klasse
	 */
	public static Test getInstance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new Test();
		}

		return m_cInstance;
	}

	// native Prototypen
	/**
	 * Writes the test reference into iSystemReference[0].
	 */
	public native int Start(int[] iSystemReference, String sAdditionalInfo);
	public native void Cancel(int iSystemReference);
}
