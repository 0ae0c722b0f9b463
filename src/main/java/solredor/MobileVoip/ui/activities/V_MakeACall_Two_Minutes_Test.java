/*
 * Espresso test that makes two VOIP calls and checks that the action bar balance falls by the cost
 * worked out from the rates shown during each call. Per call it reads the start balance,
 * connection fee and per-minute charge, holds the call 62 s, and reads the elapsed time. It rounds
 * that time to a minute count and asserts the balance equals start minus (charge × minutes + fee),
 * formatted to two decimals. The second call redials from the predictive contacts list and starts
 * from the balance just asserted. Views are read directly from BaseActivity's static current or
 * previous activity.
 */
package solredor.MobileVoip.ui.activities;

import android.widget.TextView;

import androidx.test.espresso.Espresso;
import androidx.test.espresso.ViewInteraction;
import androidx.test.espresso.action.ViewActions;
import androidx.test.espresso.assertion.ViewAssertions;
import androidx.test.espresso.matcher.ViewMatchers;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.CustomMatchers;
import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import java.util.Locale;

import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

   @RunWith(AndroidJUnit4.class)

public class V_MakeACall_Two_Minutes_Test {
   @Rule
   public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<MainActivity>(MainActivity.class);

   @Test
   public void v_MakeACallTest() {
      V_MakeACall_Two_Minutes_Test.this.run();
   }

