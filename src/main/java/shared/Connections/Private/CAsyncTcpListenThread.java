/*
 * Reads a plain TCP socket on its own thread and forwards each chunk to an IAsyncTcpThread owner.
 * run calls Listen, which loops on read into a 4096-byte buffer. Each chunk goes to
 * IAsyncTcpThreadData while holding the shared CLock, and end of stream calls
 * IAsyncTcpThreadClosed and stops the loop. An IOException that escapes Listen is reported to the
 * owner as a close from run. Cancel clears the flag and the owner reference, so later reads
 * deliver nothing.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import shared.MobileVoip.EventDbs;

public class CAsyncTcpListenThread implements Runnable 
{
    IAsyncTcpThread m_itfAsyncTcp;
    boolean 		m_bKeepRunning;
    Socket 			m_cSocket;
    DataInputStream m_cDataInputStream;
    /**
     * One buffer serves every read, so bytes handed to the owner hold only until the next read
     * overwrites them.
     */
    byte[] 			m_abBuffer;

    CAsyncTcpListenThread( IAsyncTcpThread itfIAsyncTcp, Socket cSocket ) 
    {
        m_itfAsyncTcp = itfIAsyncTcp;
        m_cSocket = cSocket;
        m_abBuffer = new byte[4096];
    }

    public void run() 
    {
        m_bKeepRunning = true;
        try {
            Listen();
        } catch( IOException e ) {
            CLock.getInstance().myLock();
            Debug.EnterFunction();
            try {
                Debug.Trace( this, "[CAsyncTcpListenThread::Run()] Exception Caught: %s", Log.getStackTraceString(e) );
                EventDbs.instance.Add( EventDbs.EventType.Connectivity, "[CAsyncTcpListenThread::Run()] Exception Caught: " + Log.getStackTraceString(e) );

                if ( m_itfAsyncTcp != null ) {
                    m_itfAsyncTcp.IAsyncTcpThreadClosed();
                }
            } finally {
                Debug.ExitFunction();
                CLock.getInstance().myUnlock();
            }
        }		
    }
    
    /**
     * A read that is already blocked stays blocked after Cancel. The loop ends once read returns
     * and the flag is checked again.
     */
    public void Cancel() 
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try { 
            m_bKeepRunning = false;
            m_itfAsyncTcp = null;
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    private void Listen() throws IOException 
    {
        m_cDataInputStream = new DataInputStream( m_cSocket.getInputStream() );

        while( m_bKeepRunning == true ) {
            // No exception is caught inside the loop, so any read failure leaves Listen and
            // reaches run.
            int iBytesRead = m_cDataInputStream.read( m_abBuffer, 0, m_abBuffer.length );
            if( iBytesRead == -1  ) {
                CLock.getInstance().myLock();
                Debug.EnterFunction();
                try {
                    if ( m_itfAsyncTcp != null ) {
                        m_itfAsyncTcp.IAsyncTcpThreadClosed();
                    }
                } finally {
                    Debug.ExitFunction();
                    CLock.getInstance().myUnlock();
                }
                m_bKeepRunning = false;
                // Leaves the loop at once, so the -1 count is never passed to the data callback
                // below.
                break;
            }
            
            // Pass the received data on under the main thread lock
            CLock.getInstance().myLock();
            try {
                if( m_itfAsyncTcp != null ) {
                    m_itfAsyncTcp.IAsyncTcpThreadData( m_abBuffer, iBytesRead );
                }
            } finally {
                CLock.getInstance().myUnlock();
            }
        }
        // Logged only after a normal loop exit. An exception skips it.
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try { 
            Debug.Trace( this, "Listen - Stopped" );
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }	
    }
}
