/*
 * Static helpers around Firebase Crashlytics. They turn on crash collection and attach a user id,
 * user name, email, timestamped custom keys and log lines to crash reports. The private
 * constructor prevents instances.
 */
package solredor.MobileVoip.services;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import solredor.MobileVoip.BuildConfig;
import solredor.MobileVoip.logging.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class CrashlyticsWrapper {

    private CrashlyticsWrapper() {
    }

    /**
     * context is never used; collection is enabled on the shared Crashlytics instance.
     */
    public static void init(final Context context) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    public static void setUserIdentifier(final String sIdentifier) {
        FirebaseCrashlytics.getInstance().setUserId(sIdentifier);
    }

    public static void setUserName(final String sUsername) {
        FirebaseCrashlytics.getInstance().setCustomKey("Username", sUsername);
    }

    public static void setUserEmail(final String sEmail) {
        FirebaseCrashlytics.getInstance().setCustomKey("Email", sEmail);
    }



    /**
     * Prefixes the key with the current epoch milliseconds and prefixes the value with that same
     * moment as a local date-time. Repeated calls with one key therefore create separate entries:
     * for example, key "state" at 1000 ms becomes "1000_state".
     */
    public static void setString(final String sKey, final String sValue) {
        long milliseconds = System.currentTimeMillis();
        String sKeyMilli = milliseconds + "_" + sKey;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String sDate = simpleDateFormat.format(new Date(milliseconds));
        String sMessValue = sDate + " " + sValue;
        FirebaseCrashlytics.getInstance().setCustomKey(sKeyMilli, sMessValue);
        if (BuildConfig.DEBUG) {
            Log.d("CRASHLYTICS", "key: " + sKeyMilli + ", value: " + sMessValue);
        }
    }

    /**
     * Crashlytics log lines get a "D/CrashLytics: " prefix; debug builds also echo the bare
     * message to the local log.
     */
    public static void log(final String sMessage) {
        FirebaseCrashlytics.getInstance().log("D/CrashLytics: " + sMessage);
        if (BuildConfig.DEBUG) {
            Log.d("CRASHLYTICS", sMessage);
        }
    }

}
