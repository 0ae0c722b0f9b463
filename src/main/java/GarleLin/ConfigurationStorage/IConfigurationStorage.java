package GarleLin.ConfigurationStorage;

import java.util.List;
import java.util.Locale;

public interface IConfigurationStorage
{

    class CWellKnownAddress
    {
        public String sIpAddress;
        public int iPortNr;

    }

    class CProxyAddress
    {
        public String sIpAddress;
        public int iPortNr;
        public String sSslServiceName;
    }

    /**
     * This is an in/out holder. It carries the last number into IConfigurationStorageGetUniqueNr
     * and receives the next one on return.
     */
    class CUniqueNr
    {
        public String sNumber;

    }

    /**
     * This is filled by IConfigurationStorageGetUserAccount and read by
     * IConfigurationStorageStoreUserAccount. Callers allocate it.
     */
    class CAccount
    {
        public String sUserName;
        public String sPassword;
    }

    /**
     * getId() returns the number given here, not ordinal(). Reordering the constants leaves the
     * ids unchanged, but editing a number changes what getId() reports.
     */
    enum Platform
    {
        platformUnknown(0),
        platformWindowsDesktop(1),
        platformiOS(2),
        platformAndroid(3),
        platformSymbian(4),
        platformBlackBerry(5),
        platformWP7(6),
        platformVoipClientMac(7),
        platformWindowsMobile(8);


        Platform(int id) { this.id = id; }
        public int getId() { return id; }

        private final int id;
    }

    /**
     * The ids have gaps: 7 is not used and ScydoTest is 100. So ordinal() never equals getId();
     * for example, Callmi has ordinal 6 but id 8.
     */
    enum ApplicationType
    {
        MobileVoip(1),
        Scydo(2),
        SoftDialer(3),
        SipGo(4),
        YourDialer(5),
        MobiCalls(6),
        Callmi(8),
        ScydoTest(100);

        ApplicationType(int id) { this.id = id; }
        public int getId() { return id; }

        private final int id;
    }

    class CApplicationInfo
    {
        public ApplicationType eApplicationType;
        public Platform ePlatform;
        public int iMajor;
        public int iMinor;
        public int iBuild;
        public String sApplicationName;

        @Override
        public String toString() {
            // Both enum fields must be set before this is called, because toString() is called on
            // them directly. Locale.US keeps the digits in ASCII whatever the default locale is.
            return String.format(Locale.US, "eApplicationType{%s}, ePlatform{%s},iMajor{%d}, iMinor{%d}, iBuild{%d},sApplicationName{%s}", eApplicationType.toString(), ePlatform.toString(), iMajor, iMinor, iBuild, sApplicationName );
        }
    }

    /**
     * sKey is input. sValue is filled only when IConfigurationStorageSettingGet returns true.
     */
    class CSetting
    {
        public String sKey;
        public String sValue;
    }

    /**
     * Get The project id of the application, null if not available
     */
    String IConfigurationStorageGetProjectId();

    /**
     * Get the timestamp in msec
     * @return ms timestamp
     */
    int IConfigurationStorageGetMsTimestamp();

    /**
     * Get the IMEI identification of the device
     * @return IMEI number
     */
    String IConfigurationStorageGetImeiNumber();

    /**
     * Load a user account from the platform's secure storage
     * @param pbUniqueSystemIdentifier unique identifier of the system (may be null)
     * @param pcAccount will hold the account information
     * @return true if successful, else false
     */
    boolean IConfigurationStorageGetUserAccount(byte[] pbUniqueSystemIdentifier, CAccount pcAccount);

    /**
     * Store a user account in the platform's secure storage
     * This information must be removed when the app is removed
     * @param pbUniqueSystemIdentifier  system identifier, may be null
     * @param cAccount user name and password pair
     * @return true if stored successful, else false
     */
    boolean IConfigurationStorageStoreUserAccount(byte[] pbUniqueSystemIdentifier, CAccount cAccount);

    /**
     * Deliver the iso language id for the client
     * @return two letter iso language id
     */
    String IConfigurationStorageGetAppLanguage();

    /**
     * Deliver the iso language id for the os
     * @return two letter iso language id
     */
    String IConfigurationStorageGetOsLanguage();


    /**
     * Deliver a setting under the specified key
     * @param pbUniqueSystemIdentifier unique system identifier, may be null
     * @param  pcSetting  will contain the setting if found
     * @return true if found, else false
     */
    boolean IConfigurationStorageSettingGet(byte[] pbUniqueSystemIdentifier, CSetting pcSetting);

    /**
     * Store a setting under the specified key
     * @param pbUniqueSystemIdentifier unique system identifier (may be null or of length 0)
     * @param pcSetting  settings information
     */
    void IConfigurationStorageSettingSet(byte[] pbUniqueSystemIdentifier, CSetting pcSetting);

    /**
     * This reads the addresses stored under sSetting into the caller's list. The store counterpart
     * below takes an array instead of a list.
     */
    boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] pbUniqueSystemIdentifier, String sSetting, List<CWellKnownAddress> apcWellKnownAddress);

    /**
     * Store a well known address list
     * @param pbUniqueSystemIdentifier unique system identifier (may be null or of length 0)
     * @param sSetting key to store the values under
     * @param apcWellKnownAddress values to store
     */
    void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] pbUniqueSystemIdentifier, String sSetting, CWellKnownAddress[] apcWellKnownAddress);

    /**
     * Unlike the well-known variant, this takes no key. There is therefore one proxy list per
     * system identifier.
     */
    boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] pbUniqueSystemIdentifier, List<CProxyAddress> apcProxyAddress);

    void IConfigurationStorageStoreProxyIpAddressArray(byte[] pbUniqueSystemIdentifier, CProxyAddress[] apcProxyAddress);

    /**
     * Deliver the next possible unique number to the caller.
     * Unique numbers on a platform always consist of a time-factor (ok ticks) and
     * an unique number.
     * @param  pcUniqueNr unique nr information from last request
     * @return true if successful, else false
     */
    boolean IConfigurationStorageGetUniqueNr(CUniqueNr pcUniqueNr);

    /**
     * Store client settings information
     * @param pcHistoryList history entry list
     * @param pcClientSettings client settings to store
     * @param pcSockSettings settings to store
     */
    void IConfigurationStorageStoreClientSettings(String[] pcHistoryList, int[] pcClientSettings, String[] pcSockSettings);

    /**
     * Get information about the name of the proximity sensor
     * @return name of the proximity sensor
     */
    String IConfigurationStorageGetDeviceInfoProximitySensorName();


    /**
     * Deliver information about the current application
     * @param pcApplicationInfo information
     */
    void IConfigurationStorageGetApplicationInfo(CApplicationInfo pcApplicationInfo);
}
