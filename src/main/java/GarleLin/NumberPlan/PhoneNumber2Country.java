/*
 * Immutable lookup result holding a boolean outcome and an integer country ISO code. Both are
 * fixed at construction.
 */
package GarleLin.NumberPlan;

public class PhoneNumber2Country 
{
	private boolean m_bPhoneNumber2Country;
	private int m_iCountryIso;

	public PhoneNumber2Country(boolean px_bPhoneNumber2Country, int px_iCountryIso)
	{
		m_bPhoneNumber2Country = px_bPhoneNumber2Country;
		m_iCountryIso = px_iCountryIso;
	}

	public boolean getPhoneNumber2Country()
	{
		return m_bPhoneNumber2Country;
	}

	public int getCountryIso()
	{
		return m_iCountryIso;
	}
}
