/*
 * Holds one name and value pair; both constructors go through SetPaymentRedirectParameter, and the
 * default constructor leaves both as empty strings.
 */
package GarleLin.Payment;

public class PaymentRedirectParameter 
{
  // Member variables
  public String m_sName;
  public String m_sValue;
  
  public PaymentRedirectParameter()
  {
    SetPaymentRedirectParameter("", "");
  }
  
  public PaymentRedirectParameter(String sName, String sValue)
  {
    SetPaymentRedirectParameter(sName, sValue);
  }
  
  public void SetPaymentRedirectParameter(String sName, String sValue)
  {
    m_sName = sName;
    m_sValue = sValue;
  }
}
