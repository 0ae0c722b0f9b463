package shared.Connections.Private;

/**
 * Callbacks from a TCP listen thread to its worker: received data, and closure.
 */
public interface IAsyncTcpThread {

	public void IAsyncTcpThreadData(byte[] abBuffer, int iDataLength);
	public void IAsyncTcpThreadClosed();

}
