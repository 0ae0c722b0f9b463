/*
 * Delivers two kinds of events. Delivery progress of sent messages is keyed by each message's
 * 64-bit unique reference. Answers to conversation, message and unread-count requests are keyed by
 * the caller's iUserReference.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Callback interface for chat messages and the results of chat requests.
 */
public interface IChat
{
	public abstract void IChatMessageDeliveryFailed(long i64UniqueReference, int eError, String sError);
	public abstract void IChatMessageDelivering(long i64UniqueReference, UtcDate cDate);
	public abstract void IChatMessageDelivered(long i64UniqueReference, UtcDate cDate);
	/**
	 * One read event can cover several messages at once, so the references come as an array that
	 * shares a single date.
	 */
	public abstract void IChatMessageRead(long[] arrI64UniqueReference, UtcDate cDate);
	public abstract void IChatMessage(MessageInfo mesInfo, MessageData mesData, boolean bQueued, boolean bQueuedFirst);
	public abstract void IChatAllConversations(int iUserReference, Conversation[] arrConversations);
	public abstract void IChatMessagesResult(int iUserReference, MessageInfo[] arrMessageInfo, MessageData[] arrMessages);
	public abstract void IChatDeleteConverationResult(int iUserReference, boolean bSuccess);
	public abstract void IChatDeleteMessageResult(int iUserReference, boolean bSuccess);
	public abstract void IChatGetUnreadMessageCountResult(int iUserReference, boolean bSuccess, int iCount);
}
