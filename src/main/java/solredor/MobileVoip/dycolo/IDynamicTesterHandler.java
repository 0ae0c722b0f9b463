/*
 * Receives a dynamic test's outcome: a GUID and output on success, or the failure's Throwable.
 */
package solredor.MobileVoip.dycolo;

public interface IDynamicTesterHandler
{
	public void onDynamicTestSuccess(String strGUID, String strOutput);

	public void onDynamicTestFailure(Throwable t);
}
