package solredor.MobileVoip.media._private;

//**********************************************************************************************************************
//      class CFrameQueue
//**********************************************************************************************************************
public class CFrameQueue
{
  // DATA SECTION ------------------------------------------------------------------------------------------------------
  private int _iMaxSize;               // The max number of frames it can store
  private int _iSamplesPerFrame;
  private short[] _queue;              // Frame queue
  private int _iReadPtr;               // Current read position
  private int _iWritePtr;              // Current write position
  /**
   * Kept apart from the positions because read and write positions are equal both when the ring is
   * empty and when it is full; only this count tells the two apart.
   */
  private int _iNrOfFramesInQueue;     // Number of frames present in the queue
  private int _iUnderRunCount;         // number of under-runs since the last GetUnderRunCount()

  // PUBLIC SECTION ----------------------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------------------------
  // CTOR       : initialize the queue
  // PARAMETERS : iSamplesPerFrame, iMaxFramesToStore
  // RETURN     : -
  //--------------------------------------------------------------------------------------------------------------------
  public CFrameQueue (int iSamplesPerFrame, int iMaxFramesToStore)
  {
    _iMaxSize = iMaxFramesToStore;
    _iSamplesPerFrame = iSamplesPerFrame;
    // One flat ring of whole frames: 160 samples per frame and 10 frames gives 1600 shorts.
    _queue = new short[iMaxFramesToStore*iSamplesPerFrame];
    _iReadPtr = 0;
    _iWritePtr = 0;
    _iNrOfFramesInQueue = 0;
    _iUnderRunCount = 0;
  }

  //--------------------------------------------------------------------------------------------------------------------
  // GetNrOfFramesInQueue : returns the number of frames stored in the queue
  // PARAMETERS           : -
  // RETURN               : Nr. of Frames in the queue
  //--------------------------------------------------------------------------------------------------------------------
  public int GetNrOfFramesInQueue()
  {
    synchronized (this)
    {
      return _iNrOfFramesInQueue;
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  // GetUnderRunCount : returns the number of under-runs and resets the counter
  // PARAMETERS       : -
  // RETURN           : under-run count
  //--------------------------------------------------------------------------------------------------------------------
  public int GetUnderRunCount()
  {
    synchronized (this)
    {
      // Reading and resetting under one lock means an under-run counted by a concurrent Read is
      // never lost between the two steps.
      int iResult = _iUnderRunCount;
      _iUnderRunCount = 0;
      return iResult;
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  // Write : append a full frame to the queue
  // PARAMETERS : FrameToStore, the frame to append
  // NOTE: To avoid potential under-run, only one read and one write thread should use this queue
  // RETURN : true if successful, otherwise false (queue is full, queue-overflow !)
  //--------------------------------------------------------------------------------------------------------------------
  public boolean Write(short[] FrameToStore)
  {
    synchronized (this)
    {
      // When the queue is full the new frame is dropped and false returned; stored frames are
      // never overwritten.
      if (_iNrOfFramesInQueue < _iMaxSize)
      {
        // Copies exactly one frame, so FrameToStore must hold at least _iSamplesPerFrame samples.
        // Positions always move in whole frames, so a frame never straddles the end of the ring.
        System.arraycopy(FrameToStore,0,_queue,_iWritePtr,_iSamplesPerFrame);
        _iWritePtr += _iSamplesPerFrame;
        // Exact equality is enough because the position reaches the end only in whole-frame steps.
        if (_iWritePtr == (_iMaxSize * _iSamplesPerFrame))
        {
          _iWritePtr = 0;
        }
        _iNrOfFramesInQueue++;

        return true;
      }
      else
      {
        return false; // Queue is full (overflow)
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  // Read : retrieve a full frame from the queue
  // PARAMETERS : FrameToRetrieve, receives the frame
  // NOTE: To avoid potential over-run, only one read and one write thread should use this queue !
  // RETURN : true if successful, otherwise false (queue is empty, queue-underflow !)
  //--------------------------------------------------------------------------------------------------------------------
  public boolean Read(short[] FrameToRetrieve)
  {
    synchronized (this)
    {
      // An empty read leaves FrameToRetrieve untouched.
      if (_iNrOfFramesInQueue == 0)
      {
        _iUnderRunCount++;      // No data, just count the under-runs !
        return false;           // queue is empty (underflow)
      }
      else
      {
        // FrameToRetrieve must have room for one full frame, as in Write.
        System.arraycopy(_queue,_iReadPtr,FrameToRetrieve,0,_iSamplesPerFrame);

        _iReadPtr += _iSamplesPerFrame;
        if (_iReadPtr == (_iMaxSize * _iSamplesPerFrame))
        {
          _iReadPtr = 0;  // Ring buffer
        }
        _iNrOfFramesInQueue--;

        return true;
      }
    }
  }

} // End class CFrameQueue
