/*
 * Static, stateless lookups. Most methods fetch a system service from the given context, read one
 * value and turn a null service, a null value or any thrown error into "" or false, so callers
 * need no null or exception handling. The Wi-Fi queries share getWifiInfo, and the telephony
 * queries share getTelephonyManager and notNull. isNetworkAvailable has no try block, so an
 * exception from the connectivity service reaches its caller. Since nothing is cached, each call
 * reads the current system state and the methods can be called in any order.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import solredor.MobileVoip.logging.Log;

/**
 * Read-only queries about the current Wi-Fi, mobile network and SIM. The String results go to the
 * native core, so they are "" (never null) when the value is unknown or not permitted.
 */
public class NetworkHelper {
    private static final String TAG = "NETWORKHELPER";

    /**
     * The private constructor stops instances from being made; every member is static.
     */
    private NetworkHelper() {
    }

    private static WifiInfo getWifiInfo(Context context) {
        try {
            // The WifiManager comes from the application context, so it is not tied to the
            // lifetime of the caller's context, such as an activity.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                return wifiManager.getConnectionInfo();
            }
        } catch (Throwable t) {
            // Any Throwable, such as a SecurityException when a permission is missing, is logged
            // and becomes null, which both Wi-Fi getters turn into "".
            Log.w(TAG, "getWifiInfo failed", t);
        }
        return null;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Applied to every String a platform getter returns here.
     */
    private static String notNull(String value) {
        return (value != null) ? value : "";
    }

    /**
     * The SSID without the surrounding quotes Android adds; "" when not on Wi-Fi or when the
     * system hides it ("<unknown ssid>").
     */
    public static String getCurrentWifiSSID(Context context) {
        WifiInfo wifiInfo = getWifiInfo(context);
        if (wifiInfo == null) {
            return "";
        }

        String ssid = notNull(wifiInfo.getSSID());
        if (ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        // Strips one pair of quotes, so "\"Home\"" becomes "Home". The length guard stops a lone
        // quote from matching both startsWith and endsWith, which would make the call substring(1,
        // 0) and throw.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static String getCurrentWifiBSSID(Context context) {
        WifiInfo wifiInfo = getWifiInfo(context);
        if (wifiInfo == null) {
            return "";
        }
        // getBSSID can return null when there is no connection; notNull turns that into "".
        return notNull(wifiInfo.getBSSID());
    }

    public static String getCurrentNetworkCountryIso(Context context) {
        try {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            if (telephonyManager != null) {
                return notNull(telephonyManager.getNetworkCountryIso());
            }
        } catch (Throwable t) {
            Log.w(TAG, "getCurrentNetworkCountryIso failed", t);
        }
        return "";
    }

    /**
     * MCC and MNC of the registered network.
     */
    public static String getCurrentNetworkCountryOperator(Context context) {
        try {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            if (telephonyManager != null) {
                return notNull(telephonyManager.getNetworkOperator());
            }
        } catch (Throwable t) {
            Log.w(TAG, "getCurrentNetworkCountryOperator failed", t);
        }
        return "";
    }

    public static String getCurrentSimCountryIso(Context context) {
        try {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            if (telephonyManager != null) {
                return notNull(telephonyManager.getSimCountryIso());
            }
        } catch (Throwable t) {
            Log.w(TAG, "getCurrentSimCountryIso failed", t);
        }
        return "";
    }

    /**
     * MCC and MNC of the SIM's home network.
     */
    public static String getCurrentSimCountryOperator(Context context) {
        try {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            if (telephonyManager != null) {
                return notNull(telephonyManager.getSimOperator());
            }
        } catch (Throwable t) {
            Log.w(TAG, "getCurrentSimCountryOperator failed", t);
        }
        return "";
    }

    public static boolean getIsRoaming(Context context) {
        try {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            if (telephonyManager != null) {
                // Reports not roaming when there is no telephony service or the query throws.
                return telephonyManager.isNetworkRoaming();
            }
        } catch (Throwable t) {
            Log.w(TAG, "getIsRoaming failed", t);
        }
        return false;
    }

    /**
     * True when there is an active network that is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context gives false instead of throwing.
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // getActiveNetworkInfo is null when there is no default network. isConnected is false
        // while a network is still connecting, so such a network counts as unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
