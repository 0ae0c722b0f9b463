/*
 * Enumerates contact detail sources with integer codes; valueOf(int) finds a constant through a
 * SparseArray, and toString gives its display name.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum ContactDetailType
{
	Unknown(-1),
	Contact(0),
	History(1);
	
	private final int value;
	private static SparseArray<ContactDetailType> map = new SparseArray<ContactDetailType>();
	
	/**
	 * An enum's static initializer runs only after every constant has been constructed, so
	 * values() is complete here; the map field must stay declared above this block.
	 */
	static 
	{	
		for (ContactDetailType callTypeEnum : ContactDetailType.values()) 
		{
            map.put(callTypeEnum.value, callTypeEnum);
        }
    }

	private ContactDetailType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}
	
	public static ContactDetailType valueOf (int calltype)
	{
		return map.get(calltype);
	}
	
	public static String toString(ContactDetailType eValue)
	{
		String sRetVal = "Unknown";
		
		if (eValue != null)
		{
			switch (eValue)
			{
				case Contact:
					sRetVal = "Contact";
					break;
	
				case History:
					sRetVal = "History";
					break;
				default:
					break;
			}
		}
		
		return sRetVal;
	}
}