   public void run() {
      HelperFunctions.pauseTestFor (4000);
      V_MakeACall_Two_Minutes_Test.this.startTest();
   }
   public void startTest() {

      Log.d ("TESTCASE_5", "Test Started: Make a 2 minute call");

      HelperFunctions.callTabView ("Call");

      HelperFunctions.dialpadSelectCallType ("VOIP Call");

      HelperFunctions.dialpadPressButton (0);
      HelperFunctions.dialpadPressButton (4);
      HelperFunctions.dialpadPressButton (7);
      HelperFunctions.dialpadPressButton (8);
      HelperFunctions.dialpadPressButton (5);
      HelperFunctions.dialpadPressButton (5);
      HelperFunctions.dialpadPressButton (5);
      HelperFunctions.dialpadPressButton (0);
      HelperFunctions.dialpadPressButton (4);
      HelperFunctions.dialpadPressButton (8);

      HelperFunctions.pauseTestFor (500);

      // Get credit..
      BaseActivity activity;
      // Uses the static currentActivity and falls back to previousActivity when no current one is
      // set.
      if (BaseActivity.currentActivity != null) {
         activity = BaseActivity.currentActivity;
      } else {
         activity = BaseActivity.previousActivity;
      }
      android.widget.TextView cost = activity.findViewById (R.id.actionbar_balance);
      // substring(1) drops the leading currency sign and trim removes the following space. For
      // example "€ 12,34" becomes "12,34", and the comma-to-dot swap lets parseDouble return
      // 12.34.
      String sStartBalance = cost.getText ().toString ().substring (1).trim ();
      Double dStartBalance = Double.parseDouble (sStartBalance.replace (",", "."));

      HelperFunctions.dialpadStartCall (5000);

      if (BaseActivity.currentActivity != null) {
         activity = BaseActivity.currentActivity;
      } else {
         activity = BaseActivity.previousActivity;
      }
      // Looked up after the call starts; findViewById returns null for an id that is not in the
      // layout, which the null checks below handle.
      TextView mTextViewSetupFee = activity.findViewById (R.id.textviewConnectionFee);
      TextView mTextViewCharge = activity.findViewById (R.id.textviewCallingCharge);
      TextView mTextviewDuration = activity.findViewById (R.id.textviewduration);
      // With the rate views missing, charge and fee stay 0. With the duration view missing, the
      // factor stays 0, so the expected cost is 0 and the balance must be unchanged.
      Double dCharge = 0.0;
      String sDuration = "0:00:00";
      int iDuration_Factor = 0;
      Double dConnectionFee = 0.0;

      if ((mTextViewSetupFee != null) && (mTextViewCharge != null)) {

         // Each value drops its first character and swaps comma for dot, and the charge also loses
         // its "per min." text. For example "€0,10per min." parses to 0.10.
         dConnectionFee = Double.parseDouble (mTextViewSetupFee.getText ().toString ().substring (1).replace (",", "."));
         dCharge = Double.parseDouble (mTextViewCharge.getText ().toString ().substring (1).replace (",", ".").replace ("per min.", ""));
      }

      // The 62 s wait keeps the call past one minute before the elapsed time is read.
      HelperFunctions.pauseTestFor (62000);
      if (mTextviewDuration != null) {
         // Expects "H:MM:SS". Characters 2-3 are the minutes and character 5 is the tens digit of
         // the seconds. Minutes are rounded up, e.g. "0:00:45" gives 1 and "0:01:25" gives 2.
         sDuration = mTextviewDuration.getText ().toString ();
         // Determine duration minutes and round them up!
         iDuration_Factor = Integer.parseInt (sDuration.substring (2, 4)) + 1;

         // Check for normal rounding on seconds value
         if ((Integer.parseInt (sDuration.substring (2, 4)) > 0 && Integer.parseInt (sDuration.substring (5, 6)) < 2)) {
            // A third case: "0:01:15" first gives 2, but the minutes are above 0 and the tens
            // digit 1 is below 2, so it drops back to 1.
            iDuration_Factor--;
         }
      }
      // The call is ended only after the duration text has been read.
      HelperFunctions.dialpadStopCall ();

      // *** Check credit!
      Double dTotalCharges = (dCharge * iDuration_Factor) + dConnectionFee;
      Log.d ("TESTCASE_5_2_MINUTES", "Call 1 -> dCharge: " + dCharge + ", iDuration_Factor: " + iDuration_Factor + "(" + sDuration + "), dConnectionFee: " + dConnectionFee);

      HelperFunctions.pauseTestFor (5000);

      // Example: start 12.34, charge 0.10, factor 2 and fee 0.05 give total 0.25 and a stop
      // balance of 12.09.
      Double dStopBalance = dStartBalance - dTotalCharges;
      // Locale.US always yields a decimal point, whatever the device locale. The euro sign and
      // space make "€ 12.09".
      String sStopBalance = "\u20ac " + String.format (Locale.US, "%.2f", dStopBalance);
      // When the displayed start balance used a decimal comma, the expected text switches to one
      // as well, giving "€ 12,09".
      if (sStartBalance.contains (",")) sStopBalance = sStopBalance.replace (".", ",");
      Log.d ("TESTCASE_5_2_MINUTES", "Start balance: \u20ac " + sStartBalance + ", Remaining balance: " + sStopBalance +
              ", Total costs: \u20ac " +
              dTotalCharges.toString () + " (" + String.format (Locale.US, "%.2f", dTotalCharges) + ")");

      // Because withText(sStopBalance) is part of the onView matcher, a wrong balance leaves no
      // matching view, and the check throws NoMatchingViewException instead of reporting a text
      // mismatch.
      ViewInteraction mTextViewBalance = Espresso.onView (Matchers.allOf (
      ViewMatchers.withId (R.id.actionbar_balance),
      ViewMatchers.withText (sStopBalance),
      ViewMatchers.withParent (ViewMatchers.withId (R.id.item_action_balance)),
      ViewMatchers.isDisplayed ()));
      mTextViewBalance.check (ViewAssertions.matches (ViewMatchers.withText (sStopBalance)));

      // *** Make another call ***
      HelperFunctions.pauseTestFor (5000);

      // The second call starts from the expected balance just asserted, not from a new read;
      // substring(1).trim strips the euro sign and space.
      sStartBalance = sStopBalance.substring (1).trim ();
      dStartBalance = Double.parseDouble (sStartBalance.replace (",", "."));

      // The item matches the number dialed on the dialpad earlier, and clicking it starts the
      // second call without using the dialpad.
      Espresso.onData (CustomMatchers.predictiveCallItemValue("0478555048"))
      .inAdapterView (ViewMatchers.withId (R.id.predictive_contacts))
      .perform (ViewActions.click());

      HelperFunctions.pauseTestFor (5000);

      // Get credit..
      if (BaseActivity.currentActivity != null) {
         activity = BaseActivity.currentActivity;
      } else {
         activity = BaseActivity.previousActivity;
      }

      // Re-read from whichever activity is now current. If either rate view is missing, fee and
      // charge keep the first call's values rather than returning to 0.
      mTextViewSetupFee = activity.findViewById (R.id.textviewConnectionFee);
      mTextViewCharge = activity.findViewById (R.id.textviewCallingCharge);
      mTextviewDuration = activity.findViewById (R.id.textviewduration);

      if ((mTextViewSetupFee != null) && (mTextViewCharge != null)) {

         dConnectionFee = Double.parseDouble (mTextViewSetupFee.getText ().toString ().substring (1).replace (",", "."));
         // Unlike the first call, this also removes a "per min" suffix without the dot.
         dCharge = Double.parseDouble (mTextViewCharge.getText ().toString ().substring (1).replace (",", ".").replace ("per min.", "").replace("per min", ""));
      }

      HelperFunctions.pauseTestFor (62000);
      // If the duration view is missing, the factor and duration text keep the first call's
      // values.
      if (mTextviewDuration != null) {
         sDuration = mTextviewDuration.getText ().toString ();
         // Determine duration minutes and round them up!
         iDuration_Factor = Integer.parseInt (sDuration.substring (2, 4)) + 1;

         // Check for normal rounding on seconds value
         if ((Integer.parseInt (sDuration.substring (2, 4)) > 0 && Integer.parseInt (sDuration.substring (5, 6)) < 2)) {
            iDuration_Factor--;
         }
      }
      HelperFunctions.dialpadStopCall ();

      // *** Check credit!
      dTotalCharges = (dCharge * iDuration_Factor) + dConnectionFee;
      Log.d ("TESTCASE_5_2_MINUTES", "Call 2 -> dChargeA: " + dCharge + ", iDurationA_Factor: " + iDuration_Factor + "(" + sDuration + "), dConnectionFeeA: " + dConnectionFee);

      HelperFunctions.pauseTestFor (5000);

      // Same arithmetic and formatting as the first call, applied to the balance left after it.
      dStopBalance = dStartBalance - dTotalCharges;
      sStopBalance = "\u20ac " + String.format (Locale.US, "%.2f", dStopBalance);
      if (sStartBalance.contains (",")) sStopBalance = sStopBalance.replace (".", ",");
      Log.d ("TESTCASE_5_2_MINUTES", "Start balance: \u20ac " + sStartBalance + ", Remaining balance: " + sStopBalance +
              ", Total costs: \u20ac " +
              dTotalCharges.toString () + " (" + String.format (Locale.US, "%.2f", dTotalCharges) + ")");

      // Same assertion as for the first call; a differing balance fails here with no matching
      // view.
      mTextViewBalance = Espresso.onView (Matchers.allOf (
      ViewMatchers.withId (R.id.actionbar_balance),
      ViewMatchers.withText (sStopBalance),
      ViewMatchers.withParent (ViewMatchers.withId (R.id.item_action_balance)),
      ViewMatchers.isDisplayed ()));
      mTextViewBalance.check (ViewAssertions.matches (ViewMatchers.withText (sStopBalance)));

      // Wait a little before finishing...
      HelperFunctions.pauseTestFor (5000);
      Log.d ("TESTCASE_5", "Test Finished: Make a 2 minute call");
   }
}
