/*
 * Immutable triple of prefix strings named IDP, NDP and CC, fixed in the constructor and read
 * through the getters. Null values are stored as given.
 */
package GarleLin.NumberPlan;

public class DialingPrefix 
{
	private String m_sIDP = null;
	private String m_sNDP = null;
	private String m_sCC = null;

	public DialingPrefix(String px_sIDP, String px_sNDP, String px_sCC)
	{
		m_sIDP = px_sIDP;
		m_sNDP = px_sNDP;
		m_sCC = px_sCC;
	}

	public String getIDP()
	{
		return m_sIDP;
	}

	public String getNDP()
	{
		return m_sNDP;
	}

	public String getCC()
	{
		return m_sCC;
	}
}
