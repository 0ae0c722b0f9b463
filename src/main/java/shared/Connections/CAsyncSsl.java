/*
 * Runs each SSL connection on its own worker thread and keeps a table from the caller's integer
 * reference to that worker, so later Close, Cancel and Write calls can reach it. Connect gives the
 * worker the caller's IAsyncSsl callback and this object as its IAsyncSslClosed target, registers
 * it, then starts it. Close and Cancel forward to the worker and drop the entry, and the closed
 * callback drops it under the same key.
 */
package shared.Connections;

import solredor.MobileVoip.logging.Debug;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CAsyncSslThread;
import shared.Connections.Private.IAsyncSslClosed;

public class CAsyncSsl implements IAsyncSslClosed {

	private static CAsyncSsl m_cInstance = null;
	/**
	 * Synchronized because entries are added and removed both by the public methods and by the
	 * closed callback, which may run on a worker's thread.
	 */
	Map<Integer, CAsyncSslThread> m_cAsyncSslThreadMap = Collections.synchronizedMap(new HashMap<Integer, CAsyncSslThread>());

	private CAsyncSsl() {
		// Hide the constructor
	}

	public static CAsyncSsl Instance() {
		if (m_cInstance == null) {
			m_cInstance = new CAsyncSsl();
		}
		return m_cInstance;
	}

	public void Connect(int iClientReference, String sIpAddress, int iPort,
			String sSslServiceName, IAsyncSsl itfAsyncSsl) {
		Debug.EnterFunction();
		try {
			Debug.Trace(
					this,
					"Connect - iClientReference=%d, sIpAddress=%s, iPort=%d, sSslServiceName=%s",
					iClientReference, sIpAddress, iPort, sSslServiceName);
			CAsyncSslThread cAsyncSslThread = new CAsyncSslThread(
					iClientReference, itfAsyncSsl, this, sIpAddress, iPort,
					sSslServiceName);
			Thread cThread = new Thread(cAsyncSslThread);
			cThread.setPriority(Thread.MAX_PRIORITY);
			// Registered before start so the entry already exists if the worker reports closure at
			// once; a second Connect with the same reference replaces the entry and leaves the
			// earlier worker running unreachable.
			m_cAsyncSslThreadMap.put(iClientReference, cAsyncSslThread);
			cThread.start();
		} finally {
			Debug.ExitFunction();
		}
	}

	public void Close(int iClientReference) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "Close - iClientReference=%d", iClientReference);
			CAsyncSslThread cAsyncSslThread = m_cAsyncSslThreadMap
					.get(iClientReference);
			cAsyncSslThread.Close();
			m_cAsyncSslThreadMap.remove(iClientReference);
		} finally {
			Debug.ExitFunction();
		}
	}

	public void Cancel(int iClientReference) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
			CAsyncSslThread cAsyncSslThread = m_cAsyncSslThreadMap
					.get(iClientReference);
			cAsyncSslThread.Cancel();
			m_cAsyncSslThreadMap.remove(iClientReference);
		} finally {
			Debug.ExitFunction();
		}
	}

	/**
	 * The reference must still be in the table, since the looked-up worker is called directly.
	 */
	public void Write(int iClientReference, byte[] abBuffer) {
		CAsyncSslThread cAsyncSslThread = m_cAsyncSslThreadMap
				.get(iClientReference);
		cAsyncSslThread.Write(abBuffer);
	}

	/**
	 * Called with the reference the worker was created under, so this undoes the put made by
	 * Connect.
	 */
	public void IAsyncSslClosedConnectionClosed(int iSystemReference) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this,
					"IAsyncSslClosedConnectionClosed - iSystemReference=%d",
					iSystemReference);
			m_cAsyncSslThreadMap.remove(iSystemReference);
		} finally {
			Debug.ExitFunction();
		}
	}
}
