/*
 * Callbacks an SSL connection's owner receives, each tagged with the client reference; closure and
 * error also carry a cancelled flag.
 */
package shared.Connections;

public interface IAsyncSsl {
	
	public void IAsyncSslConnectionData(int iClientReference, byte[] abBuffer, int iBufferSize);
	public void IAsyncSslConnectionConnected(int iClientReference, String sHostName, int iHostPort);
	public void IAsyncSslConnectionClosed(int iClientReference, boolean bCancelled);
	public void IAsyncSslConnectionError(int iClientReference, String sError, boolean bCancelled);
}
