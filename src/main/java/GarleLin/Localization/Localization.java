/*
 * Lazily creates one shared instance and runs its native Init on first access. The ISO-number and
 * two-character country code conversions are native methods called on that instance.
 */
package GarleLin.Localization;

public class Localization
{
	private static Localization m_cInstance = null;

	private Localization()
	{

	}

	public static Localization getInstance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new Localization();
			m_cInstance.Init();
		}
		return m_cInstance;
	}

	public native int Init();
	public native String IsoToTwoCharCode(int iIso);
	public native int TwoCharCodeToIso(String sTwoCharCode);
}
