package GarleLin.Localization;

/**
 * The country table of the core. The four getters return parallel arrays of GetCountryCount()
 * entries; the codes are the iso codes Localization converts.
 */
public class CountryList
{
	private static CountryList m_cInstance = null;

	private CountryList()
	{

	}

	public static CountryList getInstance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new CountryList();
		}
		return m_cInstance;
	}

	public native int GetCountryCount();
	public native int[] GetCountryCodes();
	public native String[] GetCountryPrefixes();
	public native String[] GetCountryNames();
}
