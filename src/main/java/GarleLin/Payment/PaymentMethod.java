/*
 * Enumerates payment methods, each bound to a fixed integer id, and converts in both directions:
 * parse turns an id into a constant and toString gives a display name. The ids are sparse and
 * grouped in ranges, so parse cannot index by position and uses an explicit switch instead. Adding
 * a method means adding its constant here, a case in parse and a case in toString; without the
 * parse case it parses as eUnknown, and without the toString case it prints Unknown.
 */
package GarleLin.Payment;

public enum PaymentMethod 
{
  /**
   * The only negative id; it is a real constant, distinct from the eUnknown fallback.
   */
  eDefaultDeposit(-1),
  
  /**
   * Id 0 doubles as the fallback that parse returns for any id it does not list.
   */
  eUnknown (0),
  eCreditCard (3),
  
  /**
   * Ids 53 to 98 are not contiguous; gaps such as 58 or 62 have no constant and parse to eUnknown.
   */
  eGoogleInApp(53),
  eBonusGift(54),
  eAppleInApp(55),
  
  eZong(56),
  eWalletOne(57),
  eCallCredit(59),
  ePayByCash(60),
  ePOLi(61), // PoLi Payment
  eEnvoy(63),
  ePayOnCC(69), // PayOnCC
  eUBS(70),
  eCorrection(71),
  eProfit(72),
  eGC_BankTransfer(74),
  eUkash(81),
    eFreeTrial(86),
  eSMSTopUp(89),
  eInvitationGift(90),
  eGift(91),
  eVoucher(93),
  eMoneyTransfer(95),
  eClickAndBuy(96),
  eMoneyBookers(97),
  eTopUp(98),
  
  eLocalBankTransfer(1000),
  eVisa(2000),
  eMastercard(2001),
  eDankort(2002),
  eCarteBleue(2003),
  ePostEPay(2004),
  eCarteBancaire(2005),
  eMaestro(2006),
  eCartaSi(2007),
  eAmex(2008),
  eDiners(2009),
  eDiscover(2010),
  	eUnionPay(2012),
  /**
   * eGooglePay (2015), eGoogleInApp (53) and eGoogleInAppPurchase (6001) are three separate ids,
   * so a check for one does not match the others.
   */
  eGooglePay(2015),
	eApplePay(2016),
    eMisterCash(3004),
  	eSofort(3013),
    eSafetyPay(3025),
  	eiDEAL(3026),
  	eTrustly(3027),
    eWesternUnion(4013),
  	eCashUDirectPay(4014),
    eWebMoney(5010),
  	eAliPay(5012),
  	eCashU(5014),
  	ePayPal(5016),
  	eDotPay(5031),
  	eSuomenVerkkomaksut(5032),
  
  eGoogleInAppPurchase(6001);
  
  
  /**
   * Fixed at construction; the ids, not ordinal() or name(), are what parse and getId exchange
   * with int fields such as PaymentAllowedMethod.m_ePaymentMethod.
   */
  private final int id;
  PaymentMethod(int id) { this.id = id;  }
  
