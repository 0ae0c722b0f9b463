/*
 * Sends trace lines over a socket to a configured address and port, and buffers them until the
 * connection is up. Start or VccbInitialized opens the connection through the Socket singleton,
 * which later calls back ISocketConnected, ISocketDisconnected or ISocketError on this object.
 * Trace writes straight to the socket while connected and otherwise queues the line, and
 * ISocketConnected flushes the queue in order. A disconnect or an error clears both flags and
 * schedules a new attempt five seconds later, while Stop cancels the connection and any pending
 * retry.
 */
package solredor.MobileVoip.logging;

import GarleLin.CLock;
import GarleLin.Socket.ISocket;
import GarleLin.Socket.Socket;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

class NetworkTraceObserver implements ITraceObserver, ISocket
{   

    public NetworkTraceObserver(String IpAddress, int Port)
    {
        this.IpAddress = IpAddress;
        this.Port = Port;
        // Line feed byte, appended after any line whose encoded bytes do not already end in 10.
        NewLine = new byte[]{10}; //  Linux style
    }


    public void Start()
    {
        // If initialization has not been reported yet, no connection is made here, and
        // Trace.VccbInitialized starts it later through VccbInitialized.
        if(Trace.getInstance().IsVccbInitialized())
            StartConnection();
    }


    public void Stop()
    {
        // Cancels only when StartConnection succeeded and no disconnect or error has since
        // invalidated the reference.
        if(SystemReferenceTraceConnectionValid)
            Socket.getInstance().Cancel(SystemReferenceTraceConnection);

        SystemReferenceTraceConnectionValid = false;
        NetworkTraceConnected = false;

        if(ReconnectTimer != null)
        {
            ReconnectTimer.cancel();
            ReconnectTimer = null;
        }
    }


    public void VccbInitialized()
    {
        StartConnection();
    }


    private void StartConnection()
    {
        // One-element array used as an out parameter, into which Start stores the new connection's
        // system reference. If Start fails, the valid flag stays false and no retry is scheduled
        // from here.
        int[] iSysRef = new int[1];
        if(Socket.getInstance().Start(this, iSysRef, 0, IpAddress, Port))
        {
            SystemReferenceTraceConnectionValid = true;
            SystemReferenceTraceConnection = iSysRef[0];
        }
    }

    private void StartReconnectTimer()
    {
        Debug.EnterFunction();

        try
        {
            // Cancelling the earlier timer keeps at most one reconnect pending, even when both a
            // disconnect and an error arrive.
            if(ReconnectTimer != null)
            {
                ReconnectTimer.cancel();
                ReconnectTimer = null;
            }

            ReconnectTimer = new Timer();
            ReconnectTimer.schedule(new TimerTask()
            {
                    @Override
                    public void run()
                    {
                        // The timer thread takes the same lock as Trace, so StartConnection does
                        // not run while a line is being queued or written.
                        CLock.getInstance().myLock();
                        Debug.EnterFunction();
                        try
                        {
                            StartConnection();                                                          
                        }
                        finally
                        {
                            Debug.ExitFunction();
                            CLock.getInstance().myUnlock();                              
                        }
                    }

            }, 5000);
        }
        finally
        {
            Debug.ExitFunction();
        }        
    }

    private void WriteLine(String Text)
    {
        byte[] Data;
        // UTF-8 must be supported on every Java platform, so the empty catch only drops the line
        // in theory.
        try
        {
            Data = Text.getBytes("UTF-8");
            Socket.getInstance().Write(SystemReferenceTraceConnection, Data, Data.length);
            // For example, "abc\n" encodes to bytes ending in 10 and gets no extra newline, while
            // "abc" gets one.
            if(Data[Data.length - 1] != 10)
                Socket.getInstance().Write(SystemReferenceTraceConnection, NewLine, NewLine.length);
        }
        catch (UnsupportedEncodingException ex)
        {            
        }
    }

    
    public void Trace(String Text)
    {
        CLock.getInstance().myLock();

        if(NetworkTraceConnected)
        {
            WriteLine(Text);
        }
        else
        {
            QueuedLines.addLast(Text);

            // Caps the buffer at 10000 lines: adding the 10001st drops the oldest, so the newest
            // lines survive a long outage.
            if(QueuedLines.size() > 10000)
                QueuedLines.removeFirst();
        }

        CLock.getInstance().myUnlock();
    }


    public void ISocketConnected(int iSystemReference)
    {        
        NetworkTraceConnected = true;

        // Replays the buffered lines in arrival order before clearing them; from then on Trace
        // writes directly.
        for(int i=0; i < QueuedLines.size(); i++)
        {
            WriteLine(QueuedLines.get(i));
        }
        QueuedLines.clear();
    }


    public void ISocketDisconnected(int iSystemReference, int iOsErrorCode)
    {
        Debug.EnterFunction();

        try
        {
            NetworkTraceConnected = false;            
            SystemReferenceTraceConnectionValid = false;
            StartReconnectTimer();
        }
        finally
        {
            Debug.ExitFunction();
        } 
    }


    public void ISocketError(int iSystemReference, int iError, int iOsErrorCode)
    {
        Debug.EnterFunction();

        try
        {
            NetworkTraceConnected = false;
            SystemReferenceTraceConnectionValid = false;
            StartReconnectTimer();
        }
        finally
        {
            Debug.ExitFunction();
        }
    }


    /**
     * Data sent back by the trace receiver is ignored.
     */
    public void ISocketData(int iSystemReference, byte[] abData, int iDataSize)
    {
        Debug.EnterFunction();
        Debug.ExitFunction();
    }

    
    private boolean NetworkTraceConnected = false;
    private boolean SystemReferenceTraceConnectionValid = false;
    /**
     * Meaningful only while SystemReferenceTraceConnectionValid is true.
     */
    private int SystemReferenceTraceConnection = 0;
    private final LinkedList<String> QueuedLines = new LinkedList<String>();    
    private String IpAddress;
    private int Port;
    private final byte[] NewLine;
    private Timer ReconnectTimer;

}
