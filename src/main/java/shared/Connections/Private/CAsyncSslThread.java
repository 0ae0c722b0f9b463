/*
 * Runs one TLS client connection on a worker thread that takes tasks from a queue. run posts an
 * open task and enters Talk, which handles tasks in order. eOpen builds a TLS context, connects,
 * sets the server name, handshakes and starts a CAsyncSslListenThread for reads; eWrite sends
 * queued bytes; eCancel and eClose stop the loop and tear down the socket. Write, Cancel and Close
 * can be called from other threads and only enqueue tasks. The listen thread calls back through
 * the IAsyncSslThread methods, which forward to the IAsyncSsl owner and then cancel. After
 * construction, callbacks to the owner and changes to m_bConnected happen while holding the shared
 * CLock. Any exception leaving Talk is reported by run, which then cancels and closes the socket.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import solredor.MobileVoip.BuildConfig;
import solredor.MobileVoip.NonWidgets.TrustManagement;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import shared.Connections.IAsyncSsl;

/**
 * Implementation of SSL (Secure Socket Layer) socket connection (SSLSocket)
 */
public class CAsyncSslThread implements Runnable, IAsyncSslThread {
    
    // Producer / Consumer, Monitor
    private CSynchronizedTaskQueue 	m_cTaskQueue;
    private CTaskObjectStorage 		m_cTaskObjectStorage; // Recycled task objects to reduce heap allocations
    // Common
    private String 					m_sIpAddress;
    private int 					m_iPort;
    /**
     * Worker loop flag, set by run and cleared only by the eCancel and eClose tasks, so other
     * threads stop the loop by posting one of those tasks.
     */
    private Boolean 				m_bKeepRunning;
    /**
     * True from a successful eOpen until a cancel, close or failure. It decides whether run
     * reports a lost connection or a failed connect, and whether eCancel and eClose have a socket
     * to tear down.
     */
    private Boolean 				m_bConnected;
    // Temporals
    private SSLSocket 				m_cSocket;
    // Listen Thread
    private Thread 					m_cListenThreadHandle;
    // Interfaces
    private IAsyncSsl 			m_itfAsyncSsl;
    /**
     * Second listener, notified with the client reference when run catches a failure or when
     * eClose tears down a connected socket. Cancel nulls it, so an eCancel sends no notice.
     */
    private IAsyncSslClosed 	m_itfAsyncSslClosed;
    private int                 m_iClientReference;
    // Used for Android 4.2+ to set server name
    private String m_sSslServiceName;
    //
    private CAsyncSslListenThread 	m_cListenThread;

    public CAsyncSslThread(    int iClientReference, IAsyncSsl itfIAsyncSsl, IAsyncSslClosed itfIAsyncSslClosed,
                               String  sIpAddress, int iPort, String sSslServiceName )  {
        m_iClientReference = iClientReference;
        m_itfAsyncSsl = itfIAsyncSsl;
        m_itfAsyncSslClosed = itfIAsyncSslClosed;
        m_cTaskQueue = new CSynchronizedTaskQueue();
        // Connection basepoints
        m_sIpAddress = sIpAddress;
        m_iPort = iPort;
        m_bConnected = false;
        // Recycling
        m_cTaskObjectStorage = new CTaskObjectStorage();
        m_sSslServiceName = sSslServiceName;
    }
    // GetSet
    public int GetClientReference() {
        // The listen thread reads this value to tag its log and crash report lines.
        return m_iClientReference;
    }

