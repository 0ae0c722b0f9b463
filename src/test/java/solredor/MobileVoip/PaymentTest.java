/*
 * Robolectric tests of buying credit, mobile top-up and the account page, mostly run as an account
 * logged on through loggedOn. Tests that need the payment-method popup run with MobiCallsBuild as
 * the application, while the default application sends the credit entry to a website. The tests
 * steer the outcome through static hooks: PaymentsClient.setPaymentDataForTests decides whether
 * the phone returns a payment token, ShadowPayment.payNextPaymentForTest decides whether the core
 * completes the payment, and the core.webBase property sets the web address. The @After method
 * resets the payment-data hook and the property. popup, pickAmount, balance and assertCosts read
 * the screen through Robolectric shadows.
 */
package solredor.MobileVoip;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import core.Core;
import core.ShadowPayment;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying credit (payment methods, costs, payment), mobile top-up and the account page. */
public class PaymentTest extends AppRun
{
   /** The app as built for the MobiCalls label (app_name "MobiCalls…"), the one type that offers payment methods. */
   public static class MobiCallsBuild extends MobileVoipApplication
   {
      @Override
      public String getApplicationName()
      {
         return "MobiCalls";
      }
   }

   /**
    * Runs after each test. The payment-data hook and the system property are both process-wide, so
    * without this reset they would carry over into later tests.
    */
   @After
   public void restorePhoneAndWebBase()
   {
      PaymentsClient.setPaymentDataForTests(null);
      System.clearProperty("core.webBase");
   }

   @Test
   @Config(application = MobiCallsBuild.class)
   public void buyCreditShowsMethodsAndTheCostsOfEachAmountAndThePaymentIsRefusedUnpaid()
   {
      MainActivity main = loggedOn();
      drawer(main, R.id.nav_credit);
      View methods = popup();
      // All five payment-method rows must be visible in the popup.
      for (int id : new int[] {R.id.popup_buy_credit_gpay, R.id.popup_buy_credit_ideal, R.id.popup_buy_credit_paypal,
            R.id.popup_buy_credit_bancontact, R.id.popup_buy_credit_online})
      {
         assertEquals(View.VISIBLE, methods.findViewById(id).getVisibility());
      }
      methods.findViewById(R.id.popup_buy_credit_ideal).performClick();
      idle(1);
      // Pressing pay before an amount is picked only shows a toast asking for one.
      main.findViewById(R.id.idealButton).performClick();
      assertEquals("Please select credit amount.", ShadowToast.getTextOfLatestToast());
      assertEquals("€ 5.00", pickAmount(main, 0));
      // VAT is taken on credit plus fee: 5.00 + 0.25 = 5.25, 21% of that is 1.1025, shown as 1.10,
      // and the total is 5.25 + 1.10 = 6.35.
      assertCosts(main, "5.00", "0.25", "VAT (21%)", "1.10", "6.35");
      assertEquals("€ 20.00", pickAmount(main, 2));
      // Same rule: 20.25 × 0.21 = 4.2525, shown as 4.25, and the total is 20.25 + 4.25 = 24.50.
      assertCosts(main, "20.00", "0.25", "VAT (21%)", "4.25", "24.50");
      main.findViewById(R.id.idealButton).performClick();
      idle(2);
      // The payment is refused and the balance stays at the 5 euros that loggedOn placed in the
      // account.
      assertEquals(main.getString(R.string.google_pay_start_payment_failed), ShadowToast.getTextOfLatestToast());
      assertEquals("€ 5.00", balance(main));
   }

   @Test
   @Config(application = MobiCallsBuild.class)
   public void googlePayFromTheBalanceIsRefusedByThePhoneThenByTheCoreAndPaysTheCreditOnlyWhenPaid()
   {
      MainActivity main = loggedOn();
      ((View) main.findViewById(R.id.actionbar_balance).getParent()).performClick();
      idle(1);
      popup().findViewById(R.id.popup_buy_credit_gpay).performClick();
      idle(1);
      // With no payment data set, the phone reports that Google Pay is unavailable.
      assertEquals(main.getString(R.string.google_pay_unavailable), ((TextView) main.findViewById(R.id.google_pay_status)).getText().toString());
      pickAmount(main, 1);
      main.findViewById(R.id.googlePayButton).performClick();
      idle(1);
      assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Payment Request Failed"));
      // a phone that can pay hands the app a token; the core, a billing stand-in, does not complete the payment
      PaymentsClient.setPaymentDataForTests(PaymentData.fromJson("{\"paymentMethodData\":{\"tokenizationData\":{\"token\":\"tok\"},"
            + "\"info\":{\"cardNetwork\":\"VISA\",\"cardDetails\":\"1111\",\"billingAddress\":{\"name\":\"Alice\"}}}}"));
      // The phone now returns a token, but the core still refuses, so the balance does not change.
      main.findViewById(R.id.googlePayButton).performClick();
      idle(2);
      assertEquals(main.getString(R.string.google_pay_start_payment_failed), ShadowToast.getTextOfLatestToast());
      assertEquals("€ 5.00", balance(main));
      // paid: the credit chosen (10.00, not the total with fee and VAT) is booked
      ShadowPayment.payNextPaymentForTest();
      main.findViewById(R.id.googlePayButton).performClick();
      idle(2);
      assertEquals("€ 15.00", balance(main));
   }

