/*
 * Groups the browser details and the four outcome URLs (success, failure, cancellation and
 * processing) that Payment.StartPayment and StartPaymentGooglePay take.
 */
package GarleLin.Payment;

public class PaymentRedirectParameters 
{
  // Member variables
  public String m_sBrowserInfoUserAgent;
  public String m_sBrowserInfoAcceptHeader;
  public String m_sUrlSuccess;
  public String m_sUrlFailed;
  public String m_sUrlCancelled;
  public String m_sUrlProcessing;
  
  public PaymentRedirectParameters()
  {
    // The default sets all six fields to empty strings rather than null.
    SetPaymentRedirectParameters("", "", "", "", "", "");
  }
  
  public PaymentRedirectParameters(String sBrowserInfoUserAgent, String sBrowserInfoAcceptHeader, String sUrlSuccess, 
      String sUrlFailed, String sUrlCancelled, String sUrlProcessing)
  {
    SetPaymentRedirectParameters(sBrowserInfoUserAgent, sBrowserInfoAcceptHeader, sUrlSuccess, 
                                  sUrlFailed, sUrlCancelled, sUrlProcessing);
  }
  
  /**
   * Argument order matches field order: user agent, accept header, then success, failed, cancelled
   * and processing URLs; all six are Strings, so swapped arguments compile without error.
   */
  public void SetPaymentRedirectParameters(String sBrowserInfoUserAgent, String sBrowserInfoAcceptHeader, String sUrlSuccess, 
      String sUrlFailed, String sUrlCancelled, String sUrlProcessing)
  {
    m_sBrowserInfoUserAgent = sBrowserInfoUserAgent;
    m_sBrowserInfoAcceptHeader = sBrowserInfoAcceptHeader;
    m_sUrlSuccess = sUrlSuccess;
    m_sUrlFailed = sUrlFailed;
    m_sUrlCancelled = sUrlCancelled;
    m_sUrlProcessing = sUrlProcessing;
  }
}
