/*
 * Robolectric tests that drive the Caller ID screen through its UI and check the core's account
 * state for "alice": `callerIds`, the chosen `callerId` and the `verificationCodes` the core made.
 * Numbers are added and verified through the wizard in three ways: a code from a call, an SMS
 * broadcast the app reads itself, or a code the user already has. Numbers are then chosen by
 * tapping a list row or removed through its context menu. Tests may seed caller IDs with
 * `holdCallerId` before `callerIds` logs on and opens the screen. The helpers that click or
 * broadcast end with `idle`, so posted work has run before the next lookup or assertion.
 */
package solredor.MobileVoip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import GarleLin.UserAccount.UserAccount;
import core.Core;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.VerificationWizardDetailFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Caller ID ("More" → Caller ID): numbers added and verified through the wizard, one chosen for calls and SMS, one removed. */
public class CallerIdTest extends AppRun
{
   /**
    * Germany's +49 followed by the typed 15112345678, as the wizard is expected to store it.
    */
   private static final String FIRST = "+4915112345678";
   /**
    * +49 followed by the typed 301234567.
    */
   private static final String SECOND = "+49301234567";

   @Test
   public void twoNumbersAddedOneVerifiedByCodeOneChosenOneRemoved()
   {
      // No SIM, so "Add Caller ID" goes straight to entering a number; with a SIM,
      // auto-verification is tried first (see the last test).
      MainActivity main = callerIds(false);
      // the first number, by the code a call reads out: a wrong code is refused first
      add(main, "Germany", "15112345678", "Mobile");
      wizardClick(main, R.id.RelLayoutVerificationTypeSelectionPhonecall);
      // A refused code shows an error dialog and leaves the number listed but unverified.
      enterCode(main, "000000");
      assertEquals(main.getString(R.string.PhoneNumbersActivity_Errorcode_rcValidateInvalidCode), dialogText());
      // The result is false, not null: the number was already added to the account before
      // verification.
      assertFalse(verified(FIRST));
      assertNotNull("the code screen stays", wizard(main).findViewById(R.id.Input_VerifyCode));
      enterCode(main, code(FIRST));
      // A null wizard means its fragment's view is gone, so the wizard has closed.
      assertNull(wizard(main));
      assertTrue(verified(FIRST));
      // Verification alone makes the number the chosen caller ID, without a tap.
      assertEquals("a number just verified carries the calls", FIRST, Core.loggedOn.callerId);
      // the second number, by SMS: the retriever hands the app the SMS and the app reads the code itself
      add(main, "Germany", "301234567", "Home");
      wizardClick(main, R.id.RelLayoutVerificationTypeSelectionText);
      // The code sits inside other text; the app has to pick it out of the message.
      smsArrives(main, "Your MobileVOIP code: " + code(SECOND));
      assertNull(wizard(main));
      // The numbers appear in the order they were added, then the two fixed rows, which show only
      // a label; the strings are built as in `rows`.
      assertEquals(Arrays.asList("Mobile " + FIRST + " verified", "Home " + SECOND + " verified", "No Caller ID", "Add Caller ID"), rows(main));
      // chosen: the first number
      tap(main, FIRST);
      assertEquals(FIRST, Core.loggedOn.callerId);
      // removed: the second, through its context menu
      remove(main, SECOND);
      assertEquals(Arrays.asList("Mobile " + FIRST + " verified", "No Caller ID", "Add Caller ID"), rows(main));
      // Null, not false: the number is gone from the account entirely.
      assertNull(verified(SECOND));
      assertTrue(verified(FIRST));
      assertEquals(FIRST, Core.loggedOn.callerId);
   }

   @Test
   public void noCallerIdOrAVerifiedNumberIsChosenAndRemovingTheChosenOneLeavesNone()
   {
      holdCallerId(FIRST, true);
      holdCallerId(SECOND, true);
      // SECOND is seeded as the chosen number before logging on.
      Core.accounts.get("alice").callerId = SECOND;
      MainActivity main = callerIds(false);
      tap(main, "No Caller ID");
      assertNull(Core.loggedOn.callerId);
      tap(main, FIRST);
      assertEquals(FIRST, Core.loggedOn.callerId);
      // a number verified already is not added again
      add(main, "Germany", "15112345678", "Mobile");
      // The duplicate is refused with a toast, and the count stays at the two seeded numbers.
      assertEquals(main.getString(R.string.RegistrationActivity_CheckParametersDuplicatePhoneNumber), toast());
      assertEquals(2, Core.loggedOn.callerIds.size());
      // Back closes the wizard so the list rows can be reached again.
      main.onBackPressed();
      idle(1);
      remove(main, FIRST);
      // Removing the chosen number leaves no caller ID; the other verified number is not picked in
      // its place.
      assertNull(Core.loggedOn.callerId);
      assertEquals(Arrays.asList("Mobile " + SECOND + " verified", "No Caller ID", "Add Caller ID"), rows(main));
   }

