/*
 * Implements ConfigurationControl on top of several MobileSettings groups created in the
 * constructor: user account, proxy addresses, general configuration, phone-specific values and
 * user overrides, plus per-server well-known address groups taken from the factory cache. Most
 * storage calls pick between a plain and an encryption-key overload of the same MobileSettings
 * call by testing whether the key array is empty. Address lists are walked as cursors that are
 * read or rewritten entry by entry with Next. The country list and ISO map are built once at
 * construction under the shared CLock. The device's unique number is derived once and then served
 * from a field.
 */
package solredor.MobileVoip.controls;

import GarleLin.CLock;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Localization.CountryList;
import GarleLin.Localization.Localization;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.UUID;

import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.MobileSettingFactory;
import shared.MobileVoip.MobileSettings;

public class AppConfigurationControl implements ConfigurationControl
{
	
	/**
	 * Key of the Scydo-only flag in the general group, kept as 1 or 0 through the boolean setters
	 * and getters below.
	 */
	private static final String SETTING_SCYDO_ONLY = "ScydoOnly";
	/**
	 * Type codes that IConfigurationStorageStoreClientSettings expects in its iTypes array, one
	 * per key.
	 */
	private final int TYPE_BOOLEAN = 0;
	private final int TYPE_INTEGER = 1;
	private final int TYPE_STRING = 2;
	private Context mContext;
	private IConfigurationStorage.ApplicationType mApplicationType;
	private IConfigurationStorage.Platform mPlatform;
	private String mApplicationName;
	/**
	 * Fetched lazily by IConfigurationStorageGetUniqueNr and then kept for later calls.
	 */
	private TelephonyManager telephonyManager = null;
	/**
	 * Once set, IConfigurationStorageGetUniqueNr returns this value without deriving it again,
	 * even if the permission state changes later.
	 */
	private String sDeviceUniqueNr = null;
	/**
	 * Besides usr and pwd, this group also keeps the persisted UUID fallback used for the unique
	 * number.
	 */
	private MobileSettings settingsUserAccount;
	private MobileSettings settingsProxyAddresses;
	private MobileSettings settingsConfigGeneral;
	private MobileSettings settingsPhoneSpecific;
	private MobileSettings settingsPhoneUserOverride;

	/**
	 * Each server name gets its own well-known address group, taken from the factory cache for
	 * that group name and server.
	 */
	private MobileSettings getWellKnownServerSetting(String server) {
		return MobileSettingFactory.GetCachedGroupSettings("MobileVoipWellKnowns", server, mContext);
	}
	
	/**
	 * Creates every setting group before anything else, so the null checks in the getters and
	 * setters only matter if the factory returns null.
	 */
	public AppConfigurationControl(Context ctx, IConfigurationStorage.ApplicationType applicationType,
                                   IConfigurationStorage.Platform appPlatform, String appName)
	{
		mContext = ctx;
		mApplicationType = applicationType;
		mPlatform = appPlatform;
		mApplicationName = appName;

		settingsUserAccount = MobileSettingFactory.Create("MobileVoipAccount", ctx);
		settingsProxyAddresses = MobileSettingFactory.Create("MobileVoipProxies", mContext);
		settingsConfigGeneral = MobileSettingFactory.Create("MobileVoipVCCB", mContext);
		settingsPhoneSpecific = MobileSettingFactory.Create("PhoneSpecificSettings", mContext);
		settingsPhoneUserOverride = MobileSettingFactory.Create("PhoneUserOverrideSettings", mContext);
		
		mCountryList = new ArrayList<>();
		mIsoCountryMap = new HashMap<>();	
		
		// Read the country data from the shared country list under the common lock
		CLock.getInstance().myLock();
		
		// Count and arrays are read while the lock is held so they describe the same state; the
		// loop after the unlock assumes each array has at least numberOfCountries entries.
		int numberOfCountries = CountryList.getInstance().GetCountryCount();
		int[] isoCodes = CountryList.getInstance().GetCountryCodes();
		String[] prefixes = CountryList.getInstance().GetCountryPrefixes();
		String[] names = CountryList.getInstance().GetCountryNames();
		
		CLock.getInstance().myUnlock();
		
		for (int i=0; i< numberOfCountries; ++i)
		{
			Country c = new Country(names[i], isoCodes[i], prefixes[i]);
			mCountryList.add(c);

			// Keyed by the int ISO code, autoboxed to Integer; if a code occurs twice, the map
			// keeps the last country while the list keeps both.
			mIsoCountryMap.put(isoCodes[i], c);
		}
		// Sorted by Country's own ordering, so GetCountryList and hasAnyValidPrefix see that order
		// rather than the order of the source arrays.
		Collections.sort(mCountryList);
	}

