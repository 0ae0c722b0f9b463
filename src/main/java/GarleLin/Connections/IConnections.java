/*
 * Lets the core start mail, socket, DNS and web work and query network state without platform code
 * of its own. Each start method takes an iSystemReference that tags the request and returns a
 * boolean. Each cancel method takes that same reference. The query methods at the end return their
 * answer directly instead of through a later result.
 */
package GarleLin.Connections;

import java.util.List;

/**
 * The platform's network services for the core: mail, TCP/SSL/UDP connections, DNS, web requests
 * and network state. Results of started requests go back through Connections.
 */
public interface IConnections
{
	public abstract boolean IConnectionsStartMail(int iSystemReference, String sToAddress, String sSubject, String sBody);
	public abstract void IConnectionsCancelMail(int iSystemReference);

	public abstract boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr);
	public abstract boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSslServiceName);
	/**
	 * bMediaConnection is a flag that only the UDP start has, marking whether the connection is
	 * meant for media.
	 */
	public abstract boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetIpAddress, int iPortNr, boolean bMediaConnection);
	/**
	 * The only cancel call that returns a boolean and takes a reason text.
	 */
	public abstract boolean IConnectionsCancelConnection(int iSystemReference, String sReason);
	/**
	 * Returns an int, unlike the boolean start calls. iDataSize says how many bytes of abData to
	 * send, so the buffer can be longer than the payload.
	 */
	public abstract int IConnectionsSendData(int iSystemReference, byte[] abData, int iDataSize);

	public abstract boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName);
	public abstract void IConnectionsCancelDnsQuery(int iSystemReference);

	public abstract boolean IConnectionsStartWebRequest(int iSystemReference, String sUrl);
	public abstract boolean IConnectionsStartWebRequestPost(int iSystemReference, String sUrl, byte[] pData);
	/**
	 * Takes a list of URLs plus a separate host URL, where the other web requests take one sUrl.
	 * bIpEcho is passed through as a plain flag.
	 */
	public abstract boolean IConnectionsStartWebRequestDomainFrontPost(int iSystemReference, boolean bIpEcho, List<String> sUrls, String sHostUrl, byte[] pData);
	public abstract void IConnectionsCancelWebRequest(int iSystemReference);

	public abstract String IConnectionsGetCurrentNetworkCountryIso();
	public abstract String IConnectionsGetCurrentNetworkCountryOperator();
	public abstract String IConnectionsGetCurrentSimCountryIso();
	public abstract String IConnectionsGetCurrentSimCountryOperator();
	public abstract boolean IConnectionsIsRoaming();
	public abstract String IConnectionsGetCurrentWifiSsid();
	public abstract String IConnectionsGetCurrentWifiBssid();
	public abstract boolean IConnectionsIsDataConnectionAvailable();
	/**
	 * Returns the connection type as a raw int rather than an enum.
	 */
	public abstract int IConnectionsGetCurrentInternetConnectionType();
	public abstract String IConnectionsGetCurrentNativeCellularNetworkType();
	public abstract String IConnectionsDnsSystemGetDnsServerIpAddresses();
	public abstract int IConnectionsGetSignalStrength();
	public abstract boolean IConnectionsIsAppInBackground();
}
