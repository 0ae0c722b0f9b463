/*
 * Dispatches trace output from one shared instance: each message gets a timestamp, a thread id and
 * the current indentation as a prefix, and every resulting line goes to a list of observers. The
 * Start, Stop and Toggle methods add and remove observers for LogCat, a network receiver and a
 * trace file, reading the enable flags and network settings from the application's configuration.
 * PushIndent and PopIndent change a shared indentation string that prefixes later lines. They also
 * write warnings into the trace when pushes come from different threads or when pops go below
 * zero. VccbInitialized records the initialization and forwards it to every observer, which lets a
 * waiting network observer connect.
 */
package solredor.MobileVoip.logging;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.Vector;

import shared.MobileVoip.MobileApplication;

public final class Trace
{
    private static final Trace _instance = new Trace();

    public static final Trace getInstance()
    {
        return _instance;
    }

    /**
     * Read by NetworkTraceObserver.Start to decide whether it may connect at once.
     */
    boolean IsVccbInitialized()
    {
        return VccbInitialized;
    }


    public final void VccbInitialized()
    {
        VccbInitialized = true;

        // Iterates over a snapshot array, so observers can be added or removed while notifications
        // run.
        for(ITraceObserver observer : TraceObservers.toArray(new ITraceObserver[0]))
            observer.VccbInitialized();
    }


    public final void PushIndent(int iCount)
    {
        Thread currentThread = Thread.currentThread();
        // Tracks the thread that began the current indentation run, and a push from any other
        // thread is reported instead of adopted. The id goes back to -1 once PopIndent returns to
        // level zero.
        if (lastPushThreadID != -1 && lastPushThreadID != currentThread.getId())
        {
            WriteLine("=================================");
            WriteLine("==PUSH INDENT FROM WRONG THREAD==, iCount: " + iCount + ", lastPushThreadID: " + lastPushThreadID + ", currentThread:" + currentThread.getId());
            WriteLine("=================================");
        }

	else
	{
	    lastPushThreadID = currentThread.getId();
	}
	
        // Example: at level 2, PushIndent(2) gives level 4 and an IndentString of four spaces.
        IndentLevel += iCount;

        char [] indentChar = new char[IndentLevel];
        for (int i=0; i<indentChar.length; i++)
            indentChar[i] = ' ';

        IndentString = new String(indentChar);
		
	System.gc();
    }


    public final void PopIndent(int iCount)
    {
        IndentLevel -= iCount;
        // True only when the level was non-negative before this pop and is below zero now. For
        // example, level 1 with PopIndent(3) gives -2, which is flagged and then clamped to 0.
        boolean wentNegative = (IndentLevel + iCount >= 0) && (IndentLevel < 0);
        if(IndentLevel < 0)
            IndentLevel = 0;

        char [] indentChar = new char[IndentLevel];
        for (int i=0; i<indentChar.length; i++)
            indentChar[i] = ' ';
        
        IndentString = new String(indentChar);

        // Reaching level zero ends the run: a blank line marks it, and the next push from any
        // thread is accepted.
        if(IndentLevel == 0)
	{
	    WriteLine("");
	    lastPushThreadID = -1;
	}
        if(wentNegative)
        {
            WriteLine("======================");
            WriteLine("==NEGATIVE INDENTING==");
            WriteLine("======================");
        }
		
	System.gc();
    }

    public final void WriteLine(String format, Object... argr)
    {
        // Skips formatting entirely when nothing would receive the line, and Locale.US keeps
        // number formatting independent of the device locale.
        if (TraceObservers.size() > 0)
        {
            WriteLine(String.format(Locale.US, format, argr));
        }
    }

