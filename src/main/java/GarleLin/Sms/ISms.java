package GarleLin.Sms;

/**
 * Callback interface for the result of Sms.SendSms.
 */
public interface ISms
{
	//
	// Enum
	//
	public enum SmsResult
	{
		Success(0),
		BalanceTooLow(1);

		private final int id;

		SmsResult(int iId)
		{
			this.id = iId;
		}

		public int getId()
		{
			return id;
		}

		/**
		 * Unknown ids fall back to Success, the same as id 0.
		 */
		public static SmsResult parse(int id)
		{
			SmsResult retVal = SmsResult.Success;

			switch(id)
			{
				case 0:
					retVal = SmsResult.Success;
					break;
				case 1:
					retVal = SmsResult.BalanceTooLow;
					break;
			}

			return retVal;
		}
	}

	//
	// Interface
	//
	public abstract void ISmsResult(int iSystemReference, SmsResult eSmsResult, String sOptionsResultString);
}
