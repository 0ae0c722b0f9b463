/*
 * Wraps one connected UDP socket and turns its life cycle into listener callbacks, delivered on
 * whatever thread runs this object. The constructor connects the socket, starts a listen thread
 * that passes received datagrams back through IAsyncUdpThreadData, and queues an open or error
 * task. run then drains that task queue in Talk until a close or error task stops it. Write sends
 * on the caller's thread, while Close and Cancel close the socket and queue a close task. Each
 * listener callback is made while holding the global CLock, which is released in a finally block.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import solredor.MobileVoip.logging.Debug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import shared.Connections.IAsyncUdp;

public class CSyncUdpThread implements Runnable, IAsyncUdpThread {

	/**
	 * Controls the loop in Talk. run sets it true on start, and a close task, an error task or
	 * Cancel clears it.
	 */
	private Boolean								m_bKeepRunning;
	private int									m_iClientReference;
	/**
	 * Cancel sets this to null. Every callback checks it for null first, so no later listener
	 * calls are made.
	 */
	private IAsyncUdp							m_itfAsyncUdp;
	private IAsyncUdpClosed						m_itfAsyncUdpClosed;

	private CSynchronizedTaskQueue				m_cTaskQueue;
	private Boolean								m_bMediaConnection;

	private InetAddress							m_cIpAddress;
	private int									m_iPort;
	/**
	 * Close and Cancel return early while this is false, so each connection is shut only once. The
	 * catch in run uses it to choose between reporting a close and reporting an error.
	 */
	private Boolean								m_bConnected;

	private DatagramSocket						m_cDatagramSocket;
	private CAsyncUdpListenThread				m_cListenThread;
	private Thread								m_cListenThreadHandle;


	public CSyncUdpThread(int iClientReference, IAsyncUdp itfAsyncUdp, IAsyncUdpClosed itfAsyncUdpClosed, String sIpAddress, int iPort, boolean bMediaConnection) {
		m_iClientReference = iClientReference;
		m_itfAsyncUdp = itfAsyncUdp;
		m_itfAsyncUdpClosed = itfAsyncUdpClosed;
		m_cTaskQueue = new CSynchronizedTaskQueue();
		m_bMediaConnection = bMediaConnection;

		try {
			// A resolution failure is only printed, and construction goes on with m_cIpAddress
			// left null.
			m_cIpAddress = InetAddress.getByName(sIpAddress);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		m_iPort = iPort;
		m_bConnected = false;

		try{
			m_cDatagramSocket = new DatagramSocket();
			m_cDatagramSocket.setTrafficClass(24);
			// Connecting fixes the peer, so Write can send packets without an address. A connected
			// DatagramSocket also accepts datagrams only from that peer.
			m_cDatagramSocket.connect(m_cIpAddress, m_iPort);

			m_bConnected = true;
			// The open task is queued ahead of any close task, and the queue is first-in
			// first-out, so listeners see connected before closed.
			CAsyncTask cTask = new CAsyncTask();
			cTask.eTask = CAsyncTask.ETask.eOpen;
			try {
				m_cTaskQueue.add(cTask);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			m_cListenThread = new CAsyncUdpListenThread(this, m_cDatagramSocket);
			m_cListenThreadHandle = new Thread(m_cListenThread);
			m_cListenThreadHandle.setPriority(Thread.MAX_PRIORITY);
			m_cListenThreadHandle.start();
		}
		catch (IOException ex) {
			CAsyncTask cTask = new CAsyncTask();
			cTask.eTask = CAsyncTask.ETask.eReportError;
			cTask.exception = ex;
			try {
				m_cTaskQueue.add(cTask);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public int GetClientReference() {
		return m_iClientReference;
	}

	/**
	 * The packet goes to the address and port that were connected in the constructor. An
	 * IOException from send is swallowed, and nothing is reported.
	 */
	public void Write(byte[] abBuffer) {
		DatagramPacket cDatagramPacket = new DatagramPacket(abBuffer, 0, abBuffer.length);
		try {
			m_cDatagramSocket.send(cDatagramPacket);
		}
		catch (IOException ex) {

		}
	}

	/**
	 * Unlike Close, this drops both listeners before it queues the close task. The eClose handling
	 * in Talk then finds them null and only stops the loop.
	 */
	public void Cancel() {
		if (!m_bConnected) {
			return;
		}
		m_itfAsyncUdp       = null;
		m_itfAsyncUdpClosed = null;
		m_bKeepRunning		= false;
		m_cListenThread.Cancel();
		m_cDatagramSocket.close();
		m_bConnected = false;

		CAsyncTask cTask = new CAsyncTask();
		cTask.eTask = CAsyncTask.ETask.eClose;
		try {
			m_cTaskQueue.add(cTask);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the listeners, so the queued close task delivers IAsyncUdpConnectionClosed and the
	 * closed notification on the run thread.
	 */
	public void Close() {
		if (!m_bConnected) {
			return;
		}

		m_cListenThread.Cancel();
		m_cDatagramSocket.close();
		m_bConnected = false;

		CAsyncTask cTask = new CAsyncTask();

		cTask.eTask = CAsyncTask.ETask.eClose;
		try {
			m_cTaskQueue.add(cTask);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		m_bKeepRunning = true;
		try {
            Talk();
        } catch (IOException e) {

			CLock.getInstance().myLock();
			Debug.EnterFunction();

            // A failure is reported as a close if the connection was up and as an error otherwise.
            // The closed notification follows in both cases.
            try {
				m_bKeepRunning = false;
				if (m_bConnected) {
					if (m_itfAsyncUdp != null) {
						m_itfAsyncUdp.IAsyncUdpConnectionClosed(m_iClientReference, m_cIpAddress, m_iPort, e.getMessage(), m_bMediaConnection);
					}
					m_bConnected = false;
				}
				else {
					if (m_itfAsyncUdp != null) {
						m_itfAsyncUdp.IAsyncUdpConnectionError(m_iClientReference, m_cIpAddress, m_iPort, e.getMessage(), m_bMediaConnection);
					}
				}
				if (m_itfAsyncUdpClosed != null) {
					m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed(m_iClientReference);
				}
			} finally {
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
        }
	}

	private void Talk() throws IOException{

		while (m_bKeepRunning) {
			CAsyncTask cTask;
			try {
				// Blocks until a task is queued. An interrupt ends the loop without any callback.
				cTask = m_cTaskQueue.read();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}

			switch (cTask.eTask) {

				case eOpen:
					CLock.getInstance().myLock();
					Debug.EnterFunction();
					try {
						if (m_itfAsyncUdp != null) {
							m_itfAsyncUdp.IAsyncUdpConnectionConnected(m_iClientReference, m_cIpAddress, m_iPort, m_bMediaConnection);
						}
						m_bConnected = true;
					} finally {
						Debug.ExitFunction();
						CLock.getInstance().myUnlock();
					}
					break;

				case eClose:
					CLock.getInstance().myLock();
					Debug.EnterFunction();
					try {
						if (m_itfAsyncUdp != null) {
							m_itfAsyncUdp.IAsyncUdpConnectionClosed(m_iClientReference, m_cIpAddress, m_iPort, "", m_bMediaConnection);
						}
						if (m_itfAsyncUdpClosed != null) {
							m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed(m_iClientReference);
						}
					} finally {
						Debug.ExitFunction();
						CLock.getInstance().myUnlock();
					}
					// Cleared after the callbacks, so the loop ends with this task and any tasks
					// still queued are never read.
					m_bKeepRunning = false;

					break;
				case eReportError:
					CLock.getInstance().myLock();
					Debug.EnterFunction();
					try {
						if (m_itfAsyncUdp != null) {
							m_itfAsyncUdp.IAsyncUdpConnectionError(m_iClientReference, m_cIpAddress, m_iPort, cTask.exception.getMessage(), m_bMediaConnection);
						}
						if (m_itfAsyncUdpClosed != null) {
							m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed(m_iClientReference);
						}
					} finally {
						Debug.ExitFunction();
						CLock.getInstance().myUnlock();
					}
					m_bKeepRunning = false;
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void IAsyncUdpThreadData(byte[] abBuffer, int iDataLength) {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {

			if (m_itfAsyncUdp != null) {
				m_itfAsyncUdp.IAsyncUdpConnectionData(m_iClientReference, abBuffer, iDataLength, m_cIpAddress, m_iPort, m_bMediaConnection);
			}
		} finally {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void IAsyncUdpThreadClosed() {
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try {
			if (m_itfAsyncUdp != null) {
				m_itfAsyncUdp.IAsyncUdpConnectionClosed(m_iClientReference, m_cIpAddress, m_iPort, "", m_bMediaConnection);
			}
			Cancel();
		} finally {
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
}
