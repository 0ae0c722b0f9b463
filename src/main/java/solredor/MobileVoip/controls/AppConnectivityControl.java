/*
 * Bridges the Android network stack to the shared connection layer (`Connections`) of a VoIP
 * client. It opens, feeds and cancels TCP, SSL and UDP sockets through the async transport
 * singletons. It records each socket's protocol by reference and turns their callbacks into
 * results for `Connections`. It also starts DNS queries, web requests and mail hand-offs and
 * reports their outcomes by reference. Broadcast receivers and telephony listeners track Wi-Fi and
 * mobile state, signal strength and cellular type into shared fields, the event log and the state
 * register, and ask for a reconnect when a link comes back. `Start` must run before these monitors
 * act and `Stop` undoes it; most state changes run under the shared `CLock`.
 */
package solredor.MobileVoip.controls;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.Connections;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.Overview.StateRegister;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import solredor.MobileVoip.BuildConfig;
import solredor.MobileVoip.NonWidgets.NetworkHelper;
import solredor.MobileVoip.NonWidgets.webrequest.CWebRequest;
import solredor.MobileVoip.NonWidgets.webrequest.IWebRequest;
import solredor.MobileVoip.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import shared.Connections.CAsyncSsl;
import shared.Connections.CAsyncTcp;
import shared.Connections.CAsyncUdp;
import shared.Connections.CDns;
import shared.MobileVoip.EConnectionType;
import shared.MobileVoip.EventDbs;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.VCCBError;

/**
 * Methods named with an `IConnections` prefix are requests keyed by an integer reference chosen by
 * the caller. Methods named `IAsync…` and `IDns…` are callbacks from the transport singletons,
 * which get this object as their listener. The same reference ties a request to its callbacks and
 * to its entry in `m_cConnectionTypeMap`.
 */
public class AppConnectivityControl implements ConnectivityControl
{
    /**
     * Raw value from `getGsmSignalStrength`, as last stored by the strength listener. It stays 0
     * until the first report arrives.
     */
    private int m_iNativeSignalStrength;
    /**
     * Platform network type constant of the active network when `Start` ran, or -1 if none was
     * connected or connecting.
     */
    private int mConnectionType;
    private Context mContext;

    /**
     * When true, new TCP and SSL connections are sent to a fixed host on port 1 instead of the
     * requested target. Set only through `SetDisconnectTimerBoolean`.
     */
    private boolean mDisconnectTimer;
    /**
     * Reference of the most recently started TCP or SSL connection. UDP starts leave it unchanged.
     * `SetDisconnectTimerBoolean` closes the connection it names.
     */
    private int ref;

    private CommunicationControl mCommunicationControl;
    private AppUserControl mUserControl;

    /**
     * Decimal string of a `TelephonyManager` network type constant. For example, the string of
     * `NETWORK_TYPE_UNKNOWN` is stored when `Start` finds no network. It is null until first set,
     * and `GetNativeCellularNetworkType` fills it lazily in that case.
     */
    private String m_sNativeCellularNetworkType;

    /**
     * True from `Start` until the monitor has handled its first qualifying event. While true, a
     * link that comes up is only recorded and no reconnect is requested.
     */
    private boolean m_bFirstTime = false;

    /**
     * Each flag lets exactly one "first package" statistics message through per direction while a
     * call is active. UDP cancel, close and error reset both, so the next media socket reports
     * again.
     */
    private boolean m_bFirstAudioPackageReceived = false;
    private boolean m_bFirstAudioPackageSend = false;

    /**
     * Cached connection category. `GetInternetConnectionType` overwrites it on every call, so it
     * is only as fresh as the last query or the value set by `Start`.
     */
    private EConnectionType m_eInternetConnectionType = EConnectionType.connectionTypeUnknown;

    private WifiMonitor mWifiReceiver = null;
    private MobileDataStrengthListener mMobileDataStrengthListener = null;
    private MobileDataNetworkTypeListener mMobileDataNetworkTypeListener = null;

    /**
     * Hands a prepared message to the platform's send chooser on its own thread. It then reports
     * the outcome to `Connections` under the caller's reference and removes itself from
     * `m_cAsyncMailThreadMap`.
     */
    class AsyncMail implements Runnable
    {
        public AsyncMail(int iSystemReference, String toAddress, String title, String body)
        {
            m_iSystemReference = iSystemReference;
            m_ToAddress = toAddress;
            m_Title = title;
            m_Body = body;

            // The thread is only created here. `Start` must be called to run it, and a second
            // `Start` on the same object fails because a thread can be started once.
            m_Thread = new Thread(this);
        }

        /**
         * Guards `m_Thread` and `cancelled`, which the mail thread reads in `callBackResult` while
         * `Start` and `Cancel` change them from the caller's thread.
         */
        private final Object syncer = new Object();

        private boolean cancelled = false;

        private Thread m_Thread;
        private int m_iSystemReference;

        private String m_ToAddress;
        private String m_Title;
        private String m_Body;

        /**
         * Runs on the mail thread. Every path ends in exactly one `callBackResult` call, and
         * `callBackResult` decides whether the result still gets reported.
         */
        public void run()
        {
            try
            {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { m_ToAddress });
                i.putExtra(Intent.EXTRA_SUBJECT, m_Title);
                i.putExtra(Intent.EXTRA_TEXT, m_Body);
                try
                {
                    // `mContext` is not necessarily an activity, and the platform requires
                    // `FLAG_ACTIVITY_NEW_TASK` to start an activity from a non-activity context.
                    Intent chooserIntent = Intent.createChooser(i, mContext.getResources().getString(R.string.FeedbackActivity_TextSendMail));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (BaseActivity.isIntentAvailable(mContext, chooserIntent))
                        mContext.startActivity(chooserIntent);
                    else
                        mUserControl.PopupToast(mContext.getResources().getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);
                    // Success is reported whenever no exception was thrown. This includes the case
                    // where no mail client was found and only the toast was shown.
                    callBackResult(false, "");
                }
                catch (ActivityNotFoundException ex)
                {
                    mUserControl.PopupToast(mContext.getResources().getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);
                    callBackResult(true, ex.toString());
                }
            }
            catch (Throwable t)
            {
                Log.w("AsyncMail", t);
                callBackResult(true, t.toString());
            }
        }

        /**
         * Returns false when the thread cannot start, for example if it was already started.
         * Setting `m_Thread` to null then makes any later `callBackResult` silent.
         */
        public boolean Start()
        {
            try
            {
                synchronized (syncer)
                {
                    m_Thread.start();
                    return true;
                }
            }
            catch (Throwable t)
            {
                Log.w("AsyncMail", t);
                synchronized (syncer)
                {
                    m_Thread = null;
                }
                return false;
            }
        }

        /**
         * Marks the mail as cancelled and stops its thread. After this, `callBackResult` neither
         * reports nor removes the map entry; `IConnectionsCancelMail` removes it instead. Any
         * throwable is only logged.
         */
        public void Cancel()
        {
            try
            {
                synchronized (syncer)
                {
                    cancelled = true;
                    m_Thread.stop();
                    m_Thread = null;
                }
            }
            catch (Throwable t)
            {
                Log.w("AsyncMail", t);
            }
        }