    public void run() {
        // Set before the open task is queued so that Talk's loop runs.
        m_bKeepRunning = true;
        try {
            // We are in our own thread context so do not open here the socket but wait for the open task
            // Post the open socket task to the task queue
            CAsyncTask cAsyncTask = new CAsyncTask();
            cAsyncTask.eTask = CAsyncTask.ETask.eOpen;
            m_cTaskQueue.add( cAsyncTask );
            // Talk returns normally after eCancel, after eClose, or when interrupted. Any other
            // way out reaches the catch below as an exception.
            Talk(); 
        } catch( Exception e ) {
            CLock.getInstance().myLock();
            Debug.EnterFunction();
            try {
                Debug.Trace( this, "[CAsyncSslThread::Run()] m_bConnected: %b, ref: %d, Caught: %s", m_bConnected, m_iClientReference, e.toString() );
                // m_bConnected separates a dropped connection, reported as closed with the
                // exception flag, from a failed connect. A failed connect is reported as an error
                // with the peer address, or "?" when the socket or its address is missing.
                if ( m_bConnected == true ) {
                    // Connection lost
                    if ( m_itfAsyncSsl != null ) {
                        CrashlyticsWrapper.setString("SslThread", "[Run] Connected -> Error: " + e.toString());
                        m_itfAsyncSsl.IAsyncSslConnectionClosed( m_iClientReference, true );
                    }
                    m_bConnected = false;
                } else {
                    // Cannot Connect
                    if ( m_itfAsyncSsl != null ) {
                        String Hostname = "?";
                        if ((m_cSocket != null) && (m_cSocket.getInetAddress() != null)) {
                            Hostname = m_cSocket.getInetAddress().getHostAddress();
                        }
                        CrashlyticsWrapper.setString("SslThread", "[Run] Not Connected to address: " + Hostname + " -> Error: " + e.toString());
                        m_itfAsyncSsl.IAsyncSslConnectionError( m_iClientReference, "Address: " + Hostname + " -> " + e.getMessage(), true );
                    }
                }
                // In all cases notify
                if ( m_itfAsyncSslClosed != null ) {
                    m_itfAsyncSslClosed.IAsyncSslClosedConnectionClosed( m_iClientReference );
                }
            } finally {
                Debug.ExitFunction();
                CLock.getInstance().myUnlock();
            }
            // Clears both listener references so that nothing more reaches the owner during the
            // cleanup below.
            Cancel();
            // The worker loop has ended, so stop the listen thread and close the socket here
            if ( m_cListenThread != null ) {
                m_cListenThread.Cancel();
            }
            if ( m_cSocket != null ) {
                try {
                    // Any Throwable from close is swallowed so the failure path finishes.
                    m_cSocket.close();
                } catch ( Throwable t ) {
                }
            }
        }
    }

    /**
     * Queues the bytes instead of sending them. Writes therefore go out in call order on the
     * worker thread, behind the open task. A recycled task is reused when storage holds one;
     * otherwise a new one is allocated.
     */
    public void Write( byte[] abBuffer ) {
        CAsyncTask  cAsyncTask  = null;
        // The size check avoids reading an empty storage, and a null read still falls back to a
        // new task.
        if ( m_cTaskObjectStorage.size() > 0 ) {
            cAsyncTask = m_cTaskObjectStorage.read();
        }
        if (cAsyncTask == null) {
            cAsyncTask = new CAsyncTask();
        }
        cAsyncTask.eTask = CAsyncTask.ETask.eWrite;
        cAsyncTask.CopyBuffer( abBuffer );
        try {
            m_cTaskQueue.add( cAsyncTask );
        } catch( InterruptedException e ) {
            // On interruption the write is not queued; only the stack trace is printed.
            e.printStackTrace();
        }
    }
    
    /**
     * Called by IAsyncSslThreadClosed, IAsyncSslThreadError and run's failure path. It does not
     * touch the socket itself and leaves teardown to the eCancel task.
     */
    public void Cancel()  {
        Debug.EnterFunction();
        try { 
            // Stop receiving updates
            m_itfAsyncSsl = null;
            m_itfAsyncSslClosed = null;
            // Drop pending tasks
            m_cTaskQueue.clear();
            // Post the cancel task to the task queue
            CAsyncTask cAsyncTask = new CAsyncTask();
            // Because the queue was just cleared, eCancel is read ahead of any writes queued
            // before this call, and those writes are never sent.
            cAsyncTask.eTask = CAsyncTask.ETask.eCancel;
            try {
                m_cTaskQueue.add( cAsyncTask );
            } catch( InterruptedException e ) {
                e.printStackTrace();
            }
        } finally {
            Debug.ExitFunction();
        }
    }

    /**
     * Unlike Cancel, it keeps pending tasks and listeners. Writes queued earlier are sent before
     * eClose runs, and the owner gets a normal closed notice.
     */
    public void Close() {
        Debug.EnterFunction();
        try {
            // Post the close socket task to the task queue
            CAsyncTask cAsyncTask = new CAsyncTask();
            cAsyncTask.eTask = CAsyncTask.ETask.eClose;
            try {
                m_cTaskQueue.add( cAsyncTask );
            }catch( InterruptedException e ) {
                e.printStackTrace();
            }
        } finally {
            Debug.ExitFunction();
        }
    }