	/**
	 * Keeps no reference to the given control; the body is empty.
	 */
	public void SetDependencies(final UserControl userControl)
	{
	}

	// Returns the milliseconds since the epoch, truncated to an int.
	@Override
	public int IConfigurationStorageGetMsTimestamp() 
	{	
		// The long is cut to its low 32 bits, so the result wraps and can be negative; only the
		// difference of two values taken less than about 24.8 days apart, computed in int
		// arithmetic, is meaningful.
		return (int)(new java.util.Date().getTime());
	}

	// Returns the application language code from the resources
	@Override
	public String IConfigurationStorageGetAppLanguage()
	{
		// Comes from the app's resources, so it follows the localized resource set that was
		// picked, not the system locale.
		return mContext.getResources().getString(R.string.ISOLanguageCode);
	}
	
	// Returns the three-letter ISO language code of the Operating System locale, i.e. "deu" for german or "eng" for english
	// if the locale cannot be determined, "eng" is returned
	@Override
	public String IConfigurationStorageGetOsLanguage()
	{
		try
		{
			Resources resources = mContext.getApplicationContext().getResources();
			Locale currentLocale;
			// From API 24 the first user locale that the app's assets support is chosen; older
			// versions have only the single configuration locale.
			if ( Build.VERSION.SDK_INT  >= Build.VERSION_CODES.N )
			{
				currentLocale = resources.getConfiguration().getLocales().getFirstMatch( resources.getAssets().getLocales() );
			}
			else
				currentLocale = resources.getConfiguration().locale;

			// getISO3Language throws MissingResourceException when no three-letter code exists,
			// which ends in the catch below.
			return currentLocale.getISO3Language();
		}
		catch (Exception ex)
		{
			return "eng";
		}
	}
	
	// return proximity sensor name if sensor is installed on device
	@Override
	public String  IConfigurationStorageGetDeviceInfoProximitySensorName()
	{
		// Uses the application instance's context rather than mContext; with no proximity sensor
		// an empty string is returned.
		SensorManager mSensorManager = (SensorManager)MobileApplication.instance.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor sProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (sProximitySensor != null)
		{
			return sProximitySensor.getName();
		}
		else
		{
			return "";
		}
	}

	////////////////////////////////////////////////////////
	// Application Info
	
	// Fills in the application type, platform, name and version numbers.
	@Override
	public void IConfigurationStorageGetApplicationInfo(IConfigurationStorage.CApplicationInfo cApplicationInfo) 
	{
		cApplicationInfo.eApplicationType = mApplicationType;
		cApplicationInfo.ePlatform = mPlatform;		
		cApplicationInfo.sApplicationName = mApplicationName;
		// Defaults give version 1.0.0 if the package lookup or the parsing fails before these
		// fields are overwritten.
		cApplicationInfo.iBuild = 0;
		cApplicationInfo.iMinor = 0;	
		cApplicationInfo.iMajor = 1;
		
		// grab the version information from PackageManager
		
		try 
		{
			// versionCode is only a provisional build number; a third version-name token replaces
			// it in the loop.
			cApplicationInfo.iBuild = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			String sVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			
			int iCnt = 0;
			// Splits on dots and dashes; for "2.5.13" major is 2, minor 5 and build 13, while
			// "2.5" leaves the build at versionCode. For "2.x" major becomes 2, then the
			// NumberFormatException stops parsing and minor stays 0.
			StringTokenizer st = new StringTokenizer(sVersion, ".-");
			while(st.hasMoreTokens())
			{
				switch(iCnt)
				{
				case 0:
					cApplicationInfo.iMajor = Integer.parseInt(st.nextToken());
					break;
					
				case 1:
					cApplicationInfo.iMinor = Integer.parseInt(st.nextToken());
					break;
					
				case 2:
					cApplicationInfo.iBuild = Integer.parseInt(st.nextToken());
					break;
					
				default:
					break;
				}
				iCnt++;
			}
		} 
		catch (NumberFormatException | PackageManager.NameNotFoundException e)
		{
			// ignore exception
		}
	}
		
