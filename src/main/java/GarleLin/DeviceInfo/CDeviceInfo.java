package GarleLin.DeviceInfo;

/**
 * CPU features of the device, as the core detects them.
 */
public class CDeviceInfo
{
	private static CDeviceInfo m_cInstance = null;

	// Singleton
	private CDeviceInfo()
	{
	}

	/**
	 * liefert Instanz der Klasse
	 */
	public static CDeviceInfo getInstance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new CDeviceInfo();
		}

		return m_cInstance;
	}

	// native Prototypen
	public native boolean HasNeonSupport();
	public native boolean HasVfpSupport();
}
