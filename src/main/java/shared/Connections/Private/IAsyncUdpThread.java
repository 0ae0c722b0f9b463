package shared.Connections.Private;

/**
 * Callbacks from a UDP listen thread to its worker: received data, and closure.
 */
public interface IAsyncUdpThread {

	public void IAsyncUdpThreadData(byte[] abBuffer, int iDataLength);
	public void IAsyncUdpThreadClosed();

}
