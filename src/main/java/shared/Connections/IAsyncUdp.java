/*
 * Callbacks for a UDP connection's owner; each carries the client reference, remote address and
 * port, and the bMediaConnection flag, so one listener can serve media and other sockets.
 */
package shared.Connections;

import java.net.InetAddress;

public interface IAsyncUdp {
	public void IAsyncUdpConnectionData(int iClientReference, byte[] abBuffer,
			int iBufferSize, InetAddress oHostAddress, int iHostPort,
			boolean bMediaConnection);

	public void IAsyncUdpConnectionConnected(int iClientReference,
			InetAddress oHostAddress, int iHostPort, boolean bMediaConnection);

	public void IAsyncUdpConnectionClosed(int iClientReference,
			InetAddress oHostAddress, int iHostPort, String sReason,
			boolean bMediaConnection);

	public void IAsyncUdpConnectionError(int iClientReference,
			InetAddress oHostAddress, int iHostPort, String sError,
			boolean bMediaConnection);
	
	/**
	 * Reports a send by its byte count only, without the data.
	 */
	public void IAsyncUdpConnectionSendData(int iClientReference,
			int iBufferSize, InetAddress oHostAddress, int iHostPort,
			boolean bMediaConnection);
	
	/**
	 * Cancellation has its own callback, separate from closure and error.
	 */
	public void IAsyncUdpConnectionCancelled(int iClientReference,
			InetAddress oHostAddress, int iHostPort,
			boolean bMediaConnection, String sReason);
}
