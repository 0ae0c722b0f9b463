/*
 * Exposes native payment operations through one lazily created instance: getInstance builds it on
 * first use and runs the native Init before handing it out.
 */
package GarleLin.Payment;

public class Payment
{
  // Private constructor (singleton pattern)
  private Payment()
  {
  }
  
  // Singleton instance
  private static Payment m_cInstance = null;
  
  // Singleton getter
  public static Payment getInstance()
  {
    if (m_cInstance == null)
    {
      m_cInstance = new Payment();
      m_cInstance.Init();
    }
    
    return m_cInstance;
  } 
  
  // JNI methods
  public native void Init();
  public native void GetAvailablePaymentMethods();
  public native void CalculateCosts(int ePaymentMethod, long lCreditAmountInCents);
  /**
   * ePaymentMethod is an int id, which PaymentMethod.parse and getId convert to and from the enum.
   */
  public native void StartPayment(long lCreditInCents, PaymentRedirectParameters redirectParameters, int ePaymentMethod);
  public native void StartPaymentGooglePay(long lCreditInCents, PaymentRedirectParameters redirectParameters, String sGooglePay_Gateway, String sGooglePay_GatewayMerchantID, String sGooglePay_MerchantID);
}
