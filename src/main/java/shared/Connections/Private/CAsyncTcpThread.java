/*
 * Drives one outgoing TCP connection on its own thread by working through a queue of tasks: run
 * queues an open task, then Talk takes tasks one at a time to connect, write, cancel or close.
 * Write, Close and Cancel only add tasks to the queue, and Cancel also detaches the listeners.
 * Once connected, a CAsyncTcpListenThread is started on the socket, and data and closures come
 * back through IAsyncTcpThreadData and IAsyncTcpThreadClosed. Every callback to the IAsyncTcp and
 * IAsyncTcpClosed listeners is made while holding the CLock singleton.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import solredor.MobileVoip.logging.Debug;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import shared.Connections.IAsyncTcp;

public class CAsyncTcpThread implements Runnable, IAsyncTcpThread
{
	private int						m_iClientReference;
	private IAsyncTcp				m_itfAsyncTcp;
	private IAsyncTcpClosed 		m_itfAsyncTcpClosed;
	/**
	 * Set in run before the first task is read, and cleared by eCancel and eClose to end the Talk
	 * loop.
	 */
	private Boolean					m_bKeepRunning;
	private CAsyncTcpListenThread 	m_cListenThread;
	private Thread 					m_cListenThreadHandle;
	private CSynchronizedTaskQueue 	m_cTaskQueue;
	private String					m_sIpAddress;
	private int 					m_iPort;
	private Socket					m_cSocket;
	/**
	 * True from a successful eOpen until a close or cancel; it decides whether a failure is
	 * reported as a closed connection or as a connection error.
	 */
	private Boolean					m_bConnected;
	
	/**
	 * Pool of CAsyncTask objects that Talk hands back after writing, so Write can reuse them
	 * instead of allocating one per send.
	 */
	private CTaskObjectStorage		m_cTaskObjectStorage;
	
	public CAsyncTcpThread ( int iClientReference, IAsyncTcp itfAsyncTcp, IAsyncTcpClosed itfAsyncTcpClosed, String sIpAddress, int iPort )
	{
		m_iClientReference = iClientReference;
		m_itfAsyncTcp = itfAsyncTcp;
		m_itfAsyncTcpClosed = itfAsyncTcpClosed;
		m_cTaskQueue = new CSynchronizedTaskQueue();
		m_sIpAddress = sIpAddress;
		m_iPort = iPort;
		m_bConnected = false;
		m_cTaskObjectStorage = new CTaskObjectStorage();
	}
	
	public int GetClientReference ()
	{
		return m_iClientReference;
	}

	@Override
	public void run() 
	{
		m_bKeepRunning = true;
		try
		{
			CAsyncTask cTask = new CAsyncTask();
			
			cTask.eTask = CAsyncTask.ETask.eOpen;
			
			// The open task is queued here, so the socket is created on this thread; a Write
			// queued before this point reaches Talk ahead of eOpen and is dropped, because no
			// output stream exists yet.
			m_cTaskQueue.add( cTask );
			
			Talk ();
		}
		catch (Exception e)
		{
			// Any exception from Talk, such as a failed connect or write, ends up here. A
			// connected socket is torn down and reported as closed, while a failure before
			// connecting is reported as an error carrying the exception message. The closed
			// listener is told in both cases.
			CLock.getInstance().myLock();
			Debug.EnterFunction ();
			try
			{
				if ( m_bConnected )
				{
					if ( m_itfAsyncTcp != null ) m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
					m_bConnected = false;
					try
					{
						m_cListenThread.Cancel();
						m_cSocket.close();
					}
					catch (IOException eClose)
					{
						eClose.printStackTrace();
					}
				}
				else
				{
					if ( m_itfAsyncTcp != null ) m_itfAsyncTcp.IAsyncTcpConnectionError(m_iClientReference, e.getMessage());
				}
				
				if ( m_itfAsyncTcpClosed != null ) m_itfAsyncTcpClosed.IAsyncTcpClosedConnectionClosed(m_iClientReference);
				
			}
			finally
			{
				Debug.ExitFunction ();
				CLock.getInstance().myUnlock();
			}
		}	
	}
	
	/**
	 * Queues the data for Talk to send later on its own thread; if the enqueue is interrupted,
	 * that is only logged and the data is not sent.
	 */
	public void Write ( byte [] abBuffer )
	{
		CAsyncTask cTask = null;
		
		// Reuse a task object from the storage when one is available
		if ( m_cTaskObjectStorage.size() > 0 ) cTask = m_cTaskObjectStorage.read();
		if ( cTask == null ) cTask = new CAsyncTask();
		
		cTask.eTask = CAsyncTask.ETask.eWrite;
		
		cTask.CopyBuffer(abBuffer);
		try 
		{
			m_cTaskQueue.add( cTask );
		}
		catch (InterruptedException e) 
		{ 
			e.printStackTrace();
		}
	}
	
	/**
	 * Detaches both listeners first so that no callback follows, then drops every pending task and
	 * queues eCancel, which makes Talk shut the socket and stop without notifying anyone.
	 */
	public void Cancel ()
	{
		Debug.EnterFunction ();
		try
		{
			m_itfAsyncTcp = null;
			m_itfAsyncTcpClosed = null;
			
			m_cTaskQueue.clear();
			
	        CAsyncTask cTask = new CAsyncTask();
	        
			cTask.eTask = CAsyncTask.ETask.eCancel;
			try 
			{
				m_cTaskQueue.add( cTask );
			}
			catch (InterruptedException e) 
			{ 
				e.printStackTrace();
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	/**
	 * Queues eClose behind any pending writes, so queued data is sent before the socket closes and
	 * both listeners hear of the closure.
	 */
	public void Close() 
	{
		Debug.EnterFunction ();
		try
		{
	        CAsyncTask cTask = new CAsyncTask();
	        
			cTask.eTask = CAsyncTask.ETask.eClose;
			
			try 
			{
				m_cTaskQueue.add( cTask );
			}
			catch (InterruptedException e) 
			{ 
				e.printStackTrace();
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
			
	}
	
	private void Talk () throws IOException
	{
		DataOutputStream cDataOutputStream = null;
		
		// Tasks are handled strictly in queue order; an interrupt while waiting ends the loop
		// without closing the socket or notifying the listeners.
		while ( m_bKeepRunning )
		{
			CAsyncTask cTask = null;
			try 
			{
				cTask = m_cTaskQueue.read();
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
				return;
			}
			
			switch ( cTask.eTask )
			{
				case eOpen:
					// The blocking Socket constructor connects here; an unknown host or a refused
					// connection throws out of Talk to run's error path while m_bConnected is
					// still false.
					m_cSocket = new Socket ( m_sIpAddress, m_iPort );
					// Disables Nagle's algorithm so small writes go out immediately instead of
					// being batched.
					m_cSocket.setTcpNoDelay(true);
	
					cDataOutputStream = new DataOutputStream (m_cSocket.getOutputStream());
					
					String sAddress = "";
					int iPort = 0;
					
					if( m_cSocket.getInetAddress() != null ) 
					{
						sAddress = m_cSocket.getInetAddress().getHostAddress();
						iPort = m_cSocket.getPort();
					}
					
					m_cListenThread = new CAsyncTcpListenThread ( this, m_cSocket );
					m_cListenThreadHandle = new Thread ( m_cListenThread );
					
					m_cListenThreadHandle.start();
					
					CLock.getInstance().myLock();
					Debug.EnterFunction ();
					try
					{
						if ( m_itfAsyncTcp != null ) m_itfAsyncTcp.IAsyncTcpConnectionConnected(m_iClientReference, sAddress, iPort );
						// Set only after the listen thread has started and the connected callback
						// has returned.
						m_bConnected = true;
					}
					finally
					{
						Debug.ExitFunction();
						CLock.getInstance().myUnlock();
					}
				break;

				case eWrite:
					// Without an output stream the write is discarded, and its task is not
					// returned to the pool.
					if ( cDataOutputStream != null )
					{
						cDataOutputStream.write( cTask.abBuffer, 0, cTask.iBufLen );
						m_cTaskObjectStorage.add(cTask);
					}
				break;

				case eCancel:
					// Both directions are shut down before the socket closes; Cancel has already
					// detached the listeners, so no closed callback is made here.
					if ( m_bConnected )
					{
						m_cListenThread.Cancel();
						{
							m_cSocket.shutdownInput();
							m_cSocket.shutdownOutput();
							m_cSocket.close();
							
							m_bConnected = false;
						}
					}					
					m_bKeepRunning = false;
				break;
				
				case eClose:
					// Unlike eCancel, the listeners are still attached here, so both are told of
					// the closure.
					if ( m_bConnected )
					{
						m_cListenThread.Cancel();
						
						m_cSocket.close();
						
						CLock.getInstance().myLock();
						Debug.EnterFunction ();
						try
						{
							if ( m_itfAsyncTcp != null ) m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
							if ( m_itfAsyncTcpClosed != null ) m_itfAsyncTcpClosed.IAsyncTcpClosedConnectionClosed(m_iClientReference);
							m_bConnected = false;
						}
						finally
						{
							Debug.ExitFunction();
							CLock.getInstance().myUnlock();
						}
					}
					m_bKeepRunning = false;
				break;
			}
		}	
	}

	/**
	 * Forwards received bytes to the IAsyncTcp listener with this connection's reference; once
	 * Cancel has detached the listener, the bytes are dropped.
	 */
	@Override
	public void IAsyncTcpThreadData(byte[] abBuffer, int iDataLength) 
	{
		CLock.getInstance().myLock();
		try
		{
			if ( m_itfAsyncTcp != null ) m_itfAsyncTcp.IAsyncTcpConnectionData( m_iClientReference, abBuffer, iDataLength );
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
	}

	/**
	 * Reports a closure to both listeners, then calls Cancel so Talk closes the socket; Cancel
	 * nulls the listeners, so no second closed callback follows.
	 */
	@Override
	public void IAsyncTcpThreadClosed() 
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction ();
		try
		{
			if ( m_itfAsyncTcp != null ) m_itfAsyncTcp.IAsyncTcpConnectionClosed(m_iClientReference);
			if ( m_itfAsyncTcpClosed != null ) m_itfAsyncTcpClosed.IAsyncTcpClosedConnectionClosed(m_iClientReference);
			Cancel();
		}	
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
}
