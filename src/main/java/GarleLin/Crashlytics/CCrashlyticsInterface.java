/*
 * Eagerly created singleton that forwards the user identifier, name and e-mail, key-value pairs
 * and log lines to CrashlyticsWrapper. Log lines get a local timestamp and thread id prepended
 * first. Init is native and is not called from this class.
 */
package GarleLin.Crashlytics;

import solredor.MobileVoip.services.CrashlyticsWrapper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CCrashlyticsInterface
{
    private static final CCrashlyticsInterface s_cInstance = new CCrashlyticsInterface();

    public static CCrashlyticsInterface getInstance()
    {
        return s_cInstance;
    }

    private CCrashlyticsInterface()
    {

    }

    public native int Init();

    public void setUserIdentifier(String sIdentifier)
    {
        CrashlyticsWrapper.setUserIdentifier(sIdentifier);
    }

    public void setUsername(String sUsername)
    {
        CrashlyticsWrapper.setUserName(sUsername);
    }

    public void setUserEmail(String sEmail)
    {
        CrashlyticsWrapper.setUserEmail(sEmail);
    }

    public void set(String sKey, String sValue)
    {
        CrashlyticsWrapper.setString(sKey, sValue);
    }

    public void log(String sMessage) {
        Calendar cal = new GregorianCalendar();

        // Calendar.MONTH is zero-based, hence the +1. The thread id is zero-padded to five digits,
        // so id 42 becomes [00042]. The trailing %s filled with an empty string leaves one space
        // between the prefix and the message.
        String sPrefix =  String.format(Locale.US,"%04d-%02d-%02d %02d:%02d:%02d.%03d [%05d] %s",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND),
                Thread.currentThread().getId(),
                "");

        CrashlyticsWrapper.log(sPrefix + sMessage);
    }
}