  /**
   * Returns the id given at construction, the value parse expects.
   */
  public int getId() { return id; }
  /**
   * Example: parse(2015) hits its case and returns eGooglePay, whose getId gives 2015 back;
   * parse(2011) matches no case and returns eUnknown, whose getId is 0.
   */
  public static PaymentMethod parse(int id) 
  {
    switch(id)
    {
      case -1: return PaymentMethod.eDefaultDeposit;
      case 0: return PaymentMethod.eUnknown;
      case 3: return PaymentMethod.eCreditCard;
      case 53: return PaymentMethod.eGoogleInApp;
      case 54: return PaymentMethod.eBonusGift;
      case 55: return PaymentMethod.eAppleInApp;
	  case 56: return PaymentMethod.eZong;
      case 57: return PaymentMethod.eWalletOne;
      case 59: return PaymentMethod.eCallCredit;
      case 60: return PaymentMethod.ePayByCash;
      case 61: return PaymentMethod.ePOLi;
      case 63: return PaymentMethod.eEnvoy;
      case 69: return PaymentMethod.ePayOnCC;
      case 70: return PaymentMethod.eUBS;
      case 71: return PaymentMethod.eCorrection;
      case 72: return PaymentMethod.eProfit;
      case 74: return PaymentMethod.eGC_BankTransfer;
      case 81: return PaymentMethod.eUkash;
      case 86: return PaymentMethod.eFreeTrial;
      case 89: return PaymentMethod.eSMSTopUp;
      case 90: return PaymentMethod.eInvitationGift;
      case 91: return PaymentMethod.eGift;
      case 93: return PaymentMethod.eVoucher;
      case 95: return PaymentMethod.eMoneyTransfer;
      case 96: return PaymentMethod.eClickAndBuy;
      case 97: return PaymentMethod.eMoneyBookers;
      case 98: return PaymentMethod.eTopUp;
      case 1000: return PaymentMethod.eLocalBankTransfer;
      case 2000: return PaymentMethod.eVisa;
      case 2001: return PaymentMethod.eMastercard;
      case 2002: return PaymentMethod.eDankort;
      case 2003: return PaymentMethod.eCarteBleue;
      case 2004: return PaymentMethod.ePostEPay;
      case 2005: return PaymentMethod.eCarteBancaire;
      case 2006: return PaymentMethod.eMaestro;
      case 2007: return PaymentMethod.eCartaSi;
      case 2008: return PaymentMethod.eAmex;
      case 2009: return PaymentMethod.eDiners;
      case 2010: return PaymentMethod.eDiscover;
	  case 2012: return PaymentMethod.eUnionPay;
	  case 2015: return PaymentMethod.eGooglePay;
	  case 2016: return PaymentMethod.eApplePay;
      case 3004: return PaymentMethod.eMisterCash;
      case 3013: return PaymentMethod.eSofort;
      case 3025: return PaymentMethod.eSafetyPay;
      case 3026: return PaymentMethod.eiDEAL;
      case 3027: return PaymentMethod.eTrustly;
      case 4013: return PaymentMethod.eWesternUnion;
      case 4014: return PaymentMethod.eCashUDirectPay;
      case 5010: return PaymentMethod.eWebMoney;
      case 5012: return PaymentMethod.eAliPay;
      case 5014: return PaymentMethod.eCashU;
      case 5016: return PaymentMethod.ePayPal;
	  case 5031: return PaymentMethod.eDotPay;
	  case 5032: return PaymentMethod.eSuomenVerkkomaksut;
      case 6001: return PaymentMethod.eGoogleInAppPurchase;
      
      // Unlisted ids, including negatives other than -1, land here, so parse never returns null or
      // throws.
      default:
        return PaymentMethod.eUnknown;
    }
  }
  

  /**
   * Returns the constant's name minus the leading e, for example eiDEAL gives iDEAL and
   * eGC_BankTransfer gives GC_BankTransfer; it switches on the id, so each case must carry the
   * same number as its constant.
   */
  @Override
  public String toString()
  {
    switch(id)
    {
	  case -1: return "DefaultDeposit";
      case 0: return "Unknown";
      case 3: return "CreditCard";
	  case 53: return "GoogleInApp";
      case 54: return "BonusGift";
      case 55: return "AppleInApp";
      case 56: return "Zong";
      case 57: return "WalletOne";
      case 59: return "CallCredit";
      case 60: return "PayByCash";
      case 61: return "POLi";
      case 63: return "Envoy";
      case 69: return "PayOnCC";
      case 70: return "UBS";
      case 71: return "Correction";
      case 72: return "Profit";
      case 74: return "GC_BankTransfer";
      case 81: return "Ukash";
      case 86: return "FreeTrial";
      case 89: return "SMSTopUp";
      case 90: return "InvitationGift";
      case 91: return "Gift";
      case 93: return "Voucher";
      case 95: return "MoneyTransfer";
      case 96: return "ClickAndBuy";
      case 97: return "MoneyBookers";
      case 98: return "TopUp";
      case 1000: return "LocalBankTransfer";
      case 2000: return "Visa";
      case 2001: return "Mastercard";
      case 2002: return "Dankort";
      case 2003: return "CarteBleue";
      case 2004: return "PostEPay";
      case 2005: return "CarteBancaire";
      case 2006: return "Maestro";
      case 2007: return "CartaSi";
      case 2008: return "Amex";
      case 2009: return "Diners";
      case 2010: return "Discover";
	  case 2012: return "UnionPay";
	  case 2015: return "GooglePay";
	  case 2016: return "ApplePay";
      case 3004: return "MisterCash";
      case 3013: return "Sofort";
      case 3025: return "SafetyPay";
      case 3026: return "iDEAL";
      case 3027: return "Trustly";
      case 4013: return "WesternUnion";
      case 4014: return "CashUDirectPay";
      case 5010: return "WebMoney";
      case 5012: return "AliPay";
      case 5014: return "CashU";
      case 5016: return "PayPal";
      case 5031: return "DotPay";
      case 5032: return "SuomenVerkkomaksut";
      case 6001: return "GoogleInAppPurchase";
      
      default: return "Unknown";  //No I18N
    }
  }
}
