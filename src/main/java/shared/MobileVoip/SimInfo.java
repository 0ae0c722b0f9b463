/*
 * Wraps a TelephonyManager to report SIM readiness, roaming and the numeric country prefix of the
 * subscriber ID.
 */
package shared.MobileVoip;

import android.os.Build;
import android.telephony.TelephonyManager;

public class SimInfo
{
	private TelephonyManager _telMgr;
	
	public SimInfo(TelephonyManager telMgr)
	{
		_telMgr = telMgr;
	}
	
	public boolean isSimPresent()
	{
		return (_telMgr.getSimState() == TelephonyManager.SIM_STATE_READY);
	}	
	
	public int getIsoCountryCode()
	{
		// From Android O onward the subscriber ID is not read and -1 is returned; below that, a
		// missing, short or non-numeric ID also gives -1.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{ 
			String sImsi = _telMgr.getSubscriberId();
			
			if ( sImsi == null )
				return -1;
			
			if ( sImsi.length() < 4 )
				return -1;

			// the IMSI starts with the three-digit mobile country code
			int iResult = -1;
			try
			{
				iResult = Integer.parseInt(sImsi.substring(0, 3));
			} 
			catch (NumberFormatException ex)
			{
				iResult = -1;
			}
			
			return iResult;
		} 
		else 
		{
			return -1;
		}
	}
	
	public boolean isRoaming() 
	{
		return _telMgr.isNetworkRoaming();
	}		
}
