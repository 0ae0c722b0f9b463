/*
 * Lists body fragment types with integer codes and converts between codes, constants and display
 * names.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum BodyFragmentType
{
	Unknown(-1),
	ActiveCall(1),
	Contacts(2),
	Dialer(3),
	History(4),
	Message(5),
	MobileTopUp(6),
	DebugSettings(7),
	EventList(8),
	Overview(9);

	private final int value;
	/**
	 * Filled once by the static block, with every constant keyed by its code; valueOf(int) reads
	 * it and returns null for a code that has no constant, such as 0.
	 */
	private static SparseArray<BodyFragmentType> map = new SparseArray<BodyFragmentType>();

	static
	{
		for (BodyFragmentType bodyType : BodyFragmentType.values())
		{
			map.put(bodyType.value, bodyType);
		}
	}

	private BodyFragmentType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}

	public static BodyFragmentType valueOf(int bodyType)
	{
		return map.get(bodyType);
	}

	/**
	 * Only ActiveCall, Contacts, Dialer and History get their own name; every other constant, and
	 * null, yields "Unknown".
	 */
	public static String toString(BodyFragmentType eValue)
	{
		String sRetVal = "Unknown";

		if (eValue != null)
		{
			switch (eValue)
			{
			case ActiveCall:
				sRetVal = "ActiveCall";
				break;
				
			case Contacts:
				sRetVal = "Contacts";
				break;
				
			case Dialer:
				sRetVal = "Dialer";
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
