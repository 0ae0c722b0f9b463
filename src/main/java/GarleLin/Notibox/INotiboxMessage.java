package GarleLin.Notibox;

/**
 * Callback interface for the notibox messages the core received.
 */
public interface INotiboxMessage
{
	public abstract void INotiboxMessagesResult(int iNotiboxMessagesCount, NotiboxMessage[] arrNotiboxMessages);
}
