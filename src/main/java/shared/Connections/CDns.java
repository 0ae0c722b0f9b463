/*
 * Starts a host-name lookup on its own thread for each caller reference and lets a pending lookup
 * be cancelled by that reference. Results go directly to the IDns callback passed to DnsQuery, not
 * back through this class. It also reads the device's configured DNS servers from Android system
 * properties by reflection and returns them as one string, each entry terminated by a semicolon.
 */
package shared.Connections;

import solredor.MobileVoip.logging.Debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import shared.Connections.Private.CDnsThread;

public class CDns {

	private static CDns m_cInstance = null;
	/**
	 * A plain HashMap, not synchronized as in the connection managers; entries leave it only
	 * through Cancel, because the lookup worker receives no reference to this object.
	 */
	Map<Integer, CDnsThread> m_cDnsThreadMap = new HashMap<Integer, CDnsThread>();

	private CDns() {
		// Hide the constructor
	}

	public static CDns Instance() {
		if (m_cInstance == null) {
			m_cInstance = new CDns();
		}
		return m_cInstance;
	}

	public void DnsQuery(int iClientReference, String sHostName,
			IDns itfAsyncDns) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this, 
					"DnsQuery - iClientReference=%d, sHostName=%s",
					iClientReference, sHostName);
			CDnsThread cDnsThread = new CDnsThread(iClientReference,
					itfAsyncDns, sHostName);
			Thread cThread = new Thread(cDnsThread);
			m_cDnsThreadMap.put(iClientReference, cDnsThread);
			cThread.start();
		} finally {
			Debug.ExitFunction();
		}
	}

	public void Cancel(int iClientReference) {
		Debug.EnterFunction();
		try {
			Debug.Trace(this, "Cancel - iClientReference=%d", iClientReference);
			CDnsThread cDnsThread = m_cDnsThreadMap.get(iClientReference);
			// Unknown or already cancelled references are ignored.
			if (cDnsThread != null){
				cDnsThread.Cancel();
				m_cDnsThreadMap.remove(iClientReference);
			}
		} finally {
			Debug.ExitFunction();
		}
	}

	public String GetDnsServerIpAddresses() {

		Class<?> SystemProperties = null;
		try {
			// Looked up by name instead of imported; if the class or its get(String) method cannot
			// be found, the method returns an empty string.
			SystemProperties = Class.forName("android.os.SystemProperties");
		} catch (ClassNotFoundException e) {
			// Ignore
		}
		if (SystemProperties != null) {
			Method method = null;
			try {
				method = SystemProperties.getMethod("get",
						new Class[] { String.class });
			} catch (NoSuchMethodException e) {
				// Ignore
			}
			if (method != null) {
				ArrayList<String> servers = new ArrayList<String>();
				String[] dnsPropertyKeys = { "net.dns1", "net.dns2", "net.dns3", "net.dns4" };
				// Each of the four keys is read separately; a failing invoke skips that key, null
				// or empty values are dropped, and a repeated value keeps its first position.
				for (String key : dnsPropertyKeys) {
					try {
						String value = (String) method.invoke(null,
								new Object[] { key });
						if (value != null && !"".equals(value)
								&& !servers.contains(value)) {
							servers.add(value);
						}
					} catch (IllegalArgumentException e) {
						// Ignore
					} catch (IllegalAccessException e) {
						// Ignore
					} catch (InvocationTargetException e) {
						// Ignore
					}
				}
				// For example, net.dns1 and net.dns2 both "a" and net.dns3 "b" give "a;b;"; no
				// usable values give "".
				String out = "";
				for (String server : servers) {
					out += server + ";";
				}
				return out;
			}
		}
		return "";
	}
}
