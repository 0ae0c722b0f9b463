/*
 * Combines the connection, DNS and asynchronous TCP, UDP and SSL interfaces into one control. It
 * adds its own Start and Stop, acquiring and releasing a Wi-Fi lock, connectivity checks, and a
 * switch that simulates UDP traffic disruption.
 */
package solredor.MobileVoip.controls;

import GarleLin.Connections.IConnections;

import shared.Connections.IAsyncSsl;
import shared.Connections.IAsyncTcp;
import shared.Connections.IAsyncUdp;
import shared.Connections.IDns;
import shared.MobileVoip.EConnectionType;

public interface ConnectivityControl extends
		IConnections, IDns,
		IAsyncTcp, IAsyncUdp, IAsyncSsl

{

	public void Stop();

	public void GetWifiLock();

	public void ReleaseWifiLock();

	public void CheckConnectivity();

	public EConnectionType GetInternetConnectionType();

    public void Start();

    String GetNativeCellularNetworkType();

    /**
	 * Simulates a disruption of the udp data traffic.
	 *
	 * @param aDisrupt
	 */
	void DisruptUdpData(boolean aDisrupt);
}
