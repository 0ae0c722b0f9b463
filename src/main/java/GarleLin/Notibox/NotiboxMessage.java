/*
 * Mutable record for one notification message, with public fields for status, content, timestamps,
 * user and selection. Both constructors go through SetMessage, so all seven fields are assigned in
 * one place.
 */
package GarleLin.Notibox;

public class NotiboxMessage 
{
	//
	// variable
	//
	public long m_MessageStatusCreatedTimestamp = 0;
	public int m_MessageSatusID = 0;
	public String m_MessageContent = "";
	public long m_OuboxModifiedTimeStamp = 0;
	public int m_OutboxStatus = 0;
	public String m_Username = "";
	/**
	 * Not a constructor parameter; both constructors set it to false.
	 */
	public boolean m_bSelected;
	
	//
	// method
	//
	public NotiboxMessage()
	{
		// These zeros and empty strings match the field initializers.
		SetMessage(0, 0, "", 0, 0, "", false);
	}
	
	public NotiboxMessage(long MessageStatusCreatedTimestamp, int MessageSatusID, String MessageContent, long OuboxModifiedTimeStamp, int OutboxStatus, String Username)
	{
		SetMessage(MessageStatusCreatedTimestamp, MessageSatusID, MessageContent, OuboxModifiedTimeStamp, OutboxStatus, Username, false);
	}

	/**
	 * Overwrites all seven fields, so a reused instance keeps nothing from its previous message.
	 */
	public void SetMessage(long MessageStatusCreatedTimestamp, int MessageSatusID, String MessageContent, long OuboxModifiedTimeStamp, int OutboxStatus, String Username, boolean px_bSelected)
	{
		m_MessageStatusCreatedTimestamp = MessageStatusCreatedTimestamp;
		m_MessageSatusID = MessageSatusID;
		m_MessageContent = MessageContent;
		m_OuboxModifiedTimeStamp = OuboxModifiedTimeStamp;
		m_OutboxStatus = OutboxStatus;
		m_Username = Username;
		m_bSelected = px_bSelected;
	}
}
