/*
 * Defines the events of a call between an A number and a B number, and the types that turn native
 * ints into Java values. IPhone2PhoneControlCallUpdate passes a CallInformation built from
 * fourteen flat values, seven per leg. IPhone2PhoneControlCallEnd passes the parsed cause and
 * location. EndCause and PhoneState map ids through switch statements with a fallback, whereas
 * EndLocation wraps any id unchanged.
 */
package GarleLin.Phone2PhoneControl;

/**
 * Callback interface for phone-to-phone (callback) calls started with Phone2PhoneControl.StartCall.
 */
public interface IPhone2PhoneControl
{
	//
	// Enums
	//
	public enum EndCause
	{
		Unknown(0),
		Normal(1),
		Busy(2),
		NoAnswer(3),
		SystemFailure(4),
		ExternalProtocolCause(5),
		NotFound(6),
		BalanceTooLow(7),
		InvalidNumber(8),
		/**
		 * The constant keeps its spelling as it is. Its id is 10 while its ordinal is 9, so store
		 * getId() and never ordinal().
		 */
		ServiceNotAllowdForThisLabel(10);

		private final int id;

		EndCause(int iId)
		{
			this.id = iId;
		}

		public int getId()
		{
			return id;
		}

		/**
		 * Unknown ids, including the gap 9, map to Unknown.
		 */
		public static EndCause parse(int id)
		{
			// Starting from Unknown means ids outside the switch, such as -1 or 11, need no
			// default branch.
			EndCause retVal = EndCause.Unknown;

			switch(id)
			{
				case 0:
					retVal = EndCause.Unknown;
					break;
				case 1:
					retVal = EndCause.Normal;
					break;
				case 2:
					retVal = EndCause.Busy;
					break;
				case 3:
					retVal = EndCause.NoAnswer;
					break;
				case 4:
					retVal = EndCause.SystemFailure;
					break;
				case 5:
					retVal = EndCause.ExternalProtocolCause;
					break;
				case 6:
					retVal = EndCause.NotFound;
					break;
				case 7:
					retVal = EndCause.BalanceTooLow;
					break;
				case 8:
					retVal = EndCause.InvalidNumber;
					break;
				case 10:
					retVal = EndCause.ServiceNotAllowdForThisLabel;
					break;
			}

			return retVal;
		}
	}

	/**
	 * Where the call was ended. The native id is kept as it is.
	 */
	public static class EndLocation
	{
		private final int id;

		private EndLocation(int iId)
		{
			this.id = iId;
		}

		public int getId()
		{
			return id;
		}

		public static EndLocation parse(int id)
		{
			// Creates a new object on each call, so two locations with the same id are different
			// objects; compare getId() instead of using ==.
			return new EndLocation(id);
		}

		@Override
		public String toString()
		{
			// Prints only the number, so id 3 gives "3" and traces show the raw native value.
			return String.valueOf(id);
		}
	}

	//
	// Classes
	//
	/**
	 * State of both legs of a callback call. A leg's Charge is null when its charge is not valid.
	 */
	public static class CallInformation
	{
		public enum PhoneState
		{
			psIdle(0),
			psRinging(1),
			psDialing(2),
			psConnected(3);

			private final int id;

			PhoneState(int iId)
			{
				this.id = iId;
			}

			public int getId()
			{
				return id;
			}

			/**
			 * Unknown ids map to psIdle, the same as id 0.
			 */
			public static PhoneState parse(int id)
			{
				PhoneState retVal = PhoneState.psIdle;

				switch(id)
				{
					case 0:
						retVal = PhoneState.psIdle;
						break;
					case 1:
						retVal = PhoneState.psRinging;
						break;
					case 2:
						retVal = PhoneState.psDialing;
						break;
					case 3:
						retVal = PhoneState.psConnected;
						break;
				}

				return retVal;
			}
		}

		public static class ChargeInfo
		{
			public long SetupCharge;
			public long Tariff;
			/**
			 * Interval is an int while the two amounts are long, the same split
			 * ICallControl.Charge uses.
			 */
			public int Interval;

			public ChargeInfo(long px_lSetupCharge, long px_lTariff, int px_iInterval)
			{
				SetupCharge = px_lSetupCharge;
				Tariff = px_lTariff;
				Interval = px_iInterval;
			}
		}

		public static class SideInfo
		{
			public String Nr;
			public PhoneState State;
			public int ConnectedSecs;
			public ChargeInfo Charge;

			public SideInfo(String px_sNr, int px_iState, int px_iConnectedSecs, boolean px_bChargeValid, long px_lSetup, long px_lTarif, int px_iInterval)
			{
				Nr = px_sNr;
				// Parses the raw state id here so callers read a PhoneState; an id of 7 becomes
				// psIdle through the parse fallback.
				State = PhoneState.parse(px_iState);
				ConnectedSecs = px_iConnectedSecs;
				// When the flag is false the three charge values are dropped, even if they are
				// nonzero.
				Charge = px_bChargeValid ? new ChargeInfo(px_lSetup, px_lTarif, px_iInterval) : null;
			}
		}

		public SideInfo ASideInfo;
		public SideInfo BSideInfo;

		/**
		 * The seven A-leg values come first, then the seven B-leg values in the same order.
		 */
		public CallInformation(String px_sANr, int px_iAState, int px_iAConnectedSecs, boolean px_bAChargeValid, long px_lASetup, long px_lATarif, int px_iAInterval,
							   String px_sBNr, int px_iBState, int px_iBConnectedSecs, boolean px_bBChargeValid, long px_lBSetup, long px_lBTarif, int px_iBInterval)
		{
			// Both argument groups have the same types, so swapping the A and B groups would
			// silently swap the legs.
			ASideInfo = new SideInfo(px_sANr, px_iAState, px_iAConnectedSecs, px_bAChargeValid, px_lASetup, px_lATarif, px_iAInterval);
			BSideInfo = new SideInfo(px_sBNr, px_iBState, px_iBConnectedSecs, px_bBChargeValid, px_lBSetup, px_lBTarif, px_iBInterval);
		}
	}

	//
	// Interface
	//
	public abstract void IPhone2PhoneControlCallUpdate(int iSystemReference, CallInformation cCallInformation);
	public abstract void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause eEndCause, EndLocation eEndLocation);
}
