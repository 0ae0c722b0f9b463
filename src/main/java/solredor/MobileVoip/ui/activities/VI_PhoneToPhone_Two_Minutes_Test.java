package solredor.MobileVoip.ui.activities;

import android.widget.TextView;

import androidx.test.espresso.DataInteraction;
import androidx.test.espresso.ViewInteraction;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static androidx.test.espresso.Espresso.onData;
import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.assertion.ViewAssertions.matches;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withClassName;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static custom.helper.classes.HelperFunctions.callTabView;
import static custom.helper.classes.HelperFunctions.dialpadPressButton;
import static custom.helper.classes.HelperFunctions.dialpadSelectCallType;
import static custom.helper.classes.HelperFunctions.dialpadStartCall;
import static custom.helper.classes.HelperFunctions.dialpadStopCall;
import static custom.helper.classes.HelperFunctions.pauseTestFor;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;

/**
 * Places two phone-to-phone calls of about 63 seconds each. After each call it checks that the
 * action bar balance dropped by the charges computed from the fees and per-minute rates shown on
 * the call screen.
 */
@RunWith(AndroidJUnit4.class)
public class VI_PhoneToPhone_Two_Minutes_Test {

    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void vi_PhoneToPhone_Two_Minutes_Test() {
        run();
    }

    public void run() {
        // The rule has already launched MainActivity; wait 2 seconds before the first interaction.
        pauseTestFor(2000);
        startTest();
    }

