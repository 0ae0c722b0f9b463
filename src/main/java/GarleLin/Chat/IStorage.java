/*
 * Hands chat persistence to the implementation. Each call is a request scoped to one sUserName and
 * tagged with iSystemReference. All methods are void, so no answer comes back as a return value.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Storage interface for chat messages. Each request carries the reference that its answer through
 * Storage must use.
 */
public interface IStorage
{
	public abstract void IStorageGetAllConversations(int iSystemReference, String sUserName);
	public abstract void IStorageDeleteConversation(int iSystemReference, String sUserName, String sOtherParty);
	public abstract void IStorageGetMessage(int iSystemReference, String sUserName, long i64MessageReference);
	public abstract void IStorageGetMessages(int iSystemReference, String sUserName, String sOtherParty);
	public abstract void IStorageInsertMessage(int iSystemReference, String sUserName, MessageInfo mesInfo, MessageData mesData);
	public abstract void IStorageUpdateMessageStatus(int iSystemReference, String sUserName, long[] arrI64MessageReference, int eStatus, UtcDate cDate, int iError, String sErrorDescription);
	public abstract void IStorageDeleteMessage(int iSystemReference, String sUserName, long i64MessageReference);
	public abstract void IStorageGetUnreadMessageCount(int iSystemReference, String sUserName);
	/**
	 * Takes only the reference, so it applies to whichever pending request was started with that
	 * value, whatever its kind.
	 */
	public abstract void IStorageCancel(int iSystemReference);
}
