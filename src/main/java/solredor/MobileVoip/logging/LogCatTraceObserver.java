/*
 * Sends each trace line to logcat at verbose level under the tag "trc"; the other calls do
 * nothing.
 */
package solredor.MobileVoip.logging;

class LogCatTraceObserver implements ITraceObserver
{
	public LogCatTraceObserver()
	{
	}
	
	public void Start()
	{
	}

	public void Stop()
	{
	}
	
	public void VccbInitialized()
	{		
	}

	public void Trace(String text)
	{
		android.util.Log.v("trc", text);
	}
}
