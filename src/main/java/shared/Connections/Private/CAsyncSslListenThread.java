/*
 * Reads an SSLSocket's input on its own thread and passes each chunk to an IAsyncSslThread owner.
 * run sets the keep-running flag and calls Listen, which opens a DataInputStream and loops on read
 * into one 4096-byte buffer, forwarding each result through IAsyncSslThreadData. The loop stops at
 * end of stream, on an SSLException, or when Cancel clears the flag. End of stream reports
 * IAsyncSslThreadClosed(false), and an SSLException from the read reports
 * IAsyncSslThreadClosed(true). Other IOExceptions that escape Listen reach run, which reports
 * IAsyncSslThreadError. Cancel is called from another thread, clears the flag and drops the owner
 * reference, so the listener sends no callbacks after it.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;

import java.io.DataInputStream;
import java.io.IOException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import shared.MobileVoip.EventDbs;

public class CAsyncSslListenThread implements Runnable
{
    /**
     * Owner that receives data, close and error callbacks. Cancel sets it to null from another
     * thread, so each use first checks it or copies it into a local.
     */
    IAsyncSslThread m_itfAsyncSsl;
    boolean 			m_bKeepRunning;
    SSLSocket 			m_cSocket;
    /**
     * Single read buffer passed to every IAsyncSslThreadData call, so the bytes the owner gets are
     * valid only until the next read overwrites them.
     */
    byte[] 				m_abBuffer;
    DataInputStream 	m_cDataInputStream;

    CAsyncSslListenThread( IAsyncSslThread itfIAsyncSsl, SSLSocket cSocket )
    {
        m_itfAsyncSsl = itfIAsyncSsl;
        m_cSocket = cSocket;
        // Each read returns at most 4096 bytes, so a 10000-byte message arrives over at least
        // three IAsyncSslThreadData calls.
        m_abBuffer = new byte[4096];
    }

    public void run()
    {
        m_bKeepRunning = true;
        try { 
            Listen();
        } catch( IOException e ) {		
            // The owner is copied before the null check because Cancel may null the field
            // meanwhile. The cast reads the client reference, and -1 means no owner is left.
            int iClientReference = -1;
            IAsyncSslThread itfAsyncSsl = m_itfAsyncSsl;
            if ( itfAsyncSsl != null ) {
                iClientReference = ((CAsyncSslThread)itfAsyncSsl).GetClientReference();
            }
            // Logging and the error callback run while holding the shared CLock, and finally
            // releases it even if a callback throws.
            CLock.getInstance().myLock();
            Debug.EnterFunction();
            try {
                Debug.Trace( this, "[CAsyncSslListenThread::Run()] ref: %d, Exception Caught: %s", iClientReference, Log.getStackTraceString(e) );

                EventDbs.instance.Add(EventDbs.EventType.Connectivity, "[CAsyncSslListenThread::run()] ref: " + iClientReference + ", Exception Caught: " + Log.getStackTraceString(e));

                CrashlyticsWrapper.log("[" + this.getClass().getName() + "::run()] SSL -> ref: " + iClientReference + ", Exception occured: " + e.toString());
                CrashlyticsWrapper.setString( "SslListenThread", "[Run] Exception occurred: " + e.toString() );
                m_bKeepRunning = false;

                // SSLExceptions from the read are handled inside Listen, so this path gets the
                // other IOExceptions, such as one from getInputStream or a plain read failure. The
                // owner turns it into a connection error and cancels its worker.
                if ( m_itfAsyncSsl != null ) {
                    m_itfAsyncSsl.IAsyncSslThreadError( e.getMessage() );
                }else{
                    Log.e( "SSL", "[CAsyncSslListenThread::Run()] SKIP IAsyncSslThreadError()? ->  m_itfAsyncSsl: " + m_itfAsyncSsl );
                }
            } finally {
                Debug.ExitFunction();
                CLock.getInstance().myUnlock();
            }
        }

    }
    
    /**
     * Clearing the owner makes later reads drop their data. A read that is already blocked returns
     * only when data arrives, the stream ends or the socket is closed.
     */
    public void Cancel()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            Debug.Trace( this, "Listen - Cancel => m_itfAsyncSsl: " + m_itfAsyncSsl );
            m_bKeepRunning = false;
            m_itfAsyncSsl = null;
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    private void Listen() throws IOException
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            Debug.Trace( this, "Listen - Started" );
            EventDbs.instance.Add( EventDbs.EventType.Connectivity, "Listen() -> Started");
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
        
        // Taken after the start log, so a failure here leaves Listen and is reported by run.
        m_cDataInputStream = new DataInputStream( m_cSocket.getInputStream() );

        while( m_bKeepRunning == true ) {
            try {
                // Blocks until at least one byte, end of stream (-1) or an error arrives. The loop
                // flag is checked again only after read returns.
                int iBytesRead = m_cDataInputStream.read( m_abBuffer, 0, m_abBuffer.length );
                if( iBytesRead == -1 ) {
                    CLock.getInstance().myLock();
                    Debug.EnterFunction();
                    try {
                        // Clearing the flag before the callback ends the loop and makes the check
                        // below skip forwarding the -1 count.
                        m_bKeepRunning = false;
                        if ( m_itfAsyncSsl != null ) {
                            EventDbs.instance.Add( EventDbs.EventType.Connectivity, "Listen() -> End of DataInputStream reached.");
                            Log.e( "SSL", "[CAsyncSslListenThread::Listen()] -> End of DataInputStream reached -> IAsyncSslThreadClosed (Close Connection, bExceptionOccured: false" );

                            // false marks an orderly close by the peer. The owner reports it as
                            // closed and then cancels its worker.
                            m_itfAsyncSsl.IAsyncSslThreadClosed( false );
                        }
                    } finally {
                        Debug.ExitFunction();
                        CLock.getInstance().myUnlock();
                    }
                }
                // Example: a read of 1200 bytes forwards the buffer with 1200. After -1 or a
                // Cancel the flag is false and nothing is forwarded.
                if (m_bKeepRunning) {
                    IAsyncSslThread itfAsyncSsl = m_itfAsyncSsl;
                    if( itfAsyncSsl != null ) {
                        itfAsyncSsl.IAsyncSslThreadData( m_abBuffer, iBytesRead );
                    }
                }

            } catch (SSLException e) {
                // A TLS failure during read ends the loop here instead of reaching run, so the
                // owner sees a close with the exception flag set rather than an error.
                m_bKeepRunning = false;
                int iClientReference = -1;
                IAsyncSslThread itfAsyncSsl = m_itfAsyncSsl;
                if ( itfAsyncSsl != null ) {
                    iClientReference = ((CAsyncSslThread)itfAsyncSsl).GetClientReference();
                }

                Log.e( "SSL", "[CAsyncSslListenThread::Listen()] (m_cDataInputStream.read) ref: " + iClientReference + ", SSLException occurred: " + e.toString() );

                CrashlyticsWrapper.log("[" + this.getClass().getName() + "::Listen()] SSL -> ref: " + iClientReference + ", Exception occurred: " + e.toString());
                CrashlyticsWrapper.setString("SslListenThread", "[Listen] (m_cDataInputStream.read) ref: " + iClientReference + ", Exception occurred: " + e.toString());
                EventDbs.instance.Add(EventDbs.EventType.Connectivity, "Listen() -> (m_cDataInputStream.read) ref: " + iClientReference + ", SSLException occured: " + e.toString());

                if (itfAsyncSsl != null) {
                    itfAsyncSsl.IAsyncSslThreadClosed(true);
                }
            }
        }
        // Reached after any loop exit inside Listen, but not when an exception escapes to run.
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
