/*
 * Places a call from the contacts list, starting from MainActivity. It opens the Contacts tab,
 * taps the contact row at position 3, taps the first number in the contact details and picks the
 * first entry in the call type dialog. It then lets the call run, stops it and switches back to
 * the Dialpad tab. The test method only calls run, which pauses before startTest, and the clicks
 * must stay in this order because each one needs the screen the previous click opened.
 */
package solredor.MobileVoip.ui.activities;

import androidx.test.espresso.ViewInteraction;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static custom.helper.classes.CustomMatchers.childAtPosition;
import static custom.helper.classes.HelperFunctions.callTabView;
import static custom.helper.classes.HelperFunctions.dialpadStopCall;
import static custom.helper.classes.HelperFunctions.pauseTestFor;
import static org.hamcrest.Matchers.allOf;

@RunWith(AndroidJUnit4.class)
public class V_MakeACall_Contacts_Test {

    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void v_MakeACall_Contacts_Test() {
        run();
    }

    public void run() {
        pauseTestFor(2000);
        startTest();
    }

    public void startTest() {

        Log.d("TESTCASE_5", "Test Started: Make a call from contact list");

        // Open contacts tab
        callTabView("Contacts");

        // Click on a contact
        ViewInteraction relativeLayout = onView(
                allOf(withId(R.id.provider_row_layout_contacts),
                        childAtPosition(
                                allOf(withId(R.id.ListViewMultipleContact),
                                        withParent(withId(R.id.fragment_contacts))),
                                3),
                        isDisplayed()));
        // The row is matched by its id, by being child 3 of ListViewMultipleContact inside
        // fragment_contacts, and by being displayed. If the list has no such child or the row is
        // off screen, Espresso fails with no matching view.
        relativeLayout.perform(click());

        // Click on number
        ViewInteraction relativeLayout2 = onView(
                allOf(childAtPosition(
                        allOf(withId(R.id.ListViewPhoneList),
                                withParent(withId(R.id.contact_details_holder))),
                        0),
                        isDisplayed()));
        // Position 0 in ListViewPhoneList picks the first number listed. The next step expects
        // dialog_calltype_selector to be showing after this click.
        relativeLayout2.perform(click());

        // Select first call type
        ViewInteraction relativeLayout3 = onView(
                allOf(withId(R.id.spinner_row_calltype_layout), childAtPosition(
                        allOf(withId(R.id.actionlist),
                                withParent(withId(R.id.dialog_calltype_selector))),
                        0),
                        isDisplayed()));
        // Choosing row 0 of actionlist is the last step before the call runs. The 10000 pause that
        // follows is how long the call lasts before dialpadStopCall.
        relativeLayout3.perform(click());

        // Pause for 10seconds
        pauseTestFor(10000);

        // Stop call
        dialpadStopCall();

        // Pause for 3seconds
        pauseTestFor(3000);

        // Set TabView
        callTabView("Dialpad");

        // Pause for 3seconds
        pauseTestFor(3000);

        Log.d("TESTCASE_5", "Test Finished: Make a call from contact list");
    }
}
