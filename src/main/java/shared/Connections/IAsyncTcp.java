/*
 * Callbacks for a TCP connection's owner, keyed by client reference; unlike the SSL set, closure
 * and error carry no cancelled flag.
 */
package shared.Connections;

public interface IAsyncTcp {
		public void IAsyncTcpConnectionData(int iClientReference, byte[] abBuffer, int iBufferSize);
		public void IAsyncTcpConnectionConnected(int iClientReference, String sHostName, int iHostPort);
		public void IAsyncTcpConnectionClosed(int iClientReference);
		public void IAsyncTcpConnectionError(int iClientReference, String sHostName);
}
