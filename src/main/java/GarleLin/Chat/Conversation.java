package GarleLin.Chat;

import java.util.Locale;

@SuppressWarnings("all")
public class Conversation {

	/**
	 * Fields are public and set directly. The UTC_* fields hold the last message time as separate
	 * UTC parts.
	 */
	public String sDisplayName;
	public String sOtherParty;
	public int    iNumberOfMessages;
	public int    iNumberOfUnreadMessages;
	public int    UTC_Year;			// LastMessageTimeUtc
	public int    UTC_Month;		// LastMessageTimeUtc
	public int    UTC_Day;			// LastMessageTimeUtc
	public int    UTC_Hour;			// LastMessageTimeUtc
	public int    UTC_Minute;		// LastMessageTimeUtc
	public int    UTC_Second;		// LastMessageTimeUtc
	public int    eLastMessageType;
	public String sLastMessageText;
	
	/**
	 * Konstruktor fuer eine Conversation ohne Parameter
	 */
	public Conversation() {

		// Defaults to empty strings, zero counts and an all-zero time, so ToString prints
		// "0000/00/00 00:00:00" and no text field starts out null.
		Set("", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, "");
	}
	
	/**
	 * Konstruktor fuer eine Conversation mit Initialisierungswerten
	 * @param sDisplayNameInit       	Anzeigename der Gegenstelle
	 * @param sOtherPartyInit        	Rufnummer der Gegenstelle
	 * @param iNumberOfMessagesInit  	Anzahl der Nachrichten
	 * @param iNumberOfUnreadMessagesInit Anzahl der ungelesenen Nachrichten
	 * @param iYear                  	Jahr der letzten Nachricht
	 * @param iMonth                  	Monat der letzten Nachricht
	 * @param iDay                    	Tag der letzten Nachricht
	 * @param iHour						Stunde der letzten Nachricht
	 * @param iMinute                 	Minute der letzten Nachricht
	 * @param iSecond                 	Sekunde der letzten Nachricht
	 * @param iLastMessageType        	Typ der letzten Nachricht
	 * @param sLastMessage            	Inhalt der letzten Nachricht
	 */
	public Conversation(String sDisplayNameInit,
								   String sOtherPartyInit,
								   int iNumberOfMessagesInit,
								   int iNumberOfUnreadMessagesInit,
								   int iYear,
								   int iMonth,
								   int iDay,
								   int iHour,
								   int iMinute,
								   int iSecond,
								   int iLastMessageType,
								   String sLastMessage) {

		// This constructor repeats Set field by field. When you add a field, change both in the
		// same way.
		sDisplayName                 = sDisplayNameInit;
		sOtherParty                  = sOtherPartyInit;
		iNumberOfMessages            = iNumberOfMessagesInit;
		iNumberOfUnreadMessages		 = iNumberOfUnreadMessagesInit;
		UTC_Year					 = iYear;
		UTC_Month					 = iMonth;
		UTC_Day						 = iDay;
		UTC_Hour					 = iHour;
		UTC_Minute					 = iMinute;
		UTC_Second					 = iSecond;
		eLastMessageType             = iLastMessageType;
		sLastMessageText         	 = sLastMessage;
	}
	
	/**
	 * Setzt die Conversation auf neue Werte
	 * @param sDisplayNameInit       	Anzeigename der Gegenstelle
	 * @param sOtherPartyInit        	Rufnummer der Gegenstelle
	 * @param iNumberOfMessagesInit  	Anzahl der Nachrichten
	 * @param iNumberOfUnreadMessagesInit Anzahl der ungelesenen Nachrichten
	 * @param iYear                  	Jahr der letzten Nachricht
	 * @param iMonth                  	Monat der letzten Nachricht
	 * @param iDay                    	Tag der letzten Nachricht
	 * @param iHour						Stunde der letzten Nachricht
	 * @param iMinute                 	Minute der letzten Nachricht
	 * @param iSecond                 	Sekunde der letzten Nachricht
	 * @param iLastMessageType        	Typ der letzten Nachricht
	 * @param sLastMessage            	Inhalt der letzten Nachricht
	 */
	public void Set(String sDisplayNameInit,
						     String sOtherPartyInit,
						     int iNumberOfMessagesInit,
						     int iNumberOfUnreadMessagesInit,
						     int iYear,
						     int iMonth,
						     int iDay,
						     int iHour,
						     int iMinute,
						     int iSecond,
						     int iLastMessageType,
						     String sLastMessage) {
		
		sDisplayName                 = sDisplayNameInit;
		sOtherParty                  = sOtherPartyInit;
		iNumberOfMessages            = iNumberOfMessagesInit;
		iNumberOfUnreadMessages		 = iNumberOfUnreadMessagesInit;
		UTC_Year					 = iYear;
		UTC_Month					 = iMonth;
		UTC_Day						 = iDay;
		UTC_Hour					 = iHour;
		UTC_Minute					 = iMinute;
		UTC_Second					 = iSecond;
		eLastMessageType             = iLastMessageType;
		sLastMessageText         	 = sLastMessage;
	}
	
	/**
	 * Named ToString rather than toString, so it does not override Object.toString. Logging or
	 * string concatenation of the object will not use it.
	 */
	public String ToString() {
		
		// Numbers wider than their padding are printed in full, not cut off.
		return String.format(
				                         Locale.US,
				                         "Conversation [DisplayName:%s OtherParty:%s NumberOfMessages:%d UnreadMessages:%d LastMessageTimeUtc:%04d/%02d/%02d %02d:%02d:%02d LastMessageType:%d LastMessageText:%s]",
				                         sDisplayName == null ? "null" : sDisplayName,
				                         sOtherParty == null ? "null" : sOtherParty,
				                         iNumberOfMessages,
				                         iNumberOfUnreadMessages,
				                         UTC_Year,
				                         UTC_Month,
				                         UTC_Day,
				                         UTC_Hour,
				                         UTC_Minute,
				                         UTC_Second,
				                         eLastMessageType,
				                         sLastMessageText); 
	}
}
