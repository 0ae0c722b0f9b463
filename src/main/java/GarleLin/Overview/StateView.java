package GarleLin.Overview;

import java.util.Date;

/**
 * Reads the groups stored through StateRegister and the list of recent state changes. Both
 * getters return arrays, never null.
 */
public class StateView
{
	public static class KeyValue
	{
		public String key;
		public String value;
	}

	public static class Group
	{
		public String name;
		public KeyValue[] keyValues;
	}

	public static class StateChange
	{
		public Date pointOfTime;
		public String groupName;
		public String key;
		public String value;
	}

	public static final StateView instance = new StateView();

	private StateView()
	{
	}

	// native Prototypen
	public native Group[] GetGroups();
	/**
	 * Returns at most iAmount of the latest changes.
	 */
	public native StateChange[] GetStateChanges(int iAmount);
}
