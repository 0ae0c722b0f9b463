/*
 * Manages UDP connections, each on a maximum-priority worker thread stored in a synchronized table
 * under the caller's reference. Connect also passes bMediaConnection to the worker; the same flag
 * is a parameter of every IAsyncUdp callback. Close, Cancel and Write look the worker up and do
 * nothing when the reference is absent, so calling them after the entry has been removed, by an
 * earlier Close or Cancel or by the closed callback, has no effect.
 */
package shared.Connections;

import solredor.MobileVoip.logging.Debug;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CAsyncUdpThread;
import shared.Connections.Private.IAsyncUdpClosed;

public class CAsyncUdp implements IAsyncUdpClosed {

	private static CAsyncUdp m_cInstance = null;
	Map<Integer, CAsyncUdpThread> m_cAsyncUdpThreadMap = Collections
			.synchronizedMap(new HashMap<Integer, CAsyncUdpThread>());

	private CAsyncUdp() {
		// Hide the constructor
	}

	public static CAsyncUdp Instance() {
		if (m_cInstance == null) {
			m_cInstance = new CAsyncUdp();
		}
		return m_cInstance;
	}

	public void Connect(int iClientReference, String sIpAddress, int iPort,
			IAsyncUdp itfAsyncUdp, boolean bMediaConnection) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this,
					"Connect - iClientReference=%d, sIpAddress=%s, iPort=%d",
					iClientReference, sIpAddress, iPort);
			CAsyncUdpThread cAsyncUdpThread = new CAsyncUdpThread(
					iClientReference, itfAsyncUdp, this, sIpAddress, iPort,
					bMediaConnection);
			Thread cThread = new Thread(cAsyncUdpThread);
			cThread.setPriority(Thread.MAX_PRIORITY);
			// Added before start so that a closure the worker reports immediately still finds the
			// entry to remove.
			m_cAsyncUdpThreadMap.put(iClientReference, cAsyncUdpThread);
			cThread.start();
		} finally {
			Debug.ExitFunction();
		}
	}

	public void Close(int iClientReference) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "Close - iClientReference=%d", iClientReference);
			CAsyncUdpThread cAsyncUdpThread = m_cAsyncUdpThreadMap
					.get(iClientReference);
			// For example, Close(7) after the worker already reported closure for 7 finds no entry
			// and returns without calling the worker.
			if (cAsyncUdpThread != null) {
				cAsyncUdpThread.Close();
				m_cAsyncUdpThreadMap.remove(iClientReference);
			}
		} finally {
			Debug.ExitFunction();
		}
	}

	/**
	 * sReason goes only to the worker's Cancel; the trace records just the reference.
	 */
	public void Cancel(int iClientReference, String sReason) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
			CAsyncUdpThread cAsyncUdpThread = m_cAsyncUdpThreadMap
					.get(iClientReference);
			if (cAsyncUdpThread != null) {
				cAsyncUdpThread.Cancel(sReason);
				m_cAsyncUdpThreadMap.remove(iClientReference);
			}
		} finally {
			Debug.ExitFunction();
		}
	}

	public void Write(int iClientReference, byte[] oBuffer) {
		CAsyncUdpThread cAsyncUdpThread = m_cAsyncUdpThreadMap
				.get(iClientReference);
		if (cAsyncUdpThread != null) {
			cAsyncUdpThread.Write(oBuffer);
		}
	}

	public void IAsyncUdpClosedConnectionClosed(int iSystemReference) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this,
					"IAsyncUdpClosedConnectionClosed - iSystemReference=%d",
					iSystemReference);
			// Same key as in Connect, so a later Close, Cancel or Write for it becomes a no-op.
			m_cAsyncUdpThreadMap.remove(iSystemReference);

		} finally {
			Debug.ExitFunction();
		}
	}
}
