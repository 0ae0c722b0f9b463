package core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import GarleLin.Payment.Payment;
import GarleLin.Payment.PaymentAllowedMethod;
import GarleLin.Payment.PaymentCurrency;
import GarleLin.Payment.PaymentError;
import GarleLin.Payment.PaymentMethod;
import GarleLin.Payment.PaymentRedirectParameters;
import GarleLin.Payment.PaymentStatus;

/**
 * Stand-in for the native core libGarleLin, which the project can't have (not the real core):
 * the natives of GarleLin.Payment.Payment. It offers its own payment methods and amounts in its
 * own currency and computes the costs of an amount with its own handling fee and VAT rate. It is
 * a billing stand-in: it takes no money, so a payment it is asked to start is not completed (the
 * app hears IPaymentStartPaymentFailed) and the balance stays. Only a test may make the next
 * payment go through, with payNextPaymentForTest(). Until the app has called Init() its payment part
 * is not started, and every request fails.
 */
@Implements(Payment.class)
public class ShadowPayment
{
   /** The stand-in's payment currency (ISO 4217 978, the accounts' currency). */
   public static final short CURRENCY_ISO = 978;
   public static final String CURRENCY_NAME = "Euro";
   /** The stand-in's VAT rate, in thousandths of a percent (as the app reads it): 21 %. */
   public static final long VAT_RATE = 21000;
   /** The stand-in's handling fee a payment, in thousandths of a cent: 0.25. */
   public static final long HANDLING_FEE = 25000;
   /** The amounts the stand-in sells, in cents. */
   private static final long[] AMOUNTS = {500, 1000, 2000};
   /** The methods the stand-in offers. */
   private static final PaymentMethod[] METHODS = {
         PaymentMethod.eGooglePay, PaymentMethod.eiDEAL, PaymentMethod.ePayPal, PaymentMethod.eMisterCash,
         PaymentMethod.eVisa, PaymentMethod.eMastercard};
   /** Google Pay's documented test gateway, as the stand-in's gateway. */
   private static final String GOOGLE_PAY_GATEWAY = "example";
   private static final String GOOGLE_PAY_GATEWAY_MERCHANT = "exampleGatewayMerchantId";

   private static boolean payNext;
   private static long lastPaymentId;
   private static boolean initialised;

   @Implementation
   protected void Init()
   {
      initialised = true;
   }

   @Implementation
   protected void GetAvailablePaymentMethods()
   {
      if (!initialised)
      {
         Core.later(new Runnable()
         {
            @Override
            public void run()
            {
               Core.app().IPaymentAllowedPaymentMethodsFailed(PaymentError.eUnknown.getId());
            }
         });
         return;
      }
      final PaymentAllowedMethod[] allowed = new PaymentAllowedMethod[METHODS.length];
      for (int i = 0; i < METHODS.length; i++)
      {
         boolean googlePay = METHODS[i] == PaymentMethod.eGooglePay;
         allowed[i] = new PaymentAllowedMethod(METHODS[i].getId(),
               googlePay, googlePay ? GOOGLE_PAY_GATEWAY : "", googlePay ? GOOGLE_PAY_GATEWAY_MERCHANT : "",
               false, "", "", AMOUNTS.clone());
      }
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            Core.app().IPaymentAllowedPaymentMethodsResult(new PaymentCurrency(CURRENCY_ISO, Core.currency, CURRENCY_NAME), allowed);
         }
      });
   }

   @Implementation
   protected void CalculateCosts(int ePaymentMethod, long lCreditAmountInCents)
   {
      final long credit = lCreditAmountInCents;
      if (!initialised || !offered(ePaymentMethod) || credit <= 0)
      {
         Core.later(new Runnable()
         {
            @Override
            public void run()
            {
               Core.app().IPaymentCalculatedCostsFailed(PaymentError.eUnknown.getId());
            }
         });
         return;
      }
      // In thousandths of a cent: the amount without VAT (credit and fee), the VAT on it, and the total.
      long exclusive = credit * 1000 + HANDLING_FEE;
      final long vat = (exclusive * VAT_RATE + 50000) / 100000;
      final long total = (exclusive + vat + 500) / 1000;
      final long exclusiveCents = (exclusive + 500) / 1000;
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            Core.app().IPaymentCalculatedCostsResult(0, credit, HANDLING_FEE, exclusiveCents, vat, VAT_RATE, total);
         }
      });
   }

   @Implementation
   protected void StartPayment(long lCreditInCents, PaymentRedirectParameters redirectParameters, int ePaymentMethod)
   {
      start(lCreditInCents, ePaymentMethod);
   }

   @Implementation
   protected void StartPaymentGooglePay(long lCreditInCents, PaymentRedirectParameters redirectParameters, String sGooglePay_Gateway, String sGooglePay_GatewayMerchantID, String sGooglePay_MerchantID)
   {
      start(lCreditInCents, PaymentMethod.eGooglePay.getId());
   }

   /** Answers a payment later: not completed, unless a test has asked for the next one to be paid. */
   private static void start(final long credit, int method)
   {
      final boolean pay = payNext && initialised && offered(method) && credit > 0 && Core.loggedOn != null;
      payNext = false;
      if (!pay)
      {
         Core.later(new Runnable()
         {
            @Override
            public void run()
            {
               Core.app().IPaymentStartPaymentFailed(PaymentError.eUnknown.getId());
            }
         });
         return;
      }
      final long id = ++lastPaymentId;
      Core.later(new Runnable()
      {
         @Override
         public void run()
         {
            Core.app().IPaymentStartPaymentResult(PaymentStatus.eSuccess.getId(), id, PaymentError.eNoError.getId());
         }
      });
      Core.book(-credit / 100.0);
   }

   private static boolean offered(int method)
   {
      for (PaymentMethod offered : METHODS)
      {
         if (offered.getId() == method)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * For tests only (no app or launcher code calls it): the next payment started is paid; its credit
    * is added to the balance of the user logged on and the app hears IPaymentStartPaymentResult with
    * PaymentStatus.eSuccess.
    */
   public static void payNextPaymentForTest()
   {
      payNext = true;
   }

   @Resetter
   public static void reset()
   {
      payNext = false;
      lastPaymentId = 0;
      initialised = false;
      // A fresh core goes with a fresh app process, whose Payment.getInstance() starts the payment part again.
      ReflectionHelpers.setStaticField(Payment.class, "m_cInstance", null);
   }
}