    public final void WriteLine(String Text)
    {	
        String AdjustedText;

        if(TraceObservers.size() > 0)
        {
            // The prefix is built once per call, so every line of a multi-line text shares one
            // timestamp. The month gets +1 because Calendar months start at 0, and thread id 42
            // prints as [00042], followed by the indent spaces.
            Calendar calendar = new GregorianCalendar();

            AdjustedText = String.format
            (
                Locale.US,
                "%04d-%02d-%02d %02d:%02d:%02d.%03d [%05d] %s",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND),
                Thread.currentThread().getId(),
                IndentString
            );

            // An empty text still emits the prefix alone, which is how PopIndent produces its
            // separator line.
            if(Text.length() == 0)
            {
                for(ITraceObserver observer : TraceObservers.toArray(new ITraceObserver[0]))
                    observer.Trace(AdjustedText);
            }
            else
            {
                // Splits the text at line breaks, so each line gets its own prefix.
                Scanner scanner = new Scanner(Text);
                while(scanner.hasNextLine())
                {
                    String Line = String.format(Locale.US, "%s%s", AdjustedText, scanner.nextLine());

                    for(ITraceObserver observer : TraceObservers.toArray(new ITraceObserver[0]))
                        observer.Trace(Line);
                }
                scanner.close();
            }
        }
    }


    private Trace()
    {
        // A LogCat observer is present from the start, so tracing works before any toggle has read
        // the configuration.
        TraceObservers.add(new LogCatTraceObserver());
    }

    public final void Stop()
    {
        Debug.EnterFunction();

        try
        {
            // Each Stop method removes at most one observer of its kind, matching the one its
            // Start method adds.
            StopLogCatTrace();
            StopNetworkTrace();
            StopFileTrace();
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public void ToggleTrace()
    {
        Debug.EnterFunction();

        try
        {
            // Each toggle restarts its observer when enabled and removes it otherwise, so calling
            // this after a configuration change reapplies all three settings.
            ToggleLogCatTrace();
            ToggleNetworkTrace();
            ToggleFileTrace();
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public void ToggleLogCatTrace()
    {
        Debug.EnterFunction();

        try
        {
            // Stopping before starting keeps a single LogCat observer when exactly one exists,
            // including the one added by the constructor.
            if(MobileApplication.instance.mConfigurationControl.GetGeneralSetting("LogCatTraces_enabled", true))
            {
                StopLogCatTrace();
                StartLogCatTrace();
            }
            else
                StopLogCatTrace();
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public void ToggleNetworkTrace()
    {
        Debug.EnterFunction();

        try
        {
            if(MobileApplication.instance.mConfigurationControl.GetGeneralSetting("NetworkTraces_enabled", false))
            {
                String adress = MobileApplication.instance.mConfigurationControl.GetGeneralSetting("NetworkTraces_IP", null);
                int port = MobileApplication.instance.mConfigurationControl.GetGeneralSetting("NetworkTraces_port", 7600);

                // When tracing is enabled but the address is missing or the port lies outside
                // 1..65535, the current network observer is left untouched.
                if( adress != null && port > 0 && port <= 65535)
                {
                    StopNetworkTrace();
                    StartNetworkTrace(adress, port);
                }
            }
            else
                StopNetworkTrace();
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public void ToggleFileTrace()
    {
        Debug.EnterFunction();

        try
        {
            if(MobileApplication.instance.mConfigurationControl.GetGeneralSetting("FileTraces_enabled", false))
            {
                StopFileTrace();
                StartFileTrace();
            }
            else
                StopFileTrace();
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    private final void StartNetworkTrace(String IpAddress, int Port)
    {
        Debug.EnterFunction();

        try
        {
            NetworkTraceObserver nto = new NetworkTraceObserver(IpAddress, Port);
            // Adding the observer before Start means lines traced while the connection is pending
            // are queued by the observer.
            TraceObservers.add(nto);
            nto.Start();
        }
        finally
        {
            Debug.ExitFunction();
        }
    }


    private final void StopNetworkTrace()
    {
        Debug.EnterFunction();
        NetworkTraceObserver nto = null;
        try
        {
            // Only the first matching observer is stopped and removed.
            for(int i=0; i < TraceObservers.size(); i++)
            {
                if(TraceObservers.elementAt(i) instanceof NetworkTraceObserver)
                {
                    nto = (NetworkTraceObserver) TraceObservers.elementAt(i);
                    break;
                }
            }

            if(nto != null)
            {
                nto.Stop();
                TraceObservers.remove(nto);
            }
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    private final void StartLogCatTrace()
    {
        Debug.EnterFunction();

        try
        {
            TraceObservers.add(new LogCatTraceObserver());
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    private final void StopLogCatTrace()
    {
        Debug.EnterFunction();
        LogCatTraceObserver lcto = null;
        try
        {
            for(int i=0; i < TraceObservers.size(); i++)
            {
                if(TraceObservers.elementAt(i) instanceof LogCatTraceObserver)
                {
                    lcto = (LogCatTraceObserver) TraceObservers.elementAt(i);
                    break;
                }
            }

            if(lcto != null)
            {
                lcto.Stop();
                TraceObservers.remove(lcto);
            }
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    private final void StartFileTrace()
    {
        Log.d("TRACE", "[" + getClass().getName() + "] *** StartFileTrace() ***");

        Debug.EnterFunction();

        try
        {
            FileTraceObserver fto = new FileTraceObserver();
            // Records the new trace file's name so getTraceFile can report it.
            mTraceFile = fto.getNewTraceFileName();
            TraceObservers.add(fto);
            fto.Start();
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    private final void StopFileTrace()
    {
        Debug.EnterFunction();
        FileTraceObserver fto = null;
        try
        {
            for(int i=0; i < TraceObservers.size(); i++)
            {
                if(TraceObservers.elementAt(i) instanceof FileTraceObserver)
                {
                    fto = (FileTraceObserver) TraceObservers.elementAt(i);
                    break;
                }
            }

            if(fto != null)
            {
                fto.Stop();
                TraceObservers.remove(fto);
            }
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public String getTraceFile()
    {
        // Returns an empty string until a file trace has been started, and StopFileTrace does not
        // clear it.
        return mTraceFile;
    }


    /**
     * Vector synchronizes add and remove, and the dispatch loops copy it to an array before
     * iterating.
     */
    private final Vector<ITraceObserver> TraceObservers = new Vector<ITraceObserver>();
    /**
     * Never negative, because PopIndent clamps it to zero.
     */
    private int IndentLevel = 0;
    private String IndentString = "";
    private boolean VccbInitialized = false;
    private long lastPushThreadID = -1;
    private String mTraceFile = "";
}
