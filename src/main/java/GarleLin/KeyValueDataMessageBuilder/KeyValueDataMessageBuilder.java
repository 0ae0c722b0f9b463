package GarleLin.KeyValueDataMessageBuilder;

/**
 * Builds a statistics message of key/value pairs under one category and hands it to the core.
 * Create, Add the pairs, Send, then Release.
 */
public class KeyValueDataMessageBuilder
{
	private KeyValueDataMessageBuilder()
	{
	}

	public static KeyValueDataMessageBuilder Create(String sCategory)
	{
		KeyValueDataMessageBuilder cBuilder = new KeyValueDataMessageBuilder();
		cBuilder.Init(sCategory);
		return cBuilder;
	}

	// native Prototypen
	private native void Init(String sCategory);
	public native void Add(String sKey, String sValue);
	public native void Add(String sKey, int iValue);
	/**
	 * Returns true when the message was handed over.
	 */
	public native boolean Send();
	public native void Release();
}
