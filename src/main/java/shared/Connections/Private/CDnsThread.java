/*
 * Resolves one hostname to all its addresses on the thread that runs run(). It then reports the
 * addresses as literal text, or an error, to an IDns callback while holding the global CLock.
 * Cancel clears the callback so the result is never delivered, but the lookup itself still runs to
 * the end.
 */
package shared.Connections.Private;

import GarleLin.CLock;

import solredor.MobileVoip.logging.Debug;

import java.net.InetAddress;
import java.net.UnknownHostException;

import shared.Connections.IDns;

public class CDnsThread implements Runnable {

	private int m_iClientReference;
	private IDns m_itfDns;
	private String m_sHostname;


	//-------------------------------------------------------------------------------------------------

	public CDnsThread (int iClientReference, IDns itfDns, String sHostname) {
		m_iClientReference = iClientReference;
		m_itfDns = itfDns;
		m_sHostname = sHostname;
	}
    

	//-------------------------------------------------------------------------------------------------

    public void Cancel () {
		Debug.EnterFunction();
		try {
		    // run() reads the field only after the lookup returns, under CLock. A Cancel made
		    // before that point therefore suppresses both the success and the error callback.
		    m_itfDns = null; // don't inform
		}
		finally {
			Debug.ExitFunction();
		}
    }
    
    
	//-------------------------------------------------------------------------------------------------

    public void run() {
    	
    	try {
        	
    		InetAddress[] cINetAddress = InetAddress.getAllByName (m_sHostname);
 
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try {
				if (m_itfDns!=null) {
					if (cINetAddress!=null) {
				    	String sIpAddresses[] = new String[cINetAddress.length];
				    	for (int i=0; i<cINetAddress.length; i++) {
				    		// The resulting array keeps the order the resolver returned, one
				    		// numeric address string per entry.
				    		sIpAddresses[i] = cINetAddress[i].getHostAddress();
				    	}
				    	m_itfDns.IDnsSucces (m_iClientReference, m_sHostname, sIpAddresses);	
					}
					else {
						m_itfDns.IDnsError (m_iClientReference, m_sHostname, "Could not resolve address");
					}
				}
			}
			finally {
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}
		catch (UnknownHostException e) {
			CLock.getInstance().myLock();
			Debug.EnterFunction();
			try {
				if (m_itfDns != null) {
					m_itfDns.IDnsError (m_iClientReference, m_sHostname, e.toString());
				}
			}
			finally {
				Debug.ExitFunction();
				CLock.getInstance().myUnlock();
			}
		}
    }

}
