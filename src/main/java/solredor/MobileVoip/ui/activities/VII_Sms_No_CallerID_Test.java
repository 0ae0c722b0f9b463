/*
 * Instrumented Espresso test that first passes index 4 to HelperFunctions.selectCallerID from the
 * "Caller ID" hamburger item, then sends one SMS from the Message tab and checks that the
 * action-bar balance went down. Both balances are read directly from the actionbar_balance
 * TextView of whichever BaseActivity is current. Each is parsed from its euro-prefixed text, which
 * may use either a comma or a dot as the decimal separator. After sending, the new balance is
 * rebuilt as a two-decimal euro string and matched against the displayed view. Fixed
 * HelperFunctions pauses separate the steps, so each app action must finish within its wait.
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
public class VII_Sms_No_CallerID_Test {

    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void vii_Sms_No_CallerID_Test() {
        run();
    }

    /**
     * run gives the launched MainActivity two seconds before startTest begins interacting with it.
     */
    public void run() {

        HelperFunctions.pauseTestFor(2000);
        startTest();
    }

    public void startTest() {

        Log.d("TESTCASE_7", "Test Started: Send a SMS with no CallerID selected");

        HelperFunctions.openHamburgerItem("Caller ID");

        // The caller ID choice is made before the SMS is composed, so the send below uses whatever
        // setting index 4 produced.
        HelperFunctions.selectCallerID(4);

        // pressBack leaves the screen opened through the hamburger item before the Message tab is
        // selected.
        Espresso.pressBack();

        HelperFunctions.pauseTestFor(500);

        // Go to SMS view
        HelperFunctions.switchToTab("Message");

        BaseActivity basisActivityObject;
        // BaseActivity holds static currentActivity and previousActivity references, and the
        // current one wins when set. If both are null, findViewById throws a NullPointerException;
        // getText does the same when actionbar_balance is absent from the layout.
        if (BaseActivity.currentActivity != null) basisActivityObject = BaseActivity.currentActivity;
        else basisActivityObject = BaseActivity.previousActivity;
        TextView textviewActionbarcredit = (TextView) basisActivityObject.findViewById(R.id.actionbar_balance);
        String sActionbarText = textviewActionbarcredit.getText().toString();
        // substring(1) drops the leading euro sign and trim removes the space after it. For
        // example, "€ 12,34" gives "12,34", which the comma-to-dot swap turns into 12.34. An empty
        // balance text makes substring(1) throw.
        String sActionbarAmount = sActionbarText.substring(1).trim();
        Double dStartBalance = Double.valueOf(Double.parseDouble(sActionbarAmount.replace(",", ".")));

        Double dTotalCharges = 0.0;

        // Select reciepient
        ViewInteraction appCompatEditText2 = Espresso.onView(
                allOf(withId(R.id.layout_history_sms_edittext_recipient), isDisplayed()));
        // replaceText sets the field content directly instead of typing it, so no key events or
        // keyboard timing are involved.
        appCompatEditText2.perform(ViewActions.replaceText("0600000001"));

        // Enter text
        ViewInteraction appCompatEditText3 = Espresso.onView(
                allOf(withId(R.id.layout_history_sms_edittext_text), isDisplayed()));
        appCompatEditText3.perform(ViewActions.replaceText("this sms is send by the autotester (no callerid)"));

        // Click send button
        ViewInteraction appCompatImageButton = Espresso.onView(
                allOf(withId(R.id.layout_history_sms_button_send), withContentDescription("Send"), isDisplayed()));
        // The button must match its id, the "Send" content description and visibility together; if
        // any of them differs, Espresso throws NoMatchingViewException.
        appCompatImageButton.perform(click());

        // Two seconds are allowed for the charge to reach the balance view before it is read
        // again.
        HelperFunctions.pauseTestFor(2000);

        // The activity is looked up again because the one captured before sending may no longer be
        // current.
        if (BaseActivity.currentActivity != null) basisActivityObject = BaseActivity.currentActivity;
        else basisActivityObject = BaseActivity.previousActivity;
        TextView textviewActionbarcreditAfterCall = (TextView) basisActivityObject.findViewById(R.id.actionbar_balance);
        String sActionbarTextSmsCostsAfterSms = textviewActionbarcreditAfterCall.getText().toString();

        // "€ "
        String sActionbarAmountSmsCostsAfterSms = sActionbarTextSmsCostsAfterSms.substring(1).trim();
        Double dStopBalance = Double.parseDouble(sActionbarAmountSmsCostsAfterSms.replace(",", "."));
        // Sending the SMS has to lower the balance.
        assertTrue("the SMS was not charged", dStopBalance < dStartBalance);
        // Locale.US gives a dot and two decimals, e.g. 12.3 becomes "€ 12.30". The dot becomes a
        // comma when the displayed balance uses a comma.
        String sStopBalance = "\u20ac " + String.format(Locale.US, "%.2f", dStopBalance);
        if (sActionbarAmountSmsCostsAfterSms.contains(",")) sStopBalance = sStopBalance.replace(".", ",");

        // The start balance is logged as the trimmed text read before sending, and the remaining
        // balance as the reformatted string.
        Log.d("TESTCASE_7_SMS_2", "Start balance: \u20ac " + sActionbarAmount + ", Remaining balance: " + sStopBalance);
        HelperFunctions.pauseTestFor(1000);

        // withText(sStopBalance) is part of the lookup itself, so a view showing different text
        // fails here with NoMatchingViewException before the check runs. Because sStopBalance is
        // rebuilt from the text read above, the match holds when the display shows the euro sign,
        // one space and two decimals.
        ViewInteraction textViewBalance = onView(
                allOf(withId(R.id.actionbar_balance), withText(sStopBalance),
                        withParent(withId(R.id.item_action_balance)),
                        isDisplayed()));
        textViewBalance.check(matches(withText(sStopBalance)));

        HelperFunctions.pauseTestFor(4000);

        // A final pressBack and a three-second wait close the test before the rule finishes
        // MainActivity.
        Espresso.pressBack();
        HelperFunctions.pauseTestFor(3000);

        Log.d("TESTCASE_7", "Test Finished: Send a SMS with no CallerID selected");
    }
}
