/*
 * Sends an SMS from the Message tab and checks that the balance shown in the action bar went down.
 * The balance is read straight from the TextView of the current BaseActivity before and after the
 * send. Both readings are parsed the same way, and the lower end balance is then checked again
 * through an Espresso substring match on the same view.
 */
package test.no.userinput;

import android.widget.TextView;

import androidx.test.espresso.ViewInteraction;
import androidx.test.espresso.assertion.ViewAssertions;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.Espresso.pressBack;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.action.ViewActions.replaceText;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withContentDescription;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static androidx.test.espresso.matcher.ViewMatchers.withSubstring;
import static org.hamcrest.Matchers.allOf;
import static org.junit.Assert.assertTrue;

@RunWith(AndroidJUnit4.class)
public class test_f_Sms {
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(
            MainActivity.class);

    @Test
    public void vii_Sms_No_CallerID_Test() {
        Log.d("AUTOTEST", "--- Test Started:  Send a SMS with no CallerID selected ---");

        HelperFunctions.pauseTestFor(2000);

        HelperFunctions.switchToTab("Message");

        // balance and activity are set twice: once for the starting balance and again for the
        // balance after sending.
        TextView balance;
        BaseActivity activity;
        // BaseActivity holds static references to the current and previous activity, and
        // previousActivity covers the moment between screens. If both are null, the findViewById
        // call below throws NullPointerException.
        if (BaseActivity.currentActivity != null) {
            activity = BaseActivity.currentActivity;
        } else {
            //If we're transitioning between two activities, currentActivity will be null
            activity = BaseActivity.previousActivity;
        }
        balance = (TextView) activity.findViewById(R.id.actionbar_balance);
        // The balance is parsed by dropping the first character, trimming, and turning a comma
        // into a dot. For example, '€ 12,34' becomes ' 12,34', then '12,34', then 12.34. An empty
        // text makes substring(1) throw, and any other leftover character makes parseDouble throw
        // NumberFormatException.
        String sStartBalance = balance.getText().toString().substring(1).trim();
        Double currentBalance = Double.parseDouble(sStartBalance.replace(",", "."));
        Double incomingSms = 0.0;

        ViewInteraction recipient = onView(
                allOf(withId(R.id.layout_history_sms_edittext_recipient),
                        isDisplayed()));
        // replaceText sets the field's text directly without key events, so no keyboard opens and
        // any earlier text is overwritten.
        recipient.perform(replaceText("0600000001"));

        ViewInteraction message = onView(
                allOf(withId(R.id.layout_history_sms_edittext_text), isDisplayed()));
        message.perform(replaceText("this sms is send by the autotester"));

        HelperFunctions.pauseTestFor(2000);

        // Matching both the id and the content description 'Send' keeps the click on the send
        // button.
        ViewInteraction button = onView(
                allOf(withId(R.id.layout_history_sms_button_send), withContentDescription("Send"),
                        isDisplayed()));
        button.perform(click());

        HelperFunctions.pauseTestFor(2000);

        // The activity is looked up again because the screen shown may have changed while the SMS
        // was being sent.
        if (BaseActivity.currentActivity != null) {
            activity = BaseActivity.currentActivity;
        } else {
            //If we're transitioning between two activities, currentActivity will be null
            activity = BaseActivity.previousActivity;
        }

        balance = (TextView) activity.findViewById(R.id.actionbar_balance);
        String sBalance = balance.getText().toString().substring(1).trim();
        Double dEndBalance = Double.parseDouble(sBalance.replace(",", "."));
        // Sending the SMS has to lower the balance.
        assertTrue("the SMS was not charged", dEndBalance < currentBalance);

        // This formatter only builds the remaining-balance text for the log line below. It uses
        // the device's default locale, the euro as currency and at most two decimals.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance("EUR"));
        format.setMaximumFractionDigits(2);

        String sEndBalance = format.format(dEndBalance);

        Log.d("AUTOTEST", "Start balance: \u20ac '" + sStartBalance + "'" + " , Remaining balance: " +
                "'" +
                sEndBalance + "'");


        HelperFunctions.pauseTestFor(1000);
        ViewInteraction balanceText = onView(allOf(withId(R.id.actionbar_balance),
                withParent(withId(R.id.item_action_balance)),
                isDisplayed()));
        // The expected amount has two decimals and the separator that the view shows, so the
        // device locale does not change it.
        String sExpected = String.format(Locale.US, "%.2f", dEndBalance);
        // For example, an end balance of 12.3 gives '12.30', and if the shown text used a comma it
        // gives '12,30'. withSubstring only needs that part to appear in the view text, so the
        // currency sign around it does not matter.
        if (sBalance.contains(",")) sExpected = sExpected.replace(".", ",");
        balanceText.check(ViewAssertions.matches(withSubstring(sExpected)));

        HelperFunctions.pauseTestFor(4000);

        // Espresso.pressBack sends back from the root view without matching a view first.
        pressBack();

        HelperFunctions.pauseTestFor(3000);
        Log.d("AUTOTEST", "--- Test Finished: Send a SMS with no CallerID selected ---");
    }
}
