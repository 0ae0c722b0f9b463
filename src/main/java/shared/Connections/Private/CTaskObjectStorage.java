/*
 * The same growable ring of CAsyncTask as the blocking queue, but read never waits. Callers use
 * size to check for entries instead.
 */
package shared.Connections.Private;

public class CTaskObjectStorage {
	
	private int _iIncrementSize = 50;
	private int _iWritePtr = 0;
	private int _iReadPtr = 0;
	private int _iQueueSize = 0;
	private int _iArraySize = 50;

	private CAsyncTask[] _arTasks = new CAsyncTask[_iArraySize];

	
	public CTaskObjectStorage() {
		
	}
	  
	public synchronized void add(CAsyncTask cTask) {
	    if (_iQueueSize == _iArraySize) {
	    	IncrementTaskQueue();
	    }
	    _arTasks[_iWritePtr++] = cTask;
	    if (_iWritePtr == _iArraySize) {
	    	_iWritePtr = 0;
	    }
	    _iQueueSize++;
	}

	/**
	 * Precondition: size() must be greater than zero. The method does not check this and always
	 * advances the read pointer.
	 */
	public synchronized CAsyncTask read() {
	    CAsyncTask cTask = _arTasks[_iReadPtr++];
	    if (_iReadPtr == _iArraySize) {
	    	_iReadPtr = 0;
	    }
	    _iQueueSize--;
	    return cTask;
	}
	
	public synchronized void clear() {
	    _iReadPtr = 0;
	    _iWritePtr = 0;
	    _iQueueSize = 0;
	}

	public synchronized int size() {
		return _iQueueSize;
	}

	private void IncrementTaskQueue() {
		CAsyncTask[] arTemp = new CAsyncTask[_iArraySize+_iIncrementSize];
		// Unroll the full ring so the oldest entry lands at index 0
		int iFirstPart = _iArraySize - _iReadPtr;
		System.arraycopy(_arTasks,_iReadPtr,arTemp,0,iFirstPart);
		// Example: with 50 entries and the read pointer at 10, slots 10..49 go to 0..39 and slots
		// 0..9 go to 40..49.
		System.arraycopy(_arTasks,0,arTemp,iFirstPart,_iReadPtr);
		_iReadPtr = 0;
		_iWritePtr = _iArraySize;
		_iArraySize += _iIncrementSize;
		_arTasks = arTemp;
	}
}
