/*
 * Writes trace lines to a file on a background thread. Trace, called from any thread, queues a
 * line and wakes the writer. run opens the file in append mode, drains the queue, and waits
 * whenever the queue is empty. Once Stop clears the running flag, run flushes and closes the file.
 * Start must be called first, because run returns at once unless the running flag is set.
 */
package solredor.MobileVoip.logging;

import GarleLin.CLock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import shared.MobileVoip.MobileApplication;

class FileTraceObserver implements ITraceObserver, Runnable
{
	private Thread thread;

	private String fileName = "";
	private final String directory;
	private final ArrayList<String> lines;
	private boolean isRunning;
	private final static byte[] newLine = { 13, 10 };

	public FileTraceObserver()
	{
		isRunning = false;
		lines = new ArrayList<String>(1000);		
		directory = MobileApplication.instance.getBaseContext().getExternalFilesDir(null) + File.separator + "VoipClientApi" + File.separator + "Trace" + File.separator;
	}
    
    
	public void Start()
	{
		thread = new Thread(this);
		thread.setName("FileTrace");
		// Set before the thread starts so that run sees the flag and opens the file.
		isRunning = true;
		thread.start();
	}

	public synchronized void Stop()
	{
		isRunning = false;
		// Wakes the writer if it is waiting on an empty queue, so it can leave its loop.
		notify();
	}

	public void VccbInitialized()
	{		
	}
	
	public synchronized void Trace(String text)
	{
		lines.add(text);
		notify();
	}

	private synchronized boolean hasLines()
	{
		return lines.size() > 0;
	}

	private synchronized String takeFirstLine()
	{
		return lines.remove(0);
	}
	
	public String getNewTraceFileName()
	{
		// Always the same name inside the trace directory, so every run appends to one
		// filetrace.txt.
		return String.format(Locale.US, "%s" + "filetrace" + ".txt", directory);		
	}
	
	public void run()
	{
		String strLine;
		FileOutputStream traceStream = null;
		
		if (isRunning)
		{
			try
			{
				fileName = getNewTraceFileName();
				
				CLock.getInstance().myLock();
				Debug.EnterFunction();
				try
				{
					Debug.Trace(null, "Creating directories for file: %s", fileName);
				}
				finally
				{
					Debug.ExitFunction();
					CLock.getInstance().myUnlock();
				}
				File dir = new File(directory);
				dir.mkdirs();
				Log.d("TRACE", "[" + this.getClass().getName() + "] *** run() -> fileName: " + fileName);
				traceStream = new FileOutputStream(fileName, true);
			}
			catch (FileNotFoundException e)
			{
				traceStream = null;
				CLock.getInstance().myLock();
				Debug.EnterFunction();
				try 
				{
					Debug.Trace(null, "Could not create directories: %s", e.getMessage());
				}
				finally
				{
					Debug.ExitFunction();
					CLock.getInstance().myUnlock();
				}
			}	
		}
		
		if (traceStream != null)
		{
			int iLinesWritten = 0;
			
			while (isRunning)
			{
				try
				{					
					while (hasLines())
					{
						strLine = takeFirstLine();

						// Check if everything is still OK with this trace line
						if (isRunning && strLine != null)
						{
							byte[] arBytes = strLine.getBytes("UTF-8");

							traceStream.write(arBytes);
							traceStream.write(newLine);

							// Checked before the increment, so a flush follows the 1st line, the
							// 101st, the 201st and so on.
							if (iLinesWritten % 100 == 0)
							{
								traceStream.flush();
							}

							iLinesWritten++;
						}
						else
						{
							toString();
						}
					}

					synchronized (this)
					{
						// Rechecking the queue inside the monitor means a line queued after
						// hasLines returned false is not missed, because Trace cannot notify until
						// this block is waiting.
						if (isRunning && lines.isEmpty())
						{
							wait();
						}
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			try
			{
				traceStream.flush();
				traceStream.close();
			}
			catch (IOException e)
			{
				Debug.Trace("[FileTraceObserver] Error occured when calling functions traceStream.flush or traceStream.close");
				Debug.Trace("[FileTraceObserver] " + e.toString());
			}
		}
		else
		{
			Debug.Trace("[FileTraceObserver] Could not start stream");
		}
	}
}
