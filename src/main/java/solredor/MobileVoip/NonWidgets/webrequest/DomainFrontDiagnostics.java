/*
 * Records connection diagnostics for each URL and submits them as key-value messages, but only
 * when the phone-specific "DomainFrontingLogging" setting is 1. Send builds a record stamped with
 * the user, UTC time and build number. It queues the record until LoggedOn has been called, or
 * after Start has reset the flag. Once logged on, it sends the record at once and queues it only
 * if sending fails. LoggedOn retries the whole queue and keeps the entries that fail again. The
 * flag and the queue are changed only while the global CLock is held.
 */
package solredor.MobileVoip.NonWidgets.webrequest;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAccount.UserAccount;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import shared.MobileVoip.MobileApplication;

public class DomainFrontDiagnostics
{
    private static DomainFrontDiagnostics instance = null;
    private boolean bLoggedOn = false;
    /**
     * Read once, in the constructor, so later changes to the setting have no effect on this
     * instance.
     */
    private boolean bDomainFrontLoggingEnabled;
    /**
     * Records waiting to be sent; a record is removed only after its send succeeds.
     */
    private List<DomainFrontInfo> list;

    protected DomainFrontDiagnostics()
    {
        bDomainFrontLoggingEnabled = DomainFrontLoggingEnabled();
        list = new ArrayList<DomainFrontInfo>();
    }

    public static DomainFrontDiagnostics Instance()
    {
        // Created on first use; the logging setting is read at that moment.
        if (instance == null)
            instance = new DomainFrontDiagnostics();
        return instance;
    }

