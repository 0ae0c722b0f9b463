/*
 * Immutable pair holding one phone number in two forms: completely cleaned, and with readability
 * characters kept. Both are set at construction and read through the getters.
 */
package GarleLin.NumberPlan;

public class CleanPhonenumber 
{
	private String m_sCompleteCleaned = null;
	private String m_sWithReadabilityChars = null;

	public CleanPhonenumber(String px_sCompleteCleaned, String px_sWithReadabilityChars)
	{
		m_sCompleteCleaned = px_sCompleteCleaned;
		m_sWithReadabilityChars = px_sWithReadabilityChars;
	}

	public String getCompleteCleaned()
	{
		return m_sCompleteCleaned;
	}

	public String getWithReadabilityChars()
	{
		return m_sWithReadabilityChars;
	}


}