    public void startTest() {

        Log.d("TESTCASE_6", "Test Started: Make a 2 minute phone to phone call");

        // Click call view button
        callTabView("Call");

        // Select PHONE_TO_PHONE calltype
        dialpadSelectCallType("Call Back");

        // Define variables
        TextView mTextViewSetupFeeA = null;
        TextView mTextViewSetupFeeB = null;
        TextView mTextViewChargeA = null;
        TextView mTextViewChargeB = null;
        TextView mTextviewDurationA = null;
        TextView mTextviewDurationB = null;
        // Fees, rates and factors start at zero, so a leg whose views are not found adds nothing
        // to the first total.
        Double dStartBalance = Double.valueOf(0);
        Double dStopBalance = Double.valueOf(0);
        Double dConnectionFeeA = Double.valueOf(0);
        Double dConnectionFeeB = Double.valueOf(0);
        Double dChargeA = Double.valueOf(0);
        Double dChargeB = Double.valueOf(0);
        Double dTotalCharges = Double.valueOf(0);
        int iDurationA_Factor = 0;
        int iDurationB_Factor = 0;
        String sStartBalance;
        String sStopBalance;
        String sDurationA = "0:00:00";
        String sDurationB = "0:00:00";

        // **** First Call ****

        // Dial the number
        dialpadPressButton(0);
        dialpadPressButton(4);
        dialpadPressButton(7);
        dialpadPressButton(8);
        dialpadPressButton(5);
        dialpadPressButton(5);
        dialpadPressButton(5);
        dialpadPressButton(0);
        dialpadPressButton(4);
        dialpadPressButton(8);

        // Get current balance from actionbar
        final BaseActivity activity;
        // Use previousActivity whenever currentActivity is null; the balance view is looked up on
        // the activity chosen here.
        if(BaseActivity.currentActivity != null) {
            activity = BaseActivity.currentActivity;
        } else {
            activity = BaseActivity.previousActivity;
        }

        // Get start balance from actionbar
        TextView balance = activity.findViewById(R.id.actionbar_balance);

        // Format balance
        sStartBalance = balance.getText().toString().substring(1).trim();

        // Convert number
        dStartBalance = Double.parseDouble((sStartBalance).replace(",","."));

        // Start call
        dialpadStartCall(1000);

        // Select first number item
        DataInteraction callTypeList = onData(is(instanceOf(String.class)))
                .inAdapterView(allOf(withClassName(equalTo("com.android.internal.app.AlertController$RecycleListView")),
                        isDisplayed()))
                .atPosition(0);

        // Perform click
        callTypeList.perform(click());

        // Pause for loading of static content
        pauseTestFor(5000);

        // Get current View from activity
        final BaseActivity callActivity;
        // Resolve the activity again after the call screen opens, because the fee, rate and
        // duration views are looked up on this one, not on the activity used for the balance.
        if(BaseActivity.currentActivity != null) {
            callActivity = BaseActivity.currentActivity;
        } else {
            callActivity = BaseActivity.previousActivity;
        }

        // Get view controls
        mTextViewSetupFeeA = callActivity.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhA);
        mTextViewSetupFeeB = callActivity.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhB);
        mTextViewChargeA = callActivity.findViewById(R.id.textviewCallingChargePh2PhA);
        mTextViewChargeB = callActivity.findViewById(R.id.textviewCallingChargePh2PhB);

        // Get call duration from view
        mTextviewDurationA = callActivity.findViewById(R.id.textviewdurationPh2PhA);
        mTextviewDurationB = callActivity.findViewById(R.id.textviewdurationPh2PhB);

        // Format values
        if(mTextViewSetupFeeA != null &&
                mTextViewSetupFeeB != null &&
                mTextViewChargeA != null &&
                mTextViewChargeB != null) {

            // Each text loses its first character and takes a comma decimal. Rates also lose "per
            // min.", so "€0,05 per min." becomes "0.05 ", which parseDouble accepts. Any other
            // unexpected text throws NumberFormatException and fails the test.
            dConnectionFeeA = Double.parseDouble(mTextViewSetupFeeA.getText().toString().substring(1).replace(",","."));
            dConnectionFeeB = Double.parseDouble(mTextViewSetupFeeB.getText().toString().substring(1).replace(",","."));
            dChargeA = Double.parseDouble(mTextViewChargeA.getText().toString().substring(1).replace(",",".").replace("per min.",""));
            dChargeB = Double.parseDouble(mTextViewChargeB.getText().toString().substring(1).replace(",",".").replace("per min.",""));

        }

        // Pause for 63 seconds
        pauseTestFor(63000);

        // Stop call
        dialpadStopCall();

        // Get values
        if(mTextviewDurationA != null && mTextviewDurationB != null) {

            // Durations are read only after the call stops. If either view is missing, the factors
            // keep their previous values (0 on the first call).
            sDurationA = mTextviewDurationA.getText().toString();
            sDurationB = mTextviewDurationB.getText().toString();

            // Set duration
            iDurationA_Factor = Integer.parseInt(sDurationA.substring(2,4)) + 1;
            // The factor is minutes + 1, assuming "H:MM:SS" with a one-digit hour: characters 2-3
            // are the minutes and character 5 is the tens digit of the seconds. "0:01:25" gives 2.
            // "0:01:01" gives 2, which is reduced to 1 below. "0:00:45" gives 1 and is never
            // reduced.
            iDurationB_Factor = Integer.parseInt(sDurationB.substring(2,4)) + 1;

            // Check if duration is above 1 minute
            if(Integer.parseInt(sDurationA.substring(2,4)) > 0) {

                // Check if the tens digit of the seconds is below 2
                if(Integer.parseInt(sDurationA.substring(5,6)) < 2) {

                    // Disregard first minute
                    iDurationA_Factor--;
                }
            }
            // Leg B uses the same rounding as leg A.
            if(Integer.parseInt(sDurationB.substring(2,4)) > 0) {

                if(Integer.parseInt(sDurationB.substring(5,6)) < 2) {
                    iDurationB_Factor--;
                }
            }
        }

        // Calculate total
        dTotalCharges = (dChargeA * iDurationA_Factor) + dConnectionFeeA + (dChargeB * iDurationB_Factor) + dConnectionFeeB;

        // Output
        Log.d("TESTCASE_6_2_MINUTES","Call 1 -> dChargeA: " + dChargeA + ", iDurationA_Factor: " + iDurationA_Factor + "(" + sDurationA + ")" + ", dConnectionFeeA: " + dConnectionFeeA
                + ", dChargeB: " + dChargeB + ", iDurationB_Factor: " + iDurationB_Factor + "(" +sDurationB + ")" + ", dConnectionFeeB: " + dConnectionFeeB);

        // Test to see if actionbar updates
        // Pause for 5 seconds
        pauseTestFor(5000);

        // Calculate stop balance
        dStopBalance = dStartBalance - dTotalCharges;

        // Format remaining balance
        sStopBalance = "\u20AC " + String.format(Locale.US,"%.2f", dStopBalance);
        if (sStartBalance.contains(",")) sStopBalance = sStopBalance.replace(".", ",");

        // Output
        Log.d("TESTCASE_6_2_MINUTES", "Start balance: \u20AC " + sStartBalance + ", Remaining balance: " + sStopBalance + ", Total costs: \u20AC " + dTotalCharges.toString() + " (" + String.format(Locale.US,"%.2f", dTotalCharges) + ")");

        // Check if text as been changed
        ViewInteraction textView2 = onView(
                allOf(withId(R.id.actionbar_balance), withText(sStopBalance),
                        withParent(withId(R.id.item_action_balance)),
                        isDisplayed()));
        // withText(sStopBalance) is also in the onView matcher, so a different balance fails as
        // "no matching view" before this assertion runs. The expected text is "€ " plus two
        // decimals with a Locale.US dot. For example, rates 0.05, factors 2 and fees 0.10 on both
        // legs total 0.40, and a 10.00 start gives "€ 9.60".
        textView2.check(matches(withText(sStopBalance)));

        // **** Second Phone To Phone Call ****

        // Pause for 5seconds
        pauseTestFor(5000);

        // Format remaining balance
        sStartBalance = sStopBalance.substring(1).trim();
        // The second call starts from the expected value rather than a fresh action bar read. This
        // holds only because the check above passed. "€ 9.60" becomes "9.60" after dropping the
        // first character and trimming.
        dStartBalance = Double.parseDouble((sStartBalance).replace(",","."));

        // Dial the number
        dialpadPressButton(0);
        // Same number as the first call; it is dialed before the call starts.
        dialpadPressButton(4);
        dialpadPressButton(7);
        dialpadPressButton(8);
        dialpadPressButton(5);
        dialpadPressButton(5);
        dialpadPressButton(5);
        dialpadPressButton(0);
        dialpadPressButton(4);
        dialpadPressButton(8);

        // Pause for half a second
        pauseTestFor(500);

        // Start call
        dialpadStartCall(1000);

        // Select first number item
        DataInteraction callTypeList2 = onData(is(instanceOf(String.class)))
                .inAdapterView(allOf(withClassName(equalTo("com.android.internal.app.AlertController$RecycleListView")),
                        isDisplayed()))
                .atPosition(0);

        // Perform click
        callTypeList2.perform(click());

        // Pause for loading of static content
        pauseTestFor(5000);

        // Get current View from activity
        final BaseActivity callActivity2;
        // Resolved the same way as for the first call.
        if(BaseActivity.currentActivity != null) {
            callActivity2 = BaseActivity.currentActivity;
        } else {
            callActivity2 = BaseActivity.previousActivity;
        }

        // Get view controls
        mTextViewSetupFeeA = callActivity2.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhA);
        mTextViewSetupFeeB = callActivity2.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhB);
        mTextViewChargeA = callActivity2.findViewById(R.id.textviewCallingChargePh2PhA);
        mTextViewChargeB = callActivity2.findViewById(R.id.textviewCallingChargePh2PhB);

        // Get call duration from view
        mTextviewDurationA = callActivity2.findViewById(R.id.textviewdurationPh2PhA);
        mTextviewDurationB = callActivity2.findViewById(R.id.textviewdurationPh2PhB);

        // Format values
        if(mTextViewSetupFeeA != null &&
                mTextViewSetupFeeB != null &&
                mTextViewChargeA != null &&
                mTextViewChargeB != null) {

            // If any of the four views is missing here, the fees and rates parsed on the first
            // call are reused.
            dConnectionFeeA = Double.parseDouble(mTextViewSetupFeeA.getText().toString().substring(1).replace(",","."));
            dConnectionFeeB = Double.parseDouble(mTextViewSetupFeeB.getText().toString().substring(1).replace(",","."));
            dChargeA = Double.parseDouble(mTextViewChargeA.getText().toString().substring(1).replace(",",".").replace("per min.",""));
            dChargeB = Double.parseDouble(mTextViewChargeB.getText().toString().substring(1).replace(",",".").replace("per min.",""));
        }

        // Pause for 63 seconds
        pauseTestFor(63000);

        // Stop call
        dialpadStopCall();

        // Get values
        if(mTextviewDurationA != null && mTextviewDurationB != null) {

            // If either duration view is missing, the first call's durations and factors are
            // reused.
            sDurationA = mTextviewDurationA.getText().toString();
            sDurationB = mTextviewDurationB.getText().toString();

            // Set duration
            iDurationA_Factor = Integer.parseInt(sDurationA.substring(2,4)) + 1;
            // Same minute rounding as the first call: minutes + 1, reduced by one when minutes > 0
            // and the tens digit of the seconds is below 2.
            iDurationB_Factor = Integer.parseInt(sDurationB.substring(2,4)) + 1;

            // Check if duration is above 1 minute
            if(Integer.parseInt(sDurationA.substring(2,4)) > 0) {

                // Check if the tens digit of the seconds is below 2
                if(Integer.parseInt(sDurationA.substring(5,6)) < 2) {

                    // Disregard first minute
                    iDurationA_Factor--;
                }
            }
            // Leg B uses the same rounding as leg A.
            if(Integer.parseInt(sDurationB.substring(2,4)) > 0) {

                if(Integer.parseInt(sDurationB.substring(5,6)) < 2) {
                    iDurationB_Factor--;
                }
            }
        }

        // Calculate total
        dTotalCharges = (dChargeA * iDurationA_Factor) + dConnectionFeeA + (dChargeB * iDurationB_Factor) + dConnectionFeeB;

        // Output
        Log.d("TESTCASE_6_2_MINUTES","Call 2 -> dChargeA: " + dChargeA + ", iDurationA_Factor: " + iDurationA_Factor + "(" + sDurationA + ")" + ", dConnectionFeeA: " + dConnectionFeeA
                + ", dChargeB: " + dChargeB + ", iDurationB_Factor: " + iDurationB_Factor + "(" +sDurationB + ")" + ", dConnectionFeeB: " + dConnectionFeeB);

        // Test to see if actionbar updates
        // Pause for 5 seconds
        pauseTestFor(5000);

        // Calculate stop balance
        dStopBalance = dStartBalance - dTotalCharges;

        // Format remaining balance
        sStopBalance = "\u20AC " + String.format(Locale.US,"%.2f", dStopBalance);
        if (sStartBalance.contains(",")) sStopBalance = sStopBalance.replace(".", ",");

        // Output
        Log.d("TESTCASE_6_2_MINUTES", "Start balance: \u20AC " + sStartBalance + ", Remaining balance: " + sStopBalance + ", Total costs: \u20AC " + dTotalCharges.toString() + " (" + String.format(Locale.US,"%.2f", dTotalCharges) + ")");

        // Check if text as been changed
        ViewInteraction textView3 = onView(
                allOf(withId(R.id.actionbar_balance), withText(sStopBalance),
                        withParent(withId(R.id.item_action_balance)),
                        isDisplayed()));
        // Same check as after the first call. A mismatch fails through the onView matcher before
        // the assertion.
        textView3.check(matches(withText(sStopBalance)));

        // pause for 5 seconds
        pauseTestFor(5000);

        Log.d("TESTCASE_6", "Test Finished: Make a 2 minute phone to phone call");
    }
}
