/*
 * Sends one SMS with a caller ID selected and checks that it was charged. The balance in the
 * action bar is read before and after sending, and the end value must be lower. The action bar
 * must then show the end value, formatted the way the label already writes it. Views are read both
 * through Espresso and directly from the BaseActivity instance found at that moment, which is
 * looked up again after sending.
 */
package solredor.MobileVoip.ui.activities;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.action.ViewActions.replaceText;
import static androidx.test.espresso.assertion.ViewAssertions.matches;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withContentDescription;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static org.hamcrest.Matchers.allOf;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.test.espresso.Espresso;
import androidx.test.espresso.ViewInteraction;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.widgets.ContactsTextView;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AndroidJUnit4.class)
public class VII_Sms_CallerID_Test {

    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void vii_Sms_CallerID_Test() {
        run();
    }

	@SuppressWarnings("all")
    public void run() {

        // Waits 4000 ms before the steps begin, longer than the other scenarios' run methods.
        HelperFunctions.pauseTestFor(4000);

        startTest();

    }

    public void startTest() {

        Log.d("TESTCASE_7", "Test Started: Send a SMS using a callerid");

            //Select a caller
            HelperFunctions.selectCallerID(1);

            Espresso.pressBack();

            HelperFunctions.switchToTab("Message");

            HelperFunctions.pauseTestFor(2000);


            BaseActivity activite;

            // currentActivity is used when set, and previousActivity is the fallback; if both are
            // null, the findViewById call below throws NullPointerException.
            if (BaseActivity.currentActivity!=null){
                activite =   BaseActivity.currentActivity;
            }else{
                activite =   BaseActivity.previousActivity;
            }



            //Get text field of the balance in the actionbar
            TextView lblActionbarBalance = (TextView) activite.findViewById(R.id.actionbar_balance);
            // substring(1) drops the label's first character, and trim removes the space after it,
            // e.g. "€ 12,34" becomes "12,34"; an empty label makes substring throw
            // StringIndexOutOfBoundsException.
            String sStartBalance = lblActionbarBalance.getText().toString().substring(1).trim();
            // Double.parseDouble accepts only a dot as the decimal mark, so a comma is swapped
            // first: "12,34" gives 12.34.
            Double dStartBalance = Double.parseDouble(sStartBalance.replace(",", "."));
            Double dEndBalance =0.0;

            //Enter a phonenumber that fits inside the textbox
            ViewInteraction contactsTextView = onView(
                    allOf(withId(R.id.layout_history_sms_edittext_recipient), isDisplayed()));
            // replaceText sets the whole field at once instead of typing it, and the click
            // afterwards puts focus on the field.
            contactsTextView.perform(replaceText("0612345678"), click());

            HelperFunctions.pauseTestFor(2000);

            ViewInteraction appCompatEditText3 = onView(
                    allOf(withId(R.id.layout_history_sms_edittext_text), isDisplayed()));
            appCompatEditText3.perform(replaceText("this sms is send by the autotester"), click());


            HelperFunctions.pauseTestFor(2000);

            //Read back the recipient number
            ContactsTextView recipientTextView = (ContactsTextView) activite.findViewById(R.id.layout_history_sms_edittext_recipient);
            // Reads the value the recipient field holds after entry, used only for the log line
            // below.
            String recipientNumber = recipientTextView.getText().toString();
            Log.d("TEST", "Number to SMS to: " + recipientNumber);

            //Send the SMS
                    ViewInteraction appCompatImageButton2 = onView(
                            allOf(withId(R.id.layout_history_sms_button_send), withContentDescription("Send"),
                                    isDisplayed()));
                    // Sending happens here; the 2-second pause that follows comes before the
                    // balance is read again.
                    appCompatImageButton2.perform(click());




            HelperFunctions.pauseTestFor(2000);

            //Get the balance in the actionbar again after sending
            if (BaseActivity.currentActivity!=null){
                // The activity is fetched again, not reused from before sending, so the end
                // balance comes from whichever instance is current now.
                activite =   BaseActivity.currentActivity;
            }else{
                activite =   BaseActivity.previousActivity;
            }

            TextView lblActionbarBalanceHistory2 = (TextView) activite.findViewById(R.id.actionbar_balance);
            // Parsed the same way as the start balance: first character dropped, trimmed, comma
            // turned into a dot.
            String sBalance = lblActionbarBalanceHistory2.getText().toString().substring(1).trim();
            dEndBalance = Double.parseDouble(sBalance.replace(",", "."));
            // Sending the SMS has to lower the balance.
            assertTrue("the SMS was not charged", dEndBalance < dStartBalance);

            // Holds the end balance as text in the label's format. Locale.US gives a dot and two
            // decimals, e.g. 12.3 becomes "€ 12.30", and the next line turns it into "€ 12,30"
            // when the label used a comma.
            String sStartBalanceString = "€ " + String.format(Locale.US,"%.2f", dEndBalance);
            if (sBalance.contains(",")) sStartBalanceString = sStartBalanceString.replace(".", ",");

        Log.d("TESTCASE_7_SMS_1", "Start balance: € "+ sStartBalance + ", Remaining balance: " + sStartBalanceString);

        //Check that the actionbar shows the remaining balance
            HelperFunctions.pauseTestFor(5000);
            // The match needs the exact text, the parent item_action_balance and visibility, so a
            // different amount already makes the check on the next line fail with no matching
            // view.
            ViewInteraction textView = onView(
                    allOf(withId(R.id.actionbar_balance), withText(sStartBalanceString),
                            withParent(withId(R.id.item_action_balance)),
                            isDisplayed()));
            textView.check(matches(withText(sStartBalanceString)));

            HelperFunctions.pauseTestFor(4000);


        Log.d("TESTCASE_7", "Test Finished: Send a SMS using a callerid");
    }
}
