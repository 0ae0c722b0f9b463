/*
 * Wraps a phone number, keeping the original text and a digits-only form with leading zeros
 * dropped, and compares and matches numbers on that trimmed form. When trimming removes everything
 * from a non-empty input, the constructor falls back to the original text. match treats two
 * numbers as the same when either trimmed form ends with the other.
 */
package shared.MobileVoip;

public class PhoneAddress implements Comparable<PhoneAddress> {
    private String originalNumber;
    private String trimmedNumber;
    /**
     * Shared instance whose original and trimmed numbers are both null; IsNullOrEmpty returns true
     * for it.
     */
    public static final PhoneAddress Null = new PhoneAddress(null);
    public PhoneAddress(String nr)
    {
        originalNumber = nr;
        trimmedNumber = getTrimmedPhoneNumber(nr);
        // Example: "abc" trims to an empty result, so the trimmed number keeps "abc"; "000" also
        // trims to empty and keeps "000".
        if (trimmedNumber != null && trimmedNumber.contentEquals("") && nr != null && !nr.contentEquals(""))
            trimmedNumber = nr;
    }

    public boolean IsNullOrEmpty()
    {
        return trimmedNumber == null || trimmedNumber.contentEquals("");
    }

    public String GetOriginalNumber()
    {
        return originalNumber;
    }

    public String GetNumber()
    {
        return trimmedNumber;
    }

    public static String getTrimmedPhoneNumber(String str)
    {
        if (str == null) {
            return null;
        }
        StringBuffer strBuff = new StringBuffer();
        // Only zeros before the first non-zero digit are dropped; e.g. "+31 (0)20-123" gives
        // "31020123", while "0031 20" gives "3120".
        boolean firstzeropassed = false;
        for (int i=0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (Character.isDigit(c))
                if (firstzeropassed || c!='0') {
                    firstzeropassed = true;
                    strBuff.append(c);
                }
        }
        return strBuff.toString();
    }

    public int compareTo(String o) {
        if (o == null && trimmedNumber == null)
            return 0;
        if (o != null && trimmedNumber == null)
            return -1;
        if (o == null && trimmedNumber != null)
            return 1;

        return trimmedNumber.compareTo(o);
    }

    @Override
    public int compareTo(PhoneAddress other) {
        // This address sorts before a null other (-1).
        if (other == null)
            return -1;
        return compareTo(other.GetNumber());
    }

    public boolean match(PhoneAddress other)
    {
        int r = compareTo(other);
        if (r == 0)
            return true;

        if (other == null || other.trimmedNumber == null) {
            if (trimmedNumber == null)
                return true;
            else
                return false;
        }

        if (trimmedNumber == null)
            return false;

        // Suffix matching lets a longer number match its tail; e.g. "31201234567" matches
        // "201234567" because the first ends with the second.
        if (!trimmedNumber.endsWith(other.trimmedNumber) && !other.trimmedNumber.endsWith(trimmedNumber))
            return false;

        return true;
    }
}
