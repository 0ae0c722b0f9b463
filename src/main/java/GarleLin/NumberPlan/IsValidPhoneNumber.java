/*
 * Immutable result that pairs a phone number with a validity flag. Nothing here checks the number,
 * so the flag is whatever value the creator passed in.
 */
package GarleLin.NumberPlan;

public class IsValidPhoneNumber 
{
	private String m_sPhoneNumber = null;
	private boolean m_bIsValidPhoneNumber;

	public IsValidPhoneNumber(String px_sPhoneNumber, boolean px_bIsValidPhoneNumber)
	{
		m_sPhoneNumber = px_sPhoneNumber;
		m_bIsValidPhoneNumber = px_bIsValidPhoneNumber;

	}

	public String getPhoneNumber()
	{
		return m_sPhoneNumber;
	}

	public boolean getIsValidPhoneNumber()
	{
		return m_bIsValidPhoneNumber;
	}
}
