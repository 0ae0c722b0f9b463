package shared.MobileVoip;

/**
 * An object that Recycler can pool. Recycle re-initialises it with the arguments given to
 * Recycler.Get, both for a new and for a reused instance.
 */
public interface Recycable
{
	public void Recycle(Object... args);
}
