/*
 * Runs one UDP connection on a worker thread: other threads queue tasks, and Talk() carries them
 * out one at a time, in queue order, against a single connected DatagramSocket. The constructor
 * queues eOpen first. Write, Cancel and Close add eWrite, eCancel and eClose. eOpen connects the
 * socket, starts a max-priority listen thread and reports success. Data and closure from the
 * listener come back through IAsyncUdpThreadData and IAsyncUdpThreadClosed. Every IAsyncUdp
 * callback runs while the global CLock is held. When an open or send fails, reConnectSocket tears
 * the socket down, pauses and queues a fresh eOpen.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import shared.Connections.IAsyncUdp;

public class CAsyncUdpThread implements Runnable, IAsyncUdpThread {

	/**
	 * Passed unchanged into every callback and returned by GetClientReference, so the owner can
	 * tell this connection from others.
	 */
	private int m_iClientReference;
	private IAsyncUdp m_itfAsyncUdp;
	private IAsyncUdpClosed m_itfAsyncUdpClosed;
  	/**
  	 * Shared between the calling threads that add tasks and the worker loop in Talk(), which reads
  	 * them one by one.
  	 */
  	private CSynchronizedTaskQueue m_cTaskQueue;
  	/**
  	 * Pool of task objects. A task goes back into it only after its packet was sent, and Write
  	 * takes from it before allocating a new one.
  	 */
  	private CTaskObjectStorage m_cTaskObjectStorage;
  	private Boolean m_bKeepRunning;
  	private InetAddress m_cIpAddress;
  	private int m_iPort;
  	private Boolean m_bConnected;
  	private String m_sReason;
    private DatagramSocket m_cDatagramSocket;
    private Thread m_cListenThreadHandle;
    private CAsyncUdpListenThread m_cListenThread;
    /**
     * Set by reConnectSocket, and cleared either by the next successful eOpen or by the first
     * IAsyncUdpThreadClosed call that follows.
     */
    private Boolean m_bSocketRestarting;
    private Boolean m_bMediaConnection;
    /**
     * Limits IAsyncUdpConnectionSendData to the first successful send during an active call. It is
     * reset on start, reconnect, cancel and close.
     */
    private Boolean m_bFirstPackage;
    
    /**
     * Local address and port the socket was bound to after connect. In this class they appear only
     * in log messages.
     */
    InetAddress m_cSourceBindAddress;
    int	m_iSourceBindPort;
      
	//-------------------------------------------------------------------------------------------------

	public CAsyncUdpThread (int iClientReference, IAsyncUdp itfAsyncUdp, IAsyncUdpClosed itfAsyncUdpClosed, String sIpAddress, int iPort, boolean bMediaConnection) {
		
		m_iClientReference = iClientReference;
		m_itfAsyncUdp = itfAsyncUdp;
		m_itfAsyncUdpClosed = itfAsyncUdpClosed;
				
		m_cTaskQueue = new CSynchronizedTaskQueue();
		m_cTaskObjectStorage = new CTaskObjectStorage();

		m_bSocketRestarting = false;
		m_bMediaConnection = bMediaConnection;
		
		m_sReason = "";

    	try {
			m_cIpAddress = InetAddress.getByName(sIpAddress);
    	}
    	catch (UnknownHostException e) {
    		e.printStackTrace();
    	}

    	m_iPort = iPort;
    	m_bConnected = false;

    	// Send the open task to the asynchronous thread
       	CAsyncTask cTask = new CAsyncTask();
    	cTask.eTask = CAsyncTask.ETask.eOpen;
    		
    	try {
    	   	m_cTaskQueue.add (cTask);
    	}
    	catch (InterruptedException e) {
    		e.printStackTrace();
   		}
	}
	

	//-------------------------------------------------------------------------------------------------

	public int GetClientReference () {
		return m_iClientReference;
	}
	

	//-------------------------------------------------------------------------------------------------

	public void run () {
		
		// The loop flag is set when the thread starts, not in the constructor. A Cancel before
		// run() begins still takes effect, as the loop stops when its eCancel task is handled.
		m_bKeepRunning = true;
		m_bFirstPackage= false;
		
		
		try {
			// Talk() returns normally after eCancel or an interrupted queue read, and sends no
			// callback then. Only an IOException escaping it reaches the handler below.
			Talk();
		}
		catch (IOException e) {
			
			// Connection error

			m_bKeepRunning = false;
			m_bFirstPackage = false;
			Log.e("UDP", "[CAsyncUdpThread::run()] ref: " + m_iClientReference + ", IOException occured: " + e);
			CrashlyticsWrapper.log("[" + this.getClass().getName() + "::run()] ref: " + m_iClientReference + ", IOException occured: " + e);
			CLock.getInstance().myLock();
			
			// Whether eOpen had completed decides which callback the client gets: connection
			// closed if it was up, connection error if it never connected.
			if (m_bConnected) {
   				if (m_itfAsyncUdp != null) {
   					m_itfAsyncUdp.IAsyncUdpConnectionClosed (m_iClientReference, m_cIpAddress, m_iPort, e.getMessage(), m_bMediaConnection);
   				}
   				m_bConnected = false;
			}
			else {
   				if (m_itfAsyncUdp != null) {
   					m_itfAsyncUdp.IAsyncUdpConnectionError (m_iClientReference, m_cIpAddress, m_iPort, e.getMessage(), m_bMediaConnection);
   				}
			}		

   			// The closed-listener is told in both cases, after the IAsyncUdp callback.
   			if (m_itfAsyncUdpClosed != null) {
   				m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed (m_iClientReference);
   			}
			
			CLock.getInstance().myUnlock();
		}			
	}

	
	//-------------------------------------------------------------------------------------------------

	public void Write (byte[] abBuffer) {
		CAsyncTask cTask = null;

		// Send the write task to the asynchronous thread
		if (m_cTaskObjectStorage.size() > 0) {
			cTask = m_cTaskObjectStorage.read();
		}
		
		// If the storage bucket is empty. Allocate memory
		if (cTask == null) {
			cTask = new CAsyncTask();
		}
		
		cTask.eTask = CAsyncTask.ETask.eWrite;
		// The worker sends cTask.abBuffer from offset 0 for iBufLen bytes, so the task must carry
		// its data before it is queued.
		cTask.CopyBuffer (abBuffer);

		try {
			m_cTaskQueue.add (cTask);
    	}
    	catch (InterruptedException e) {
    		e.printStackTrace();
   		}
	}
	

	//-------------------------------------------------------------------------------------------------

	public void Cancel (String sReason) {		
		// The loop stops once eCancel is handled. Clearing the queue first drops pending
		// writes, so they are not sent before eCancel.
		
		// Clear all pending write commands from the synchronized task queue
		m_cTaskQueue.clear ();
						
		// Cancel is : Send the cancel task to the asynchronous thread
		m_sReason = sReason;
    	CAsyncTask cTask = new CAsyncTask();
    	cTask.eTask = CAsyncTask.ETask.eCancel;
    	
    	try {
    		m_cTaskQueue.add (cTask);
    	}
    	catch (InterruptedException e) {
    		e.printStackTrace();
    	}
		
	}


	//-------------------------------------------------------------------------------------------------

	public void Close () {		
		// Close
		// Send the close task to the asynchronous thread
    	CAsyncTask cTask = new CAsyncTask();
    	cTask.eTask = CAsyncTask.ETask.eClose;
    	
    	try {
    		m_cTaskQueue.add (cTask);
    	}
    	catch (InterruptedException e) {
    		e.printStackTrace();
    	}
		
	}

	
	//-------------------------------------------------------------------------------------------------
	
	private void Talk()  throws IOException  {	
		
    	CAsyncTask cTask = null;
    	// A DatagramPacket needs a buffer when it is built. setData swaps in each write's buffer,
    	// and because the socket is connected, the packet needs no destination address.
    	byte abDummy[] = new byte[1]; // Needed to create a send packet	    	
    	DatagramPacket cDatagramPacket = new DatagramPacket(abDummy, 1);

    	// Process the queued tasks until cancelled
    	while (m_bKeepRunning) {

    		try {
	    		// If the read is interrupted, Talk() ends without any callback or socket close.
	    		cTask = m_cTaskQueue.read ();
    		}
    		catch (InterruptedException e) {
    			e.printStackTrace();
    			return;
	    	}
    		
    		switch (cTask.eTask) {
    			case eOpen:
    				try {
    					// A new socket binds to an ephemeral local port. connect then fixes the
    					// single peer, so send uses that peer and receives are limited to it.
    					m_cDatagramSocket = new DatagramSocket();
						Log.d("UDP", "[CAsyncUdpThread::Talk()] <Task eOpen> Connect to IpAddress: " + m_cIpAddress + ", port: " + m_iPort);

	    				m_cDatagramSocket.connect (m_cIpAddress, m_iPort);
	    				
	    				// Use the local address the udp socket is bound to
	    				m_cSourceBindAddress = m_cDatagramSocket.getLocalAddress();
	    				m_iSourceBindPort = m_cDatagramSocket.getLocalPort();
	    				
						CrashlyticsWrapper.log("[" + this.getClass().getName() + "::Talk()]"
								+ " UDP socket CONNECTED"
								+ ", m_cSourceBindAddress: " + m_cSourceBindAddress
								+ ", m_iSourceBindPort: " + m_iSourceBindPort
								+ ", m_iClientReference: " + m_iClientReference);
						
	    				// Create a listen thread
						m_cListenThread = new CAsyncUdpListenThread(this, m_cDatagramSocket);
						m_cListenThreadHandle = new Thread (m_cListenThread);
						m_cListenThreadHandle.setPriority(Thread.MAX_PRIORITY);
						m_cListenThreadHandle.start ();
			
						// Inform the caller that we are connected
		    			
		    			CLock.getInstance().myLock();
		    			
	    				if (m_itfAsyncUdp != null) {
	    					m_itfAsyncUdp.IAsyncUdpConnectionConnected (m_iClientReference, m_cIpAddress, m_iPort, m_bMediaConnection);
	    				}
	    				
	    				// m_bConnected and the restart flag change inside the same lock as the
	    				// connected callback, so code holding CLock never sees them out of step
	    				// with it.
	    				m_bConnected = true;
	    				m_bSocketRestarting = false;
	    				
	    				CLock.getInstance().myUnlock();

    				}
    				catch (Exception ex) {
    					Log.e("UDP", "[CAsyncUdpThread::Talk()] <Task eOpen> Exception occured - > ReConnect UDP Socket, ref: " + m_iClientReference + ", exception: " + ex.toString());
        				
        				CLock.getInstance().myLock();
        				
						// UDP Connection error
						if (m_itfAsyncUdp != null) {
		    				m_itfAsyncUdp.IAsyncUdpConnectionError (m_iClientReference, m_cIpAddress, m_iPort, ex.getMessage(), m_bMediaConnection);
		    			}	
        				
        				CLock.getInstance().myUnlock();
        				
    					// Each failed open reports an error and then, through reConnectSocket,
    					// queues another eOpen about a second later. This code keeps no retry
    					// count, so a host that can never be reached repeats this cycle until a
    					// Cancel arrives.
    					reConnectSocket();
    				}

    				break;

    			case eWrite:
	    	    	
				try {
					// A write that reaches a closed socket, such as one still queued behind a
					// reconnect's eOpen, is dropped without a callback, and its task is not put
					// back in the pool.
					if (!m_cDatagramSocket.isClosed()) {
						cDatagramPacket.setData(cTask.abBuffer, 0, cTask.iBufLen);
						m_cDatagramSocket.send(cDatagramPacket);			
						
						// Add the cTask object to the storage bucket for future use
						m_cTaskObjectStorage.add (cTask);
						
						// post the first package UDP connection on media
						
						if(	BaseActivity.isCallActive() && !m_bFirstPackage )
						{
							m_bFirstPackage = true;
							Log.d("UDP", "[CAsyncUdpThread::Talk() First package send]" + " lenght: " + cTask.iBufLen);
							
		    				CLock.getInstance().myLock();
		    				
							if(m_itfAsyncUdp != null) {
			    				m_itfAsyncUdp.IAsyncUdpConnectionSendData(m_iClientReference, cTask.iBufLen, m_cIpAddress, m_iPort, m_bMediaConnection);
			    			}
							else {
								Log.d("UDP", "[CAsyncUdpThread::Talk()] Sending IGNORED -> m_itfAsyncUdp is not (yet) available, length: " + cTask.iBufLen);
							}
		    				
		    				CLock.getInstance().myUnlock();		
						}
					}
				}
				catch (IOException e) {
    				Log.e("UDP", "[CAsyncUdpThread::Talk()] ref: " + m_iClientReference + ", Exception occured: " + e.toString());
    				CrashlyticsWrapper.log("[" + this.getClass().getName() + "::Talk()] <Task eWrite> ref: " + m_iClientReference + ", IOException occured: " + e.toString());
    				
    				CLock.getInstance().myLock();    				
            				
    				// UDP Connection error
    				if(m_itfAsyncUdp != null) {
	    				m_itfAsyncUdp.IAsyncUdpConnectionError (m_iClientReference, m_cIpAddress, m_iPort, e.getMessage(), m_bMediaConnection);
	    			}
    				
    				CLock.getInstance().myUnlock();    				
 					// An IOException reports a connection error before reconnecting. Any other
 					// exception, caught below, reconnects without notifying the client.
 					reConnectSocket();
				}
				catch (Exception ex) {

					Log.e("UDP", "[CAsyncUdpThread::Talk()] ref: " + m_iClientReference + ", Exception occured: " + ex.toString());
					CrashlyticsWrapper.log("[" + this.getClass().getName() + "::Talk()] <Task eWrite> ref: " + m_iClientReference + ", Exception occured: " + ex.toString());
					
					// UDP Connection error
					reConnectSocket();
				}

    		    break;
	    			
    			
    			case eCancel:

					Log.d("UDP", "[CAsyncUdpThread::Talk()] Cancel ref: " + m_iClientReference + ", address: " + m_cIpAddress + ", port: " + m_iPort + ", m_itfAsyncUdp: " + m_itfAsyncUdp);

					// The loop ends after this task whether or not the socket ever opened. If it
					// never connected, no callback is sent and the callbacks stay set.
					m_bKeepRunning = false;

					if (!m_bConnected) {
						break;
					}
    				    				
					// Terminate reading thread
					m_cListenThread.Cancel();

					m_cDatagramSocket.close();
    			
    				CLock.getInstance().myLock();

    				if (m_itfAsyncUdp != null) {
	    				// Inform the caller of the hang up
	    				m_itfAsyncUdp.IAsyncUdpConnectionCancelled (m_iClientReference, m_cIpAddress, m_iPort, m_bMediaConnection, m_sReason);
    				}	
	    			    				
	    			m_bConnected = false;
					m_bFirstPackage = false;
	    			// With the callbacks cleared, any data or close notice still arriving from the
	    			// listener thread is dropped by the null checks.
	    			m_itfAsyncUdp = null;
	    			m_itfAsyncUdpClosed = null;

	    			CLock.getInstance().myUnlock();
	    			break;
	    		
    			// Unlike eCancel, eClose leaves m_bKeepRunning true. The worker goes on reading
    			// tasks after the close, and a Cancel is needed to end run().
    			case eClose:
					if (!m_bConnected) {
						break;
					}
    			
					// Terminate reading thread
					m_cListenThread.Cancel();

					m_cDatagramSocket.close();
    			
    				CLock.getInstance().myLock();

    				if (m_itfAsyncUdp != null) {
	    				// Inform the caller of the hang up
	    				m_itfAsyncUdp.IAsyncUdpConnectionClosed (m_iClientReference, m_cIpAddress, m_iPort, "", m_bMediaConnection);
    				}	
    				
    				// Only eClose and the failure path in run() tell the closed-listener. eCancel
    				// does not.
    				if (m_itfAsyncUdpClosed != null) {
	    				m_itfAsyncUdpClosed.IAsyncUdpClosedConnectionClosed (m_iClientReference);
	    			}
	    			    				
	    			m_bConnected = false;
					m_bFirstPackage = false;
	    			m_itfAsyncUdp = null;
	    			m_itfAsyncUdpClosed = null;
	    			
	    			CLock.getInstance().myUnlock();
	    			break;	    			
    		} 
  		}  		
	}

	
	//-------------------------------------------------------------------------------------------------

	private void reConnectSocket ()
	{
		Log.d("UDP", "[CAsyncUdpThread::reConnectSocket()] TRY to reconnect the UDP socket"
				+ ", m_cSourceBindAddress: " + m_cSourceBindAddress
				+ ", m_iSourceBindPort: " + m_iSourceBindPort);
		CrashlyticsWrapper.log("[" + this.getClass().getName() + "::reConnectSocket()] TRY to reconnect the UDP socket"
				+ ", ref: " + m_iClientReference
				+ ", m_cSourceBindAddress: " + m_cSourceBindAddress
				+ ", m_iSourceBindPort: " + m_iSourceBindPort);

		// Reconnection of the socket
		// This makes IAsyncUdpThreadClosed swallow the close caused by this restart instead of
		// cancelling the connection.
		m_bSocketRestarting = true;
		// This runs on the worker thread, so wait(1000) holds up all task processing for up to one
		// second.
		if (m_cListenThread != null) {
			m_cListenThread.Cancel();
		}
		if (m_cDatagramSocket != null) {
			m_cDatagramSocket.close();
		}
		if (m_cListenThreadHandle != null) {
			m_cListenThreadHandle.interrupt();
		}
		m_bFirstPackage = false;

		// killing - try to wait before re-opening UDP socket
		try {
			synchronized(this){wait(1000);}
		}
		catch (InterruptedException e2) {					
			Log.e("UDP", "[CAsyncUdpThread::reConnectSocket()] Wait(100) failed");
			CrashlyticsWrapper.log("[" + this.getClass().getName() + "::reConnectSocket()]  Wait(100) failed, ref: " + m_iClientReference + ", Exception occured: " + e2.toString());
		}
		
		
		// Send the open task to the asynchronous thread
   		CAsyncTask cTask = new CAsyncTask();
		cTask.eTask = CAsyncTask.ETask.eOpen;
		
		try {
			m_cTaskQueue.add (cTask);
		}
		catch (InterruptedException e) {
   			e.printStackTrace();
		}
	}
	
	
    //-------------------------------------------------------------------------------------------------

	public void IAsyncUdpThreadData (byte[] abBuffer, int iDataLength) {

		// The lock keeps data delivery from interleaving with the connect, close and error
		// callbacks, which take the same lock.
		CLock.getInstance().myLock();

		if (m_itfAsyncUdp != null) {
			m_itfAsyncUdp.IAsyncUdpConnectionData (m_iClientReference, abBuffer, iDataLength, m_cIpAddress, m_iPort, m_bMediaConnection);
		}

		CLock.getInstance().myUnlock();
	}


	//-------------------------------------------------------------------------------------------------

	public void IAsyncUdpThreadClosed () {	    			

		// Call occurs if the UDP socket is restarted
		if (m_bSocketRestarting) {
			m_bSocketRestarting = false;
			return;
		}
		
		// Inform the client that the connection is closed
		CLock.getInstance().myLock();

		if (m_itfAsyncUdp != null) {
			m_itfAsyncUdp.IAsyncUdpConnectionClosed (m_iClientReference, m_cIpAddress, m_iPort, "", m_bMediaConnection);
		}
		
		// If the worker still counts the connection as up, the eCancel queued here makes it close
		// the socket and also send IAsyncUdpConnectionCancelled with this reason. In that case the
		// client gets both a closed and a cancelled callback.
		Cancel ("Connection closed");
		CLock.getInstance().myUnlock();
  	}      
}
