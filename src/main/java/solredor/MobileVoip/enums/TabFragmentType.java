/*
 * Lists tab fragment types with integer codes, maps codes back to constants, and supplies display
 * labels for the tabs.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum TabFragmentType
{
	Unknown(-1),
	Call(-2),
	History(1),
	Contacts(2),
	Dialer(3),
	Message(4),
	Settings(5),
	MobileTopUp(6);

	private static SparseArray<TabFragmentType> map = new SparseArray<TabFragmentType>();

	static
	{
		for (TabFragmentType tabType : TabFragmentType.values())
		{
			map.put(tabType.value, tabType);
		}
	}

	private final int value;

	private TabFragmentType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}

	
	/**
	 * A code with no constant, such as 0, returns null; Unknown is returned only for -1.
	 */
	public static TabFragmentType valueOf(int tabType)
	{
		return map.get(tabType);
	}

	/**
	 * Labels differ from the constant names in places: Call shows "Dialer", Dialer shows "Dialpad"
	 * and MobileTopUp shows "Top Up"; Unknown and null give "Unknown".
	 */
	public static String toString(TabFragmentType eValue)
	{
		String sRetVal = "Unknown";

		if (eValue != null)
		{
			switch (eValue)
			{
			case Call:
				sRetVal = "Dialer";
				break;
			case Message:
				sRetVal = "Message";
				break;
			case MobileTopUp:
				sRetVal = "Top Up";
				break;
			case Dialer:
				sRetVal = "Dialpad";
				break;
			case Contacts:
				sRetVal = "Contacts";
				break;
			case History:
				sRetVal = "History";
				break;
			case Settings:
				sRetVal = "Settings";
				break;
			default:
				break;
			}
		}

		return sRetVal;
	}
}
