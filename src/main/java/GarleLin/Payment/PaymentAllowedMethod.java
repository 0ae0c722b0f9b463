/*
 * Holds one payment method's allowed-use data as public fields: an int method id, Google Pay
 * gateway and merchant settings each paired with a boolean flag, and an array of credit amounts in
 * cents. Both constructors delegate to SetPaymentAllowedMethod, so every field assignment happens
 * in one place.
 */
package GarleLin.Payment;

public class PaymentAllowedMethod
{

  // Member variables
  public int m_ePaymentMethod;
  public boolean m_bGooglePay_GatewayAvailable;
  public String m_sGooglePay_Gateway;
  public String m_sGooglePay_GatewayMerchantID;
  public boolean m_sGooglePay_MerchantInfoAvailable;
  public String m_sGooglePay_MerchantID;
  public String m_sGooglePay_MerchantName;
  public long[] m_lsCreditAmountInCents;
  
  // Constructors
  public PaymentAllowedMethod()
  {
    // Defaults are method id 0 (which PaymentMethod.parse maps to eUnknown), both flags false,
    // empty strings and a null amount array, so readers must null-check m_lsCreditAmountInCents.
    SetPaymentAllowedMethod(0, false, "", "", false, "", "", null);
  }
  
	public PaymentAllowedMethod(int ePaymentMethod,
                           boolean bGooglePay_GatewayAvailable, String sGooglePay_Gateway, String sGooglePay_GatewayMerchantID,
                           boolean sGooglePay_MerchantInfoAvailable, String sGooglePay_MerchantID, String sGooglePay_MerchantName,
                           long[] lsCreditAmountInCents)
	{
    SetPaymentAllowedMethod(ePaymentMethod,
                            bGooglePay_GatewayAvailable, sGooglePay_Gateway, sGooglePay_GatewayMerchantID,
                            sGooglePay_MerchantInfoAvailable, sGooglePay_MerchantID, sGooglePay_MerchantName,
                            lsCreditAmountInCents);
	}

	public void SetPaymentAllowedMethod(int ePaymentMethod,
                                      boolean bGooglePay_GatewayAvailable, String sGooglePay_Gateway, String sGooglePay_GatewayMerchantID,
                                      boolean sGooglePay_MerchantInfoAvailable, String sGooglePay_MerchantID, String sGooglePay_MerchantName,
                                      long[] lsCreditAmountInCents)
	{
    m_ePaymentMethod = ePaymentMethod;
    m_bGooglePay_GatewayAvailable = bGooglePay_GatewayAvailable;
    m_sGooglePay_Gateway = sGooglePay_Gateway;
    m_sGooglePay_GatewayMerchantID = sGooglePay_GatewayMerchantID;
    m_sGooglePay_MerchantInfoAvailable = sGooglePay_MerchantInfoAvailable;
    m_sGooglePay_MerchantID = sGooglePay_MerchantID;
    m_sGooglePay_MerchantName = sGooglePay_MerchantName;
    // Stores the caller's array reference, not a copy, so later changes to that array show through
    // this object.
    m_lsCreditAmountInCents = lsCreditAmountInCents;
	}
}
