/*
 * Enumerates call detail kinds with integer codes; they are looked up through a SparseArray and
 * named for display by toString.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum CallDetailType
{
	Unknown(-1),
	ActiveCall(0),
	CallBack(1);
	
	private final int value;
	private static SparseArray<CallDetailType> map = new SparseArray<CallDetailType>();
	
	static 
	{	
		for (CallDetailType callTypeEnum : CallDetailType.values()) 
		{
            map.put(callTypeEnum.value, callTypeEnum);
        }
    }

	private CallDetailType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}
	
	/**
	 * Returns the constant for a code, for example 1 gives CallBack; a code without a constant,
	 * such as 2, returns null rather than Unknown.
	 */
	public static CallDetailType valueOf (int calltype)
	{
		return map.get(calltype);
	}
	
	public static String toString(CallDetailType eValue)
	{
		String sRetVal = "Unknown";
		
		if (eValue != null)
		{
			switch (eValue)
			{
				case ActiveCall:
					sRetVal = "ActiveCall";
					break;
	
				case CallBack:
					sRetVal = "CallBack";
					break;
				default:
					break;
			}
		}
		
		return sRetVal;
	}
}
