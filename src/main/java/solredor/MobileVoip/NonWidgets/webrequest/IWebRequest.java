/*
 * Callback through which a request reports its status, response data and URL.
 */
package solredor.MobileVoip.NonWidgets.webrequest;

public interface IWebRequest
{
    void IWebRequestResult(int iClientReference, int iStatusCode, byte[] pData, int iDataLength, String sUrl);
}
