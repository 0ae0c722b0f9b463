/*
 * Provides a lazily created singleton whose native methods receive the outcomes of message-box
 * operations: deleting, fetching, inserting and updating messages or conversations, and counting
 * unread messages. Each method is keyed by the request id it answers and an integer result code.
 * The nested Result enum maps the codes 0, 1 and 2 to Ok, NotFound and Error.
 */
package GarleLin.Chat;

import java.security.InvalidParameterException;

/**
 * Klasse fuer Zugriff auf die Nachrichtenbox
 */
public class Storage {

	public enum Result {
		
		Ok       (0), 
		NotFound (1),
		Error    (2);

		private final int id;

		Result(int value) {
			id = value;
		}

		public int getId() {
			return id;
		}

		/**
		 * Converts an integer code back into a Result. Any value other than 0, 1 or 2 throws
		 * InvalidParameterException, so the method never returns null.
		 */
		public static Result parse(int id) {

			Result result = null; // Default

			// Switch
			switch (id) {
			case 0:
				result = Result.Ok;
				break;
			case 1:
				result = Result.NotFound;
				break;
			case 2:
				result = Result.Error;
				break;
			default:
                throw new InvalidParameterException();
			}
			return result;
		}
	};
	
	private static Storage m_cInstance = null;

	// Singleton
	private Storage() {
	}

	/**
	 * liefert Instanz der Klasse
	 * 
	 * @return Instanz der Klasse
	 */
	public static Storage getInstance() {

		if (m_cInstance == null) {
			m_cInstance = new Storage();
		}
		return m_cInstance;
	}
	
    // native prototypes
	public native void DeleteConversationResult(int iRequestId, int iResult);
	public native void DeleteMessageResult(int iRequestId, int iResult);
	/**
	 * Payloads arrive as arrays of the Chat data classes alongside the request id and result code.
	 */
	public native void GetAllConversationsResult(int iRequestId, int iResult, Conversation[] aConversations);
	public native void GetMessageResult(int iRequestId, int iResult, MessageInfo oMessageInfo, MessageData oMessageData);
	public native void GetMessagesResult(int iRequestId, int iResult, MessageInfo[] aMessageInfos, MessageData[] aMessageData);
	public native void GetUnreadMessageCountResult(int iRequestId, int iResult, int iUnreadCount);
	public native void InsertMessageResult(int iRequestId, int iResult);
	public native void UpdateMessageResult(int iRequestId, int iResult);
	public native void UpdateMessageStatusResult(int iRequestId, int iResult);


}
