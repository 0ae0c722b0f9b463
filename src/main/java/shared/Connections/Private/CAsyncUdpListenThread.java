/*
 * Receives UDP datagrams in a blocking loop and hands each non-empty one to an IAsyncUdpThread
 * owner, holding the CLock singleton while forwarding. run calls Listen, which repeats receive
 * until Cancel clears the running flag, the socket is found closed or a SocketException occurs.
 * Any other IOException that escapes Listen makes run notify the owner through
 * IAsyncUdpThreadClosed.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class CAsyncUdpListenThread implements Runnable
{
	boolean 			m_bKeepRunning;
	IAsyncUdpThread 	m_itfAsyncUdp;
	DatagramSocket		m_cDatagramSocket;
	byte [] 			m_abBuffer;
	DatagramPacket		m_cDatagramPacket;
	
	CAsyncUdpListenThread ( IAsyncUdpThread itfAsyncUdp, DatagramSocket cSocket )
	{
		m_itfAsyncUdp = itfAsyncUdp;
		m_cDatagramSocket = cSocket;
		// One 4096-byte buffer and one packet are reused for every receive, so a longer datagram
		// is truncated to the buffer size. The listener is given this same array, which the next
		// receive overwrites.
		m_abBuffer = new byte [ 4096 ];
		m_cDatagramPacket = new DatagramPacket ( m_abBuffer , m_abBuffer.length );
	}
	
	@Override
	public void run() 
	{
		m_bKeepRunning = true;
		try
		{
			Listen ();
		} 
		catch (IOException e) 
		{
			m_bKeepRunning = false;
			
			int iClientReference = -1;
			
			// The client reference is read through a cast to CAsyncUdpThread and stays -1 when no
			// owner is attached; it is used only for logging.
			if ( m_itfAsyncUdp != null ) iClientReference = ((CAsyncUdpThread) m_itfAsyncUdp).GetClientReference();
			
			CLock.getInstance().myLock();
			Debug.EnterFunction ();
			try
			{
				Debug.Trace( this, "[CAsyncUdpListenThread::Run()] ref: %d, Exception Caught: %s", iClientReference, Log.getStackTraceString(e) );
				if ( m_itfAsyncUdp != null ) m_itfAsyncUdp.IAsyncUdpThreadClosed();
			}
			finally
			{
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}
	}
	
	/**
	 * Only clears the flag. A receive that is already blocked keeps waiting until a datagram
	 * arrives or the socket is closed, and a datagram received after this is ignored by the check
	 * in Listen.
	 */
	public void Cancel ()
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			m_bKeepRunning = false;
		}
		finally
		{
			Debug.ExitFunction();
		}	
		CLock.getInstance().myUnlock();
	}

	private void Listen () throws IOException
	{
		while ( m_bKeepRunning )
		{
			try
			{
				// A closed socket ends the loop quietly, without calling IAsyncUdpThreadClosed.
				if ( !m_cDatagramSocket.isClosed() )
				{
					m_cDatagramSocket.receive( m_cDatagramPacket );
					
					CLock.getInstance().myLock();
					try
					{
						// Only forward the packet while still running and a listener is attached
						if ( m_bKeepRunning == true && m_itfAsyncUdp != null && m_cDatagramPacket.getLength() > 0 )
						{
							m_itfAsyncUdp.IAsyncUdpThreadData( m_cDatagramPacket.getData(), m_cDatagramPacket.getLength() );
						}
						else
						{
							Log.d("UDP", "[CAsyncUdpThread::Talk()] RECIEVING IGNORED -> " 
										+ "m_bKeepRunning: " + m_bKeepRunning 
										+ ", m_itfAsyncUdp: " + m_itfAsyncUdp
										+ ", package length: " + m_cDatagramPacket.getLength());
						}
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}
				}
				else
				{
					m_bKeepRunning = false;
				}
			}
			catch (SocketException e) 
			{
				// A SocketException, such as one raised when the socket is closed during receive,
				// stops the loop and is only logged; unlike the IOException path in run, the owner
				// is not notified.
				m_bKeepRunning = false;
				
				int iClientReference = -1;
				
				if ( m_itfAsyncUdp != null ) iClientReference = ((CAsyncUdpThread) m_itfAsyncUdp).GetClientReference();
				
				Log.e("UDP", "[CAsyncUdpListenThread::Listen()] -> ref: " + iClientReference 
					+ ", Thread: " + this
					+ " (m_cDatagramSocket.receive) IOException occured: " + e.toString());
				
				CrashlyticsWrapper.log("[" + getClass().getName() + "::Listen()] "
						+ "(m_cDatagramSocket.receive) ref: " + iClientReference + ", IOException occured: " 
						+ e.toString());
			}
		}
		
		CLock.getInstance().myLock();
		Debug.EnterFunction ();
		try
		{
			Debug.Trace( this, "Listen - Stopped" );
		}
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
}
