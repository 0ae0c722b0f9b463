/*
 * Sends one SMS to a contact picked from the contacts list, with no assertion on the result. The
 * flow opens the Contacts view of the Call tab and clicks the contact row at index 3, then the
 * first number on its details screen, then item 3 of the call type selector dialog. It fills only
 * the message text and presses Send. pressBack at the end leaves the message screen; the test
 * passes if every view is found and clicked.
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
public class VII_Sms_Contacts_Test {

    /**
     * Applied only when JUnit runs this class; a suite caller constructs the class and calls
     * startTest, which relies on an activity already running.
     */
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    //This test case is an SMS based on contacts list

    @Test
    public void vii_Sms_Contacts_Test() {
        // Goes through run so that a standalone run gets the start-up pause.
        run();
    }

	@SuppressWarnings("all")
    public void run() {

        // Waits 2 seconds at start-up; this is skipped when startTest is called directly.
        HelperFunctions.pauseTestFor(2000);

        startTest();

    }

    public void startTest() {

        Log.d("TESTCASE_7", "Test Started: Send a SMS from contact list");





        //Select a contact from the contactlist
        HelperFunctions.switchToTab("Call");
        HelperFunctions.callTabView("Contacts");

        // Matches the row that childAtPosition picks with index 3 under ListViewMultipleContact;
        // Espresso fails if that row is not on screen.
        ViewInteraction contactProvider = onView(
                allOf(withId(R.id.provider_row_layout_contacts),
                        CustomMatchers.childAtPosition(
                                allOf(withId(R.id.ListViewMultipleContact),
                                        withParent(withId(R.id.fragment_contacts))),
                                3),
                        isDisplayed()));
        contactProvider.perform(click());

        ViewInteraction contactInfo = onView(
                allOf(CustomMatchers.childAtPosition(
                        allOf(withId(R.id.ListViewPhoneList),
                                withParent(withId(R.id.contact_details_holder))),
                        0),
                        isDisplayed()));
        // Opens the number at index 0 on the contact details screen, which brings up the call type
        // selector dialog matched next.
        contactInfo.perform(click());

        ViewInteraction callActionBarItem = onView(
                allOf(withId(R.id.spinner_row_calltype_layout),
                        CustomMatchers.childAtPosition(
                                allOf(withId(R.id.actionlist),
                                        withParent(withId(R.id.dialog_calltype_selector))),
                                3),
                        isDisplayed()));
        // Index 3 of the dialog's action list; the top-up test picks index 4 from the same list.
        callActionBarItem.perform(click());

        HelperFunctions.pauseTestFor(1000);




        ViewInteraction smsText = onView(
                allOf(withId(R.id.layout_history_sms_edittext_text), isDisplayed()));
        // Only the message body is entered; the recipient field keeps whatever the opened screen
        // put there.
        smsText.perform(replaceText("this sms is send by the autotester"));



            ViewInteraction appcompatImageButtonSMS = onView(
                    allOf(withId(R.id.layout_history_sms_button_send), withContentDescription("Send"),
                            isDisplayed()));
            appcompatImageButtonSMS.perform(click());








            // Waits 5 seconds after Send, then pressBack leaves the message screen.
            HelperFunctions.pauseTestFor(5000);

            Espresso.pressBack();

            HelperFunctions.pauseTestFor(3000);


        Log.d("TESTCASE_7", "Test Finished: Send a SMS from contact list");
    }
}