	// it is up to the application what information will be used in 
	// getSetting and setSetting. a simple implementation could be a variant
	// of ini file.
	@Override
	public boolean IConfigurationStorageSettingGet(byte[] barrEncryptionKey, IConfigurationStorage.CSetting cSetting) 
	{
		Debug.Trace(this, "IConfigurationStorageSettingGet - cSetting.sKey=%s", cSetting.sKey);
		boolean bResult = false;
		// The general group is checked first, so a key present in both groups returns the general
		// value.
		if (settingsConfigGeneral.Contains(cSetting.sKey))
		{
			// An empty key array selects the plain read; any other length reads through the
			// encrypted overload.
			if (barrEncryptionKey.length == 0)
				cSetting.sValue = settingsConfigGeneral.GetString(cSetting.sKey);
			else
				cSetting.sValue = settingsConfigGeneral.GetString(barrEncryptionKey, cSetting.sKey);

			bResult = true;
		}
		else if (settingsPhoneSpecific.Contains(cSetting.sKey))
		{
			if (barrEncryptionKey.length == 0)
				cSetting.sValue = settingsPhoneSpecific.GetString(cSetting.sKey);
			else
				cSetting.sValue = settingsPhoneSpecific.GetString(barrEncryptionKey, cSetting.sKey);

			bResult = true;
		}
		
		// Callers never see null here; when neither group has the key, sValue keeps what the
		// caller passed in, or becomes empty if that was null.
		if (cSetting.sValue == null)
			cSetting.sValue = "";
		
		return bResult;
	}
	
	@Override
	public void IConfigurationStorageSettingSet(byte[] barrEncryptionKey, IConfigurationStorage.CSetting cSetting) 
	{
		Debug.Trace(this, "IConfigurationStorageSettingSet - cSetting.sKey='%s', cSetting.sValue='%s'", cSetting.sKey, cSetting.sValue);
		
		// Writes only to the general group, which is the group IConfigurationStorageSettingGet
		// checks first, so a later get returns this value.
		if (barrEncryptionKey.length == 0)
			settingsConfigGeneral.Set(cSetting.sKey, cSetting.sValue);
		else
			settingsConfigGeneral.Set(barrEncryptionKey, cSetting.sKey, cSetting.sValue);
	}
	
