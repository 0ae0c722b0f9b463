package shared.Connections.Private;

/**
 * One job for a connection worker thread, passed through CSynchronizedTaskQueue. Write jobs carry
 * a private copy of the data; the objects are reused through CTaskObjectStorage, so the buffer
 * only grows.
 */
public class CAsyncTask {

	public enum ETask {
		eOpen,
		eWrite,
		eCancel,
		eClose,
		eReportError
	}

	public ETask eTask;
	public byte[] abBuffer;
	public int iBufLen;
	public Exception exception;

	public CAsyncTask() {
		eTask = null;
		abBuffer = null;
		iBufLen = 0;
		exception = null;
	}

	/**
	 * Copies the whole array into abBuffer and sets iBufLen to its length. The existing buffer is
	 * kept when it is large enough.
	 */
	public void CopyBuffer(byte[] abSource) {
		int iLength = (abSource != null) ? abSource.length : 0;
		if (abBuffer == null || abBuffer.length < iLength) {
			abBuffer = new byte[iLength];
		}
		if (iLength > 0) {
			System.arraycopy(abSource, 0, abBuffer, 0, iLength);
		}
		iBufLen = iLength;
	}
}
