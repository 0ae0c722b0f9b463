package GarleLin.Overview;

/**
 * Stores key/value pairs per group for the overview screen. StateView reads them back.
 */
public class StateRegister
{
	public static final StateRegister instance = new StateRegister();

	private StateRegister()
	{
	}

	// native Prototypen
	public native void Set(String sGroup, String sKey, String sValue);
	public native void Set(String sGroup, String sKey, int iValue);
	public native void Set(String sGroup, String sKey, float fValue);
}
