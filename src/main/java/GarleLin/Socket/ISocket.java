/*
 * Reports a socket's connect, data, error and disconnect events by iSystemReference; iDataSize
 * counts the bytes of abData to use.
 */
package GarleLin.Socket;

/**
 * Callback interface for a connection opened with Socket.Start.
 */
public interface ISocket
{
	public abstract void ISocketConnected(int iSystemReference);
	public abstract void ISocketDisconnected(int iSystemReference, int iOsErrorCode);
	public abstract void ISocketError(int iSystemReference, int iError, int iOsErrorCode);
	public abstract void ISocketData(int iSystemReference, byte[] abData, int iDataSize);
}
