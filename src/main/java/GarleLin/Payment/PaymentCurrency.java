/*
 * Plain holder for a currency's numeric ISO code, three-character code and description; both
 * constructors delegate to SetPaymentCurrency.
 */
package GarleLin.Payment;

public class PaymentCurrency 
{
  // Member variables
  public short m_hIsoCode;
  public String m_s3CharCode;
  public String m_sDescription;
  
  public PaymentCurrency()
  {
    // The default is code 0 with empty strings.
    SetPaymentCurrency((short)0, "", "");
  }
  
  public PaymentCurrency(short hIsoCode, String s3CharCode, String sDescription)
  {
    SetPaymentCurrency(hIsoCode, s3CharCode, sDescription);
  }
  
  public void SetPaymentCurrency(short hIsoCode, String s3CharCode, String sDescription)
  {
    m_hIsoCode = hIsoCode;
    m_s3CharCode = s3CharCode;
    m_sDescription = sDescription;
  }
}
