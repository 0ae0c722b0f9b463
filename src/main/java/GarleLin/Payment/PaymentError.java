/*
 * Maps integer error ids to named constants and back, with toString giving the constant name
 * without its e prefix.
 */
package GarleLin.Payment;

public enum PaymentError 
{
  eNoError (0),
  eMissingAddressDetails (1),
  
  eUnknown (9999);

  private final int id;
  PaymentError(int id) { this.id = id;  }
  
  public int getId() { return id; }
  public static PaymentError parse(int id) 
  {
    switch(id)
    {
      case 0: return PaymentError.eNoError;
      case 1: return PaymentError.eMissingAddressDetails;
      case 9999: return PaymentError.eUnknown;
      
      // Any unlisted id, for example 5, becomes eUnknown, whose getId is 9999, so the original id
      // is lost.
      default: return PaymentError.eUnknown;
    }
  }
  
  @Override
  public String toString()
  {
    switch(id)
    {
      case 0: return "NoError";
      case 1: return "MissingAddressDetails";
      case 9999: return "Unknown";
      
      default: return "Unknown";  //No I18N
    }
  }
}
