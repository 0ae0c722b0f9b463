package shared.Connections.Private;

/**
 * Told by an SSL worker thread that its connection is closed, so the owner can drop it.
 */
public interface IAsyncSslClosed {

	public void IAsyncSslClosedConnectionClosed(int iSystemReference);

}
