package shared.MobileVoip;

import java.util.Date;

/**
 * Writes one call into the call log. charge and duration may be null when they are unknown.
 */
public interface CallLogger
{
	public boolean InsertCallLogCall( Date date, int type, String label, String phoneNumber,
									  String name, Long charge, Long duration );
}
