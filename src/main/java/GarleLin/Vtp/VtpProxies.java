package GarleLin.Vtp;

import GarleLin.CLock;

import solredor.MobileVoip.BuildConfig;
import solredor.MobileVoip.logging.Debug;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.MobileApplication;

/**
 * Bridge between callers and MobileApplication or native code. The non-native entry points hold
 * CLock for the whole call.
 */
public class VtpProxies
{
	private static VtpProxies instance = null;
	private VtpProxies() {}

	public static VtpProxies getInstance()
	{
		if (instance == null) instance = new VtpProxies();
		return instance;
	}

	public boolean LoadProxies()
	{
		// The finally block closes the trace and releases the lock on every exit, including both
		// returns and exceptions.
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			final List<Proxy> proxies = new ArrayList<Proxy>();

			if (MobileApplication.instance.LoadProxies(proxies))
			{
				// The list is flattened into three parallel arrays that share one index. For
				// example, two proxies give three arrays of length 2, and size is 2.
				String[] serviceNames = new String[proxies.size()];
				String[] ipAddresses = new String[proxies.size()];
				int[]    ports = new int[proxies.size()];

				int i = 0;
				for(Proxy p: proxies)
				{
					serviceNames[i] = p.getServiceName();
					ipAddresses[i] = p.getIPAddress();
					ports[i] = p.getPort();
					i++;
					Debug.Trace(this, "LoadProxies: serviceName=%s, ipAddress=%s, port=%d\n", p.getServiceName(), p.getIPAddress(), p.getPort());
				}

				// The native code receives the result while the lock is still held.
				this.setLoadProxiesArrayResult(serviceNames, ipAddresses, ports,
						proxies.size());

				return true;
			}
			else
			{
				Debug.Trace(this, "LoadProxies: failed!");
			}
			
			// On failure nothing is passed to native code, and the caller sees false.
			return false;
		}
		
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}

	}

	public void StoreProxies(final Proxy proxies[])
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			// Tracing runs only in debug builds with a non-null array. A null array still reaches
			// SaveProxies.
			if (BuildConfig.DEBUG && proxies!=null)
			{
				for(int i=0; i<proxies.length; i++)
				{
					Proxy p = proxies[i];
					Debug.Trace(this, "StoreProxies: serviceName=%s, ipAddress=%s, port=%d\n", p.getServiceName(), p.getIPAddress(), p.getPort());
				}
			}
			
			MobileApplication.instance.SaveProxies(proxies);
		}
		
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}

	public void SetWellKnownServerAddressList(String serviceName, Destination addressList[])
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			if (BuildConfig.DEBUG && addressList != null)
			{
				Debug.Trace(this, "SetWellKnownServerAddressList: serviceName=%s\n", serviceName);
				for(int i=0; i < addressList.length; i++)
				{
					Destination d = addressList[i];
					Debug.Trace(this, "    SetWellKnownServerAddressList: ipAddress=%s, port=%d\n", d.getIpAddress(), d.getPort());
				}
			}

			// A null addressList skips the trace but is still passed on.
			MobileApplication.instance.SetWellKnownServerAddressList(serviceName, addressList);
		}
		
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}
	}
	
	public void SetClientSetting(Setting setting)
	{
		CLock.getInstance().myLock();
		Debug.EnterFunction();
		try
		{
			// In debug builds setting must not be null, because its key and value are read for the
			// trace.
			if (BuildConfig.DEBUG)
			    Debug.Trace(this, "SetClientSetting: key=%s, value=%s\n", setting.getKey(), setting.getValue());

			MobileApplication.instance.SetClientSetting(setting);
		}
		
		finally
		{
			Debug.ExitFunction();
			CLock.getInstance().myUnlock();
		}		
	}

	/*! \fn private native void setLoadProxiesArrayResult(String[] serviceNames, String[] ipAddresses, int[] ports, int size)
	    \brief Sets the array of proxies. Executed from LoadProxies().
		\param serviceNames the list of service names
		\param ipAddresses the list of corresponding IP addresses
		\param ports the list of corresponding ports
		\param size the number of elements stored in each list
	*/
	private native void setLoadProxiesArrayResult(String[] serviceNames, String[] ipAddresses, int[] ports, int size);

	/*! \fn public native void addProxies(Proxy[] aProxies)
	    \brief Adds proxies without taking the lock.
		\param aProxies [in] proxies to add
		\return none
	*/
    public native void addProxies(final Proxy[] aProxies);
    /*! \fn public void AddProxies(Proxy proxies[])
	    \brief Adds proxies while holding the lock.
		\param proxies [in] proxies to add
		\return none
	*/
	public void AddProxies(final Proxy proxies[])
	{
		CLock.getInstance().myLock();
        addProxies(proxies);
        CLock.getInstance().myUnlock();
	};

	/*! \fn public native void addWellKnownHosts(Dns[] aHosts)
	    \brief Adds well-known hosts without taking the lock.
		\param aHosts [in] hosts to add
		\return none
	*/
    public native void addWellKnownHosts(final Dns[] aHosts);
    /*! \fn public void AddWellKnownHosts(Dns[] hosts)
	    \brief Adds well-known hosts while holding the lock.
		\param hosts [in] hosts to add
		\return none
	*/
	public void AddWellKnownHosts(final Dns hosts[])
	{
		CLock.getInstance().myLock();
        addWellKnownHosts(hosts);
        CLock.getInstance().myUnlock();
	};

	/*! \fn public native void setClientSettings(Setting[] petSettings)
	    \brief Sets client settings without taking the lock.
		\param petSettings [in] settings to set
		\return none
	*/
	public native void setClientSettings(final Setting[] petSettings);
	/*! \fn public void SetClientSettings(Setting[] petSettings)
	    \brief Locked version.
		\param petSettings [in] settings to set
		\return none
	*/
	public void SetClientSettings(final Setting petSettings[])
	{
		CLock.getInstance().myLock();
		setClientSettings(petSettings);
		CLock.getInstance().myUnlock();
	};
};