    public void Start()
    {
        try
        {
            CLock.getInstance().myLock();

            // From here on, Send queues records until LoggedOn is called again.
            bLoggedOn = false;
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    public void LoggedOn()
    {
        try
        {
            CLock.getInstance().myLock();

            bLoggedOn = true;

            // Flushes the queue while the lock is still held, so a concurrent Send cannot change
            // the list during iteration.
            SendList();
        }
        finally
        {
            CLock.getInstance().myUnlock();
        }
    }

    public void Send(String Url, boolean IpEcho, String InfoMsg, int AllowErr, int HostErr, int SecurityErr, int InvUrlErr, int NoDataErr, int IpErr, int HttpErr, int ConnErr,  int Count)
    {
        // When logging is disabled, the record is neither built nor queued.
        if (bDomainFrontLoggingEnabled)
        {
            try
            {
                CLock.getInstance().myLock();

                String userName = MobileApplication.instance.mUserControl.GetCurrentUserName();
                // A missing user name is stored as an empty string.
                if (userName == null)
                    userName = "";

                // The argument order differs from Send's own parameters: AllowErr moves after
                // HttpErr to match the DomainFrontInfo constructor.
                DomainFrontInfo info = new DomainFrontInfo(Url, IpEcho, InfoMsg,  HostErr, SecurityErr, InvUrlErr, NoDataErr, IpErr, HttpErr, AllowErr, ConnErr, Count, userName);

                if (bLoggedOn)
                {
                    // Try to send it immediately
                    if (!SendDomainFrontDiagnostics(info))
                        // Add the element to the list and try to send the list later
                        list.add(info);
                }
                else
                    // Add the element to the list and try to send the list later
                    list.add(info);
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
        }
    }

    private void SendList()
    {
        Iterator<DomainFrontInfo> iterator = list.iterator();
        DomainFrontInfo info;
        while (iterator.hasNext())
        {
            info = iterator.next();
            // Successful sends are removed through the iterator; failed ones stay for the next
            // LoggedOn.
            if (SendDomainFrontDiagnostics(info))
                iterator.remove();
        }
    }

    private boolean SendDomainFrontDiagnostics(DomainFrontInfo info)
    {
        String sSource;
        // Identify the source of the download request
        boolean bIsVtpStats = false;
        // Compares the last path segment; for example, "a/b/VtpStats" yields "VtpStats", and a URL
        // with no slash is compared whole.
        int idx = info.sUrl.lastIndexOf('/');
        if (info.sUrl.substring(idx + 1).equals("VtpStats") || info.bIpEcho)
            bIsVtpStats = true;

        KeyValueDataMessageBuilder m_InfoBuilder = KeyValueDataMessageBuilder.Create("DomainFrontDiagnosticsInfo");

        m_InfoBuilder.Add("Username", info.userName);
        m_InfoBuilder.Add("CreateTime", info.utcTime);
        m_InfoBuilder.Add("Build", info.iBuild);

        int allErrors = info.iAllowErr + info.iHostErr + info.iSecurityErr + info.iInvUrlErr + info.iNoDataErr + info.iIpErr + info.iHttpErr + info.iConnErr;
        // Result is 0 when the error counters add up to Count, and 1 otherwise; for example, Count
        // 3 with HostErr 2 and HttpErr 1 gives 0, and with only HostErr 1 it gives 1.
        if (allErrors == info.iCount)
            m_InfoBuilder.Add("Result", 0);
        else
            m_InfoBuilder.Add("Result", 1);

        // IpEcho takes priority over VtpStats, and any other source is reported as LoginTiming.
        if (info.bIpEcho)
            sSource = "IpEcho";
        else
        if (bIsVtpStats)
            sSource = "VtpStats";
        else
            sSource = "LoginTiming";

        m_InfoBuilder.Add("Source", sSource);
        m_InfoBuilder.Add("AllowErr", info.iAllowErr);
        m_InfoBuilder.Add("HostErr", info.iHostErr);
        m_InfoBuilder.Add("SecurityErr", info.iSecurityErr);
        m_InfoBuilder.Add("UrlErr", info.iInvUrlErr);
        m_InfoBuilder.Add("DataErr", info.iNoDataErr);
        m_InfoBuilder.Add("IpErr", info.iIpErr);
        m_InfoBuilder.Add("HttpErr", info.iHttpErr);
        m_InfoBuilder.Add("ConnErr", info.iConnErr);
        m_InfoBuilder.Add("Info", info.sInfoMsg);

        // The boolean from the builder decides whether the caller queues the record for a retry.
        return m_InfoBuilder.Send();
    }

    private boolean DomainFrontLoggingEnabled()
    {
        int iDefault = 0;

        IUserAccount.WxxProduct wxxProduct = new IUserAccount.WxxProduct();
        UserAccount.getInstance().GetWxxProductNr(wxxProduct);

        int value = MobileApplication.instance.mConfigurationControl.GetSettingsPhoneSpecific("DomainFrontingLogging", iDefault);

        // Enabled only when the setting is exactly 1.
        return value == 1;
    }

    /**
     * A snapshot of one diagnostic event, taken when Send is called.
     */
    private class DomainFrontInfo
    {
        private String sUrl = "";
        private boolean bIpEcho = false;
        private String sInfoMsg = "";
        private int iHostErr = 0;
        private int iSecurityErr = 0;
        private int iInvUrlErr = 0;
        private int iNoDataErr = 0;
        private int iIpErr = 0;
        private int iHttpErr = 0;
        private int iAllowErr = 0;
        private int iConnErr = 0;
        private int iCount = 0;
        private String utcTime = "";
        private String userName = "";
        private int iBuild = 0;

        public DomainFrontInfo( String Url, boolean IpEcho, String InfoMsg, int HostErr, int SecurityErr, int InvUrlErr, int NoDataErr, int IpErr, int HttpErr, int AllowErr, int ConnErr, int Count, String Username)
        {
            sUrl = Url;
            bIpEcho = IpEcho;
            sInfoMsg = InfoMsg;
            iHostErr = HostErr;
            iSecurityErr = SecurityErr;
            iInvUrlErr = InvUrlErr;
            iNoDataErr = NoDataErr;
            iIpErr = IpErr;
            iHttpErr = HttpErr;
            iAllowErr = AllowErr;
            iConnErr = ConnErr;
            iCount = Count;
            // The timestamp records when Send was called, not when the record is finally sent, to
            // the second in GMT with a literal Z suffix.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            utcTime = formatter.format(new Date());
            userName = Username;
            IConfigurationStorage.CApplicationInfo appinfo = new IConfigurationStorage.CApplicationInfo();
            MobileApplication.instance.mConfigurationControl.IConfigurationStorageGetApplicationInfo(appinfo);
            // The build number is taken from the application info at the time the record is
            // created.
            iBuild = appinfo.iBuild;
        }

    }
}