    /**************************************************************************************************************************/
    // Task processing thread
    private void Talk() throws IOException, NoSuchAlgorithmException, KeyManagementException {
        // Stays null until eOpen succeeds, so eWrite tasks read before then are dropped.
        DataOutputStream cDataOutputStream = null;
        while ( m_bKeepRunning ) {
            CAsyncTask cAsyncTask  = null;
            try {
                // Blocks until a task is available. Interruption makes Talk return normally, so
                // run's catch does not run.
                cAsyncTask = m_cTaskQueue.read();
            } catch( InterruptedException e ) {
                e.printStackTrace();
                return;
            }
            
            switch( cAsyncTask.eTask ) {
                case eOpen:
                    if( BuildConfig.DEBUG ) {
                        Log.d( "CAsyncSslThread", "Open SSL connection -> IpAddress: " + m_sIpAddress + " port: " + m_iPort );
                    }

                    // A TrustManagement is created for the target address. Its TrustMetaFunction
                    // then serves as the trust managers in init, and the key manager argument is
                    // null.
                    new TrustManagement(m_sIpAddress);

                    SSLContext   		sc 	= SSLContext.getInstance("TLS");
                    sc.init(null, TrustManagement.TrustMetaFunction, new SecureRandom());

                    SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
                    // Creating the socket with host and port also connects it. If that fails, the
                    // exception leaves Talk while m_bConnected is still false, so run reports a
                    // connect error.
                    m_cSocket = (SSLSocket) sslSocketFactory.createSocket( m_sIpAddress, m_iPort );

                    try {
                        // The server name for SNI is set only when one was given. Any Throwable in
                        // this block is logged, and the connection goes on without it.
                        if ( m_sSslServiceName != null ) {
                            if ( sslSocketFactory instanceof SSLCertificateSocketFactory ) {
                                // Android >= 4.2 interface
                                SSLCertificateSocketFactory cSslSocketFactory = (SSLCertificateSocketFactory)sslSocketFactory;
                                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
                                    cSslSocketFactory.setHostname( m_cSocket, m_sSslServiceName );
                                    Debug.Trace( this, "[CAsyncSslThread::Talk()] setHostname: %s, ipaddress: %s", m_sSslServiceName, m_sIpAddress );
                                } else {
                                    Debug.Trace( this, "[CAsyncSslThread::Talk()] setHostname: %s, ipaddress: %s, failed SDK_INT=%d", m_sSslServiceName, m_sIpAddress, Build.VERSION.SDK_INT );
                                }
                            } else {
                                // Otherwise set the hostname on the socket via reflection
                                Method setHostNameMethod = m_cSocket.getClass().getMethod( "setHostname", String.class );
                                if ( setHostNameMethod != null ) {
                                    setHostNameMethod.invoke( m_cSocket, m_sSslServiceName );
                                    Debug.Trace( this, "[CAsyncSslThread::Talk()] setHostnameMethod: %s, ipaddress: %s", m_sSslServiceName, m_sIpAddress );
                                } else {
                                    Debug.Trace( this, "[CAsyncSslThread::Talk()] setHostnameMethod: %s, ipaddress: %s, failed", m_sSslServiceName, m_sIpAddress );
                                }
                            }
                        }
                    } catch( Throwable e ) {
                        Debug.Trace( this, "[CAsyncSslThread::Talk()] Exception caught while settings hostname (%s): %s", m_sSslServiceName, e.toString() );
                    }

                    // Nagle's algorithm is turned off so small writes go out without delay. The
                    // handshake is forced here so TLS errors surface before the listener starts or
                    // the owner hears of the connect.
                    m_cSocket.setTcpNoDelay( true );
                    m_cSocket.startHandshake();

                    String sHostname = "";
                    int    iPort     = 0;
                    if( m_cSocket.getInetAddress() != null ) {
                        sHostname = m_cSocket.getInetAddress().getHostAddress();
                        iPort = m_cSocket.getPort();
                    }
                    cDataOutputStream = new DataOutputStream( m_cSocket.getOutputStream() );

                    // Initialize listen thread
                    m_cListenThread = new CAsyncSslListenThread( this, m_cSocket );
                    m_cListenThreadHandle = new Thread( m_cListenThread );
                    m_cListenThreadHandle.setPriority( Thread.MAX_PRIORITY );
                    m_cListenThreadHandle.start();

                    // The listen thread is already running here. Its data callback and this notice
                    // both take the shared CLock, so they are delivered one at a time.
                    CLock.getInstance().myLock();
                    Debug.EnterFunction();
                    try {
                        if( m_itfAsyncSsl != null ) {
                            m_itfAsyncSsl.IAsyncSslConnectionConnected( m_iClientReference, sHostname, iPort  );
                        }
                        m_bConnected = true;
                    } finally {
                        Debug.ExitFunction();
                        CLock.getInstance().myUnlock();
                    }
                    break;

                case eWrite:
                    // Write data to the wire
                    if( cDataOutputStream != null ) {
                        // Only the first iBufLen bytes of the task buffer are written.
                        cDataOutputStream.write( cAsyncTask.abBuffer, 0, cAsyncTask.iBufLen );
                        // add back to recycling
                        m_cTaskObjectStorage.add( cAsyncTask );
                    }
                    break;

                case eCancel:
                    m_bKeepRunning = false;
                    // eCancel tears down without notices, because Cancel already cleared the
                    // listeners. Input and output are shut down before close, and each failure is
                    // ignored.
                    if ( m_bConnected == true ) {
                        Log.d("SSL", "[CAsyncSslThread::Talk()], eCancel, cancel ListenTread -> ref: " + m_iClientReference );
                        // Cancelling the listener first nulls its owner, so the read that fails
                        // when the socket closes reports nothing back to this object.
                        m_cListenThread.Cancel();
                        // Close the socket

                        try {
                            m_cSocket.shutdownInput();
                        } catch ( Throwable e ) {
                        }
                        try {
                            m_cSocket.shutdownOutput();
                        } catch ( Throwable e ){
                        }

                        try {
                            m_cSocket.close();
                        } catch ( Throwable e ) {
                        }
                        
                        CLock.getInstance().myLock();
                        try {
                            // Reset the flag 
                            m_bConnected = false;
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                    } 
                    break;
                case eClose:
                    m_bKeepRunning = false;
                    if ( m_bConnected == true ) {
                        Log.d("SSL", "[CAsyncSslThread::Talk()], Close, eCancel ListenTread -> ref: " + m_iClientReference );
                        // Closing the socket also makes the listen thread's blocked read fail.
                        // Because that listener no longer has an owner, only this branch reports
                        // the close, with false for no exception. An IOException from close leaves
                        // Talk and is reported by run.
                        m_cListenThread.Cancel();
                        // Close the socket
                        m_cSocket.close();
                        CLock.getInstance().myLock();
                        Debug.EnterFunction();
                        try {
                            if( m_itfAsyncSsl != null ) {
                                m_itfAsyncSsl.IAsyncSslConnectionClosed( m_iClientReference, false );
                            }
                            if ( m_itfAsyncSslClosed != null ) {
                                m_itfAsyncSslClosed.IAsyncSslClosedConnectionClosed( m_iClientReference );
                            }                            
                            // Reset the flag 
                            m_bConnected = false;
                        } finally {
                            Debug.ExitFunction();
                            CLock.getInstance().myUnlock();
                        }
                    } 
                    break;
            }
        }
    }
    
