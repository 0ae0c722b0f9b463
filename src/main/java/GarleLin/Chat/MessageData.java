package GarleLin.Chat;

import java.util.Locale;

/**
 * Content of a chat message; MessageInfo holds its header.
 */
public class MessageData {

	public String sText;

	public MessageData() {

		sText = "";
	}

	public String ToString() {

		return String.format(Locale.US, "MessageData [Text:%s]", sText == null ? "null" : sText);
	}
}
