/*
 * Holds one chat message's metadata in public fields. These cover the other party, a 64-bit
 * reference, a UTC timestamp split into six ints, the direction, numeric status, type and error
 * codes with a description, and a second UTC timestamp that ToString labels LastStatus. The
 * no-argument constructor delegates to Set with a null party, zero numbers, false and an empty
 * error description. The full constructor and Set assign every field in the same parameter order,
 * and ToString renders them all on one US-locale line.
 */
package GarleLin.Chat;

import java.util.Locale;

@SuppressWarnings("unused")
public class MessageInfo {

	public String  sOtherParty;
	public long    i64UniqueReference;
	/**
	 * None of the six UTC_ fields is validated. ToString pads the year with %04d and the others
	 * with %02d, so year 5 and month 3 print as 0005/03.
	 */
	public int     UTC_Year;
	public int     UTC_Month;
	public int     UTC_Day;
	public int     UTC_Hour;
	public int     UTC_Minute;
	public int     UTC_Second;
	public boolean bDirectionOutgoing;
	/**
	 * Status, type and error are plain int codes with no mapping in this class, and ToString
	 * prints them as decimal numbers.
	 */
	public int     eStatus;
	public int     eType;
	public int     eError;
	public String  sErrorDescription;
	public int     UTC_YearStatus;
	public int     UTC_MonthStatus;
	public int     UTC_DayStatus;
	public int     UTC_HourStatus;
	public int     UTC_MinuteStatus;
	public int     UTC_SecondStatus;

	public MessageInfo() {
		
		// sOtherParty starts as null while sErrorDescription starts as an empty string. ToString
		// prints the null party as the word null.
		Set(null,
            0,
            0, 0, 0, 0, 0, 0,
            false, 0, 0, 0, "",
			0, 0, 0, 0, 0, 0);
	}
	
	/**
	 * Assigns the fields directly, in the same order as Set. A field added to the class has to be
	 * added here, in Set and in ToString to keep the three in step.
	 */
	public MessageInfo(String  sOtherPartyInit,
			               long    i64UniqueReferenceSet,
			               int     UTC_YearInit,
			               int     UTC_MonthInit,
						   int     UTC_DayInit,
						   int     UTC_HourInit,
						   int     UTC_MinuteInit,
						   int     UTC_SecondInit,
                           boolean bDirectionOutgoingSet,
                           int     eStatusSet,
                           int     eTypeSet,
                           int     eErrorInit,
                           String  sErrorDescriptionInit,
					       int     UTC_YearStatusInit,
						   int     UTC_MonthStatusInit,
						   int     UTC_DayStatusInit,
						   int     UTC_HourStatusInit,
						   int     UTC_MinuteStatusInit,
						   int     UTC_SecondStatusInit) {
				
		sOtherParty        = sOtherPartyInit;
		i64UniqueReference = i64UniqueReferenceSet;
		UTC_Year		   = UTC_YearInit;
		UTC_Month		   = UTC_MonthInit;
		UTC_Day			   = UTC_DayInit;
		UTC_Hour		   = UTC_HourInit;
		UTC_Minute		   = UTC_MinuteInit;
		UTC_Second		   = UTC_SecondInit;
		bDirectionOutgoing = bDirectionOutgoingSet;
	    eStatus            = eStatusSet;
	    eType              = eTypeSet;
	    eError             = eErrorInit;
	    sErrorDescription  = sErrorDescriptionInit;
		UTC_YearStatus	   = UTC_YearStatusInit;
		UTC_MonthStatus	   = UTC_MonthStatusInit;
		UTC_DayStatus	   = UTC_DayStatusInit;
		UTC_HourStatus	   = UTC_HourStatusInit;
		UTC_MinuteStatus   = UTC_MinuteStatusInit;
		UTC_SecondStatus   = UTC_SecondStatusInit;

	}
	
	public void Set(String  sOtherPartyInit,
                    long    i64UniqueReferenceSet,
                    int     UTC_YearInit,
                    int     UTC_MonthInit,
                    int     UTC_DayInit,
                    int     UTC_HourInit,
                    int     UTC_MinuteInit,
                    int     UTC_SecondInit,
                    boolean bDirectionOutgoingSet,
                    int     eStatusSet,
                    int     eTypeSet,
                    int     eErrorInit,
                    String  sErrorDescriptionInit,
                    int     UTC_YearStatusInit,
                    int     UTC_MonthStatusInit,
                    int     UTC_DayStatusInit,
                    int     UTC_HourStatusInit,
                    int     UTC_MinuteStatusInit,
                    int     UTC_SecondStatusInit) {
		
		sOtherParty        = sOtherPartyInit;
		i64UniqueReference = i64UniqueReferenceSet;
		UTC_Year		   = UTC_YearInit;
		UTC_Month		   = UTC_MonthInit;
		UTC_Day			   = UTC_DayInit;
		UTC_Hour		   = UTC_HourInit;
		UTC_Minute		   = UTC_MinuteInit;
		UTC_Second		   = UTC_SecondInit;
	    bDirectionOutgoing = bDirectionOutgoingSet;
	    eStatus            = eStatusSet;
	    eType              = eTypeSet;
	    eError             = eErrorInit;
	    sErrorDescription  = sErrorDescriptionInit;
		UTC_YearStatus	   = UTC_YearStatusInit;
		UTC_MonthStatus	   = UTC_MonthStatusInit;
		UTC_DayStatus	   = UTC_DayStatusInit;
		UTC_HourStatus	   = UTC_HourStatusInit;
		UTC_MinuteStatus   = UTC_MinuteStatusInit;
		UTC_SecondStatus   = UTC_SecondStatusInit;
	}
	
	public String ToString() {
		
		// Only sOtherParty is checked for null explicitly; a null sErrorDescription is still
		// printed as null by %s, so neither case throws. The reference is printed as a long with
		// %d, and the direction is turned into the text true or false.
		return String.format(
				                         Locale.US,
				                         "MessageInfo [OtherParty:%s Ref:%d TimeStamp:%04d/%02d/%02d %02d:%02d:%02d Outgoing:%s Status:%d Type:%d Error:%d ErrorDescription:%s LastStatus:%04d/%02d/%02d %02d:%02d:%02d]",
				                         (sOtherParty == null)? "null" : sOtherParty,
				                         i64UniqueReference,
				                         UTC_Year,
				                         UTC_Month,
				                         UTC_Day,
				                         UTC_Hour,
				                         UTC_Minute,
				                         UTC_Second,
				                         bDirectionOutgoing ? "true" : "false",
				                         eStatus,
				                         eType,
				                         eError,
										 sErrorDescription,
				     					 UTC_YearStatus,
				    					 UTC_MonthStatus,
				    					 UTC_DayStatus,
				    					 UTC_HourStatus,
				    					 UTC_MinuteStatus,
				    					 UTC_SecondStatus
									); 
	}
}
