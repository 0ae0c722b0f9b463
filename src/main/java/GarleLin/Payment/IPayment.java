/*
 * Receives the answers to three payment requests: allowed methods, cost calculation and payment
 * start. Each request has a result method and a Failed method carrying an int error. A started
 * payment may also answer with a redirect URL and its parameters.
 */
package GarleLin.Payment;

/**
 * Callback interface for the results of Payment requests.
 */
public interface IPayment
{
  public abstract void IPaymentAllowedPaymentMethodsResult(PaymentCurrency tLabelCurrency, PaymentAllowedMethod[] lsAllowed);
  public abstract void IPaymentAllowedPaymentMethodsFailed(int eError);
  public abstract void IPaymentCalculatedCostsResult(long uiFreeDays, long uiCreditAmountCents, long ui64TransCostMilliCents, long uiExclusiveAmount, long ui64VatCostMilliCents, long ui64VatPercentage, long uiIncassoAmount);
  public abstract void IPaymentCalculatedCostsFailed(int eError);
  public abstract void IPaymentStartPaymentResult(int eStatus, long i64PaymentId, int eError);
  public abstract void IPaymentStartPaymentFailed(int eError);
  public abstract void IPaymentStartPaymentRedirect(String sRedirectURL, PaymentRedirectParameter[] lsParameters);
}
