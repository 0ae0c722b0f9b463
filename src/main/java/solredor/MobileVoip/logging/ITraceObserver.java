/*
 * Contract for a trace sink: lifecycle calls, an initialisation notice, and each trace line.
 */
package solredor.MobileVoip.logging;

public interface ITraceObserver
{
	void Start();
	void Stop();
	void VccbInitialized();
	void Trace(String text);
}
