/*
 * Starts HTTP GET and POST requests, each on its own new thread, and keeps every started request
 * in a map keyed by the caller's integer reference so it can be cancelled later. Callers get the
 * shared object through Instance(). Get and Post build a CWebRequestThread, register it and then
 * start it. Cancel looks the reference up, stops result delivery and drops the entry.
 */
package solredor.MobileVoip.NonWidgets.webrequest;

import solredor.MobileVoip.logging.Log;

import java.util.HashMap;
import java.util.Map;

public class CWebRequest
{
    /**
     * Keyed by client reference; a second request with the same reference replaces the earlier
     * entry, so Cancel then reaches only the newer request.
     */
    Map<Integer, CWebRequestThread> m_cWebRequestThreadMap = new HashMap<Integer, CWebRequestThread>();
    //----------------------------------------------------------------------------------------------------------------------------
    private static CWebRequest m_cInstance = null;
    //============================================================================================================================
    //----------------------------------------------------------------------------------------------------------------------------
    // Singleton
    private CWebRequest()
    {
    }
    //----------------------------------------------------------------------------------------------------------------------------
    // Singleton
    public static CWebRequest Instance()
    {
        // Created on the first call; every later call returns that same object.
        if(m_cInstance == null)
        	m_cInstance = new CWebRequest();
        
        return m_cInstance;
    }
    //----------------------------------------------------------------------------------------------------------------------------
    public void Get(int iClientReference, String sUrl, IWebRequest itfWebRequest)
    {
    	Log.w("WebRequest", "Start GET" + iClientReference);
        CWebRequestThread cWebRequestThread = new CWebRequestThread(iClientReference,itfWebRequest, sUrl);
        Thread cThread = new Thread(cWebRequestThread);
        m_cWebRequestThreadMap.put(iClientReference,cWebRequestThread);
        cThread.start();
    }
    //----------------------------------------------------------------------------------------------------------------------------
    public void Post(int iClientReference, String sUrl, final byte[] pData, IWebRequest itfWebRequest)
    {
    	Log.w("WebRequest", "Start POST" + iClientReference);
        CWebRequestThread cWebRequestThread = new CWebRequestThread(iClientReference,itfWebRequest,sUrl, "POST", pData);
        Thread cThread = new Thread(cWebRequestThread);
        m_cWebRequestThreadMap.put(iClientReference,cWebRequestThread);
        cThread.start();
    }
    //----------------------------------------------------------------------------------------------------------------------------
    public void Cancel(int iClientReference)
    {
        CWebRequestThread cWebRequestThreadThread = m_cWebRequestThreadMap.get(iClientReference);
        if (cWebRequestThreadThread != null)
        {
            // This only clears the callback, so the request thread still runs to the end, but its
            // result is not delivered.
            cWebRequestThreadThread.Cancel();
            m_cWebRequestThreadMap.remove(iClientReference);
        }
    }
}