        /**
         * Reports the result under the shared `CLock` and then `syncer`. It is skipped when the
         * thread failed to start or was cancelled, so a cancelled mail never reaches
         * `Connections`. The map entry is removed only when a report is made.
         */
        @SuppressWarnings("deprecation")
        private void callBackResult(boolean error, String msg)
        {
            CLock.getInstance().myLock();
            Debug.EnterFunction();

            try
            {
                synchronized (syncer)
                {
                    if (m_Thread != null && !cancelled)
                    {
                        if (error)
                        {
                            Connections.getInstance().ConnectionMailResultError(m_iSystemReference, msg);
                        }
                        else
                        {
                            Connections.getInstance().ConnectionMailResultOk(m_iSystemReference);
                        }

                        m_cAsyncMailThreadMap.remove(Integer.valueOf(m_iSystemReference));
                    }
                }
            }
            catch (Throwable t)
            {
                Log.w("AsyncMail", t);
            }
            finally
            {
                Debug.ExitFunction();
                CLock.getInstance().myUnlock();
            }
        }
    }

    /**
     * Handles Wi-Fi state and connectivity broadcasts. It keeps `m_bWifiConnected` and
     * `m_bMobileConnected` in step through `handleConnection`, and clears `m_bFirstTime` once a
     * Wi-Fi or mobile event has been handled.
     */
    private class ConnectionMonitor extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("CONNECTION", "[AppConnectivityControl::onReceive()]");
            try
            {
                Bundle extras = intent.getExtras();

                if (BuildConfig.DEBUG)
                {
                    debugIntent(intent, "CONNECTION");
                }

                String action = intent.getAction();

                Log.d("CONNECTION", "[AppConnectivityControl::onReceive()] => ACTION: " + action);

                // During an active call, broadcasts are dropped entirely, so the link flags and
                // `m_bFirstTime` keep their pre-call values until a later event arrives.
                if (BaseActivity.isCallActive())
                {
                    return;
                }

                // `contains` is used rather than `equals`. Any action string embedding the Wi-Fi
                // state action takes this branch, and a null action skips to the final else.
                if (action != null && action.contains(WifiManager.WIFI_STATE_CHANGED_ACTION))
                {
                    if (extras.containsKey(WifiManager.EXTRA_WIFI_STATE))
                    {
                        int state = extras.getInt(WifiManager.EXTRA_WIFI_STATE);
                        // Only the transition to enabled is acted on. Disabling, disabled,
                        // enabling and unknown states leave every flag untouched.
                        if (state == WifiManager.WIFI_STATE_ENABLED)
                        {
                            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo info = cm.getActiveNetworkInfo();
                            if(info != null)
                            {
                                handleConnection(info);
                            }
                            else
                            {
                                Log.d("CONNECTION", "[AppConnectivityControl::onReceive()] -- NO NETWORK INFO AVAILABLE?? -- state: " + state);
                                m_bWifiConnected = false;
                            }

                            // Cleared even when no network info was available, so the next link-up
                            // outside a call triggers a reconnect rather than the startup path.
                            m_bFirstTime = false;
                        }
                    }
                    else
                    {
                        Log.d("CONNECTION", "[AppConnectivityControl::onReceive()] -- NO NETWORK INFO AVAILABLE?? --");
                    }
                }
                else if (action != null && action.contains(ConnectivityManager.CONNECTIVITY_ACTION))
                {
                    // An explicit no-connectivity broadcast clears both link flags and returns
                    // early. `m_bFirstTime` is deliberately left as it was.
                    if (extras.containsKey(ConnectivityManager.EXTRA_NO_CONNECTIVITY))
                    {
                        if(extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY))
                        {
                            Log.d("CONNECTION", "[AppConnectivityControl::onReceive()] (noConnectivity) => NETWORK IS DISCONNECTED!");
                            m_bWifiConnected = false;
                            m_bMobileConnected = false;
                            return;
                        }
                    }

                    // Only Wi-Fi and mobile types are handled. Broadcasts for other network types
                    // fall through without changing any state.
                    if (extras.containsKey(ConnectivityManager.EXTRA_NETWORK_TYPE))
                    {
                        if(extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE) == ConnectivityManager.TYPE_WIFI)
                        {
                            Log.d("CONNECTION", "[AppConnectivityControl::onReceive()] (Type_Wifi)");
                            NetworkInfo info = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                            if(info != null)
                            {
                                handleConnection(info);
                            }
                            else
                            {
                                m_bWifiConnected = false;
                                m_bMobileConnected = false;
                            }

                            m_bFirstTime = false;
                        }
                        else if(extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE) == ConnectivityManager.TYPE_MOBILE)
                        {
                            Log.d("CONNECTION", "[AppConnectivityControl::onReceive()] (Type_Mobile)");
                            NetworkInfo info = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
                            if(info != null)
                            {
                                handleConnection(info);
                            }
                            else
                            {
                                m_bWifiConnected = false;
                                m_bMobileConnected = false;
                            }

                            m_bFirstTime = false;
                        }
                    }
                }
                else
                {
                    // The registered `NETWORK_STATE_CHANGED_ACTION` matches neither test above, so
                    // its broadcasts end here without any state change.
                    Log.d("CONNECTION", "[AppConnectivityControl::onReceive()] DO NOTHING -> Socket will take care?");
                }
            }
            catch(Exception e)
            {
                // Any exception, including a missing extras bundle on an intent that reached a
                // branch, is treated as loss of both links.
                m_bWifiConnected = false;
                m_bMobileConnected = false;

                Log.e("CONNECTION", "[AppConnectivityControl::ConnectionMonitor::onReceive] Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Reacts to mobile data connection changes by logging them and storing the new cellular
     * network type. The data state itself does not change any link flag.
     */
    private class MobileDataNetworkTypeListener extends PhoneStateListener
    {
        public void onDataConnectionStateChanged (int state, int networkType)
        {
            // The event log and crash log entries are written before taking `CLock`, so they are
            // recorded even if the lock is held elsewhere for a while.
            EventDbs.instance.Add(EventDbs.EventType.Connectivity, "mob conn type: " + networkTypeToString(networkType) + " (" + networkType + ") , state: " + connectionStateToString(state));
            CrashlyticsWrapper.log("[MobileDataNetworkTypeListener::sNativeCellularNetworkType()] -= MOBILE STATUS CHANGED =- state: " + connectionStateToString(state));

            CLock.getInstance().myLock();
            Debug.EnterFunction();

            try
            {
                super.onDataConnectionStateChanged(state, networkType);

                // Stored as the decimal string of the platform constant, the same form that
                // `getNativeCellularNetworkType` and `Start` use.
                String sNativeCellularNetworkType = Integer.toString(networkType);

                Debug.Trace(this, "Changed => Native Network Type: %s", sNativeCellularNetworkType);

                setNativeCellularNetworkType(sNativeCellularNetworkType);
            }
            finally
            {
                Debug.ExitFunction();
                CLock.getInstance().myUnlock();
            }
        }

        /**
         * Maps a platform network type to a generation label for the event log only. Any constant
         * not listed here maps to "Unknown".
         */
        private String networkTypeToString(int networkType)
        {
            switch (networkType)
            {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_UNKNOWN: // Unknown
                    return "Unknown";
                default:
                    return "Unknown";
            }
        }

        /**
         * Names the four data connection states. Any other value returns "DATA_UNKNOWN".
         */
        private String connectionStateToString(int state)
        {
            switch (state)
            {
                case TelephonyManager.DATA_DISCONNECTED:
                    return "DATA_DISCONNECTED";
                case TelephonyManager.DATA_CONNECTING:
                    return "DATA_CONNECTING";
                case TelephonyManager.DATA_CONNECTED:
                    return "DATA_CONNECTED";
                case TelephonyManager.DATA_SUSPENDED:
                    return "DATA_SUSPENDED";
            }

            return "DATA_UNKNOWN";
        }
    }

    /**
     * Publishes GSM signal data to the state register and keeps the raw strength for
     * `GetNativeSignalStrength`. Exceptions are logged and swallowed so the listener keeps
     * running.
     */
    private class MobileDataStrengthListener extends PhoneStateListener
    {
        @Override
        public void onSignalStrengthsChanged(final SignalStrength signalStrength)
        {
            CLock.getInstance().myLock();

            try
            {
                super.onSignalStrengthsChanged(signalStrength);
                int strength = signalStrength.getGsmSignalStrength();
                int dBm = 0;

                // Converts the 0–31 GSM scale to dBm as 2·strength − 113. For example, 20 gives 40
                // − 113 = −73 dBm and 31 gives −51 dBm. Values outside 0–31 leave dBm at 0.
                if (strength >= 0 && strength <= 31)
                {
                    dBm = (strength * 2) - 113;
                }

                ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();

                // The state register is written only after the application reports it has started.
                // Before that, only the raw strength below is stored.
                if (MobileApplication.instance.IsStarted())
                {
                    StateRegister.instance.Set("GSM", "Strength", signalStrength.getGsmSignalStrength());
                    StateRegister.instance.Set("GSM", "dBm", dBm);
                    StateRegister.instance.Set("GSM", "BitErrorRate", signalStrength.getGsmBitErrorRate());
                    StateRegister.instance.Set("GSM", "NetworkType", (info == null || info.getTypeName() == null) ? "" : info.getTypeName());
                    StateRegister.instance.Set("GSM", "SubType", (info == null || info.getSubtypeName() == null) ? "" : info.getSubtypeName());
                }

                // The raw GSM value is stored, not the dBm figure, so callers of
                // `GetNativeSignalStrength` receive the 0–31 scale or whatever the platform
                // reported.
                setNativeSignalStrength(signalStrength.getGsmSignalStrength());
            }
            catch (Exception e)
            {
                Log.e("CONNECTION", "Exception occured, error: " + e.getMessage());
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }
    }

    /**
     * On Wi-Fi scan results, it traces every access point and publishes the one whose SSID equals
     * the current connection's SSID to the state register.
     */
    private class WifiMonitor extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            try
            {
                if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                {
                    WifiManager wifiManager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    List<ScanResult> scanResultList = wifiManager.getScanResults();
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String currentSSID = null;

                    if (wifiInfo != null)
                    {
                        currentSSID = wifiInfo.getSSID();
                    }

                    // `CLock` is taken and released once per scan result rather than around the
                    // whole loop, so other locked work can run between entries of a long scan
                    // list.
                    for (ScanResult result : scanResultList)
                    {
                        CLock.getInstance().myLock();
                        Debug.EnterFunction();

                        try
                        {
                            Debug.Trace(this, "WIFI Signal --> SSID{%s} Level{%ddBm} Frequency{%dMHz} Capabilities{%s} BSSID{%s}", result.SSID, result.level, result.frequency, result.capabilities, result.BSSID);

                            // Matching ignores case. If no current SSID is known, no entry is
                            // published. If several results share the SSID, each overwrites the
                            // register and the last one wins.
                            if (currentSSID != null && currentSSID.compareToIgnoreCase(result.SSID) == 0)
                            {
                                if (MobileApplication.instance.IsStarted())
                                {
                                    StateRegister.instance.Set("WIFI", "SSID", result.SSID);
                                    StateRegister.instance.Set("WIFI", "dBm level", result.level);
                                    StateRegister.instance.Set("WIFI", "MHz Freq", result.frequency);
                                    StateRegister.instance.Set("WIFI", "Capabilities", result.capabilities);
                                    StateRegister.instance.Set("WIFI", "BSSID", result.BSSID);
                                }
                            }
                        }
                        finally
                        {
                            Debug.ExitFunction();
                            CLock.getInstance().myUnlock();
                        }
                    }
                }
            }
            catch(Exception e)
            {
                Log.e("CONNECTION", "Exception occured: " + e.getMessage());
            }
        }
    }

    /**
     * Read from the phone-specific setting "CallRescueEnabled" in `Start`. It is used here only in
     * a diagnostic log when a UDP socket is cancelled.
     */
    private boolean m_bCallRescueEnabled = false;

    /**
     * Last known state of the Wi-Fi and mobile links. `manageConnection` compares against these
     * flags to detect up and down transitions, and the broadcast, availability and exception paths
     * reset them.
     */
    private boolean m_bWifiConnected = false;
    private boolean m_bMobileConnected = false;

    private ConnectionMonitor mConnectionReceiver;

    private boolean m_bOnline = false;

    /**
     * Only stores the context. `Start` must run before any monitoring happens, and
     * `SetDependencies` must supply the user control before a mail can show its toast.
     */
    public AppConnectivityControl(Context context)
    {
        mContext = context;
    }

    /**
     * Records the initial connection type and cellular type, arms the startup flag, registers the
     * broadcast receiver and both telephony listeners, and reads the call rescue setting. It runs
     * under `CLock`, and any exception is logged without undoing registrations already made.
     */
    public void Start()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            boolean callRescueDefault = false;
            ConnectivityManager conn_manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network_info = conn_manager.getActiveNetworkInfo();

            // A network that is still connecting counts as present here, unlike
            // `GetInternetConnectionType`, which requires a fully connected network.
            if(network_info != null && network_info.isConnectedOrConnecting())
            {
                setInternetConnectionType(TranslateInternetConnectionType(network_info.getType()));

                // Reads the cellular type directly from `TelephonyManager` (permission permitting)
                // and stores it through the setter, so the value also reaches the event log.
                String sNativeCellularNetworkType = getNativeCellularNetworkType();
                setNativeCellularNetworkType(sNativeCellularNetworkType);

                mConnectionType = network_info.getType();
            }
            else
            {
                setInternetConnectionType(EConnectionType.connectionTypeNoInternet);

                setNativeCellularNetworkType(Integer.toString(TelephonyManager.NETWORK_TYPE_UNKNOWN));

                mConnectionType = -1;
            }

            // Set before the receiver is registered, so the first Wi-Fi or mobile event delivered
            // after registration takes the startup path in `manageConnection` instead of
            // requesting a reconnect.
            m_bFirstTime = true;

            mConnectionReceiver = new ConnectionMonitor();
            IntentFilter aFilter = new IntentFilter();
            aFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            aFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            aFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            mContext.registerReceiver(mConnectionReceiver, aFilter);

            mMobileDataNetworkTypeListener = new MobileDataNetworkTypeListener();
            TelephonyManager mobManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            mobManager.listen(mMobileDataNetworkTypeListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

            mMobileDataStrengthListener = new MobileDataStrengthListener();
            TelephonyManager telManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            telManager.listen(mMobileDataStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

            // A missing setting defaults to 1. The mapping below turns 1 into true and any other
            // value into `callRescueDefault`.
            int value = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("CallRescueEnabled", 1);

            // For example, a stored 0 or 2 gives false, while a stored 1 or no stored value gives
            // true.
            m_bCallRescueEnabled = (value != 1) ? callRescueDefault : true;

            Log.d("Connectivity", "[AppConnectivityControl::Start] m_bCallRescueEnabled: " + m_bCallRescueEnabled);
        }
        catch(Exception e)
        {
            Log.e("CONNECTION", "Exception occured: " + e.getMessage());
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Unregisters the receivers and telephony listeners, then cancels every socket still recorded
     * in the protocol map. Receivers are unregistered before taking `CLock`, so no broadcast
     * handler starts during the cancel loop.
     */
    public void Stop()
    {
        if (mConnectionReceiver != null)
            mContext.unregisterReceiver(mConnectionReceiver);

        if (mWifiReceiver != null)
            mContext.unregisterReceiver(mWifiReceiver);

        TelephonyManager telManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (mMobileDataNetworkTypeListener != null)
            telManager.listen(mMobileDataNetworkTypeListener, PhoneStateListener.LISTEN_NONE);

        if (mMobileDataStrengthListener != null)
            telManager.listen(mMobileDataStrengthListener, PhoneStateListener.LISTEN_NONE);

        // The cancel loop runs under `CLock`. Each `Cancel` goes to the transport singleton that
        // owns that reference's protocol.
        CLock.getInstance().myLock();
        Debug.EnterFunction();
        
        try
        {
            for (int iClientReference : m_cConnectionTypeMap.keySet())
            {
                EConnectionProtocol eConnectionProtocol = m_cConnectionTypeMap.get(iClientReference);
                
                switch (eConnectionProtocol)
                {
                	case eTcp:
                    {
                		CAsyncTcp.Instance().Cancel(iClientReference);
                		break;
                    }
                	case eUdp:
                    {
                		CAsyncUdp.Instance().Cancel(iClientReference, "Connection stopped");
                		break;
                    }
                	case eSsl:
                    {
                		CAsyncSsl.Instance().Cancel(iClientReference);
                		break;
                    }
                }                
            }
            
            // Cleared after the loop, so references whose close callbacks already removed them are
            // harmless, and none survive into a later `Start`.
            m_cConnectionTypeMap.clear();
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns the current cellular network type as a decimal string. Without the read-phone-state
     * permission it returns the string of `NETWORK_TYPE_UNKNOWN` instead of querying.
     */
    private String getNativeCellularNetworkType()
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            String sNetworkType;

            TelephonyManager tMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            int iNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                iNetworkType = tMgr.getNetworkType();
            }

            sNetworkType = Integer.toString(iNetworkType);

            Debug.Trace(this, "Native Network Type: %s", sNetworkType);

            return sNetworkType;
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Debug-build dump of an intent's action and extras to the verbose log. For Wi-Fi state
     * actions, each extra goes through the `Object` overload of `wifiStateToString`.
     */
    private void debugIntent(Intent intent, String tag)
    {
        String action = intent.getAction();
        String msg = "action: " + action + "\n";

        Bundle extras = intent.getExtras();

        // When extras exist, all keys are appended into one message. Otherwise "no extras" is
        // logged and the final message holds only the action.
        if (extras != null) for (String key: extras.keySet())
        {
            if (action.contentEquals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                msg += "key [" + key + "]: " + wifiStateToString(extras.get(key))+ "\n";
            }
            else
            {
                msg += "key [" + key + "]: " + extras.get(key) + "\n";
            }
        }
        else
        {
            Log.v(tag, "no extras");
        }

        Log.v(tag, "[debugIntent] \n" + msg);
    }

    /**
     * Labels Wi-Fi state integers for `debugIntent`. Non-integer values fall back to `toString`,
     * and an integer that matches no case yields an empty string.
     */
    private String wifiStateToString(Object state)
    {
        String sState = "";

        if (state instanceof Integer)
        {
            switch ((Integer) state)
            {
                case WifiManager.WIFI_STATE_DISABLING:
                    sState = "WIFI_STATE_DISABLING (0)";
                    break;

                case WifiManager.WIFI_STATE_DISABLED:
                    sState = "WIFI_STATE_DISABLED (1)";
                    break;

                case WifiManager.WIFI_STATE_ENABLING:
                    sState = "WIFI_STATE_ENABLING (2)";
                    break;

                case WifiManager.WIFI_STATE_ENABLED:
                    sState = "WIFI_STATE_ENABLED (3)";
                    break;

                case WifiManager.WIFI_STATE_UNKNOWN:
                    sState = "WIFI_STATE_UNKNOWN (4)";
                    break;
            }
        }
        else
        {
            sState = state.toString();
        }

        return sState;
    }

    /**
     * Dispatches a Wi-Fi or mobile `NetworkInfo` to `manageConnection` and stores the returned
     * flag in the matching link field. Other network types are ignored, and the crash log entries
     * show the flags as they were before the update.
     */
    private void handleConnection(NetworkInfo info)
    {
        NetworkInfo.State state = info.getState();
        NetworkInfo.DetailedState detailedState = info.getDetailedState();
        String typeName = info.getTypeName();
        String subTypeName = info.getSubtypeName();
        int type = info.getType();
        String extraInfo = info.getExtraInfo();

        switch(type)
        {
            case ConnectivityManager.TYPE_WIFI:
            {
                CrashlyticsWrapper.log("[" + getClass().getName() + "::handleConnection()] -= STATUS CHANGED =- WIFI -> type: " + typeName + "(" + subTypeName + "), Network state: " + state + "/" + detailedState +
                        ", Extra info: " + extraInfo + ", Wifi connected: " + m_bWifiConnected + ", Mobile connected: " + m_bMobileConnected);
                // The assignment overwrites whatever `manageConnection` set on the field itself,
                // but both hold the same value in the startup path, so the result is consistent.
                m_bWifiConnected = manageConnection(m_bWifiConnected, state, detailedState, type);
                break;
            }

            case ConnectivityManager.TYPE_MOBILE:
            {
                CrashlyticsWrapper.log("[" + getClass().getName() + "::handleConnection()] -= STATUS CHANGED =- MOBILE -> type: " + typeName + "(" + subTypeName + "), Network state: " + state + "/" + detailedState +
                        ", Extra info: " + info.getExtraInfo() + ", Wifi connected: " + m_bWifiConnected + ", Mobile connected: " + m_bMobileConnected);
                // network info for type mobile
                m_bMobileConnected = manageConnection(m_bMobileConnected, state, detailedState, type);
                break;
            }

            default:
            {
                // not interested for now
                break;
            }
        }
    }

    /**
     * Computes the new connected flag for one link from its previous value and the reported state.
     * Both the state and the detailed state must be CONNECTED for an up transition, and only
     * DISCONNECTED counts as down. Any other state, such as CONNECTING or SUSPENDED, returns the
     * previous value unchanged.
     */
    private boolean manageConnection(boolean bConnected, NetworkInfo.State state, NetworkInfo.DetailedState detailedState, int iType)
    {
        boolean bIsConnection = bConnected;

        Log.d("CONNECTION", "[AppConnectivityControl::manageConnection()] bConnected: " + bConnected + ", state: " + state + ", iType: " + iType + ", m_bWifiConnected: " + m_bWifiConnected + ", m_bMobileConnected: " + m_bMobileConnected);

        // Up transition example: the flag was false and CONNECTED/CONNECTED arrives. Outside a
        // call, after startup, this requests a reconnect and returns true. A repeated CONNECTED
        // while already true does nothing.
        if(!bIsConnection && (state == NetworkInfo.State.CONNECTED) && (detailedState == NetworkInfo.DetailedState.CONNECTED))
        {
            bIsConnection = true;
            // During a call, the link is marked up but no reconnect is requested.
            if(BaseActivity.isCallActive())
            {
                // Do Nothing -- Socket will cover
            }
            else if(!m_bFirstTime)
            {
                // The reconnect request is made under `CLock`, since `Connections` is shared with
                // the socket callback threads.
                CLock.getInstance().myLock();
                Log.d("CONNECTION", "[AppConnectivityControl::manageConnection()] Try to ReConnect");
                Connections.getInstance().ReconnectRequest();
                CLock.getInstance().myUnlock();
            }
            else
            {
                // Startup path: the link field is set directly, so the other link's disconnect
                // branch below can see it immediately, and no reconnect is requested.
                switch(iType)
                {
                    case ConnectivityManager.TYPE_WIFI:
                    {
                        m_bWifiConnected = true;
                        break;
                    }

                    case ConnectivityManager.TYPE_MOBILE:
                    {
                        m_bMobileConnected = true;
                        break;
                    }

                    default:
                    {
                        // not interested for now
                        break;
                    }
                }

                Log.d("CONNECTION", "[AppConnectivityControl::manageConnection()] Skip ReConnect -> Startup phase, m_bWifiConnected: " + m_bWifiConnected + ", m_bMobileConnected: " + m_bMobileConnected);
            }
        }
        else if((bIsConnection) && (state == NetworkInfo.State.DISCONNECTED))
        {
            // Down transition: the flag becomes false. The two checks below only log whether the
            // other link is still up; no socket is closed from here.
            bIsConnection = false;

            if((iType == ConnectivityManager.TYPE_MOBILE) && m_bWifiConnected)
            {
                Log.d("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - [TYPE_MOBILE] IGNORE Close Connection");
            }
            else if((iType == ConnectivityManager.TYPE_WIFI) && m_bMobileConnected)
            {
                Log.d("CONNECTION", "[AppConnectivityControl::onReceive()] - DISCONNECTED - [TYPE_WIFI] IGNORE Close Connection");
            }
        }

        return bIsConnection;
    }

    /**
     * Stores the connection category under `CLock` and logs it to the event log. Only `Start`
     * calls this, so it sets the starting value of the cache that `GetInternetConnectionType`
     * later overwrites.
     */
    private void setInternetConnectionType(EConnectionType eInternetConnectionType)
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            EventDbs.instance.Add(EventDbs.EventType.Connectivity, "conn type: " + eInternetConnectionType.toString());

            m_eInternetConnectionType = eInternetConnectionType;

            Debug.Trace(this, "m_eInternetConnectionType: %d", eInternetConnectionType.toInt());
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Queries the active network on every call and refreshes the cached category, so the result
     * reflects the present moment rather than the last broadcast. Only a connected network counts,
     * and only its Wi-Fi and mobile types are recognised; every other type becomes unknown.
     */
    public EConnectionType GetInternetConnectionType()
    {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a `ConnectivityManager`, the result and the cache both become no-internet.
        if(cm == null)
        {
            return m_eInternetConnectionType = EConnectionType.connectionTypeNoInternet;
        }

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if(netInfo != null)
        {
            if(netInfo.isConnected())
            {
                // Unlike `TranslateInternetConnectionType`, mobile sub-types and ethernet are not
                // recognised here and map to unknown.
                switch(netInfo.getType())
                {
                    case ConnectivityManager.TYPE_MOBILE:
                        m_eInternetConnectionType = EConnectionType.connectionTypeCellular;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        m_eInternetConnectionType = EConnectionType.connectionTypeWiFi;
                        break;

                    default:
                        m_eInternetConnectionType = EConnectionType.connectionTypeUnknown;
                        break;
                }

                Log.d("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] ============== --> Type: " + netInfo.getTypeName() +
                        "(sub: " + netInfo.getSubtypeName() +
                        "), State: " + netInfo.getState() +
                        ", details: " + netInfo.getDetailedState() +
                        ", reason: " + netInfo.getReason() +
                        ", extra: " + netInfo.getExtraInfo() + " =====================");
            }
            else
            {
                m_eInternetConnectionType = EConnectionType.connectionTypeNoInternet;
            }
        }
        else
        {
            m_eInternetConnectionType = EConnectionType.connectionTypeNoInternet;
        }

        Log.d("CONNECTION", "[AppConnectivityControl::GetInternetConnectionType()] m_eInternetConnectionType = " + m_eInternetConnectionType);
        return m_eInternetConnectionType;
    }

    /**
     * Maps a platform network type to a connection category for `Start`. This mapping is wider
     * than the one in `GetInternetConnectionType`: every mobile variant counts as cellular and
     * ethernet gets its own category.
     */
    private EConnectionType TranslateInternetConnectionType(int iSystemNetworkType)
    {
        EConnectionType connectionTypeUnknown = EConnectionType.connectionTypeUnknown;
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            EConnectionType iTranslatedNetworkType;

            switch (iSystemNetworkType)
            {
                case ConnectivityManager.TYPE_WIFI: //TYPE_WIFI
                {
                    iTranslatedNetworkType = EConnectionType.connectionTypeWiFi;
                    break;
                }
                // All mobile variants, including tethering, high-priority, MMS and
                // location-assistance networks, are reported as one cellular category.
                case ConnectivityManager.TYPE_MOBILE: //TYPE_MOBILE
                case ConnectivityManager.TYPE_MOBILE_DUN: //TYPE_MOBILE_DUN
                case ConnectivityManager.TYPE_MOBILE_HIPRI: //TYPE_MOBILE_HIPRI
                case ConnectivityManager.TYPE_MOBILE_MMS: //TYPE_MOBILE_MMS
                case ConnectivityManager.TYPE_MOBILE_SUPL: //TYPE_MOBILE_SUPL
                {
                    iTranslatedNetworkType = EConnectionType.connectionTypeCellular;
                    break;
                }
                case ConnectivityManager.TYPE_WIMAX: //TYPE_WIMAX
                {
                    iTranslatedNetworkType = EConnectionType.connectionTypeNoInternet; //TODO--> Check
                    break;
                }
                case ConnectivityManager.TYPE_ETHERNET: //TYPE_ETHERNET
                {
                    iTranslatedNetworkType = EConnectionType.connectionTypeEthernet;
                    break;
                }
                case ConnectivityManager.TYPE_DUMMY: //TYPE_DUMMY
                {
                    iTranslatedNetworkType = EConnectionType.connectionTypeNoInternet; //TODO--> Check
                    break;
                }
                case ConnectivityManager.TYPE_BLUETOOTH: //TYPE_BLUETOOTH
                {
                    iTranslatedNetworkType = EConnectionType.connectionTypeNoInternet; //TODO--> Check
                    break;
                }

                default:
                {
                    iTranslatedNetworkType = EConnectionType.connectionTypeUnknown;
                    break;
                }
            }

            return iTranslatedNetworkType;
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Stores the cellular type string under `CLock` and records it in the event log. It is called
     * from `Start` and from the data connection listener.
     */
    private void setNativeCellularNetworkType(String sNativeCellularNetworkType)
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            EventDbs.instance.Add(EventDbs.EventType.Connectivity, "cellular type: " + sNativeCellularNetworkType);

            m_sNativeCellularNetworkType = sNativeCellularNetworkType;

            Debug.Trace(this, "m_sNativeCellularNetworkType: %s", sNativeCellularNetworkType);
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns the cached cellular type. If no value was stored yet, it queries `TelephonyManager`
     * once (permission permitting) and caches the string without taking `CLock` or writing the
     * event log.
     */
    public String GetNativeCellularNetworkType()
    {
        if (m_sNativeCellularNetworkType == null)
        {
            TelephonyManager teleMan = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            int iNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

            if (teleMan != null && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                iNetworkType = teleMan.getNetworkType();
            }

            m_sNativeCellularNetworkType = Integer.toString(iNetworkType);
        }

        return m_sNativeCellularNetworkType;
    }

    /**
     * Stores the raw signal strength under `CLock` and logs it. The event log gets one entry per
     * listener report, so frequent changes produce many entries.
     */
    private void setNativeSignalStrength(int iNativeSignalStrength)
    {
        CLock.getInstance().myLock();
        Debug.EnterFunction();

        try
        {
            EventDbs.instance.Add(EventDbs.EventType.Connectivity, String.format(Locale.US, "signal strength: %d", iNativeSignalStrength));

            m_iNativeSignalStrength = iNativeSignalStrength;

            Debug.Trace(this, "m_iNativeSignalStrength: %d", iNativeSignalStrength);
        }
        finally
        {
            Debug.ExitFunction();
            CLock.getInstance().myUnlock();
        }
    }

    public int GetNativeSignalStrength()
    {
        return m_iNativeSignalStrength;
    }

    /**
     * Cancels the socket recorded under the reference and drops its map entry. An unknown
     * reference is a no-op, and the method returns true in every case. No `CLock` is taken here,
     * unlike in `Stop`.
     */
    public boolean IConnectionsCancelConnection(int iSystemReference, String sReason)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IConnectionsCancelConnection - iSystemReference=%d, sReason=%s", iSystemReference, sReason);

            EConnectionProtocol eCT = m_cConnectionTypeMap.get(iSystemReference);

            EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsCancelConnection > " + eCT + ", ref: " + iSystemReference + ", reason: " + sReason);

            // The protocol looked up here decides which transport singleton gets the cancel. UDP
            // cancels also pass the reason string through.
            if (eCT != null)
            {
                switch (eCT)
                {
                	case eTcp:
                    {
                		CAsyncTcp.Instance().Cancel(iSystemReference);
                		m_cConnectionTypeMap.remove(iSystemReference);
                		break;
                    }
                	case eUdp:
                    {
                		Log.e("Connectivity", "[AppConnectivityControl::IConnectionsCancelConnection] > UDP SOCKET WILL BE CLOSED??? -> m_bCallRescueEnabled: "  + m_bCallRescueEnabled + ", Call Active: " + BaseActivity.isCallActive() + ", iSystemReference: " + iSystemReference + ", sReason: " + sReason);
                		CAsyncUdp.Instance().Cancel(iSystemReference, sReason);
                		m_cConnectionTypeMap.remove(iSystemReference);
                		break;
                    }
                	case eSsl:
                    {
                		CAsyncSsl.Instance().Cancel(iSystemReference);
                		m_cConnectionTypeMap.remove(iSystemReference);
                		break;
                    }
                    default:
                    {
                        // no protocol for that reference
                        m_cConnectionTypeMap.remove(iSystemReference);
                        break;
                    }
                }
            }

            return true;
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Starts an asynchronous lookup. The answer comes back through `IDnsSucces` or `IDnsError` on
     * this object under the same reference, and the method always returns true.
     */
    public boolean IConnectionsDnsQuery(int iSystemReference, String sTargetName)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IConnectionsDnsQuery - iSystemReference=%d, sTargetName=%s", iSystemReference, sTargetName);

            EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsDnsQuery > ref: " + iSystemReference);

            Log.d("AppConControl", "[AppConnectivityControl::IConnectionsDnsQuery] ref: " + iSystemReference + ", sTargetName: " + sTargetName);

            CDns.Instance().DnsQuery(iSystemReference, sTargetName, this);
        }
        finally
        {
            Debug.ExitFunction();
        }

        return true;
    }

    public void IConnectionsCancelDnsQuery(int iSystemReference)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IConnectionsCancelDnsQuery - iSystemReference=%d", iSystemReference);

            EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsCancelDnsQuery > ref: " + iSystemReference);

            CDns.Instance().Cancel(iSystemReference);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Forwards a failed lookup to `Connections` under its reference, along with the host name and
     * error text.
     */
    public void IDnsError(int iSystemReference, String sHostName, String sError)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IDnsError - iSystemReference=%d, sHostName=%s sError=%s", iSystemReference, sHostName, sError);

            EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IDnsError ->  ref: " + iSystemReference + ", sError: " + sError);

            Connections.getInstance().DnsQueryResultError(iSystemReference, sHostName, sError);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Forwards every resolved address and their count to `Connections`. The trace reads the first
     * address, so the address array must hold at least one entry.
     */
    public void IDnsSucces(int iSystemReference, String sHostName, String[] sIpAddresses)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IDnsSucces - iSystemReference=%d, sHostName=%s, sIpAddress=%s", iSystemReference, sHostName, sIpAddresses[0]);

            EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IDnsSucces ( ref: " + iSystemReference + ")");

            Connections.getInstance().DnsQueryResultOk(iSystemReference, sHostName, sIpAddresses, sIpAddresses.length);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Writes the whole byte array to the socket recorded under the reference. `iDataSize` is not
     * used for slicing, so callers must pass an array of exactly the intended length. An unknown
     * reference silently drops the data, and the return value is always 0.
     */
    public int IConnectionsSendData(int iSystemReference, byte[] abData, int iDataSize)
    {
        EConnectionProtocol eCT = m_cConnectionTypeMap.get(iSystemReference);

        if (eCT != null)
        {
            switch (eCT)
            {
            	case eTcp:
                {
            		CAsyncTcp.Instance().Write(iSystemReference, abData);
            		break;
                }
            	case eUdp:
                {
            		CAsyncUdp.Instance().Write(iSystemReference, abData);
            		break;
                }
            	case eSsl:
                {
            		CAsyncSsl.Instance().Write(iSystemReference, abData);
            		break;
                }
                default:
                {
                    // no protocol found
                    break;
                }
            }            
        }
        
        return 0;
    }

    /**
     * Starts an SSL connection and records its protocol and reference. The result arrives later
     * through the `IAsyncSsl…` callbacks, and the method returns true regardless of how the
     * connection turns out.
     */
    public boolean IConnectionsStartSslConnection(int iSystemReference, String sTargetAddress, int iPortNr, String sSSlServiceName)
    {
        Debug.EnterFunction();

        try
        {

            // Remembered so that `SetDisconnectTimerBoolean` can later close this connection.
            ref = iSystemReference;
            Debug.Trace(this, "IConnectionsStartSslConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d, sSSlServiceName=%s", iSystemReference, sTargetAddress, iPortNr, sSSlServiceName);

            EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format(Locale.US, "IConnectionsStartSslConnection ref: %d", iSystemReference));

            // The protocol is recorded before `Connect`, so sends and cancels for this reference
            // are routed correctly from the start, and close or error callbacks find the entry
            // they remove.
            m_cConnectionTypeMap.put(iSystemReference, EConnectionProtocol.eSsl);

            // While the flag is set, the requested address and port are ignored and the connection
            // goes to a fixed host on port 1, with the requested service name still passed along.
            if (mDisconnectTimer)
            {
                String sDisconnectTargetAddress = "microsoft.com";
                CAsyncSsl.Instance().Connect(iSystemReference, sDisconnectTargetAddress, 1, sSSlServiceName, this);
            }
            else
            {
                CAsyncSsl.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, sSSlServiceName, this);
            }
        }
        finally
        {
            Debug.ExitFunction();
        }

        return true;
    }

    /**
     * Enabling closes the last started TCP or SSL connection (the one held in `ref`) and forgets
     * its protocol, then sets the flag that redirects new TCP and SSL starts. Disabling only
     * clears the flag; nothing is reopened.
     */
    public void SetDisconnectTimerBoolean(boolean bEnable)
    {
        if(bEnable)
        {
            EConnectionProtocol eCT = m_cConnectionTypeMap.get(ref);

            if (eCT != null)
            {
                // A UDP entry under `ref` matches no case and is left open. The same applies when
                // `ref` names a connection that is already gone.
                switch (eCT)
                {
                    case eTcp:
                    {
                        CAsyncTcp.Instance().Close(ref);
                        m_cConnectionTypeMap.remove(ref);
                        break;
                    }
                    case eSsl:
                    {
                        CAsyncSsl.Instance().Close(ref);
                        m_cConnectionTypeMap.remove(ref);
                        break;
                    }
                }
            }
        }

        mDisconnectTimer = bEnable;
    }

    /**
     * Same flow as the SSL start. The protocol is recorded before `Connect`, `ref` is updated, and
     * while the flag is set the target becomes a fixed host on port 1. The method always returns
     * true.
     */
    public boolean IConnectionsStartTcpConnection(int iSystemReference, String sTargetAddress, int iPortNr)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IConnectionsStartTcpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetAddress, iPortNr);

            EventDbs.instance.Add(EventDbs.EventType.VCCB, String.format(Locale.US, "IConnectionsStartTcpConnection ref:%d", iSystemReference));

            ref = iSystemReference;
            m_cConnectionTypeMap.put(iSystemReference, EConnectionProtocol.eTcp);

            if (mDisconnectTimer)
            {
                CAsyncTcp.Instance().Connect(iSystemReference, "google.com", 1, this);
            }
            else
            {
                CAsyncTcp.Instance().Connect(iSystemReference, sTargetAddress, iPortNr, this);
            }
        }
        finally
        {
            Debug.ExitFunction();
        }

        return true;
    }

    /**
     * Records the reference as UDP and opens the socket, passing on whether it carries media. The
     * media flag later decides which callbacks send statistics. `ref` is not updated, so
     * `SetDisconnectTimerBoolean` never closes UDP sockets.
     */
    public boolean IConnectionsStartUdpConnection(int iSystemReference, String sTargetIpAddress, int iPortNr, boolean bMediaConnection)
    {
        Log.d("AppConControl", "IConnectionsStartUdpConnection, ref: " + iSystemReference);

        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IConnectionsStartUdpConnection - iSystemReference=%d, sTargetAddress=%s, iPortNr=%d", iSystemReference, sTargetIpAddress, iPortNr);

            EventDbs.instance.Add(EventDbs.EventType.VCCB, "IConnectionsStartUdpConnection, ref: " + iSystemReference);

            m_cConnectionTypeMap.put(iSystemReference, EConnectionProtocol.eUdp);

            CAsyncUdp.Instance().Connect(iSystemReference, sTargetIpAddress, iPortNr, this, bMediaConnection);
        }
        finally
        {
            Debug.ExitFunction();
        }

        return true;
    }

    /**
     * A TCP close forgets the reference, reports a clean close to `Connections`, and counts the
     * event in analytics when the application instance exists.
     */
    public void IAsyncTcpConnectionClosed(int iSystemReference)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IAsyncTcpConnectionClosed - iSystemReference=%d", iSystemReference);

            EventDbs.instance.Add(EventDbs.EventType.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionClosed ref: %d", iSystemReference));

            m_cConnectionTypeMap.remove(iSystemReference);

            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, VCCBError.eNoError.getId(), "");

            if (MobileVoipApplication.instance != null)
            {
                MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                        mContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        mContext.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedTCP),
                        mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Reports the connected peer address and port to `Connections`. The protocol entry was already
     * recorded at start.
     */
    public void IAsyncTcpConnectionConnected(int iSystemReference, String sAddress, int iPort)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IAsyncTcpConnectionConnected - iSystemReference=%d", iSystemReference);

            EventDbs.instance.Add(EventDbs.EventType.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionConnected ref: %d", iSystemReference));

            Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference, sAddress, iPort);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Data path for TCP. It forwards straight to `Connections` with no tracing or event logging,
     * to keep per-packet cost low.
     */
    public void IAsyncTcpConnectionData(int iSystemReference, byte[] abData, int iDataLength)
    {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
    }

    /**
     * A TCP error forgets the reference and is reported to `Connections` as connection lost, with
     * the transport's error text.
     */
    public void IAsyncTcpConnectionError(int iSystemReference, String sError)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IAsyncTcpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);

            EventDbs.instance.Add(EventDbs.EventType.Connectivity, String.format(Locale.US, "IAsyncTcpConnectionError ref:%d", iSystemReference));

            m_cConnectionTypeMap.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionError(iSystemReference, 0, VCCBError.connectionLostError.getId(), sError.toString());
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Records the cancel and resets the first-packet flags, but leaves the protocol map untouched.
     * The entry is removed by whichever of `IConnectionsCancelConnection` or `Stop` issued the
     * cancel.
     */
    public void IAsyncUdpConnectionCancelled(int iSystemReference, InetAddress inetAddress, int port, boolean bMediaConnection, String sReason)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IAsyncUdpConnectionCancelled - iSystemReference=%d, sReason: %s", iSystemReference, sReason);

            EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionCancelled ref: " + iSystemReference + ", reason: " + sReason);

            // Only media sockets send the cancel statistic, and sockets on ports 123 and 80 are
            // excluded. Unlike the close and error callbacks, this does not require an active
            // call.
            if((bMediaConnection == true) && (port != 123) && (port != 80))
            {
                CLock.getInstance().myLock();
                SendKvdmLogging( inetAddress.getHostAddress(), port, "UDP", "Cancelled", sReason);
                CLock.getInstance().myUnlock();
            }

            // Reset so the next media socket reports its first received and sent packets again.
            m_bFirstAudioPackageReceived = false;
            m_bFirstAudioPackageSend = false;
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * A UDP close forgets the reference and counts the event in analytics. During a call it also
     * sends a "Not Connected" statistic for media sockets, then resets the first-packet flags.
     */
    public void IAsyncUdpConnectionClosed(int iSystemReference, InetAddress inetAddress, int port, String sError, boolean bMediaConnection)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IAsyncUdpConnectionClosed - iSystemReference=%d", iSystemReference);

            EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionClosed ref: " + iSystemReference);

            m_cConnectionTypeMap.remove(iSystemReference);

            if (MobileVoipApplication.instance != null)
            {
                MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                        mContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        mContext.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedUDP),
                        mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }

            if((bMediaConnection == true) && BaseActivity.isCallActive())
            {
                CLock.getInstance().myLock();
                SendKvdmLogging( inetAddress.getHostAddress(), port, "UDP", "Not Connected", "Connection Closed, " + sError);
                CLock.getInstance().myUnlock();
            }

            m_bFirstAudioPackageReceived = false;
            m_bFirstAudioPackageSend = false;
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * During an active call, a media socket's readiness is sent as a "Connected" statistic.
     * Otherwise the event is only traced and logged.
     */
    public void IAsyncUdpConnectionConnected(int iSystemReference, InetAddress inetAddress, int port, boolean bMediaConnection)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IAsyncUdpConnectionConnected - iSystemReference=%d", iSystemReference);

            EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionConnected ref: " + iSystemReference);

            if((bMediaConnection == true) && BaseActivity.isCallActive())
            {
                CLock.getInstance().myLock();
                SendKvdmLogging( inetAddress.getHostAddress(), port, "UDP", "Connected", "UDP socket ready");
                CLock.getInstance().myUnlock();
            }
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * When true, incoming UDP payloads are discarded before reaching `Connections`. Set through
     * `DisruptUdpData`.
     */
    private boolean disruptUdpData = false;

    public void DisruptUdpData(boolean on)
    {
        disruptUdpData = on;
    }

    /**
     * Data path for UDP. During a call, the first received packet triggers one statistic. The
     * payload is then forwarded unless disruption is on, and the first-packet bookkeeping still
     * runs while disruption is on.
     */
    public void IAsyncUdpConnectionData(int iSystemReference, byte[] abData, int iDataLength, InetAddress inetAddress, int port, boolean bMediaConnection)
    {
        if (BaseActivity.isCallActive())
        {
            if (!m_bFirstAudioPackageReceived)
            {
                m_bFirstAudioPackageReceived = true;
                Log.d("CONNECTION", "[IAsyncUdpConnectionData] First audio package received]");

                // `m_bFirstAudioPackageReceived` is set before this check, so a first packet on a
                // non-media socket consumes the flag and no statistic is sent for the later media
                // packets.
                if ((bMediaConnection == true) && BaseActivity.isCallActive())
                {
                    CLock.getInstance().myLock();
                    SendKvdmLogging(inetAddress.getHostAddress(), port, "UDP", "Connected", "(Socket) First package received after audio setup, size: " + iDataLength);
                    CLock.getInstance().myUnlock();
                }
            }
        }

        if (!disruptUdpData) Connections.getInstance().ConnectionResultUdpConnectionData(iSystemReference, abData, iDataLength);

    }

    /**
     * Outbound counterpart of the data callback. It only logs: the first sent packet during a call
     * triggers one statistic if it is on a media socket, and every packet sent during a call gets
     * a debug log line.
     */
    public void IAsyncUdpConnectionSendData(int iSystemReference, int iDataLength, InetAddress inetAddress, int port, boolean bMediaConnection)
    {
        if (BaseActivity.isCallActive())
        {
            if (!m_bFirstAudioPackageSend){
                m_bFirstAudioPackageSend = true;
                Log.d("CONNECTION", "[IAsyncUdpConnectionSendData] First audio package send]");
                if((bMediaConnection == true) && BaseActivity.isCallActive())
                {
                    CLock.getInstance().myLock();
                    SendKvdmLogging( inetAddress.getHostAddress(), port, "UDP", "Connected", "(Socket) First package send after audio setup, size: " + iDataLength);
                    CLock.getInstance().myUnlock();
                }
            }
            Log.d("CONNECTION", "IAsyncUdpConnectionSendData - iSystemReference=" + iSystemReference + ", iDataLength=" + iDataLength);
        }
    }

    /**
     * Sends a "Not Connected" statistic with the error text for media sockets during a call, then
     * resets the first-packet flags. The protocol map entry is kept.
     */
    public void IAsyncUdpConnectionError(int iSystemReference, InetAddress inetAddress, int port, String sError, boolean bMediaConnection)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IAsyncUdpConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);

            EventDbs.instance.Add(EventDbs.EventType.Connectivity, "IAsyncUdpConnectionError ref: " + iSystemReference+ "error: " + sError);

            if((bMediaConnection == true) && BaseActivity.isCallActive())
            {
                CLock.getInstance().myLock();
                SendKvdmLogging( inetAddress.getHostAddress(), port, "UDP", "Not Connected", "Connection Error, " + sError);
                CLock.getInstance().myUnlock();
            }

            m_bFirstAudioPackageReceived = false;
            m_bFirstAudioPackageSend = false;
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * An SSL close forgets the reference and reports to `Connections`: a clean close normally, or
     * connection lost with "Connection lost" when the close came from an exception. It also counts
     * the close in analytics.
     */
    public void IAsyncSslConnectionClosed(int iSystemReference, boolean bExceptionOccured)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IAsyncSslConnectionClosed - iSystemReference=%d, bExceptionOccured=%d", iSystemReference, bExceptionOccured ? 1 : 0);

            EventDbs.instance.Add(EventDbs.EventType.Connectivity, String.format(Locale.US, "IAsyncSslConnectionClosed ref:%d", iSystemReference));

            VCCBError vccbError = VCCBError.eNoError;
            String sError = "";

            if (bExceptionOccured)
            {
                vccbError = VCCBError.connectionLostError;
                sError = "Connection lost";
            }

            m_cConnectionTypeMap.remove(iSystemReference);

            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, vccbError.getId(), sError);

            if (MobileVoipApplication.instance != null)
            {
                MobileVoipApplication.instance.getDefaultTracker().sendEvent(
                        mContext.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        mContext.getResources().getString(R.string.AnalyticsEventAction_ConnectionClosedSSL),
                        mContext.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public void IAsyncSslConnectionConnected(int iSystemReference, String sAddress, int iPort)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IAsyncSslConnectionConnected - iSystemReference=%d", iSystemReference);

            EventDbs.instance.Add(EventDbs.EventType.Connectivity, String.format(Locale.US, "IAsyncSslConnectionConnected ref:%d", iSystemReference));

            Connections.getInstance().ConnectionResultTcpSslConnectionConnected(iSystemReference, sAddress, iPort);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public void IAsyncSslConnectionData(int iSystemReference, byte[] abData, int iDataLength)
    {
        Connections.getInstance().ConnectionResultTcpSslConnectionData(iSystemReference, abData, iDataLength);
    }

    /**
     * An SSL error forgets the reference and is reported through the close result with connection
     * lost. The TCP error callback, by contrast, uses the error result.
     */
    public void IAsyncSslConnectionError(int iSystemReference, String sError, boolean bExceptionOccured)
    {
        Debug.EnterFunction();

        try
        {
            Debug.Trace(this, "IAsyncSslConnectionError - iSystemReference=%d, sError=%s", iSystemReference, sError);

            EventDbs.instance.Add(EventDbs.EventType.Connectivity, String.format(Locale.US, "IAsyncSslConnectionError ref:%d", iSystemReference));

            m_cConnectionTypeMap.remove(iSystemReference);
            Connections.getInstance().ConnectionResultTcpSslConnectionClosed(iSystemReference, VCCBError.connectionLostError.getId(), sError.toString());
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * The lock is held while on Wi-Fi, and the second flag remembers that Wi-Fi was switched off
     * here. `ReleaseWifiLock` undoes whichever of the two `GetWifiLock` set up.
     */
    private WifiManager.WifiLock m_cWifiLock = null;
    private boolean m_bWifiIsDisabledByUs = false;

    /**
     * If the present connection is Wi-Fi, a Wi-Fi lock is taken. Otherwise an enabled Wi-Fi radio
     * is switched off and this is remembered. Calling it twice while on Wi-Fi replaces the stored
     * lock without releasing the first one.
     */
    public void GetWifiLock()
    {
        Debug.EnterFunction();

        try
        {
            WifiManager wifiManager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (GetInternetConnectionType() == EConnectionType.connectionTypeWiFi)
            {
                m_cWifiLock = wifiManager.createWifiLock("wifilock");
                m_cWifiLock.acquire();
            }
            else
            {
                Debug.Trace("Currently not connected through Wifi. Wifi is %s", wifiManager.isWifiEnabled() ? "enabled" : "disabled");
                if (wifiManager.isWifiEnabled())
                {
                    Debug.Trace("Disabling Wifi....");
                    wifiManager.setWifiEnabled(false);
                    m_bWifiIsDisabledByUs = true;
                }
            }
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Releases the held lock if present. Otherwise it turns Wi-Fi back on, but only when
     * `GetWifiLock` had turned it off, so a radio the user had disabled stays off.
     */
    public void ReleaseWifiLock()
    {
        Debug.EnterFunction();

        try
        {
            if (m_cWifiLock != null)
            {
                if (m_cWifiLock.isHeld())
                {
                    m_cWifiLock.release();
                }
                m_cWifiLock = null;
            }
            else if (m_bWifiIsDisabledByUs)
            {
                Debug.Trace("Wifi was disabled by us. Enabling wifi...");
                WifiManager wifiManager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
                m_bWifiIsDisabledByUs = false;
            }
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Starts an HTTP GET. The response is forwarded to `Connections` under the same reference,
     * with `CLock` held. Returns false only if starting the request throws.
     */
    public boolean IConnectionsStartWebRequest(int iSystemReference, String sUrl)
    {
        Debug.EnterFunction();
        try

        {
            CWebRequest.Instance().Get(iSystemReference, sUrl, new IWebRequest()
            {
                public void IWebRequestResult(int iClientReference, int iHttpErrorCode, byte [] abData, int iDataSize, String baseUrlWithoutProtocol)
                {
                    Debug.EnterFunction();
                    try
                    {
                        // A null body is replaced by an empty array so `Connections` always
                        // receives an array. `iDataSize` is forwarded unchanged.
                        if (abData == null) abData = new byte[0];

                        // Failures inside the callback are only printed, so the request is never
                        // reported twice and the callback thread is not torn down.
                        CLock.getInstance().myLock();
                        try
                        {
                            Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, abData, iDataSize, baseUrlWithoutProtocol);
                        }
                        finally
                        {
                            CLock.getInstance().myUnlock();
                        }
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                    finally
                    {
                        Debug.ExitFunction();
                    }
                }
            });
        }

        catch (Throwable t)
        {
            // A throwable from starting the request is logged and turned into false. No result
            // callback is expected in that case.
            Log.e("MobileVoip", "", t);
            return false;
        }
        finally
        {
            Debug.ExitFunction();
        }
        return true;
    }

    /**
     * POST counterpart of `IConnectionsStartWebRequest`. It logs the URL and reference, sends the
     * payload, and forwards the response the same way.
     */
    public boolean IConnectionsStartWebRequestPost(final int iSystemReference, String sUrl, byte[] pData)
    {
        Debug.EnterFunction();
        try
        {
            String msg = getClass().getName() + ".IConnectionsStartWebRequest() > call Get() -> sUrl: " + sUrl + ", iSystemReference: " + iSystemReference;
            Log.d("WebRequest", msg);

            CWebRequest.Instance().Post(iSystemReference, sUrl, pData, new IWebRequest()
            {
                public void IWebRequestResult(int iClientReference, int iHttpErrorCode, byte[] abData, int iDataSize, String baseUrlWithoutProtocol)
                {
                    Debug.EnterFunction();
                    try
                    {
                        if (abData == null) abData = new byte[0];
                        String msg = getClass().getName() + ".IWebRequestResult() > call ConnectionResultWebResponseData() -> baseUrl: " + baseUrlWithoutProtocol + ", iHttpErrorCode: " + iHttpErrorCode + ", iSystemReference: " + iSystemReference;
                        Log.d("WebRequest", msg);

                        CLock.getInstance().myLock();
                        try
                        {
                            Connections.getInstance().ConnectionResultWebResponseData(iSystemReference, iHttpErrorCode, abData, iDataSize, baseUrlWithoutProtocol);
                        }
                        finally
                        {
                            CLock.getInstance().myUnlock();
                        }
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                    finally
                    {
                        Debug.ExitFunction();
                    }
                }
            });
        }

        catch (Throwable t)
        {
            Log.e("MobileVoip", "", t);
            return false;
        }
        finally
        {
            Debug.ExitFunction();
        }
        return true;
    }

    public boolean IConnectionsStartWebRequestDomainFrontPost(final int iSystemReference, boolean bIpEcho, List<String> sUrls, String sHostUrl, byte[] pData)
    {
        Debug.EnterFunction();
        Debug.ExitFunction();
        return false;
    }

    /**
     * Asks the web request singleton to cancel the request under this reference.
     */
    public void IConnectionsCancelWebRequest(int iSystemReference)
    {
        Debug.EnterFunction();

        try
        {
            CWebRequest.Instance().Cancel(iSystemReference);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Pass-through to `NetworkHelper` with function tracing. The BSSID getter below follows the
     * same pattern.
     */
    public String IConnectionsGetCurrentWifiSsid()
    {
        Debug.EnterFunction();

        try
        {
            return NetworkHelper.getCurrentWifiSSID(mContext);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public String IConnectionsGetCurrentWifiBssid()
    {
        Debug.EnterFunction();

        try
        {
            return NetworkHelper.getCurrentWifiBSSID(mContext);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Returns true only when the active network, or failing that the Wi-Fi or mobile network,
     * reports connected. Along the way it clears the matching link flag when that network is
     * disconnected.
     */
    public boolean IConnectionsIsDataConnectionAvailable()
    {
        Debug.EnterFunction();

        try
        {
            // The return value is discarded. The call only logs the radio and data states and
            // updates the link flags inside it.
            isConnectionAvailable();

            boolean online = false;
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            String connectionType = "-- NO INTERNET --";
            NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;
            NetworkInfo.DetailedState state_detailed = NetworkInfo.DetailedState.DISCONNECTED;

            if(cm != null)
            {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();

                if(netInfo != null)
                {
                    state = netInfo.getState();
                    state_detailed = netInfo.getDetailedState();
                    connectionType = netInfo.getTypeName();

                    if(netInfo.isConnected())
                    {
                        online = true;
                    }
                }
                else
                {
                    // Fallback when there is no active network. Wi-Fi info is preferred, and
                    // mobile info is consulted only when no Wi-Fi info exists at all.
                    Log.d("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] ActiveNetworkInfo is NOT available, try alternative");
                    NetworkInfo wiFiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    if(wiFiInfo != null)
                    {
                        state = wiFiInfo.getState();
                        state_detailed = wiFiInfo.getDetailedState();
                        connectionType = wiFiInfo.getTypeName();

                        if(wiFiInfo.isConnected())
                        {
                            online = true;
                        }
                    }
                    else if(mobileInfo != null)
                    {
                        state = mobileInfo.getState();
                        state_detailed = mobileInfo.getDetailedState();
                        connectionType = mobileInfo.getTypeName();

                        if(mobileInfo.isConnected())
                        {
                            online = true;
                        }
                    }
                }
            }
            else
            {
                Log.d("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] ConnectivityManager is NOT available");
            }

            // Example: with no `ConnectivityManager`, the state stays DISCONNECTED and the type
            // stays "-- NO INTERNET --". That type contains neither "WIFI" nor "MOBILE", so both
            // flags are cleared and the method returns false.
            if(state == NetworkInfo.State.DISCONNECTED)
            {
                if(connectionType.contains("WIFI"))
                {
                    m_bWifiConnected = false;
                }
                else if(connectionType.contains("MOBILE"))
                {
                    m_bMobileConnected = false;
                }
                else
                {
                    m_bWifiConnected = false;
                    m_bMobileConnected = false;
                }
            }

            Log.d("CONNECTION", "[IConnectionsIsDataConnectionAvailable()] online: " + online + "(" + m_bOnline + ") , connectionType: " + connectionType + ", state: " + state + ", detailed state: " + state_detailed);

            return online;
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Reports true when the Wi-Fi radio is enabled or mobile data is connected. This reflects
     * radio state, not a working connection. Its result is only logged by the one caller in this
     * class.
     */
    private boolean isConnectionAvailable()
    {
        boolean bConnected = false;
        int wifiState = WifiManager.WIFI_STATE_UNKNOWN;
        int mobileState = -1;

        WifiManager wifiManager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        TelephonyManager telManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if(wifiManager != null)
        {
            wifiState = wifiManager.getWifiState();

            if(wifiState == WifiManager.WIFI_STATE_ENABLED)
            {
                bConnected = true;
                m_bWifiConnected = false;
            }
        }

        if(telManager != null)
        {
            mobileState = telManager.getDataState();

            if(mobileState == TelephonyManager.DATA_CONNECTED)
            {
                bConnected = true;
                m_bMobileConnected = true;
            }
        }

        Log.d("CONNECTION", "[isConnectionAvailable()] bConnected: " + bConnected + ", wifiState: " + wifiStateToString(wifiState) + ", mobileState: " + mobileStateToString(mobileState));

        return bConnected;
    }

    /**
     * Labels Wi-Fi state integers for the availability log. Unknown and unmatched values both
     * become "WIFI_STATE_UNKNOWN".
     */
    private String wifiStateToString(int state)
    {
        String sWifiState;

        switch(state)
        {
            case WifiManager.WIFI_STATE_DISABLING:
            {
                sWifiState = "WIFI_STATE_DISABLING";
                break;
            }

            case WifiManager.WIFI_STATE_DISABLED:
            {
                sWifiState = "WIFI_STATE_DISABLED";
                break;
            }

            case WifiManager.WIFI_STATE_ENABLING:
            {
                sWifiState = "WIFI_STATE_ENABLING";
                break;
            }

            case WifiManager.WIFI_STATE_ENABLED:
            {
                sWifiState = "WIFI_STATE_ENABLED";
                break;
            }

            case WifiManager.WIFI_STATE_UNKNOWN:
            default:
            {
                sWifiState = "WIFI_STATE_UNKNOWN";
                break;
            }
        }

        return sWifiState;
    }

    /**
     * Labels mobile data states. -1 is the placeholder that `isConnectionAvailable` keeps when no
     * `TelephonyManager` exists, and any unmatched value yields an empty string.
     */
    private String mobileStateToString(int state)
    {
        String sMobileState = "";

        switch(state)
        {
            case -1:
            {
                sMobileState = "DATA_UNKNOWN";
                break;
            }

            case TelephonyManager.DATA_DISCONNECTED:
            {
                sMobileState = "DATA_DISCONNECTED";
                break;
            }

            case TelephonyManager.DATA_CONNECTING:
            {
                sMobileState = "DATA_CONNECTING";
                break;
            }

            case TelephonyManager.DATA_CONNECTED:
            {
                sMobileState = "DATA_CONNECTED";
                break;
            }

            case TelephonyManager.DATA_SUSPENDED:
            {
                sMobileState = "DATA_SUSPENDED";
                break;
            }
        }

        return sMobileState;
    }

    /**
     * Integer form of the live category from `GetInternetConnectionType`, so each call also
     * refreshes the cached value.
     */
    public int IConnectionsGetCurrentInternetConnectionType()
    {
        Debug.EnterFunction();
        try
        {
            return GetInternetConnectionType().toInt();
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * This and the following getters are thin `NetworkHelper` pass-throughs wrapped in function
     * tracing. Their values come straight from the platform at call time.
     */
    public String IConnectionsGetCurrentNetworkCountryIso()
    {
        Debug.EnterFunction();
        try
        {
            return NetworkHelper.getCurrentNetworkCountryIso(mContext);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public String IConnectionsGetCurrentNetworkCountryOperator()
    {
        Debug.EnterFunction();
        try
        {
            return NetworkHelper.getCurrentNetworkCountryOperator(mContext);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public String IConnectionsGetCurrentSimCountryIso()
    {
        Debug.EnterFunction();
        try
        {
            return NetworkHelper.getCurrentSimCountryIso(mContext);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public String IConnectionsGetCurrentSimCountryOperator()
    {
        Debug.EnterFunction();
        try
        {
            return NetworkHelper.getCurrentSimCountryOperator(mContext);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public boolean IConnectionsIsRoaming()
    {
        Debug.EnterFunction();
        try
        {
            return NetworkHelper.getIsRoaming(mContext);
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Returns the cached cellular type string. If nothing is cached yet, it falls back to a single
     * direct query.
     */
    public String IConnectionsGetCurrentNativeCellularNetworkType()
    {
        Debug.EnterFunction();
        try
        {
            return GetNativeCellularNetworkType();
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    public String IConnectionsDnsSystemGetDnsServerIpAddresses()
    {
        Debug.EnterFunction();
        try
        {
            return CDns.Instance().GetDnsServerIpAddresses();
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Returns the raw GSM value last stored by the strength listener, or 0 if none has arrived.
     */
    public int IConnectionsGetSignalStrength()
    {
        int iSignalStrength;

        Debug.EnterFunction();
        try
        {
            iSignalStrength = GetNativeSignalStrength();
        }
        finally
        {
            Debug.ExitFunction();
        }

        return iSignalStrength;
    }

    /**
     * Depends on `MobileVoipApplication.instance` being set. A call made before the application
     * instance exists would throw.
     */
    public boolean IConnectionsIsAppInBackground()
    {
        Debug.EnterFunction();

        try
        {
            return MobileVoipApplication.instance.IsOnBackground();
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Protocol recorded per socket reference. It picks the transport singleton for writes, cancels
     * and closes.
     */
    enum EConnectionProtocol
    {
    	eTcp,
    	eUdp,
    	eSsl
    }    

    /**
     * Reference-to-protocol table filled by the start methods and emptied by close, error, cancel
     * and `Stop`. It is a synchronized map because socket callbacks and requests arrive on
     * different threads.
     */
    private Map <Integer, EConnectionProtocol> m_cConnectionTypeMap = Collections.synchronizedMap(new HashMap <Integer, EConnectionProtocol>());

    /**
     * Mail jobs still awaiting their result, keyed by reference. Entries are added after a
     * successful start and removed either by the job's own report or by `IConnectionsCancelMail`.
     */
    Map<Integer, AsyncMail> m_cAsyncMailThreadMap = new HashMap<Integer, AsyncMail>();

    /**
     * When a data connection is present, logs the category and asks `Connections`, under `CLock`,
     * for a fast reconnect. Otherwise it does nothing.
     */
    public void CheckConnectivity()
    {
        Debug.EnterFunction();

        try
        {
            if(IConnectionsIsDataConnectionAvailable() == true)
            {
                EventDbs.instance.Add(EventDbs.EventType.Connectivity, "FastReconnect issued, type:" + GetInternetConnectionType());

                CLock.getInstance().myLock();
                Connections.getInstance().SetFastReconnect();
                CLock.getInstance().myUnlock();
            }
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Starts the mail thread first and records the job only on success. A failed start returns
     * false without a map entry and without any result report.
     */
    public boolean IConnectionsStartMail(int iSystemReference, String toAddress, String title, String body)
    {
        Debug.EnterFunction();
        
        try
        {
            AsyncMail cAsyncMail = new AsyncMail(iSystemReference, toAddress, title, body);
            
            if(cAsyncMail.Start() == false) return false;
            
            m_cAsyncMailThreadMap.put(Integer.valueOf(iSystemReference), cAsyncMail);
        }
        finally
        {
            Debug.ExitFunction();
        }

        return true;
    }

    /**
     * Cancels the recorded job, which suppresses its result report, and removes it. The reference
     * must belong to a recorded job, since the lookup result is used directly.
     */
    public void IConnectionsCancelMail(int iSystemReference)
    {
        Debug.EnterFunction();

        try
        {
            AsyncMail cAsyncMail = m_cAsyncMailThreadMap.get(iSystemReference);
            
            cAsyncMail.Cancel();
            
            m_cAsyncMailThreadMap.remove(Integer.valueOf(iSystemReference));
        }
        finally
        {
            Debug.ExitFunction();
        }
    }

    /**
     * Builds one media-connection statistics record (address, port, protocol, status, reason,
     * platform and call id) and sends it. The builder is released right after sending, so it is
     * used once. Every caller holds `CLock` around this call.
     */
    private void SendKvdmLogging(String sAddress, int uiPort, String sProtocol, String sStatus, String sReason)
    {
        Log.d("CONNECTION", "SendKvdmLogging > sReason: " + sReason);

        KeyValueDataMessageBuilder statBuilder = KeyValueDataMessageBuilder.Create(mContext.getResources().getString(R.string.StatisticsBuilderCategorie_MediaConnection));

        // The unique call id comes from the general settings. If none is stored, the record
        // carries "Missing Call Id".
        String sUniqueCallId = MobileApplication.instance.mConfigurationControl.GetGeneralSetting("UNIQUECALLID", "Missing Call Id");

        statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), sAddress);
        statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Port), uiPort);
        statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Protocol), sProtocol);
        statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Status), sStatus);
        statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Reason), sReason );
        statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_Platform), IConfigurationStorage.Platform.platformAndroid.getId());
        statBuilder.Add(mContext.getResources().getString(R.string.StatisticsBuilderKey_UniqueId), sUniqueCallId );

        statBuilder.Send();
        statBuilder.Release();
    }

    /**
     * Supplies the collaborators. The user control must be set before a mail runs, because the
     * mail thread shows its no-client toast through it.
     */
    public void SetDependencies(CommunicationControl communicationControl, AppUserControl appUserControl)
    {
        mCommunicationControl = communicationControl;
        mUserControl = appUserControl;
    }
}
