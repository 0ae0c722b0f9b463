package shared.Connections.Private;

/**
 * Told by a TCP worker thread that its connection is closed, so the owner can drop it.
 */
public interface IAsyncTcpClosed {

	public void IAsyncTcpClosedConnectionClosed(int iSystemReference);

}
