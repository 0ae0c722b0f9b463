/*
 * Immutable result holder that pairs a phone number with two country ISO codes, A and B, and an
 * area code. All values are fixed at construction and read only through the getters.
 */
package GarleLin.NumberPlan;

public class ApplyNumberPlan 
{
	private int m_iACountryIso = 0;
	private int m_iBCountryIso = 0;
	private String m_sAreaCode = null;
	private String m_sPhoneNumber = null;

	/**
	 * The parameter order differs from the field order: the phone number comes first here.
	 */
	public ApplyNumberPlan(String px_sPhoneNumber, int px_iACountryIso, int px_iBCountryIso, String px_sAreaCode)
	{
		m_iACountryIso = px_iACountryIso;
		m_iBCountryIso = px_iBCountryIso;
		m_sAreaCode = px_sAreaCode;
		m_sPhoneNumber = px_sPhoneNumber;
	}

	public int getACountryIso()
	{
		return m_iACountryIso;
	}

	public int getBCountryIso()
	{
		return m_iBCountryIso;
	}

	public String getAreaCode()
	{
		return m_sAreaCode;
	}

	public String getPhoneNumber()
	{
		return m_sPhoneNumber;
	}

}