    /** Interface IAsyncSslThread **/
    public void IAsyncSslThreadData( byte[] abBuffer, int iDataLength ) {
        // Runs on the listen thread. The owner gets the shared read buffer, whose bytes hold only
        // until the next read.
        CLock.getInstance().myLock();
        if ( m_itfAsyncSsl != null ) {
            m_itfAsyncSsl.IAsyncSslConnectionData( m_iClientReference, abBuffer, iDataLength );
        }
        CLock.getInstance().myUnlock();
    }
    
    /**
     * The owner is read here before Cancel nulls it. Cancel then queues eCancel so the worker
     * shuts the socket.
     */
    public void IAsyncSslThreadClosed( boolean bExceptionOccured ) {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try { 
            if ( m_itfAsyncSsl != null ) {
                m_itfAsyncSsl.IAsyncSslConnectionClosed( m_iClientReference, bExceptionOccured );
            }
            Cancel();
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
    
    /**
     * Called from the listen thread's run on an IOException that Listen did not handle. It reports
     * an error with the peer address, which is empty if unknown, and then cancels like
     * IAsyncSslThreadClosed.
     */
    public void IAsyncSslThreadError( String sErrMsg ) {
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        try {
            if( m_itfAsyncSsl != null ) {
                String strSocketInfo = "";
                if( ( m_cSocket != null ) && ( m_cSocket.getInetAddress() != null ) ) {
                    strSocketInfo = m_cSocket.getInetAddress().getHostAddress();
                }
                m_itfAsyncSsl.IAsyncSslConnectionError( m_iClientReference, "Address: " + strSocketInfo + " -> " + sErrMsg, true );
            }
            Cancel(); 
        } finally {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }
}
