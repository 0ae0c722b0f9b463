/*
 * Defines a callback contract for local-access results and the integer result codes those
 * callbacks carry. Each ELocalAccessResult constant holds an id exposed by getId, and parse turns
 * a raw id back into a constant, so a numeric code can be handed on to ILocalAccessResultError. An
 * implementer receives either ILocalAccessResultOk or ILocalAccessResultError, and both are keyed
 * by an instance id.
 */
package GarleLin.LocalAccess;

public interface ILocalAccess
{
	//
	// Enum
	//
	public enum ELocalAccessResult
	{
		DecodeError(1),
		UnsupportedMessageType(2),
		MissingMessageType(3),
		MissingIE(4),
		NoQueryServerAvailable(5),
		EncodeErrorToQs(6),
		DecodeErrorFromQs(7),
		LowBalance(20),
		NotFree(21),
		Blocked(22),
		InvalidNumber(23),
		ConditionRed(24),
		MaxFreeCallsReached(25),
		DestinationNotSupported(26),
		LoginFailed(27),
		MaxTariffReached(28),
		QueryServerTimeout(29),
		GeoCallServerNotAvailable(31),
		NoGeoNumberForThisArea(32),
		GeoCallServerRespTimeout(33),
		GeoNumberNotRecognized(34),
		ServiceNotAllowdForThisLabel(35),
		AllGeoNumbersInUseForThisSource(36),
		Unspecified(50),
		Unknown(-1);

		private final int id;

		ELocalAccessResult(int iId) 
		{
			this.id = iId;
		}

		public int getId() 
		{
			return id;
		}

		/**
		 * Reverses getId through an explicit switch that starts from Unknown, so any id without a
		 * case, for example 8 or 30, returns Unknown. Passing -1 also returns Unknown, through
		 * that default rather than a case. A new constant needs a matching case here, or it will
		 * parse as Unknown.
		 */
		public static ELocalAccessResult parse(int id) 
		{
			ELocalAccessResult retVal = ELocalAccessResult.Unknown;
			
			switch(id)
			{
				case 1:
					retVal = ELocalAccessResult.DecodeError;
					break;
				case 2:
					retVal = ELocalAccessResult.UnsupportedMessageType;
					break;
				case 3:
					retVal = ELocalAccessResult.MissingMessageType;
					break;
				case 4:
					retVal = ELocalAccessResult.MissingIE;
					break;
				case 5:
					retVal = ELocalAccessResult.NoQueryServerAvailable;
					break;
				case 6:
					retVal = ELocalAccessResult.EncodeErrorToQs;
					break;
				case 7:
					retVal = ELocalAccessResult.DecodeErrorFromQs;
					break;
				case 20:
					retVal = ELocalAccessResult.LowBalance;
					break;
				case 21:
					retVal = ELocalAccessResult.NotFree;
					break;
				case 22:
					retVal = ELocalAccessResult.Blocked;
					break;
				case 23:
					retVal = ELocalAccessResult.InvalidNumber;
					break;
				case 24:
					retVal = ELocalAccessResult.ConditionRed;
					break;
				case 25:
					retVal = ELocalAccessResult.MaxFreeCallsReached;
					break;
				case 26:
					retVal = ELocalAccessResult.DestinationNotSupported;
					break;
				case 27:
					retVal = ELocalAccessResult.LoginFailed;
					break;
				case 28:
					retVal = ELocalAccessResult.MaxTariffReached;
					break;
				case 29:
					retVal = ELocalAccessResult.QueryServerTimeout;
					break;	
				case 31:
					retVal = ELocalAccessResult.GeoCallServerNotAvailable;
					break;	
				case 32:
					retVal = ELocalAccessResult.NoGeoNumberForThisArea;
					break;
				case 33:
					retVal = ELocalAccessResult.GeoCallServerRespTimeout;
					break;
				case 34:
					retVal = ELocalAccessResult.GeoNumberNotRecognized;
					break;
				case 35:
					retVal = ELocalAccessResult.ServiceNotAllowdForThisLabel;
					break;
				case 36:
					retVal = ELocalAccessResult.AllGeoNumbersInUseForThisSource;
					break;
				case 50:
					retVal = ELocalAccessResult.Unspecified;
					break;
			}

			return retVal;
		}
	}

	//
	// Interface
	//
	public abstract void ILocalAccessResultOk(int iInstanceId, String sInformation);
	/**
	 * Receives the failure outcome for the given instance id, with eLocalAccessResult carrying the
	 * coded reason.
	 */
	public abstract void ILocalAccessResultError(int iInstanceId, ELocalAccessResult eLocalAccessResult, String sInformation);
}