   @Test
   public void buyCreditOfThisBuildOpensTheWebsiteLoggedOn()
   {
      MainActivity main = loggedOn();
      drawer(main, R.id.nav_credit);
      // The default build starts a VIEW intent with the account's auto-login address instead of
      // showing the method popup.
      Intent website = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, website.getAction());
      assertEquals("http://127.0.0.1:8080/autologin?user=alice", website.getDataString());
   }

   @Test
   @Config(application = MobiCallsBuild.class)
   public void loggedOffBuyCreditAsksToLogOnAndTopUpIsHidden()
   {
      MainActivity main = startFirstTime();
      // The top-up item in the bottom navigation is hidden while logged off.
      assertFalse(((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().findItem(R.id.nav_topup).isVisible());
      drawer(main, R.id.nav_credit);
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals(main.getString(R.string.google_pay_alert_text), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
      // The positive button leads to the logon form, the screen with the name field, and no method
      // popup is shown.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      idle(1);
      assertNotNull(main.findViewById(R.id.EditTextSettingsName));
      assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
   }

   @Test
   public void topUpAndAccountPagesOpenOnTheirUrlsFromTheCore()
   {
      // Sets the base of the top-up and account URLs for this test; @After clears it again.
      System.setProperty("core.webBase", "http://127.0.0.1:8181");
      MainActivity main = loggedOn();
      main.findViewById(R.id.nav_topup).performClick();
      idle(2);
      // The top-up URL ends in an empty number parameter.
      assertEquals("http://127.0.0.1:8181/topup?user=alice&number=", shadowOf((WebView) main.findViewById(R.id.WebView)).getLastLoadedUrl());
      tapCard(main, "Account");
      idle(1);
      assertEquals("http://127.0.0.1:8181/autologin?user=alice", shadowOf((WebView) main.findViewById(R.id.WebViewAccount)).getLastLoadedUrl());
   }

   private MainActivity loggedOn()
   {
      MainActivity main = startFirstTime();
      // The held balance of 5 is what the "€ 5.00" assertions expect.
      holdAccount("alice", "secret", 5);
      Core.accounts.get("alice").wxxProduct = 173; // the label 12Voip
      return logOn(main, "alice", "secret");
   }

   /** The balance the action bar shows. */
   private static String balance(MainActivity main)
   {
      return ((TextView) main.findViewById(R.id.actionbar_balance)).getText().toString();
   }

   /** The content of the popup shown last. */
   private static View popup()
   {
      PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
      assertNotNull("no popup", popup);
      return popup.getContentView();
   }

   /** Opens the amount list and taps the amount at the position; returns the amount's text. */
   private static String pickAmount(MainActivity main, int position)
   {
      AutoCompleteTextView amounts = main.findViewById(R.id.dropdown_field_google_pay_products);
      // showDropDown opens the list in a popup window, so popup() below returns that list as its
      // content view.
      amounts.showDropDown();
      idle(1);
      ListView list = (ListView) popup();
      // The row's position is passed both as the position and as the item id.
      list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
      idle(1);
      return amounts.getText().toString();
   }

   private static void assertCosts(MainActivity main, String credit, String fee, String vatLabel, String vat, String total)
   {
      assertEquals(credit, ((TextView) main.findViewById(R.id.txtAmountReceiveValue)).getText().toString());
      assertEquals(fee, ((TextView) main.findViewById(R.id.txtHandlingFeeValue)).getText().toString());
      assertEquals(vatLabel, ((TextView) main.findViewById(R.id.txtVatLabel)).getText().toString());
      assertEquals(vat, ((TextView) main.findViewById(R.id.txtVatValue)).getText().toString());
      assertEquals(total, ((TextView) main.findViewById(R.id.txtTotalCostsValue)).getText().toString());
   }
}
