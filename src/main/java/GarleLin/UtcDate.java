package GarleLin;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Klasse repräsentiert UTC Datum (in Millisekunden ab '00:00:00 UTC, January 1, 1970') 
 * Dabei kann direkt auf die Einzelteile der UTC-Zeit und der Lokalzeit zugegriffen werden.
 */
@SuppressWarnings("all")
public class UtcDate implements Cloneable, Comparable<UtcDate> {

	/**
	 * Both calendars always hold the same instant; every constructor and setter updates both, and
	 * getTime() reads the UTC one.
	 */
	private Calendar _localCalendar;
	private Calendar _utcCalendar;
	
	/**
	 * Konstruktor ohne Parameter. Dabei wird die aktuelle Systemzeit verwendet.
	 */
	public UtcDate()
	{
		// Calendar Vorbereiten
		_localCalendar = new GregorianCalendar(TimeZone.getDefault());
		// The "GMT" zone has no daylight saving, so the UTC getters give the plain UTC wall clock.
		_utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		
		// Utc-Calendar auf lokalen Wert setzen
		_utcCalendar.setTimeInMillis(_localCalendar.getTimeInMillis());
	}
	
	/**
	 * Konstruktor mit Zeitraum-Parametern (immer in UTC-Zeit)
	 * @param iUtcYear		Jahr 
	 * @param iUtcMonth		Monat (1..12)
	 * @param iUtcDay		Tag (1..31)
	 * @param iUtcHour		Stunde
	 * @param iUtcMinute	Minute
	 * @param iUtcSecond	Sekunde
	 */
	public UtcDate(int iUtcYear, int iUtcMonth, int iUtcDay, int iUtcHour, int iUtcMinute, int iUtcSecond)
	{
		// Utc-Calendar vorbereiten
		_utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Calendar.MONTH is zero-based, so month 3 is stored as 2. set() does not touch
		// MILLISECOND, so it keeps the milliseconds of the creation time.
		_utcCalendar.set(iUtcYear, iUtcMonth - 1, iUtcDay, iUtcHour, iUtcMinute, iUtcSecond);
		// lokalen Calendar daraus herleiten
		_localCalendar = new GregorianCalendar(TimeZone.getDefault());
		// The local calendar is derived from the same instant, not from the field values.
		_localCalendar.setTimeInMillis(_utcCalendar.getTimeInMillis());
	}
	
	/**
	 * Konstruktor mit Millisekunden-Wert seit '00:00:00 UTC, January 1, 1970'
	 * @param lUtcDateTimeValue Millisekunden-Wert seit '00:00:00 UTC, January 1, 1970'
	 */
	public UtcDate(long lUtcDateTimeValue)
	{
		// Calendar Vorbereiten
		_utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		_localCalendar = new GregorianCalendar(TimeZone.getDefault());

		// Auf Wert setzen
		_localCalendar.setTimeInMillis(lUtcDateTimeValue);
		_utcCalendar.setTimeInMillis(lUtcDateTimeValue);
	}
	
	/**
	 * Konstruktor mit Vergleichswert
	 * @param utcDateObject Vergleichswert
	 */
	public UtcDate(UtcDate utcDateObject)
	{
		// Calendar Vorbereiten
		_utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		_localCalendar = new GregorianCalendar(TimeZone.getDefault());

		// Auf Wert setzen
		_localCalendar.setTimeInMillis(utcDateObject.getTime());
		_utcCalendar.setTimeInMillis(utcDateObject.getTime());
	}
	
	/**
	 * Liefert den Millisekunden-Wert seit '00:00:00 UTC, January 1, 1970'
	 * @return Millisekunden-Wert seit '00:00:00 UTC, January 1, 1970'
	 */
	public long getTime()
	{
		return _utcCalendar.getTimeInMillis();
	}
	
	/**
	 * Setzt den Millisekunden-Wert seit '00:00:00 UTC, January 1, 1970'
	 * @param lTimeValue Millisekunden-Wert seit '00:00:00 UTC, January 1, 1970'
	 */
	public void SetTimeValue(long lTimeValue)
	{
		_localCalendar.setTimeInMillis(lTimeValue);
		_utcCalendar.setTimeInMillis(lTimeValue);
	}

