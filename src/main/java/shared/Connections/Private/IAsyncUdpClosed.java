package shared.Connections.Private;

/**
 * Told by a UDP worker thread that its connection is closed, so the owner can drop it.
 */
public interface IAsyncUdpClosed {

	public void IAsyncUdpClosedConnectionClosed(int iSystemReference);

}
