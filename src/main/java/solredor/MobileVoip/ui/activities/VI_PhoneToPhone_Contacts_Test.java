/*
 * Instrumented Espresso test that places a phone-to-phone call from a contact's detail screen and
 * checks the action-bar balance after hanging up. It opens the Contacts tab, taps a contact row,
 * taps the first phone entry, picks a row in the call type dialog and then the first number
 * offered. While the call view is shown, it reads two connection fees and two per-minute charges
 * and adds them up. After the call, it expects the starting balance minus that sum, formatted with
 * two decimals. Fixed pauses separate the steps, and the test ends by tapping the Dialpad button
 * in the contacts footer.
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
import static androidx.test.espresso.matcher.ViewMatchers.withContentDescription;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static custom.helper.classes.CustomMatchers.childAtPosition;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;

@RunWith(AndroidJUnit4.class)
public class VI_PhoneToPhone_Contacts_Test {

    /**
     * ActivityTestRule launches MainActivity before each test method and finishes it afterwards.
     */
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void vi_Phone_To_Phone_Contacts_Test() {
     run();
    }

    public void run() {

        // The two-second wait lets the launched activity settle before the Contacts tab is opened.
        HelperFunctions.pauseTestFor(2000);
        startTest();
    }

    public void startTest() {

        Log.d("TESTCASE_6", "Test Started: Make a phone to phone call from contact list");

        HelperFunctions.callTabView("Contacts");

        HelperFunctions.pauseTestFor(1000);

        // The matcher picks the row that childAtPosition places at index 3 of
        // ListViewMultipleContact inside fragment_contacts, so the contact used depends on the
        // order of contacts on the device.
        ViewInteraction relativeLayout = onView(
                allOf(withId(R.id.provider_row_layout_contacts),
                        childAtPosition(
                                allOf(withId(R.id.ListViewMultipleContact),
                                        withParent(withId(R.id.fragment_contacts))),
                                3),
                        isDisplayed()));
        relativeLayout.perform(click());

        // Index 0 of ListViewPhoneList inside contact_details_holder is the first phone entry of
        // the opened contact.
        ViewInteraction relativeLayout2 = onView(
                allOf(childAtPosition(
                        allOf(withId(R.id.ListViewPhoneList),
                                withParent(withId(R.id.contact_details_holder))),
                        0), isDisplayed()));
        relativeLayout2.perform(click());

        HelperFunctions.pauseTestFor(500);

        BaseActivity basisActivityObject;
        // The current activity is used when set, otherwise the previous one. If both are null,
        // findViewById throws NullPointerException.
        if (BaseActivity.currentActivity != null) basisActivityObject = BaseActivity.currentActivity;
        else basisActivityObject = BaseActivity.previousActivity;
        TextView textviewActionbarcreditBeforecall = (TextView) basisActivityObject.findViewById(R.id.actionbar_balance);
        String sActionbarText = textviewActionbarcreditBeforecall.getText().toString();
        // "€ "
        String sActionbarAmount = sActionbarText.substring(1).trim();
        // For example, "€ 10,00" becomes "10,00", then "10.00", which parses to 10.0. An empty
        // balance text makes substring(1) throw.
        Double dStartBalance = Double.parseDouble(sActionbarAmount.replace(",", "."));

        // dTotalCharges stays 0.0 unless all four fee views are found during the call, and in that
        // case the expected balance equals the start balance.
        Double dTotalCharges = 0.0;

        // Select calltype
        ViewInteraction callTypeRelativeLayout = Espresso.onView(
                allOf(withId(R.id.spinner_row_calltype_layout),
                        childAtPosition(
                                allOf(withId(R.id.actionlist),
                                        withParent(withId(R.id.dialog_calltype_selector))),
                                1),
                        isDisplayed()));
        // The row at index 1 of the call type dialog's actionlist is clicked, so the call type
        // used follows that list's order.
        callTypeRelativeLayout.perform(click());

        HelperFunctions.pauseTestFor(1000);

        // Select first number in list for autotesting
        DataInteraction firstElementPhoneList = onData(is(instanceOf(String.class)))
                .inAdapterView(allOf(withClassName(equalTo("com.android.internal.app.AlertController$RecycleListView")),
                        isDisplayed()))
                .atPosition(0);
        // onData takes the first String item of the visible AlertController$RecycleListView, the
        // list inside a platform AlertDialog, so whichever number the dialog lists first is
        // called.
        firstElementPhoneList.perform(click());

        // Five seconds are allowed for the call view to appear before its fee views are looked up.
        HelperFunctions.pauseTestFor(5000);

        // In call view
        if (BaseActivity.currentActivity != null) basisActivityObject = BaseActivity.currentActivity;
        else basisActivityObject = BaseActivity.previousActivity;
        // These views are fetched with findViewById rather than Espresso, so each is null when the
        // call view has not appeared or lacks that id.
        TextView mTextViewSetupFeeA = (TextView) basisActivityObject.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhA);
        TextView mTextViewSetupFeeB = (TextView) basisActivityObject.findViewById(R.id.p2p_textviewstaticconnectionfeePh2PhB);
        TextView mTextViewChargeA = (TextView) basisActivityObject.findViewById(R.id.textviewCallingChargePh2PhA);
        TextView mTextViewChargeB = (TextView) basisActivityObject.findViewById(R.id.textviewCallingChargePh2PhB);

        Double dConnectionFeeA = 0.0;
        Double dConnectionFeeB = 0.0;
        Double dChargeA = 0.0;
        Double dChargeB = 0.0;

        // All four views must exist; otherwise every fee stays 0.0 and no text is parsed.
        if (mTextViewSetupFeeA != null && mTextViewSetupFeeB != null && mTextViewChargeA != null && mTextViewChargeB != null) {

            // Each fee loses its first character and has its comma swapped for a dot, so "€0,15"
            // parses to 0.15. Double.parseDouble ignores surrounding whitespace, so a space after
            // the sign does not matter.
            dConnectionFeeA = Double.parseDouble(mTextViewSetupFeeA.getText().toString().substring(1).replace(",", "."));
            dConnectionFeeB = Double.parseDouble(mTextViewSetupFeeB.getText().toString().substring(1).replace(",", "."));
            // The charges also drop "per min.", so "€0,05 per min." leaves "0.05 " and parses to
            // 0.05. Any other leftover text makes parseDouble throw NumberFormatException.
            dChargeA = Double.parseDouble(mTextViewChargeA.getText().toString().substring(1).replace(",", ".").replace("per min.", ""));
            dChargeB = Double.parseDouble(mTextViewChargeB.getText().toString().substring(1).replace(",", ".").replace("per min.", ""));

            // Each per-minute rate is added once, whatever the length of the wait below. For
            // example, fees of 0.15 and 0.15 with rates of 0.05 and 0.10 give 0.45.
            dTotalCharges = dConnectionFeeA + dConnectionFeeB + dChargeA + dChargeB;
        }

        HelperFunctions.pauseTestFor(15000);


        // Press the hang up button
        ViewInteraction appCompatButton4 = Espresso.onView(
                allOf(withId(R.id.fab_end_call),
                        isDisplayed()));
        // The call is ended through the visible fab_end_call button; the five-second wait that
        // follows lets the balance update.
        appCompatButton4.perform(click());


        HelperFunctions.pauseTestFor(5000);

        // For example, a start of 10.00 and costs of 0.45 give 9.55, shown as "€ 9.55". It becomes
        // "€ 9,55" when the text read before the call contained a comma, because the separator is
        // taken from that earlier text.
        Double dStopBalance = dStartBalance - dTotalCharges;
        String sStopBalance = "\u20ac " + String.format(Locale.US, "%.2f", dStopBalance);
        if (sActionbarAmount.contains(",")) sStopBalance = sStopBalance.replace(".", ",");

        Log.d("TESTCASE_6_CONTACTS", "Start balance: \u20ac " + sActionbarAmount + ", Remaining balance: " + sStopBalance + ", Total costs: \u20ac " + dTotalCharges.toString());

        // Check the resulting balance
        ViewInteraction textViewBalance = onView(
                allOf(withId(R.id.actionbar_balance), withText(sStopBalance),
                        withParent(withId(R.id.item_action_balance)),
                        isDisplayed()));
        // The lookup itself requires the text sStopBalance, so a different displayed balance fails
        // with NoMatchingViewException.
        textViewBalance.check(matches(withText(sStopBalance)));


        // Go to Dialer view again
        HelperFunctions.pauseTestFor(3000);

            // The Dialpad button is matched inside footer_pane of fragment_contacts, so the
            // contacts fragment has to be on screen again after hanging up.
            ViewInteraction tabDialpadButton = onView(
                    allOf(withId(R.id.imagebuttondialer), withContentDescription("Dialpad"),
                            withParent(allOf(withId(R.id.footer_pane),
                                    withParent(withId(R.id.fragment_contacts)))),
                        isDisplayed()));
            tabDialpadButton.perform(click());

        HelperFunctions.pauseTestFor(3000);

        Log.d("TESTCASE_6", "Test Finished: Make a phone to phone call from contact list");
    }
}
