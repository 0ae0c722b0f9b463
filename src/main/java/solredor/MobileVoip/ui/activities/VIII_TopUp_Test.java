/*
 * Drives a top-up flow through the UI with Espresso and helper calls, and makes no assertion: the
 * test passes if every step finds and clicks its view. startTest first selects the VOIP Call type
 * and opens the Top Up tab. It then selects the Top Up call type and presses ten dial-pad digits.
 * Next it repeats a call-type choice from a contact's detail screen and from a call history entry,
 * each time picking item 4 in the call type selector dialog. The @Test method goes through run,
 * which adds a start-up pause; StartAutoTester calls startTest directly.
 */
package solredor.MobileVoip.ui.activities;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;

import androidx.test.espresso.ViewInteraction;
import androidx.test.espresso.matcher.ViewMatchers;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.CustomMatchers;
import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AndroidJUnit4.class)
public class VIII_TopUp_Test {

    /**
     * Launches MainActivity only when JUnit runs this class itself; a suite caller never has this
     * rule applied.
     */
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void viii_TopUp_Test() {
        run();
    }

	/**
	 * Waits 2000 ms after launch before the steps start.
	 */
	@SuppressWarnings("all")
    public void run() {


        HelperFunctions.pauseTestFor(2000);

        startTest();

    }

    /**
     * Opens no activity of its own, so it needs MainActivity already running, either from this
     * class's rule or from the suite runner's rule.
     */
    public void startTest() {

        Log.d("TESTCASE_7", "Test Started: viii_TopUp_Test");


//////////////////////////////////////////////////////////////////////////////////////
// Topup Test
/////////////////////////////////////////////////////////////////////////////////////

        //select call type VOIP Call
        HelperFunctions.switchToTab("Call");

        HelperFunctions.dialpadSelectCallType("VOIP Call");

        //switch to the top up tab, then dial a number with the call type Top Up and pause for 5 sec

        HelperFunctions.switchToTab("Top Up");
        // Waits 5 seconds on the Top Up tab before going back to the Call tab to change the call
        // type.
        HelperFunctions.pauseTestFor(5000);
        HelperFunctions.switchToTab("Call");
        HelperFunctions.dialpadSelectCallType("Top Up");
        // Ten digit presses, one helper call each, enter the number that is dialed with the Top Up
        // call type.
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
        HelperFunctions.pauseTestFor(5000);
        //open a contact from the contacts screen and pick a call type
        HelperFunctions.switchToTab("Call");
        HelperFunctions.callTabView("Contacts");

        // Matches the contact row that childAtPosition picks with index 3 inside
        // ListViewMultipleContact of the contacts fragment. isDisplayed keeps off-screen rows out,
        // and Espresso fails the test if no view, or more than one view, matches.
        ViewInteraction Contact = onView(
                Matchers.allOf(withId(R.id.provider_row_layout_contacts),
                        CustomMatchers.childAtPosition(
                                Matchers.allOf(withId(R.id.ListViewMultipleContact),
                                        withParent(withId(R.id.fragment_contacts))),
                                3),
                        isDisplayed()));
        Contact.perform(click());

        // Picks the entry at index 0 of the phone list on the contact details screen that the
        // click above opened.
        ViewInteraction Subcontact = onView(
                Matchers.allOf(CustomMatchers.childAtPosition(
                        Matchers.allOf(withId(R.id.ListViewPhoneList),
                                withParent(withId(R.id.contact_details_holder))),
                        0),
                        isDisplayed()));
        Subcontact.perform(click());
        HelperFunctions.pauseTestFor(2000);

        // Index 4 in the call type selector dialog's action list; the SMS tests pick index 3 from
        // the same list.
        ViewInteraction SubcontactCallType = onView( Matchers.allOf(ViewMatchers.withId(R.id.spinner_row_calltype_layout),
                        CustomMatchers.childAtPosition( Matchers.allOf(ViewMatchers.withId(R.id.actionlist),
                                        ViewMatchers.withParent(ViewMatchers.withId(R.id.dialog_calltype_selector))),
                                4),
                        isDisplayed()));
        SubcontactCallType.perform(click());

        // Pauses 6 seconds after the contact choice before the history part begins.
        HelperFunctions.pauseTestFor(6000);

        //open an entry from the history screen and pick a call type
        HelperFunctions.switchToTab("Call");
        HelperFunctions.callTabView("History");
        // Picks the history row at index 1 of ListViewHistory, which is then opened the same way
        // as the contact above.
        ViewInteraction RowParent = onView(
                Matchers.allOf(withId(R.id.row_parent),
                        CustomMatchers.childAtPosition(
                                Matchers.allOf(withId(R.id.ListViewHistory),
                                        withParent(withId(R.id.fragment_historycalls))),
                                1),
                        isDisplayed()));
        RowParent.perform(click());
        ViewInteraction HistorySubContact = onView(
                Matchers.allOf(CustomMatchers.childAtPosition(
                        Matchers.allOf(withId(R.id.ListViewPhoneList),
                                withParent(withId(R.id.contact_details_holder))),
                        0),
                        isDisplayed()));
        HistorySubContact.perform(click());
        HelperFunctions.pauseTestFor(2000);

        // Picks the same dialog item, index 4, that was chosen for the contact.
        ViewInteraction HistoryCallTypeList = onView(
                Matchers.allOf(withId(R.id.spinner_row_calltype_layout),
                        CustomMatchers.childAtPosition(
                                Matchers.allOf(withId(R.id.actionlist),
                                        withParent(withId(R.id.dialog_calltype_selector))),
                                4),
                        isDisplayed()));
        HistoryCallTypeList.perform(click());
        HelperFunctions.pauseTestFor(3000);
        // Ends on the Call tab; in a suite run, the next scenario starts from this screen.
        HelperFunctions.switchToTab("Call");
        HelperFunctions.pauseTestFor(3000);

        Log.d("TESTCASE_7", "Test Finished: viii_TopUp_Test");
    }
}
