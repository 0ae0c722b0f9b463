/*
 * Tests top-up three ways: by choosing a call type on the Call tab and keying digits on the
 * dialpad, from a contact's phone number, and from a call-history entry. The first part uses only
 * HelperFunctions calls. The contact and history parts pick rows by fixed list positions with
 * Espresso. Each part goes back to the Call tab before the next one starts, so the next part can
 * find its tab view.
 */
package test.no.userinput;

import androidx.test.espresso.ViewInteraction;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static custom.helper.classes.CustomMatchers.childAtPosition;
import static org.hamcrest.Matchers.allOf;

@RunWith(AndroidJUnit4.class)
public class test_g_TopUp {
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(
            MainActivity.class);

    @Test
    public void viii_TopUp_Test() {
        // This test logs under the tag TESTCASE_7 rather than AUTOTEST, so a log filter on
        // AUTOTEST will not show its start and finish lines.
        Log.d("TESTCASE_7", "Test Started: viii_TopUp_Test");

        HelperFunctions.pauseTestFor(2000);

        HelperFunctions.switchToTab("Call");

        // The call type is set to 'VOIP Call' before the Top Up tab is opened, and set to 'Top Up'
        // after coming back, before any digits are keyed.
        HelperFunctions.dialpadSelectCallType("VOIP Call");

        HelperFunctions.switchToTab("Top Up");

        HelperFunctions.pauseTestFor(5000);

        HelperFunctions.switchToTab("Call");

        HelperFunctions.dialpadSelectCallType("Top Up");

        // Ten digits are keyed one at a time, in this order, with one dialpad key per call.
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

        HelperFunctions.switchToTab("Call");


        //now test Top Up from contacts page
        HelperFunctions.callTabView("Contacts");

        // Index 3 needs at least four rows in the contacts list. With fewer rows nothing matches
        // and perform throws NoMatchingViewException.
        ViewInteraction contactsListItem = onView(
                allOf(withId(R.id.provider_row_layout_contacts),
                        childAtPosition(
                                allOf(withId(R.id.ListViewMultipleContact),
                                        withParent(withId(R.id.fragment_contacts))),
                                3),
                        isDisplayed()));
        contactsListItem.perform(click());

        // The contact row opens a details view, and index 0 is its first phone number. Clicking it
        // opens the call-type dialog.
        ViewInteraction phoneNumberListItem = onView(
                allOf(childAtPosition(
                        allOf(withId(R.id.ListViewPhoneList),
                                withParent(withId(R.id.contact_details_holder))),
                        0),
                        isDisplayed()));
        phoneNumberListItem.perform(click());

        HelperFunctions.pauseTestFor(2000);
        //after clicking on the phone number, select call type now.

        ViewInteraction callTypeRow = onView(
                allOf(withId(R.id.spinner_row_calltype_layout),
                        childAtPosition(
                                allOf(withId(R.id.actionlist),
                                        withParent(withId(R.id.dialog_calltype_selector))),
                                4),
                        isDisplayed()));
        callTypeRow.perform(click());

        HelperFunctions.pauseTestFor(6000);

        // The Call tab is opened again so that callTabView can find the History view next.
        HelperFunctions.switchToTab("Call");


        //now test Top Up from history page
        HelperFunctions.callTabView("History");

        // Index 1 takes the second history row, so the history needs at least two entries.
        ViewInteraction historyListItem = onView(
                allOf(withId(R.id.row_parent),
                        childAtPosition(
                                allOf(withId(R.id.ListViewHistory),
                                        withParent(withId(R.id.fragment_historycalls))),
                                1),
                        isDisplayed()));
        historyListItem.perform(click());

        ViewInteraction historyPhoneNumberListItem = onView(
                allOf(childAtPosition(
                        allOf(withId(R.id.ListViewPhoneList),
                                withParent(withId(R.id.contact_details_holder))),
                        0),
                        isDisplayed()));
        historyPhoneNumberListItem.perform(click());

        HelperFunctions.pauseTestFor(2000);
        //after clicking on the phone number, select call type now.

        ViewInteraction callTypeSelectListItem = onView(
                allOf(withId(R.id.spinner_row_calltype_layout),
                        childAtPosition(
                                allOf(withId(R.id.actionlist),
                                        withParent(withId(R.id.dialog_calltype_selector))),
                                4),
                        isDisplayed()));
        callTypeSelectListItem.perform(click());

        HelperFunctions.pauseTestFor(3000);

        HelperFunctions.switchToTab("Call");
        HelperFunctions.pauseTestFor(3000);

        Log.d("TESTCASE_7", "Test Finished: viii_TopUp_Test");
    }
}
