package GarleLin.UserAccount;

/**
 * One entry of the allowed verification types list. eVerificationType holds a VerifyType id.
 */
public class VerificationType
{
	public enum VerifyType
	{
		tpUnknown(0),
		tpSms(1),
		tpNarrator(2),
		tpHaveCode(3),
		tpAutoVerify(4);

		private final int id;

		VerifyType(int iId)
		{
			this.id = iId;
		}

		public int getId()
		{
			return id;
		}

		/**
		 * Unknown ids map to tpUnknown, the same as id 0.
		 */
		public static VerifyType parse(int id)
		{
			VerifyType retVal = VerifyType.tpUnknown;

			switch(id)
			{
				case 0:
					retVal = VerifyType.tpUnknown;
					break;
				case 1:
					retVal = VerifyType.tpSms;
					break;
				case 2:
					retVal = VerifyType.tpNarrator;
					break;
				case 3:
					retVal = VerifyType.tpHaveCode;
					break;
				case 4:
					retVal = VerifyType.tpAutoVerify;
					break;
			}

			return retVal;
		}
	}

	public int eVerificationType;
	public boolean bAllowed;
}