	/**
	 * Veraendert eine Komponente um den uebergebenen Wert
	 * @param field Die zu veraendernde Komponente
	 * @param value Der um die Komponente zu veraendernde Wert
	 */
	public void add(int field, int value)
	{
		// field is a Calendar constant such as Calendar.DAY_OF_MONTH; the UTC calendar adds and
		// the local calendar takes over the resulting instant.
		_utcCalendar.add(field, value);
		_localCalendar.setTimeInMillis(_utcCalendar.getTimeInMillis());
	}

	public int GetYear()
	{
		return _utcCalendar.get(Calendar.YEAR);
	}
	
	public int GetMonth()
	{
		// Adding 1 turns the zero-based Calendar month back into 1..12.
		return  (_utcCalendar.get(Calendar.MONTH) + 1);
	}
	
	public int GetDay()
	{
		return  _utcCalendar.get(Calendar.DAY_OF_MONTH);
	}
	
	public int GetHour()
	{
		return  _utcCalendar.get(Calendar.HOUR_OF_DAY);
	}
	
	public int GetMinute()
	{
		return  _utcCalendar.get(Calendar.MINUTE);
	}
	
	public int GetSecond()
	{
		return  _utcCalendar.get(Calendar.SECOND);
	}
	
	public int GetLocalYear()
	{
		return _localCalendar.get(Calendar.YEAR);
	}
	
	public int GetLocalMonth()
	{
		return  (_localCalendar.get(Calendar.MONTH) + 1);
	}
	
	public int GetLocalDay()
	{
		return  _localCalendar.get(Calendar.DAY_OF_MONTH);
	}
	
	public int GetLocalHour()
	{
		return  _localCalendar.get(Calendar.HOUR_OF_DAY);
	}
	
	public int GetLocalMinute()
	{
		return  _localCalendar.get(Calendar.MINUTE);
	}
	
	public int GetLocalSecond()
	{
		return  _localCalendar.get(Calendar.SECOND);
	}

	@Override
	public int compareTo(UtcDate utcDateObject)
	{
		// Compares epoch milliseconds only and returns 1 when this date is later. A null argument
		// throws NullPointerException.
		if (utcDateObject.getTime() == getTime())
			return 0;
		else if (utcDateObject.getTime() < getTime())
			return 1;
		else
			return -1;
	}
	
	public boolean before(UtcDate when)
	{
		return compareTo(when) < 0 ? true : false;
	}
	
	public boolean after(UtcDate when)
	{
		return compareTo(when) > 0 ? true : false;
	}

	/**
	 * Builds a fresh object from the milliseconds, so the clone never shares calendars with this
	 * one.
	 */
	public UtcDate clone()
	{
		return new UtcDate(getTime());
	}
	
	@Override
	public String toString()
	{
		// Locale.US keeps ASCII digits whatever the default locale is. Year is padded to 4 digits
		// and the other parts to 2.
		return String.format(Locale.US, 
									   "%04d/%02d/%02d %02d:%02d:%02d", 
										GetYear(), 
										GetMonth(), 
										GetDay(), 
										GetHour(), 
										GetMinute(), 
										GetSecond()); 
	}
	
	public String toLocalString()
	{
		return String.format(Locale.US, 
									   "%04d/%02d/%02d %02d:%02d:%02d", 
										GetLocalYear(), 
										GetLocalMonth(), 
										GetLocalDay(), 
										GetLocalHour(), 
										GetLocalMinute(), 
										GetLocalSecond()); 
	}
	
	public String toLocalDateTimeString(int dateStyle, int timeStyle) {
	    // Uses the default locale and time zone; _localCalendar also uses the default zone. The
	    // styles are DateFormat constants such as DateFormat.SHORT.
	    return DateFormat.getDateTimeInstance(dateStyle, timeStyle).format(_localCalendar.getTime());
	}

	public String toLocalDateString(int dateStyle) {
	    // Unlike the other two formatters, the date string is always in Locale.US.
	    return DateFormat.getDateInstance(dateStyle, Locale.US).format(_localCalendar.getTime());
	}

	public String toLocalTimeString(int timeStyle) {
	    return DateFormat.getTimeInstance(timeStyle).format(_localCalendar.getTime());
	}
	
}
