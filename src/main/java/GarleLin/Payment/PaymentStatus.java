/*
 * Enumerates payment statuses by integer id, in steps of ten with no ids 50 or 80, and converts
 * ids to constants and display names.
 */
package GarleLin.Payment;

public enum PaymentStatus 
{
  /**
   * Ids grow in the order listed, from eNew at 0 to eFraud at 130.
   */
  eNew (0),
  ePending (10),
  eSuccess (20),
  eFailed (30),
  eCancelled (40),
  eChargeback (60),
  eRefund (70),
  eRejected (90),
  eExpired (100),
  eRemoved (110),
  eUnmatched (120),
  eFraud (130);

  private final int id;
  PaymentStatus(int id) { this.id = id;  }
  
  public int getId() { return id; }
  public static PaymentStatus parse(int id) 
  {
    switch(id)
    {
      case 0: return PaymentStatus.eNew;
      case 10: return PaymentStatus.ePending;
      case 20: return PaymentStatus.eSuccess;
      case 30: return PaymentStatus.eFailed;
      case 40: return PaymentStatus.eCancelled;
      case 60: return PaymentStatus.eChargeback;
      case 70: return PaymentStatus.eRefund;
      case 90: return PaymentStatus.eRejected;
      case 100: return PaymentStatus.eExpired;
      case 110: return PaymentStatus.eRemoved;
      case 120: return PaymentStatus.eUnmatched;
      case 130: return PaymentStatus.eFraud;
      
      // An unlisted id falls back to eFailed, not to an unknown status: parse(50) returns eFailed,
      // whose getId is 30 and whose toString is Failed.
      default: return PaymentStatus.eFailed;
    }
  }

  @Override
  public String toString()
  {
    switch(id)
    {
      // Names are the constant names without the e prefix, for example eChargeback gives
      // Chargeback.
      case 0: return "New";
      case 10: return "Pending";
      case 20: return "Success";
      case 30: return "Failed";
      case 40: return "Cancelled";
      case 60: return "Chargeback";
      case 70: return "Refund";
      case 90: return "Rejected";
      case 100: return "Expired";
      case 110: return "Removed";
      case 120: return "Unmatched";
      case 130: return "Fraud";
      
      default: return "Unknown";  //No I18N
    }
  }
}
