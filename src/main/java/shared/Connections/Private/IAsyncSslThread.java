/*
 * Callbacks that pass on received bytes, an error text, or a closure with a normal-closure flag.
 */
package shared.Connections.Private;

public interface IAsyncSslThread {

	public void IAsyncSslThreadData(byte[] abBuffer, int iDataLength);
	public void IAsyncSslThreadError(String sError);
	public void IAsyncSslThreadClosed(boolean bNormalClosure);

}
