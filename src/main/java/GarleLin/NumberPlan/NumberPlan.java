package GarleLin.NumberPlan;

/**
 * Wrapper for the number plan of the core.
 */
public class NumberPlan
{
	private static NumberPlan m_cInstance = null;

	// Singleton
	private NumberPlan()
	{
	}

	/**
	 * liefert Instanz der Klasse
	 */
	public static NumberPlan getInstance()
	{
		if (m_cInstance == null)
		{
			m_cInstance = new NumberPlan();
		}

		return m_cInstance;
	}

	/**
	 * Applies the number plan of country px_iACountryIso to px_sPhoneNumber. The result's
	 * getPhoneNumber() holds the number in international form.
	 */
	public static ApplyNumberPlan ApplyNumberPlan(String px_sPhoneNumber, int px_iACountryIso, boolean px_bUseBCountryIso, int px_iBCountryIso, String px_sAreaCode, boolean px_bTestInternal)
	{
		return getInstance().applyNumberPlan(px_sPhoneNumber, px_iACountryIso, px_bUseBCountryIso, px_iBCountryIso, px_sAreaCode, px_bTestInternal);
	}

	// native Prototypen
	private native ApplyNumberPlan applyNumberPlan(String px_sPhoneNumber, int px_iACountryIso, boolean px_bUseBCountryIso, int px_iBCountryIso, String px_sAreaCode, boolean px_bTestInternal);
}
