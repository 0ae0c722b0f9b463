/*
 * Wraps a native lock in a lazily created singleton: myLock takes the native lock before
 * incrementing lock_counter, and myUnlock decrements the counter before releasing the lock.
 */
package GarleLin;

public class CLock {

	private static CLock m_cInstance = null;
	private int lock_counter = 0; 

	private CLock()	{
	}

	public static CLock getInstance() {

		if (m_cInstance == null) {			
			m_cInstance = new CLock();			
		}

		return m_cInstance;
	}

	public void myLock()	{
		Lock();

		lock_counter++;
	}

	public void myUnlock()	{

		lock_counter--;

		Unlock();
	}	

	// native prototypes
	private native void Lock();
	private native void Unlock();
	 
}