	// Application should generate (if not already stored) and return a unique (on system)
	// number that represents the local running instance. This number should not 
	// change at each start. This number should not be an empty string.
	@Override
	public boolean IConfigurationStorageGetUniqueNr(IConfigurationStorage.CUniqueNr cUniqueNr) 
	{
		// Below API 23 permissions are granted at install time, so the flag stays true there.
		boolean isPermissionGranted = true;

		if ( Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M )
		{
			if ( (null != mContext) &&
					(ActivityCompat.checkSelfPermission( mContext, "android.permission.READ_PHONE_STATE" ) == PackageManager.PERMISSION_DENIED ))
			{
				Log.e( "PERMISSION", "[" + getClass().getName() + "] IConfigurationStorageGetUniqueNr() -> We've not been granted the READ_PHONE_STATE permission" );
				isPermissionGranted = false;
			}
		}


		// Derivation runs only on the first successful call; later calls skip straight to filling
		// cUniqueNr.
		if (sDeviceUniqueNr == null)
		{
			String sImei = null;
			
			if ( isPermissionGranted )
			{
				try
				{
					if (telephonyManager == null)
					{
						if (mContext != null)
							telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
					}

					// The device id is only queried below API 26; from there on sImei stays null
					// and the ANDROID_ID fallback is used.
					if ((telephonyManager != null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O))
						sImei = telephonyManager.getDeviceId();
				}
				catch (Throwable err)
				{
					Log.e("MobileVoip", "", err);
				}
			}


			if (sImei != null)
			{
				sDeviceUniqueNr = sImei;
			}
			else
			{
				// No IMEI available: fall back to the ANDROID_ID value
				sDeviceUniqueNr = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

			/*
			 * If still no unique device number than generate a random number and store it in settings ...
			 */
			if (sDeviceUniqueNr == null)
			{
				// check in settings ...
				if (settingsUserAccount.Contains("UUID"))
				{
					sDeviceUniqueNr = settingsUserAccount.GetString("UUID");
				}
				else
				{
					try
					{
						// generate string with uuid ...
						sDeviceUniqueNr = GenerateUUIDString();

						// store in settings ...
						settingsUserAccount.Set("UUID", sDeviceUniqueNr);
					}
					catch (Throwable err)
					{
						// Returning false leaves cUniqueNr untouched for the caller.
						Log.e("MobileVoip", "", err);

						// Error fallback return false
						return false;
					}
				}
			}
		}
		
		cUniqueNr.sNumber = sDeviceUniqueNr;
		Debug.Trace(this, "IConfigurationStorageGetUniqueNr - cUniqueNr.sNumber=%s", cUniqueNr.sNumber);
	    return true;
	}

	/**
	 * Random UUID in its 36-character text form of five dash-separated hex groups.
	 */
	private String GenerateUUIDString()
	{
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}


	@Override
	public boolean IConfigurationStorageGetUserAccount( byte[] barrEncryptionKey, IConfigurationStorage.CAccount pAccount)
	{
		Debug.EnterFunction();
		try
		{
			// Without a stored user name the account is treated as absent and pAccount is left
			// unchanged.
			if (!settingsUserAccount.Contains("usr"))
				return false;
			
			// A missing pwd entry yields an empty password rather than null.
			pAccount.sPassword = "";
			
			// Unlike the other methods, a null key array is also treated as a plain read here.
			if ((barrEncryptionKey == null) || (barrEncryptionKey.length == 0))
			{
				pAccount.sUserName = settingsUserAccount.GetString("usr");
				
				if (settingsUserAccount.Contains("pwd"))
					pAccount.sPassword = settingsUserAccount.GetString("pwd");
			}
			else
			{
				pAccount.sUserName = settingsUserAccount.GetString(barrEncryptionKey, "usr");
				
				if (settingsUserAccount.Contains("pwd"))
					pAccount.sPassword = settingsUserAccount.GetString(barrEncryptionKey, "pwd");
			}
		}
		finally 
		{
			Debug.ExitFunction();
		}
		return true;
	}


	@Override
	public boolean IConfigurationStorageStoreUserAccount(byte[] barrEncryptionKey, IConfigurationStorage.CAccount pAccount)
	{
		Debug.EnterFunction();
		try
		{
			// The password is masked in the trace so it never reaches the log.
			Debug.Trace(this, "cAccount.sUserName=%s, cAccount.sPassword=%s", pAccount.sUserName, "***");
			
			// Both fields are written even when one is empty or null, replacing the previous pair.
			if (barrEncryptionKey.length == 0)
			{
				settingsUserAccount.Set("usr", pAccount.sUserName);
				settingsUserAccount.Set("pwd", pAccount.sPassword);
			}
			else
			{
				settingsUserAccount.Set(barrEncryptionKey, "usr", pAccount.sUserName);
				settingsUserAccount.Set(barrEncryptionKey, "pwd", pAccount.sPassword);
			}
		}
		finally 
		{
			Debug.ExitFunction();
		}
		return true;
	}
	

	
	@Override
    public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] barrEncryptionKey, List<IConfigurationStorage.CProxyAddress> listProxyAddress) 
	{
		Debug.Trace(this, "IConfigurationStorageLoadProxyIpAddressArray");
		
        // The list behaves as a cursor: each pass reads the current entry and Next moves on; the
        // loop stops at the first entry lacking prt, ip or ssl.
        MobileSettings.List listProxies = settingsProxyAddresses.GetList();
        while (listProxies.Contains("prt") && listProxies.Contains("ip") && listProxies.Contains("ssl"))
        {
        	IConfigurationStorage.CProxyAddress pA = new IConfigurationStorage.CProxyAddress();
        	
        	if (barrEncryptionKey.length == 0)
        	{
            	pA.iPortNr = listProxies.GetInt("prt");
            	pA.sIpAddress = listProxies.GetString("ip");
            	pA.sSslServiceName = listProxies.GetString("ssl");
        	}
        	else
        	{
            	pA.iPortNr = listProxies.GetInt(barrEncryptionKey, "prt");
            	pA.sIpAddress = listProxies.GetString(barrEncryptionKey, "ip");
            	pA.sSslServiceName = listProxies.GetString(barrEncryptionKey, "ssl");
        	}
        	
        	// Appends to the caller's list without clearing it; true is returned even when no
        	// entry was found.
        	listProxyAddress.add(pA);
        	listProxies.Next();
        }
        
		return true;
	}

    @Override
    public void IConfigurationStorageStoreProxyIpAddressArray(byte[] barrEncryptionKey, IConfigurationStorage.CProxyAddress[] acProxyAddress)
	{
		Debug.Trace(this, "IConfigurationStorageStoreProxyIpAddressArray");
		
        // Clearing first means a shorter new array leaves no old entries behind; an empty array
        // leaves the list empty.
        MobileSettings.List listProxies = settingsProxyAddresses.GetList(); 
        listProxies.Clear();
        
        // Each address is written at the cursor position, then Next advances so the next address
        // gets its own entry.
        for (IConfigurationStorage.CProxyAddress proxy : acProxyAddress)
		{
        	if (barrEncryptionKey.length == 0)
        	{
            	listProxies.Set("prt", proxy.iPortNr);
            	listProxies.Set("ip", proxy.sIpAddress);
            	listProxies.Set("ssl", proxy.sSslServiceName);
            }
        	else
        	{
            	listProxies.Set(barrEncryptionKey, "prt", proxy.iPortNr);
            	listProxies.Set(barrEncryptionKey, "ip", proxy.sIpAddress);
            	listProxies.Set(barrEncryptionKey, "ssl", proxy.sSslServiceName);
        	}
        	
            listProxies.Next();
		}
	}
	
	@Override
    public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, List<IConfigurationStorage.CWellKnownAddress> listWellKnownAddress) 
    {
        Debug.Trace(this, "IConfigurationStorageLoadWellKnownIpAddressArray");
        
        // Same cursor walk as the proxy list, but entries need only prt and ip, and each server
        // name has a separate list.
        MobileSettings.List listWellKnowns = getWellKnownServerSetting(sServerName).GetList();
        while (listWellKnowns.Contains("prt") && listWellKnowns.Contains("ip"))
        {
        	IConfigurationStorage.CWellKnownAddress pA = new IConfigurationStorage.CWellKnownAddress();
        	
        	if (barrEncryptionKey.length == 0)
        	{
            	pA.iPortNr = listWellKnowns.GetInt("prt");
            	pA.sIpAddress = listWellKnowns.GetString("ip");
        	}
        	else
        	{
            	pA.iPortNr = listWellKnowns.GetInt(barrEncryptionKey, "prt");
            	pA.sIpAddress = listWellKnowns.GetString(barrEncryptionKey, "ip");
        	}
        	
        	listWellKnownAddress.add(pA);
        	listWellKnowns.Next();
        }
        return true;
	}

    @Override
    public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] barrEncryptionKey, String sServerName, IConfigurationStorage.CWellKnownAddress[] acWellKnownAddress)
	{
		Debug.Trace(this, "IConfigurationStorageStoreWellKnownIpAddressArray");

        // Only the given server's list is cleared and rewritten; other servers keep their
        // addresses.
        MobileSettings.List listWellKnowns = getWellKnownServerSetting(sServerName).GetList();
        listWellKnowns.Clear();
        
        for (IConfigurationStorage.CWellKnownAddress addr : acWellKnownAddress)
		{
        	if (barrEncryptionKey.length == 0)
        	{
        		listWellKnowns.Set("prt", addr.iPortNr);
        		listWellKnowns.Set("ip", addr.sIpAddress);
            }
        	else
        	{
        		listWellKnowns.Set(barrEncryptionKey, "prt", addr.iPortNr);
        		listWellKnowns.Set(barrEncryptionKey, "ip", addr.sIpAddress);
        	}
        	
        	listWellKnowns.Next();
		}
	}	

	
	
	
	@Override
	public void IConfigurationStorageStoreClientSettings(String[] sKeys, int[] iTypes, String[] sValues)
	{
		Debug.EnterFunction();
		try
		{
			
			if (settingsPhoneSpecific != null)
			{
				// sKeys, iTypes and sValues are parallel arrays; index i must exist in all three.
				for (int i=0; i<sKeys.length; ++i)
				{
					try
					{
						switch(iTypes[i])
						{
						case TYPE_BOOLEAN:
							// parseBoolean never throws; "true" in any case stores 1 and every
							// other value, including null, stores 0.
							settingsPhoneSpecific.Set(sKeys[i], Boolean.parseBoolean(sValues[i]) ? 1 : 0);
							break;
							
						case TYPE_INTEGER:
							// A value such as "abc" throws here; the catch below logs it and the
							// loop carries on with the next key.
							settingsPhoneSpecific.Set(sKeys[i], Integer.parseInt(sValues[i]));
							break;
							
						case TYPE_STRING:
							settingsPhoneSpecific.Set(sKeys[i], sValues[i]);
							break;
							
						default:
							Debug.Trace(this, "Could not determine type for setting: %s (Value %s)", sKeys[i], sValues[i]);
							break;
						}
					}
					catch(Exception ex)
					{
						Debug.Trace(this, "Could not convert type for setting: %s (Value %s)", sKeys[i], sValues[i]);
					}
				}
			}
		}
		finally
		{
			Debug.ExitFunction();	
		}
	}
	

	@Override
	public String IConfigurationStorageGetImeiNumber()
	{
		Debug.EnterFunction();
		String sImei = "";
		
		try
		{
			if (mContext != null)
			{
				TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

				// Without the permission on API 23 or later the method returns "0"; with a null
				// context it returns the empty string.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ( ActivityCompat.checkSelfPermission( this.mContext, "android.permission.READ_PHONE_STATE" ) == PackageManager.PERMISSION_DENIED ))
				{
					Log.e( "PERMISSION", "[" +getClass().getName() + "] IConfigurationStorageGetImeiNumber() -> We've not been granted the READ_PHONE_STATE permission" );
					return "0";
				}

				// Below API 26 the telephony device id is used, otherwise the ANDROID_ID value.
				if ( Build.VERSION.SDK_INT  < Build.VERSION_CODES.O )
				{
					sImei = telephonyManager.getDeviceId();
				}else{
					sImei = Settings.System.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID );
				}
			}
			Log.d("APPCONFIGCTRL", "[IConfigurationStorageGetImeiNumber], deviceId: " + sImei);

		}
		finally
		{
			Debug.ExitFunction();
		}
		return sImei;
	}

	@Override
	public String IConfigurationStorageGetProjectId()
	{
		// Read from resources on each call; nothing is cached.
		String phoneNumberVerificationCodeProjectID = mContext.getResources().getString( R.string.project_id );
		Log.d("APPCONFIGCTRL", "[IConfigurationStorageGetProjectId], project_id: " + phoneNumberVerificationCodeProjectID);

		return phoneNumberVerificationCodeProjectID;
	}

	@Override
	public Map<String, ?> GetAllStoredSettings()
	{
		// A TreeMap returns the merged keys in sorted order; the distinct prefix of each source
		// keeps equal keys from different groups from overwriting each other, e.g.
		// "UserAccount_usr".
		Map<String, Object> allSettings = new TreeMap<>();
		if (settingsPhoneSpecific != null)
		{
			Map<String, ?> settingsPhoneSpecificAll = settingsPhoneSpecific.GetAll();
			for (Map.Entry<String, ?> entry : settingsPhoneSpecificAll.entrySet())
			{
				String sKey = "PhoneSpecific_" + entry.getKey();
				allSettings.put(sKey, entry.getValue());
			}
		}

		if (settingsPhoneUserOverride != null)
		{
			Map<String, ?> settingsPhoneUserOverrideAll = settingsPhoneUserOverride.GetAll();
			for (Map.Entry<String, ?> entry : settingsPhoneUserOverrideAll.entrySet())
			{
				String sKey = "PhoneUserOverride_" + entry.getKey();
				allSettings.put(sKey, entry.getValue());
			}
		}

		if (settingsConfigGeneral != null)
		{
			Map<String, ?> settingsConfigGeneralAll = settingsConfigGeneral.GetAll();
			for (Map.Entry<String, ?> entry : settingsConfigGeneralAll.entrySet())
			{
				String sKey = "ConfigGeneral_" + entry.getKey();
				allSettings.put(sKey, entry.getValue());
			}
		}

		if (settingsUserAccount != null)
		{
			Map<String, ?> settingsUserAccountAll = settingsUserAccount.GetAll();
			for (Map.Entry<String, ?> entry : settingsUserAccountAll.entrySet())
			{
				String sKey = "UserAccount_" + entry.getKey();
				allSettings.put(sKey, entry.getValue());
			}
		}

		if (settingsProxyAddresses != null)
		{
			Map<String, ?> settingsProxyAddressesAll = settingsProxyAddresses.GetAll();
			for (Map.Entry<String, ?> entry : settingsProxyAddressesAll.entrySet())
			{
				String sKey = "ProxyAddresses_" + entry.getKey();
				allSettings.put(sKey, entry.getValue());
			}
		}

		// The activity's own preferences come from the current activity, else the previous one;
		// with neither, this source is left out.
		BaseActivity base = BaseActivity.currentActivity;
		if (base == null)
			base = BaseActivity.previousActivity;

		if (base != null)
		{
			SharedPreferences sharedPref = base.getPreferences(Context.MODE_PRIVATE);
			Map<String, ?> sharedPrefAll = sharedPref.getAll();
			for (Map.Entry<String, ?> entry : sharedPrefAll.entrySet())
			{
				String sKey = "SharedPref_" + entry.getKey();
				allSettings.put(sKey, entry.getValue());
			}
		}

		if (mContext != null)
		{
			// Adds the named preferences file under its own prefix.
			SharedPreferences preferences = mContext.getSharedPreferences( "dycolo", Context.MODE_PRIVATE );
			Map<String, ?> preferencessAll = preferences.getAll();
			for (Map.Entry<String, ?> entry : preferencessAll.entrySet())
			{
				String sKey = "DycoloPreferences_" + entry.getKey();
				allSettings.put(sKey, entry.getValue());
			}
		}
		Log.d("STOREDSET","allSettings: ["+allSettings.size()+"]");
		return allSettings;
	}

	/*
		Phone specific settings
	 */
	@Override
	public Map<String, ?> GetAllSettingsPhoneSpecific()
	{
		// Returns null rather than an empty map when the group is absent.
		if (settingsPhoneSpecific != null)
		{
			return settingsPhoneSpecific.GetAll();
		}
		return null;
	}

	@Override
	public int GetSettingsPhoneSpecific(String key, int defValue)
	{
		if (settingsPhoneSpecific != null)
		{
			return settingsPhoneSpecific.GetInt(key, defValue);
		}
		return defValue;
	}

	@Override
	public String GetSettingsPhoneSpecific(String key, String defValue)
	{
		if (settingsPhoneSpecific != null)
		{
			// A missing key comes back as null and is replaced by the default.
			String value = settingsPhoneSpecific.GetString(key);
			if (value == null)
				return defValue;

			return value;
		}
		return defValue;
	}

	@Override
	public void SetSettingsPhoneSpecific(String key, String value)
	{
		Debug.EnterFunction();
		try
		{
			if (settingsPhoneSpecific != null)
			{
				// The value is traced in plain text before being stored.
				Debug.Trace("Saving NEW PhoneSpecific Setting -> Key: " + key + " value: " + value);
				settingsPhoneSpecific.Set(key, value);
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	@Override
	public void SetSettingsPhoneSpecific(String key, int value)
	{
		Debug.EnterFunction();
		try
		{
			if (settingsPhoneSpecific != null)
			{
				Debug.Trace("Saving NEW PhoneSpecific Setting -> Key: " + key + " value: " + value);
				settingsPhoneSpecific.Set(key, value);
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
	}


	/*
		Phone specific user override settings
	 */

	@Override
	public Map<String, ?> GetAllSettingsPhoneUserOverride()
	{
		if (settingsPhoneUserOverride != null)
		{
			return settingsPhoneUserOverride.GetAll();
		}
		return null;
	}

	@Override
	public int GetSettingsPhoneUserOverride(String key, int defValue)
	{
		Debug.EnterFunction();
		try
		{
			// Each override getter falls back to the default when the group is absent or the key
			// is missing.
			if (settingsPhoneUserOverride == null)
				return defValue;

			return settingsPhoneUserOverride.GetInt(key, defValue);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	@Override
	public String GetSettingsPhoneUserOverride(String key, String defValue)
	{
		Debug.EnterFunction();
		try
		{
			if (settingsPhoneUserOverride == null)
				return defValue;

			String value = settingsPhoneUserOverride.GetString(key);
			if (value == null)
				return defValue;

			return value;
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	@Override
	public void SetSettingsPhoneUserOverride(String key, int value)
	{
		Debug.EnterFunction();
		try
		{
			if (settingsPhoneUserOverride != null)
			{
				settingsPhoneUserOverride.Set(key, value);
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	@Override
	public void SetSettingsPhoneUserOverride(String key, String value)
	{
		Debug.EnterFunction();
		try
		{
			if (settingsPhoneUserOverride != null)
			{
				settingsPhoneUserOverride.Set(key, value);
			}
		}
		finally
		{
			Debug.ExitFunction();
		}
	}


	/*
		General settings
	 */

	@Override
	public void SetGeneralSetting(String key, String value)
	{
		Debug.EnterFunction();
		try
		{
			if (settingsConfigGeneral != null)
				settingsConfigGeneral.Set(key, value);
		}
		finally
		{
			Debug.ExitFunction();
		}
	}

	@Override
	public String GetGeneralSetting(String key, String defValue)
	{
		if (settingsConfigGeneral != null)
		{
			// A missing key yields null, which becomes defValue.
			String value = settingsConfigGeneral.GetString(key);
			if (value == null)
				value = defValue;

			return value;
		}
		else
		{
			return defValue;
		}
	}
	
	@Override
	public int GetGeneralSetting(String key, int defValue)
	{
		if (settingsConfigGeneral != null)
		{
			return settingsConfigGeneral.GetInt(key, defValue);
		}
		return defValue;
	}
	
	@Override
	public void SetGeneralSetting(String key, boolean value)
	{
		if (settingsConfigGeneral != null)
		{
			// Stored as 1 or 0 so GetGeneralSetting(String, boolean) can read it back as an int.
			settingsConfigGeneral.Set(key, value ? 1 : 0);
		}
	}
	
	@Override
	public void SetGeneralSetting(String key, int value)
	{
		if (settingsConfigGeneral != null)
		{
			settingsConfigGeneral.Set(key, value);
		}
	}
			
	@Override
	public boolean GetGeneralSetting(String key, boolean defValue)
	{
		if (settingsConfigGeneral != null)
		{
			// -1 marks a missing key and returns the default; a stored 1 gives true, any other
			// value such as 0 or 2 gives false, and a stored -1 also gives the default.
			int i = settingsConfigGeneral.GetInt(key, -1);
			if (i == -1)
				return defValue;
			
			return (i == 1);
		}
		return defValue;
	}

	@Override
	public void SetSettingScydoOnly(boolean onlyScydo)
	{
		// Stored in the general group as 1 or 0.
		SetGeneralSetting(SETTING_SCYDO_ONLY, onlyScydo);
	}

	@Override
	public boolean GetSettingScydoOnly()
	{
		// Reads false when the flag has never been stored.
		return GetGeneralSetting(SETTING_SCYDO_ONLY, false);
	}


	/**
	 * Filled in the constructor and not changed by any method shown here.
	 */
	private List<Country> mCountryList;
	private HashMap<Object, Country> mIsoCountryMap;
	@Override
	public synchronized List<Country> GetCountryList() { return mCountryList; }

	@Override
	public int GetIsoCode(String sCountryIsoLetters) { return Localization.getInstance().TwoCharCodeToIso(sCountryIsoLetters); }
	@Override
	public String IsoCodeToTwoChar(int countryIsoCode) { return Localization.getInstance().IsoToTwoCharCode(countryIsoCode); }
	@Override
	public String GetPrefix(String isoCountryLetters) { return GetPrefix(GetIsoCode(isoCountryLetters)); }
	/**
	 * The stored prefix gets a plus sign in front, so a country with prefix 49 yields "+49".
	 */
	@Override
	public String GetPrefix(int isoCode) {return "+" + mIsoCountryMap.get(isoCode).Prefix;}
	@Override
	public Country GetCountry(int isoCode) {return mIsoCountryMap.get(isoCode);}
	@Override
	public Country GetCountry(String isoCountryLetters) {int code=GetIsoCode(isoCountryLetters); return mIsoCountryMap.get(code);}

	/**
	 * Only a leading match is checked, e.g. "+4930..." has the prefix of the country whose prefix
	 * is 49.
	 */
	boolean hasValidPrefix(String phoneNumber, int isoCode)
	{
		return phoneNumber.startsWith(GetPrefix(isoCode));
	}

	/**
	 * Walks the sorted list and stops at the first country whose "+" prefix starts the number.
	 */
	boolean hasAnyValidPrefix(String phoneNumber)
	{
		Iterator<Country> countryIterator = mCountryList.iterator();
		while (countryIterator.hasNext())
		{
			Country country = countryIterator.next();
			if (phoneNumber.startsWith("+" + country.Prefix))
				return true;
		}
		return false;
	}

	@Override
	public String GetHelloName()
	{
		// Read from resources on each call.
		return mContext.getResources().getString( R.string.hello );
	}

}
