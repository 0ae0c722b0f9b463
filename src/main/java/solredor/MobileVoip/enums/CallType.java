/*
 * Call kinds carry ids 0 to 3; parse converts an id back, for example 2 to localAccess, and throws
 * InvalidParameterException for any other id.
 */
package solredor.MobileVoip.enums;

import java.security.InvalidParameterException;

public enum CallType
{
	voipCall(0),
	callBack(1),
	localAccess(2),
	sms(3);

	private final int id;

	private CallType(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public static CallType parse(int id)
	{
		CallType ret;
		switch (id)
		{
			case 0:
			ret = voipCall;
			break;

			case 1:
			ret = callBack;
			break;

			case 2:
			ret = localAccess;
			break;

			case 3:
			ret = sms;
			break;

			default:
			throw new InvalidParameterException();
		}
		return ret;
	}
}
