/*
 * Instrumented Espresso test that sends one SMS addressed to two numbers from the Message tab and
 * checks that the action-bar balance goes down. The balance is read from the actionbar_balance
 * TextView of the current BaseActivity before and after sending. It is parsed from its
 * euro-prefixed text with either decimal separator. The later reading is turned back into a
 * two-decimal euro string and matched against the displayed view. Unlike the no-caller-ID test, no
 * caller ID is chosen first, so the send uses the app's current setting.
 */
package solredor.MobileVoip.ui.activities;

import android.widget.TextView;

import androidx.test.espresso.Espresso;
import androidx.test.espresso.ViewInteraction;
import androidx.test.espresso.action.ViewActions;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.assertion.ViewAssertions.matches;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withContentDescription;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static org.hamcrest.Matchers.allOf;
import static org.junit.Assert.assertTrue;

@RunWith(AndroidJUnit4.class)
public class VII_Sms_Two_Recipients_Test {

    /**
     * The rule launches MainActivity before each test method and finishes it afterwards, so the
     * Message tab is reached from a fresh start.
     */
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void vii_Sms_Two_Recipients_Test() {
        run();
    }

    /**
     * The two-second pause lets the launched activity settle before the first tab switch.
     */
    public void run() {

        HelperFunctions.pauseTestFor(2000);
        startTest();
    }

    public void startTest() {

        Log.d("TESTCASE_7", "Test Started: Send a SMS to 2 recipients");

        // Got to SMS view
        HelperFunctions.switchToTab("Message");

        // Half a second passes after the tab switch so the Message view is showing before the
        // balance is read.
        HelperFunctions.pauseTestFor(500);

        BaseActivity basisActivityObject;
        // The current activity is used when set, otherwise the previous one. If both are null,
        // findViewById throws NullPointerException, and getText throws when actionbar_balance is
        // not in that activity's layout.
        if (BaseActivity.currentActivity != null) basisActivityObject = BaseActivity.currentActivity;
        else basisActivityObject = BaseActivity.previousActivity;
        TextView textviewActionbarcredit = (TextView) basisActivityObject.findViewById(R.id.actionbar_balance);
        String sActionbarText = textviewActionbarcredit.getText().toString();
        // "€ "
        String sActionbarAmount = sActionbarText.substring(1).trim();
        // For example, "€ 4,50" loses its first character and the space, then becomes "4.50" and
        // parses to 4.5. A text shorter than one character makes substring(1) throw.
        Double dStartBalance = Double.valueOf(Double.parseDouble(sActionbarAmount.replace(",", ".")));

        Double dTotalCharges = 0.0;

        // Select both recipients
        ViewInteraction appCompatEditText2 = Espresso.onView(
                allOf(withId(R.id.layout_history_sms_edittext_recipient), isDisplayed()));
        // Both numbers go into the single recipient field, separated by " ; ", so one send covers
        // both of them.
        appCompatEditText2.perform(ViewActions.replaceText("0600000001 ; 0600000002"));
        // The keyboard is closed so it does not cover the message field and the send button, which
        // must pass isDisplayed to be matched.
        appCompatEditText2.perform(ViewActions.closeSoftKeyboard());
        HelperFunctions.pauseTestFor(1000);

        // Enter text of the sms
        ViewInteraction appCompatEditText3 = Espresso.onView(
                allOf(withId(R.id.layout_history_sms_edittext_text), isDisplayed()));
        // The message field is clicked to give it focus before replaceText fills it.
        appCompatEditText3.perform(click());
        appCompatEditText3.perform(ViewActions.replaceText("this sms is send by the autotester"));

        HelperFunctions.pauseTestFor(2000);

        ViewInteraction appCompatImageButton = Espresso.onView(
                allOf(withId(R.id.layout_history_sms_button_send), withContentDescription("Send"), isDisplayed()));
        appCompatImageButton.perform(click());

        // Two seconds are allowed for the charge to reach the balance view before it is read
        // again.
        HelperFunctions.pauseTestFor(2000);

        // The activity is resolved again because the one captured before sending may no longer be
        // current.
        if (BaseActivity.currentActivity != null) basisActivityObject = BaseActivity.currentActivity;
        else basisActivityObject = BaseActivity.previousActivity;
        TextView textviewActionbarcreditAfterSms = (TextView) basisActivityObject.findViewById(R.id.actionbar_balance);
        String sActionbarTextSmsCostsAfterSms = textviewActionbarcreditAfterSms.getText().toString();
        // "€ "
        String sActionbarAmountSmsCostsAfterSms = sActionbarTextSmsCostsAfterSms.substring(1).trim();
        Double dStopBalance = Double.parseDouble(sActionbarAmountSmsCostsAfterSms.replace(",", "."));
        // Sending the SMS has to lower the balance.
        assertTrue("the SMS was not charged", dStopBalance < dStartBalance);
        // Locale.US gives a dot as the decimal separator, which is swapped for a comma when the
        // displayed balance uses one, e.g. 4.5 becomes "€ 4,50".
        String sStopBalance = "\u20ac " + String.format(Locale.US, "%.2f", dStopBalance);
        if (sActionbarAmountSmsCostsAfterSms.contains(",")) sStopBalance = sStopBalance.replace(".", ",");

        // The log pairs the trimmed start text with the rebuilt remaining balance string.
        Log.d("TESTCASE_7_SMS_2_RECEP", "Start balance: \u20ac " + sActionbarAmount + ", Remaining balance: " + sStopBalance);
        HelperFunctions.pauseTestFor(1000);

        // The lookup already requires text equal to sStopBalance, so a mismatch surfaces as
        // NoMatchingViewException rather than a failed check. Since sStopBalance comes from the
        // value just read, it matches when the display uses "€ " plus two decimals.
        ViewInteraction textViewBalance = onView(
                allOf(withId(R.id.actionbar_balance), withText(sStopBalance),
                        withParent(withId(R.id.item_action_balance)),
                        isDisplayed()));
        textViewBalance.check(matches(withText(sStopBalance)));

        // The test ends after this four-second wait without pressing back.
        HelperFunctions.pauseTestFor(4000);

        Log.d("TESTCASE_7", "Test Finished: Send a SMS to 2 recipients");
    }
}
