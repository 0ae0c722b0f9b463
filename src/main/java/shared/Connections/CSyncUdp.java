/*
 * Keeps one maximum-priority worker thread per caller reference in a synchronized table, like the
 * asynchronous UDP manager, but with CSyncUdpThread workers and without function enter and exit
 * tracing. It registers as the IAsyncUdpClosed target so a closure reported by a worker removes
 * its entry. Close, Cancel and Write call the looked-up worker directly, so callers must pass a
 * reference still in the table, and Cancel takes no reason.
 */
package shared.Connections;

import solredor.MobileVoip.logging.Debug;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CSyncUdpThread;
import shared.Connections.Private.IAsyncUdpClosed;

public class CSyncUdp implements IAsyncUdpClosed {

	private static CSyncUdp m_cInstance = null;
	Map<Integer, CSyncUdpThread> m_cSyncUdpThreadMap = Collections
			.synchronizedMap(new HashMap<Integer, CSyncUdpThread>());

	private CSyncUdp() {
		// Hide the constructor
	}

	public static CSyncUdp Instance() {
		if (m_cInstance == null) {
			m_cInstance = new CSyncUdp();
		}
		return m_cInstance;
	}

	public void Connect(int iClientReference, String sIpAddress, int iPort,
			IAsyncUdp itfAsyncUdp, boolean bMediaConnection) {
		Debug.Trace(this,
				"Connect - iClientReference=%d, sIpAddress=%s, iPort=%d",
				iClientReference, sIpAddress, iPort);
		CSyncUdpThread cSyncUdpThread = new CSyncUdpThread(iClientReference,
				itfAsyncUdp, this, sIpAddress, iPort, bMediaConnection);
		Thread cThread = new Thread(cSyncUdpThread);
		cThread.setPriority(Thread.MAX_PRIORITY);
		// Inserted before start so an immediate closure callback finds this entry.
		m_cSyncUdpThreadMap.put(iClientReference, cSyncUdpThread);
		cThread.start();
	}

	public void Close(int iClientReference) {
		Debug.Trace(this, "Close - iClientReference=%d", iClientReference);
		CSyncUdpThread cSyncUdpThread = m_cSyncUdpThreadMap
				.get(iClientReference);
		cSyncUdpThread.Close();
		m_cSyncUdpThreadMap.remove(iClientReference);
	}

	public void Cancel(int iClientReference) {
		Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
		CSyncUdpThread cSyncUdpThread = m_cSyncUdpThreadMap
				.get(iClientReference);
		cSyncUdpThread.Cancel();
		m_cSyncUdpThreadMap.remove(iClientReference);
	}

	public void Write(int iClientReference, byte[] abBuffer) {
		CSyncUdpThread cSyncUdpThread = m_cSyncUdpThreadMap
				.get(iClientReference);
		cSyncUdpThread.Write(abBuffer);
	}

	public void IAsyncUdpClosedConnectionClosed(int iSystemReference) {
		Debug.Trace(this,
				"IAsyncUdpClosedConnectionClosed - iSystemReference=%d",
				iSystemReference);
		// Removes the entry under the reference the worker was created with.
		m_cSyncUdpThreadMap.remove(iSystemReference);
	}
}
