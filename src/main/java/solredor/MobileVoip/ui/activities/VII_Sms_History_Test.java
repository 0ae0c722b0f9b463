/*
 * Sends one SMS to a number reached from the call history, with no assertion on the result. The
 * flow opens the History view of the Call tab and clicks row 1, then the first number on its
 * details screen, then item 3 of the call type selector dialog. It fills only the message text and
 * presses Send. pressBack at the end leaves the message screen; the test passes if every view is
 * found and clicked.
 */
package solredor.MobileVoip.ui.activities;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.action.ViewActions.replaceText;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withContentDescription;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static org.hamcrest.Matchers.allOf;

import androidx.test.espresso.Espresso;
import androidx.test.espresso.ViewInteraction;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.CustomMatchers;
import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AndroidJUnit4.class)
public class VII_Sms_History_Test {

    /**
     * Applied only when JUnit runs this class; a suite caller constructs the class and calls
     * startTest on its own activity.
     */
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void vii_Sms_History_Test() {
        run();
    }

	@SuppressWarnings("all")
    public void run() {

        // Waits 2 seconds at start-up; this is skipped when startTest is called directly.
        HelperFunctions.pauseTestFor(2000);

        startTest();

    }

    public void startTest() {

        Log.d("TESTCASE_7", "Test Started: Send a SMS from history list");

        //Select a callhistory item from the callhistory list
        HelperFunctions.switchToTab("Call");
        HelperFunctions.callTabView("History");

        // Waits 2 seconds on the History view before its row is matched.
        HelperFunctions.pauseTestFor(2000);

        // Matches the row at index 1 of ListViewHistory; isDisplayed means the list must already
        // show that row on screen, or Espresso fails.
        ViewInteraction historyRow = onView(
                allOf(withId(R.id.row_parent),
                        CustomMatchers.childAtPosition(
                                allOf(withId(R.id.ListViewHistory),
                                        withParent(withId(R.id.fragment_historycalls))),
                                1),
                        isDisplayed()));
        historyRow.perform(click());

        ViewInteraction contactListInfo = onView(
                allOf(CustomMatchers.childAtPosition(
                        allOf(withId(R.id.ListViewPhoneList),
                                withParent(withId(R.id.contact_details_holder))),
                        0),
                        isDisplayed()));
        // Opens the number at index 0 on the details screen for that history entry.
        contactListInfo.perform(click());


        // Pauses 500 ms here, shorter than in the other flows, before the call type dialog is
        // matched.
        HelperFunctions.pauseTestFor(500);

        ViewInteraction callActionBarItem2 = onView(
                allOf(withId(R.id.spinner_row_calltype_layout),
                        CustomMatchers.childAtPosition(
                                allOf(withId(R.id.actionlist),
                                        withParent(withId(R.id.dialog_calltype_selector))),
                                3),
                        isDisplayed()));
        // Index 3 of the dialog's action list, the same item the contacts SMS test picks.
        callActionBarItem2.perform(click());

        HelperFunctions.pauseTestFor(1000);




        ViewInteraction smsText2 = onView(
                allOf(withId(R.id.layout_history_sms_edittext_text), isDisplayed()));
        // replaceText writes the body in one step; the recipient is left as the opened screen set
        // it.
        smsText2.perform(replaceText("this sms is send by the autotester"));



        ViewInteraction appcompatImageButtonSMS2 = onView(
                allOf(withId(R.id.layout_history_sms_button_send), withContentDescription("Send"),
                        isDisplayed()));
        appcompatImageButtonSMS2.perform(click());








        // Waits 5 seconds after Send, then pressBack leaves the message screen.
        HelperFunctions.pauseTestFor(5000);

        Espresso.pressBack();

        HelperFunctions.pauseTestFor(3000);


        Log.d("TESTCASE_7", "Test Finished: Send a SMS from history list");
    }
}