   @Test
   public void anUnverifiedNumberIsNotChosenButVerified()
   {
      holdCallerId(SECOND, false);
      MainActivity main = callerIds(false);
      // Tapping an unverified row opens the wizard for that number instead of choosing it.
      tap(main, SECOND);
      assertNull(Core.loggedOn.callerId);
      assertTrue(((TextView) wizard(main).findViewById(R.id.TextViewPhoneNumberToVerify)).getText().toString().endsWith(SECOND));
      wizardClick(main, R.id.RelLayoutVerificationTypeSelectionPhonecall);
      enterCode(main, code(SECOND));
      assertEquals(Arrays.asList("Mobile " + SECOND + " verified", "No Caller ID", "Add Caller ID"), rows(main));
      assertEquals(SECOND, Core.loggedOn.callerId);
   }

   @Test
   public void backingOutOfTheWizardKeepsOnlyTheVerifiedNumbers()
   {
      holdCallerId(FIRST, true);
      holdCallerId(SECOND, false);
      MainActivity main = callerIds(false);
      add(main, "Germany", "15199999999", "Mobile");
      wizardClick(main, R.id.RelLayoutVerificationTypeSelectionHavecode);
      // The new number is already stored, unverified, while the wizard is open.
      assertFalse(verified("+4915199999999"));
      main.onBackPressed();
      idle(1);
      // Three numbers were held (FIRST, the unverified SECOND and the new one), and only the
      // verified FIRST survives.
      assertEquals(1, Core.loggedOn.callerIds.size());
      assertTrue(verified(FIRST));
   }

   @Test
   public void withASimTheSimIsTriedFirstAndTheUserCanGoOnWithAnotherNumber()
   {
      // With a SIM, "Add Caller ID" first tries auto-verification, which fails with a "no free
      // line" dialog; "other number" leads to manual entry.
      MainActivity main = callerIds(true);
      tap(main, "Add Caller ID");
      idle(1);
      assertEquals(main.getString(R.string.PhoneNumbersActivity_Errorcode_rcAutoverifyNoFreeLinenumber), dialogText());
      wizardClick(main, R.id.button_other_number);
      enter(main, "Germany", "15112345678", "Mobile");
      assertTrue(((TextView) wizard(main).findViewById(R.id.TextViewPhoneNumberToVerify)).getText().toString().endsWith(FIRST));
   }

   // ---------------------------

   /** Logs on as alice (an account without a country) on a phone with or without a SIM and opens Caller ID. */
   private MainActivity callerIds(boolean sim)
   {
      // The account is created only once, so numbers seeded by `holdCallerId` are kept.
      if (!Core.accounts.containsKey("alice"))
      {
         holdAccount("alice", "secret", 5);
      }
      MainActivity main = logOn(startFirstTime(), "alice", "secret");
      if (!sim)
      {
         // Only the absent case is set; with `sim` true the SIM state is left as the test
         // environment provides it.
         shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
      }
      tapCard(main, "Caller ID");
      return main;
   }

