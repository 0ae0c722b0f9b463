/*
 * Defines the callback contract for peer-to-peer call and chat sessions, plus the integer-coded
 * enums those callbacks carry. Each enum keeps its id, exposes it with getId and maps it back with
 * parse, which falls back to a fixed constant for unknown ids. The session callbacks report
 * incoming, accepted, alerting, ended, failed and server-informed sessions keyed by an instance
 * id. IP2PCallStatistics carries a summary without an instance id. P2P.EndSession sends a
 * CallResult to native code as its id.
 */
package GarleLin.P2P;

public interface IP2P 
{
	//
	// Enums
	//
	public enum SessionType
	{
		sessionTypeCall(1),
		sessionTypeChat(2);

		private final int id;

		SessionType(int iId) 
		{
			this.id = iId;
		}

		public int getId() 
		{
			return id;
		}

		/**
		 * Unknown ids fall back to sessionTypeCall rather than to a separate value, so an id such
		 * as 7 parses as a call.
		 */
		public static SessionType parse(int id) 
		{
			SessionType retVal = SessionType.sessionTypeCall;
			
			switch(id)
			{
				case 1:
					retVal = SessionType.sessionTypeCall;
					break;
				case 2:
					retVal = SessionType.sessionTypeChat;
					break;
			}

			return retVal;
		}
	}
	
	/**
	 * Ids run from 0 to 10 with no gaps, and 0 also serves as the fallback.
	 */
	public enum SessionResult
	{
		Unspecified(0),
		Busy(1),
		Reject(2),
		NoCodecFound(3),
		AcceptedOtherDevice(4),
		NoProxyData(5),
		ProxyReleased(6),
		UserNotFound(7),
		ConnectionLost(8),
		Missed(9),
		Accepted(10);
		
		private final int id;
		
		SessionResult(int iId) 
		{
			this.id = iId;
		}

		public int getId() 
		{
			return id;
		}
		
		/**
		 * Any id outside 0–10 returns Unspecified, the same constant as id 0, so a parsed
		 * Unspecified cannot tell the two cases apart.
		 */
		public static SessionResult parse(int id) 
		{
			SessionResult retVal = SessionResult.Unspecified;
			
			switch(id)
			{
				case 0:
					retVal = SessionResult.Unspecified;
					break;
				case 1:
					retVal = SessionResult.Busy;
					break;
				case 2:
					retVal = SessionResult.Reject;
					break;
				case 3:
					retVal = SessionResult.NoCodecFound;
					break;
				case 4:
					retVal = SessionResult.AcceptedOtherDevice;
					break;
				case 5:
					retVal = SessionResult.NoProxyData;
					break;
				case 6:
					retVal = SessionResult.ProxyReleased;
					break;
				case 7:
					retVal = SessionResult.UserNotFound;
					break;
				case 8:
					retVal = SessionResult.ConnectionLost;
					break;
				case 9:
					retVal = SessionResult.Missed;
					break;	
				case 10:
					retVal = SessionResult.Accepted;
					break;
			}

			return retVal;
		}

		/**
		 * Produces readable labels that differ from some constant names, for example Reject prints
		 * as "Rejected" and AcceptedOtherDevice as "Accepted at another device". It switches on
		 * the stored id, and the final return covers any id without a case.
		 */
		public String toString ()
		{
			// Data member used as value
			switch (id)
			{
				case 0:
					return "Unspecified";
				case 1:
					return "Busy";
				case 2:
					return "Rejected";
				case 3:
					return "No codec found";
				case 4:
					return "Accepted at another device";
				case 5:
					return "No proxy data";
				case 6:
					return "Proxy released";
				case 7:
					return "User not found";
				case 8:
					return "Connection lost";
				case 9:
					return "Missed";
				case 10:
					return "Accepted";
			}

			// default
			return "Unspecified";
		}
	}

	/**
	 * Ids run from 0 to 5, and P2P.EndSession passes getId() of these constants to native code.
	 */
	public enum CallResult
	{
		callResultUnknown(0),
		callResultAnswered(1),
		callResultRejected(2),
		callResultMissed(3),
		callResultAnsweredOtherDevice(4),
		callResultBusy(5);

		private final int id;
		
		CallResult(int iId) 
		{
			this.id = iId;
		}

		public int getId() 
		{
			return id;
		}
		
		/**
		 * Unknown ids map to callResultUnknown, which is also the constant for id 0.
		 */
		public static CallResult parse(int id) 
		{
			CallResult retVal = CallResult.callResultUnknown;
			
			switch(id)
			{
				case 0:
					retVal = CallResult.callResultUnknown;
					break;
				case 1:
					retVal = CallResult.callResultAnswered;
					break;
				case 2:
					retVal = CallResult.callResultRejected;
					break;
				case 3:
					retVal = CallResult.callResultMissed;
					break;
				case 4:
					retVal = CallResult.callResultAnsweredOtherDevice;
					break;
				case 5:
					retVal = CallResult.callResultBusy;
					break;
			}

			return retVal;
		}
	}
	
	//
	// Interface
	//
	public abstract void IP2PIncommingSession(int iInstanceId, SessionType eSessionType, String sOtherParty, String sOtherPartyName, String sInformation);
	public abstract void IP2PSessionAccepted(int iInstanceId, SessionType eSessionType, String sOtherParty, String sInformation);
	public abstract void IP2PEndSession(int iInstanceId, SessionType eSessionType, String sOtherParty, SessionResult eReason, String sInformation);
	public abstract void IP2PSessionAlerting(int iInstanceId, SessionType eSessionType, String sOtherParty, String sInformation);
	/**
	 * Unlike the other callbacks, an error arrives as an integer iIEI plus an identifier string,
	 * not as a SessionResult.
	 */
	public abstract void IP2PSessionError(int iInstanceId, SessionType eSessionType, String sOtherParty, int iIEI, String sErrorIdentifier);
	public abstract void IP2PSessionServerInformation(int iInstanceId, SessionType eSessionType, String sOtherParty, String sMessageIdentifier);
	/**
	 * Has no instance id, so a call here cannot be matched to an instance by id.
	 */
	public abstract void IP2PCallStatistics(SessionType eSessionType, String sOtherParty, String sOtherPartyName, SessionResult eReason);
}
