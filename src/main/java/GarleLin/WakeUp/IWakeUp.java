package GarleLin.WakeUp;

/**
 * Supplies the push wake-up id.
 */
public interface IWakeUp
{
	/**
	 * Filled by IWakeUpGetWakeUpId.
	 */
	public static class WakeUpIdentifier
	{
		public WakeUpIdentifier()
		{
		}
	}

	/**
	 * Returns true when wakeUpIdentifier was filled.
	 */
	public abstract boolean IWakeUpGetWakeUpId(WakeUpIdentifier wakeUpIdentifier);
}
