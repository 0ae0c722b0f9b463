/*
 * Push wake-up control that adds cancellation to IWakeUp.
 */
package solredor.MobileVoip.controls;

import GarleLin.WakeUp.IWakeUp;

public interface PushControl extends IWakeUp 
{	
	void Cancel();
}
