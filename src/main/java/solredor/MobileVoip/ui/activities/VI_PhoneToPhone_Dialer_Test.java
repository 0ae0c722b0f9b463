/*
 * Instrumented Espresso test that places a phone-to-phone call typed on the dialpad and checks the
 * action-bar balance afterwards. It taps "Call", passes "Call Back" to
 * HelperFunctions.dialpadSelectCallType, enters ten digits and reads the starting balance before
 * starting the call. It then picks the first number offered in the dialog and reads two connection
 * fees and two per-minute charges from the call view. After hanging up, the displayed balance must
 * equal the start minus their sum, with two decimals.
 */
package solredor.MobileVoip.ui.activities;

import android.widget.TextView;

import androidx.test.espresso.DataInteraction;
import androidx.test.espresso.Espresso;
import androidx.test.espresso.ViewInteraction;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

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
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;

@RunWith(AndroidJUnit4.class)
public class VI_PhoneToPhone_Dialer_Test {

    /**
     * ActivityTestRule launches MainActivity before each test method and finishes it afterwards.
     */
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void vi_Phone_To_Phone_Dialer_Test() {
        run();
    }

    public void run() {

        HelperFunctions.pauseTestFor(2000);
        startTest();
    }

    public void startTest() {

        Log.d("TESTCASE_6", "Test Started: Make a phone to phone call");

        // The view is matched only by its text "Call" and visibility, so a second visible view
        // with that text makes Espresso throw AmbiguousViewMatcherException.
        ViewInteraction textView = onView(
                allOf(withText("Call"),
                        isDisplayed()));
        textView.perform(click());

        HelperFunctions.dialpadSelectCallType("Call Back");

        // Each call presses one dialpad key by its digit, and the order of these calls gives the
        // number entered.
        HelperFunctions.dialpadPressButton(0);
        HelperFunctions.dialpadPressButton(4);
        HelperFunctions.dialpadPressButton(7);
        HelperFunctions.dialpadPressButton(8);
        HelperFunctions.dialpadPressButton(5);
        HelperFunctions.dialpadPressButton(5);
        HelperFunctions.dialpadPressButton(5);
        HelperFunctions.dialpadPressButton(0);
        HelperFunctions.dialpadPressButton(4);
        HelperFunctions.dialpadPressButton(8);

        HelperFunctions.pauseTestFor(1000);

        BaseActivity basisActivityObject;
        // The current activity is used when set, otherwise the previous one. If both are null,
        // findViewById throws NullPointerException.
        if (BaseActivity.currentActivity != null) basisActivityObject = BaseActivity.currentActivity;
        else basisActivityObject = BaseActivity.previousActivity;
        TextView textviewActionbarcreditBeforecall = (TextView) basisActivityObject.findViewById(R.id.actionbar_balance);
        String sActionbarText = textviewActionbarcreditBeforecall.getText().toString();
        // "€ "
        String sActionbarAmount = sActionbarText.substring(1).trim();
        // For example, "€ 5,00" loses its sign and space, becomes "5.00" and parses to 5.0. An
        // empty balance text makes substring(1) throw.
        Double dStartBalance = Double.parseDouble(sActionbarAmount.replace(",", "."));

        // dTotalCharges only changes if all four fee views are found during the call.
        Double dTotalCharges = 0.0;

        // The number-choice dialog handled next has to be visible once this returns, because
        // onData searches only displayed adapter views.
        HelperFunctions.dialpadStartCall(1000);

        // Select first number in list for autotesting
        DataInteraction firstElementPhoneList = onData(is(instanceOf(String.class)))
                .inAdapterView(allOf(withClassName(equalTo("com.android.internal.app.AlertController$RecycleListView")),
                        isDisplayed()))
                .atPosition(0);
        // The first String item of the platform AlertDialog list is clicked, so whichever number
        // that dialog lists first is called.
        firstElementPhoneList.perform(click());

        HelperFunctions.pauseTestFor(5000);

        // In call view
        if (BaseActivity.currentActivity != null) basisActivityObject = BaseActivity.currentActivity;
        else basisActivityObject = BaseActivity.previousActivity;
        // These views come from findViewById, so each is null when the call view has not appeared
        // within the five-second wait or lacks that id.
        TextView mTextViewSetupFeeA = (TextView) basisActivityObject.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhA);
        TextView mTextViewSetupFeeB = (TextView) basisActivityObject.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhB);
        TextView mTextViewChargeA = (TextView) basisActivityObject.findViewById(R.id.textviewCallingChargePh2PhA);
        TextView mTextViewChargeB = (TextView) basisActivityObject.findViewById(R.id.textviewCallingChargePh2PhB);
        Double dConnectionFeeA = 0.0;
        Double dConnectionFeeB = 0.0;
        Double dChargeA = 0.0;
        Double dChargeB = 0.0;

        // All four views must exist; otherwise every fee stays 0.0 and the expected balance equals
        // the start balance.
        if (mTextViewSetupFeeA != null && mTextViewSetupFeeB != null && mTextViewChargeA != null && mTextViewChargeB != null) {

            dConnectionFeeA = Double.parseDouble(mTextViewSetupFeeA.getText().toString().substring(1).replace(",", "."));
            dConnectionFeeB = Double.parseDouble(mTextViewSetupFeeB.getText().toString().substring(1).replace(",", "."));
            // Besides dropping the first character and swapping the comma, "per min." is removed,
            // so "€0,10 per min." parses to 0.10. Other leftover text makes parseDouble throw
            // NumberFormatException.
            dChargeA = Double.parseDouble(mTextViewChargeA.getText().toString().substring(1).replace(",", ".").replace("per min.", ""));
            dChargeB = Double.parseDouble(mTextViewChargeB.getText().toString().substring(1).replace(",", ".").replace("per min.", ""));

            // Each per-minute rate is counted once, whatever the length of the wait below. For
            // example, fees of 0.15 and 0.15 with rates of 0.05 and 0.10 give 0.45.
            dTotalCharges = dConnectionFeeA + dConnectionFeeB + dChargeA + dChargeB;
        }

        // Wait 15 seconds
        HelperFunctions.pauseTestFor(15000);

        // Press the hang up button
        ViewInteraction appCompatButton4 = Espresso.onView(
                allOf(withId(R.id.fab_end_call),
                        isDisplayed()));
        // The call is ended through the visible fab_end_call button, and five seconds follow for
        // the balance to update.
        appCompatButton4.perform(click());

        HelperFunctions.pauseTestFor(5000);

        // This is the same sum as dTotalCharges. For example, 5.00 minus 0.45 gives 4.55, shown as
        // "€ 4,55" when the text read before the call had a comma.
        Double dStopBalance = dStartBalance - (dConnectionFeeA + dConnectionFeeB + dChargeA + dChargeB);
        String sStopBalance = "\u20ac " + String.format(Locale.US, "%.2f", dStopBalance);
        if (sActionbarAmount.contains(",")) sStopBalance = sStopBalance.replace(".", ",");

        Log.d("TESTCASE_6_DIALER", "Start balance: \u20ac " + sActionbarAmount + ", Remaining balance: " + sStopBalance + ", Total costs: \u20ac " + dTotalCharges.toString());

        // Check the resulting balance
        ViewInteraction textViewBalance = onView(
                allOf(withId(R.id.actionbar_balance), withText(sStopBalance),
                        withParent(withId(R.id.item_action_balance)),
                        isDisplayed()));
        // The lookup already requires text equal to sStopBalance, so a different displayed balance
        // fails with NoMatchingViewException.
        textViewBalance.check(matches(withText(sStopBalance)));

        HelperFunctions.pauseTestFor(5000);

        Log.d("TESTCASE_6", "Test Finished: Make a phone to phone call");
    }
}