   /** A caller ID of alice's, as if added earlier. */
   private static void holdCallerId(String number, boolean verified)
   {
      if (!Core.accounts.containsKey("alice"))
      {
         holdAccount("alice", "secret", 5);
      }
      // Seeded numbers are always of type Mobile, which is why their rows read "Mobile …".
      Core.accounts.get("alice").callerIds.add(new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Mobile, number), verified));
   }

   /** "Add Caller ID", then the country typed and completed, the number typed, the type picked and "Verify". */
   private static void add(MainActivity main, String country, String number, String type)
   {
      tap(main, "Add Caller ID");
      enter(main, country, number, type);
   }

   private static void enter(MainActivity main, String country, String number, String type)
   {
      CountryTextView countries = wizard(main).findViewById(R.id.textview_callerid_country);
      // The country is typed and then completed from the suggestions, as a user would do.
      countries.getText().append(country);
      countries.performCompletion();
      ((EditText) wizard(main).findViewById(R.id.phone_number)).setText(number);
      Spinner types = wizard(main).findViewById(R.id.spinner_callerid_type);
      // There is no break, so the last matching label wins; if nothing matches, the spinner keeps
      // its current selection.
      for (int i = 0; i < types.getCount(); i++)
      {
         if (type.contentEquals((CharSequence) types.getItemAtPosition(i)))
         {
            types.setSelection(i);
         }
      }
      wizardClick(main, R.id.button_verify);
   }

   private static void wizardClick(MainActivity main, int id)
   {
      wizard(main).findViewById(id).performClick();
      // Two idle rounds let the wizard's step change and any dialog settle before the next lookup.
      idle(2);
   }

   private static void enterCode(MainActivity main, String code)
   {
      ((EditText) wizard(main).findViewById(R.id.Input_VerifyCode)).setText(code);
      wizardClick(main, R.id.Button_SubmitVerifyCode);
   }

   /** The phone's SMS retriever hands the app an SMS that arrived. */
   private static void smsArrives(MainActivity main, String text)
   {
      Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
      // A success status makes the broadcast count as a received message and not a timeout.
      sms.putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS);
      sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
      main.sendBroadcast(sms);
      idle(2);
   }

   /** The code the core made for the number: what the user reads in the SMS or hears in the call. */
   private static String code(String number)
   {
      // Null when the core made no code for that number.
      return Core.loggedOn.verificationCodes.get(number);
   }

   /**
    * Three-way result: true or false for a listed number, null when the account does not list it.
    */
   private static Boolean verified(String number)
   {
      for (UserAccount.PhoneVerifyInfo callerId : Core.loggedOn.callerIds)
      {
         if (callerId.phoneInfo.phoneNr.equals(number))
         {
            return callerId.verified;
         }
      }
      return null;
   }

   /** The wizard's screen (within Caller ID), or null when it is closed. */
   private static View wizard(MainActivity main)
   {
      for (Fragment screen : main.getSupportFragmentManager().getFragments())
      {
         // Only added screens are searched, since child fragments exist only while a fragment is
         // attached.
         for (Fragment step : screen.isAdded() ? screen.getChildFragmentManager().getFragments() : Collections.<Fragment>emptyList())
         {
            // A wizard fragment without a view counts as closed.
            if (step instanceof VerificationWizardDetailFragment && step.getView() != null)
            {
               return step.getView();
            }
         }
      }
      return null;
   }

   /** The row of the caller ID list that shows the number or label. */
   private static View row(MainActivity main, String text)
   {
      ListView list = main.findViewById(R.id.pnListViewPhoneList);
      // Only laid-out children are checked, so rows scrolled out of view are not found.
      for (int i = 0; i < list.getChildCount(); i++)
      {
         View row = list.getChildAt(i);
         TextView number = row.findViewById(R.id.phone_number);
         // Rows whose number view is hidden, such as "No Caller ID", are matched by their type
         // label.
         if (text.contentEquals(number.getVisibility() == View.VISIBLE ? number.getText() : ((TextView) row.findViewById(R.id.phone_type)).getText()))
         {
            return row;
         }
      }
      // A missing row fails the test here, not later with a null.
      throw new AssertionError("no row " + text);
   }

   private static List<String> rows(MainActivity main)
   {
      ListView list = main.findViewById(R.id.pnListViewPhoneList);
      List<String> rows = new ArrayList<>();
      for (int i = 0; i < list.getChildCount(); i++)
      {
         View row = list.getChildAt(i);
         TextView number = row.findViewById(R.id.phone_number);
         // For example, "Mobile +4915112345678 verified", or just "Add Caller ID" for a row
         // without a number.
         rows.add(((TextView) row.findViewById(R.id.phone_type)).getText() + (number.getVisibility() == View.VISIBLE ? " " + number.getText() : "")
               + (row.findViewById(R.id.phone_verified).getVisibility() == View.VISIBLE ? " verified" : ""));
      }
      return rows;
   }

   private static void tap(MainActivity main, String text)
   {
      ListView list = main.findViewById(R.id.pnListViewPhoneList);
      View row = row(main, text);
      // The adapter position doubles as the item id in the click below.
      int position = list.getPositionForView(row);
      list.performItemClick(row, position, position);
      idle(1);
   }

   /** Removes the number through the list's context menu. */
   private static void remove(MainActivity main, String number)
   {
      ((ListView) main.findViewById(R.id.pnListViewPhoneList)).showContextMenuForChild(row(main, number));
      idle(1);
      ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
      // The first menu entry must carry the remove title before it is clicked.
      assertEquals(main.getString(R.string.context_menu_remove_call_history), ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
      menu.performItemClick(menu.getChildAt(0), 0, 0);
      idle(1);
   }

}
