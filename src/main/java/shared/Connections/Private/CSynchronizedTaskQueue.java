/*
 * A blocking first-in first-out ring buffer of CAsyncTask objects that grows in steps of 50. Every
 * public method synchronizes on the queue, and read waits while it is empty.
 */
package shared.Connections.Private;

public class CSynchronizedTaskQueue {
	
	private int _iIncrementSize = 50;
	private int _iWritePtr = 0;
	private int _iReadPtr = 0;
	private int _iQueueSize = 0;
	private int _iArraySize = 50;
	
	private CAsyncTask[] _arTasks = new CAsyncTask[_iArraySize];
	
	
	public CSynchronizedTaskQueue() {
		
	}

	public synchronized void add(CAsyncTask cTask) throws InterruptedException {
	    if (_iQueueSize == _iArraySize) {
	    	IncrementTaskQueue();
	    }
	    _arTasks[_iWritePtr++] = cTask;
	    if (_iWritePtr == _iArraySize) {
	    	_iWritePtr = 0;
	    }
	    // A reader can only be waiting while the queue is empty, so waking it is needed only on
	    // the first add.
	    if(_iQueueSize == 0) {
	      notifyAll();
	    }
	    _iQueueSize++;
	}
	  
	public synchronized CAsyncTask read() throws InterruptedException {
	    while (_iQueueSize == 0) {
	      wait();
	    }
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
	
	/**
	 * Called only when the ring is full, so the read and write pointers are equal. Example: 50
	 * tasks with the read pointer at 10 copy slots 10..49 and then 0..9 into 0..49, and writing
	 * resumes at 50.
	 */
	private void IncrementTaskQueue() { 
		CAsyncTask[] arTemp = new CAsyncTask[_iArraySize+_iIncrementSize];
		for (int iCount1=0; iCount1<_iArraySize; iCount1++) {
			arTemp[iCount1] = _arTasks[_iReadPtr++];
			if (_iReadPtr == _iArraySize) {
				_iReadPtr = 0;
			}
		}
		_iReadPtr = 0;
		_iWritePtr = _iArraySize;
		_iArraySize = _iArraySize+_iIncrementSize;
		_arTasks = arTemp;
	}
}
