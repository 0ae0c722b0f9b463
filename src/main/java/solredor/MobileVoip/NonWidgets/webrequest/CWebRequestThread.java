/*
 * Performs one HTTP request on a background thread and reports the outcome through an IWebRequest
 * callback. run calls DoWebrequest, which calls WebRequest and turns any thrown exception into a
 * result with status -1. WebRequest checks the URL, sets up TLS with URL-specific trust managers
 * for HTTPS, writes the optional body and buffers the whole response in memory. It follows 301,
 * 302 and 303 redirects in a loop. Every callback call happens while the global CLock is held, and
 * Cancel clears the callback so that a late result is dropped.
 */
package solredor.MobileVoip.NonWidgets.webrequest;

import GarleLin.CLock;

import solredor.MobileVoip.NonWidgets.TrustManagement;
import solredor.MobileVoip.logging.Debug;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.services.CrashlyticsWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class CWebRequestThread implements Runnable
{
    //----------------------------------------------------------------------------------------------------------------------------
    private IWebRequest m_itfWebRequest;
    /**
     * Echoed back unchanged as the first argument of every callback.
     */
    private int m_iClientReference;
    private String m_sUrl;
    private String m_sMethod;
    /**
     * Null means no body is written and no content headers are set.
     */
    private byte[] m_pData;
    private boolean m_bIpEcho;
    private List<String> m_sDfUrls;
    private String m_sCrashMsg;
    private int m_iHostErr = 0;
    private int m_iSecurityErr = 0;
    private int m_iInvUrlErr = 0;
    private int m_iNoDataErr = 0;
    private int m_iIpErr = 0;
    private int m_iHttpErr = 0;
    private int m_iAllowErr = 0;
    private int m_iConnectErr = 0;

    //----------------------------------------------------------------------------------------------------------------------------
    public CWebRequestThread(int iClientReference, IWebRequest itfWebRequest, String sUrl)
    {
        m_iClientReference = iClientReference;
        m_itfWebRequest = itfWebRequest;
        m_sUrl = sUrl;
        // The short constructor always sends GET without a body.
        m_sMethod = "GET";
        Log.w("WebRequest", "Method = GET (Default)");
    }
    //----------------------------------------------------------------------------------------------------------------------------
    public CWebRequestThread(int iClientReference, IWebRequest itfWebRequest, String sUrl, String sMethod, final byte[] pData)
    {
        m_iClientReference = iClientReference;
        m_itfWebRequest = itfWebRequest;
        m_sUrl = sUrl;
        m_sMethod = sMethod;
        Log.w("WebRequest", "Method = " + sMethod);
        // The caller's array is kept by reference, not copied, and written as the body when the
        // request runs.
        m_pData = pData;
    }
    //----------------------------------------------------------------------------------------------------------------------------
    public void Cancel()
    {
        // The request keeps running; the delivery steps read this field and skip the callback once
        // it is null.
        m_itfWebRequest = null;
    }
    //----------------------------------------------------------------------------------------------------------------------------
    public void run()
    {
        DoWebrequest();
    }
    //----------------------------------------------------------------------------------------------------------------------------
    public void DoWebrequest()
    {
        try
        {
            // Any Throwable from the request, including a malformed URL or a network failure, ends
            // in the catch below.
            WebRequest();
        } catch (Throwable t) {
            Log.e("WebRequest", "Request failed", t);
            CLock.getInstance().myLock();

            Debug.EnterFunction();

            try
            {
                if (m_itfWebRequest != null)
                {
                    // Decoded only for the log text; the callback still receives the undecoded
                    // m_sUrl.
                    String sUrl = URLDecoder.decode(m_sUrl, "UTF-8");
                    String msg = getClass().getName() + ".run() > url.openConnection() has thrown an exception -> m_sUrl: " + sUrl + ", m_iClientReference: " + m_iClientReference + t.toString();
                    CrashlyticsWrapper.log(msg);
                    Log.e("WebRequest", msg);
                    // Status -1 with null data marks a failure that produced no HTTP status.
                    m_itfWebRequest.IWebRequestResult(m_iClientReference, -1, null, 0, m_sUrl);
                }
            }
            catch (UnsupportedEncodingException e1)
            {
                // A decoding failure here skips the callback, because the callback call comes
                // after the decode.
                e1.printStackTrace();
            }
            finally
            {
                Debug.ExitFunction();

                CLock.getInstance().myUnlock();
            }
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------
    public void WebRequest() throws URISyntaxException, IOException {
        // A null or empty URL is answered with status 501 and no data, without any network access.
        if (m_sUrl == null || m_sUrl.isEmpty()) {
            CLock.getInstance().myLock();

            Debug.EnterFunction();

            try
            {
                // Local copy, Cancel() may clear the field from another thread
                IWebRequest itfWebRequest = m_itfWebRequest;
                if (itfWebRequest != null)
                    itfWebRequest.IWebRequestResult(m_iClientReference, 501, null, 0, "");
            }
            finally
            {
                Debug.ExitFunction();

                CLock.getInstance().myUnlock();
            }
            return;
        }

        URL url = new URL(m_sUrl);
        boolean redirected;
        ByteArrayOutputStream bout;
        int statusCode;
        // Each pass opens a new connection to the current url, which changes only when a redirect
        // is followed.
        do {
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

        if (urlConnection instanceof HttpsURLConnection)
        {
            // Prefers a TLS context and tries SSL only if TLS is unavailable.
            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("TLS");
                Log.d("WebRequest", "Created TLS Context");
            } catch (NoSuchAlgorithmException e) {
                Log.e("WebRequest", "Could not create TLS context, trying SSL");
                try {
                    sc = SSLContext.getInstance("SSL");
                    Log.d("WebRequest", "Created SSL Context");
                } catch (NoSuchAlgorithmException e1) {
                    Log.e("WebRequest", "Could not create SSL context");
                }
            }
            try {
                // The trust managers are chosen for this URL; if init fails, the connection keeps
                // its default socket factory.
                sc.init(null, TrustManagement.GetTrustManagersByUrl(url, null), new SecureRandom());
                HttpsURLConnection httpsConnection = (HttpsURLConnection)urlConnection;
                httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
                Log.d("WebRequest", "Set default SSLSocketFactory");
            } catch (KeyManagementException e) {
                Log.e("WebRequest", "Could not init SSLContext");
            }

        }

            CLock.getInstance().myLock();

            Debug.EnterFunction();

            try
            {
                // Decoded only for tracing; the request itself uses the undecoded url object.
                String sUrl = URLDecoder.decode(m_sUrl, "UTF-8");

                Debug.Trace(this, "%s: %s", m_sMethod, sUrl);

                Log.d("WebRequest", "Sending "+m_sMethod+" to " + sUrl);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            finally
            {
                Debug.ExitFunction();

                CLock.getInstance().myUnlock();
            }

            try {
            urlConnection.setRequestMethod(m_sMethod);

            if (m_pData != null)
            {
                // Content-Length comes from the array size; for example, a 200-byte body sends
                // "200".
                urlConnection.addRequestProperty("Content-Type", "application/octet-stream");
                urlConnection.addRequestProperty("Content-Length", ""+m_pData.length);

                // Output must be enabled before getOutputStream, which is why this comes before
                // the write.
                urlConnection.setDoOutput(m_pData != null);

                OutputStream outData = urlConnection.getOutputStream();

                outData.write(m_pData);
                outData.flush();
                outData.close();
            }

            // The body, if any, is written before connect; for a bodiless GET this call opens the
            // connection.
            urlConnection.connect();

            bout = new ByteArrayOutputStream();
            try {
                // For a 404 or 410 response, HttpURLConnection throws FileNotFoundException here,
                // so the body stays empty and the status is still read below.
                InputStream data = new BufferedInputStream(urlConnection.getInputStream());
                int len;
                byte buf[] = new byte[1024];
                // Reads in 1024-byte chunks until read reports the end of the stream.
                while ((len = data.read(buf)) > 0) {
                    bout.write(buf, 0, len);
                }
                data.close();
            } catch (FileNotFoundException e) {
                Log.d("WebRequest", "No recv data");
            }

            statusCode = urlConnection.getResponseCode();
            // Only 301, 302 and 303 loop again, repeating the same method and body against the
            // Location URL; any other status, including 307 and 308, is returned as it is.
            if (statusCode == 302 || statusCode == 301 || statusCode == 303) {
                redirected = true;
                url = new URL(urlConnection.getHeaderField("Location"));
            } else {
                redirected = false;
            }

            } finally {
                // Each connection in the redirect loop is released before the next one opens.
                urlConnection.disconnect();
            }
        } while (redirected);

        CLock.getInstance().myLock();

        Debug.EnterFunction();

        try
        {
            // A local copy, so a concurrent Cancel cannot clear the field between the check and
            // the call.
            IWebRequest itfWebRequest = m_itfWebRequest;
            if (itfWebRequest != null) {
                // Only the scheme and host of the final URL are reported; path and query are
                // dropped.
                itfWebRequest.IWebRequestResult(m_iClientReference, statusCode, bout.toByteArray(), bout.size(), url.getProtocol() + "://" + url.getHost());
            }
        }
        finally
        {
            Debug.ExitFunction();

            CLock.getInstance().myUnlock();
        }
    }
    //----------------------------------------------------------------------------------------------------------------------------
}
