/*
 * Event list views, each tagged with an integer code held in a public field.
 */
package solredor.MobileVoip.enums;

public enum EventListType
{
	Unknown(0),
	
	StateChanges(1),
	
	Events(2);
	
	public int m_iValue = 0;
	
	private EventListType(int iValue)
	{
		m_iValue = iValue;
	}
}
