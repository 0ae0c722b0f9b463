/*
 * Verification states, each with an integer code; valueOf(int) returns the state for a code, and
 * toString returns a capitalised label.
 */
package solredor.MobileVoip.enums;

import android.util.SparseArray;

public enum VerificationState
{
	unknown(-1),
    addCallerId(0),
    verificationSelectMethod(1),
    verificationEnterCode(2),
    verificationAutoVerify(3);

	/**
	 * Holds each constant under its code and is filled by the static block below; a lookup for an
	 * unlisted code, such as 4, returns null.
	 */
	private static SparseArray<VerificationState> map = new SparseArray<VerificationState>();

	static
	{
		for (VerificationState verificationState : VerificationState.values())
		{
			map.put(verificationState.value, verificationState);
		}
	}

	private final int value;

	private VerificationState(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}

	public static VerificationState valueOf(int verificationState)
	{
		return map.get(verificationState);
	}

	/**
	 * Returns the constant name with its first letter capitalised, for example
	 * verificationEnterCode gives "VerificationEnterCode"; unknown and null give "Unknown".
	 */
	public static String toString(VerificationState eValue)
	{
		String sRetVal = "Unknown";

		if (eValue != null)
		{
			switch (eValue)
			{
			case addCallerId:
				sRetVal = "AddCallerId";
				break;

			case verificationSelectMethod:
				sRetVal = "VerificationSelectMethod";
				break;

			case verificationEnterCode:
				sRetVal = "VerificationEnterCode";
				break;

			case verificationAutoVerify:
				sRetVal = "VerificationAutoVerify";
				break;

			default:
				break;
			}
		}

		return sRetVal;
	}
}
