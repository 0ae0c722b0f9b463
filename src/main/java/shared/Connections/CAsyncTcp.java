/*
 * Manages plain TCP connections the way the SSL manager does: one worker thread per caller
 * reference, held in a synchronized table so Close, Cancel and Write can find it. Connect hands
 * the worker the caller's IAsyncTcp callback and this object as its IAsyncTcpClosed target before
 * starting it. Close and Cancel forward and then drop the entry, and the closed callback drops it
 * as well; only Write accepts a missing entry.
 */
package shared.Connections;

import solredor.MobileVoip.logging.Debug;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CAsyncTcpThread;
import shared.Connections.Private.IAsyncTcpClosed;

public class CAsyncTcp implements IAsyncTcpClosed {

	private static CAsyncTcp m_cInstance = null;
	Map<Integer, CAsyncTcpThread> m_cAsyncTcpThreadMap = Collections
			.synchronizedMap(new HashMap<Integer, CAsyncTcpThread>());

	private CAsyncTcp() {
		// Hide the constructor
	}

	public static CAsyncTcp Instance() {
		if (m_cInstance == null) {
			m_cInstance = new CAsyncTcp();
		}
		return m_cInstance;
	}

	public void Connect(int iClientReference, String sIpAddress, int iPort, IAsyncTcp itfAsyncTcp) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this,
					"Connect - iClientReference=%d, sIpAddress=%s, iPort=%d",
					iClientReference, sIpAddress, iPort);
			CAsyncTcpThread cAsyncTcpThread = new CAsyncTcpThread(
					iClientReference, itfAsyncTcp, this, sIpAddress, iPort);
			// Keeps the priority inherited from the calling thread, unlike the SSL and UDP
			// workers, which are raised to maximum.
			Thread cThread = new Thread(cAsyncTcpThread);
			// Put in the table before start so a closure reported by the worker removes this entry
			// rather than arriving before it exists.
			m_cAsyncTcpThreadMap.put(iClientReference, cAsyncTcpThread);
			cThread.start();
		} finally {
			Debug.ExitFunction();
		}
	}

	public void Close(int iClientReference) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "Close - iClientReference=%d", iClientReference);
			CAsyncTcpThread cAsyncTcpThread = m_cAsyncTcpThreadMap
					.get(iClientReference);
			cAsyncTcpThread.Close();
			m_cAsyncTcpThreadMap.remove(iClientReference);
		} finally {
			Debug.ExitFunction();
		}
	}

	public void Cancel(int iClientReference) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
			CAsyncTcpThread cAsyncTcpThread = m_cAsyncTcpThreadMap
					.get(iClientReference);
			// The entry is removed after either Cancel or Close, so later Write calls for this
			// reference are dropped.
			cAsyncTcpThread.Cancel();
			m_cAsyncTcpThreadMap.remove(iClientReference);
		} finally {
			Debug.ExitFunction();
		}
	}

	public void Write(int iClientReference, byte[] abBuffer) {
		CAsyncTcpThread cAsyncTcpThread = m_cAsyncTcpThreadMap
				.get(iClientReference);
		// A connection closed by the other side has left the map, so its writes are dropped.
		if (cAsyncTcpThread != null) {
			cAsyncTcpThread.Write(abBuffer);
		}
	}

	/**
	 * Removing the key the worker was created with makes later Write calls for that reference do
	 * nothing.
	 */
	public void IAsyncTcpClosedConnectionClosed(int iSystemReference) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this,
					"IAsyncTcpClosedConnectionClosed - iSystemReference=%d",
					iSystemReference);
			m_cAsyncTcpThreadMap.remove(iSystemReference);
		} finally {
			Debug.ExitFunction();
		}
	}
}
