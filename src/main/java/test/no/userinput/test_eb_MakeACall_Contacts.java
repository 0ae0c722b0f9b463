/*
 * Starts a call from the contact list. It opens the Contacts view, takes the first contact, that
 * contact's first phone number and the first call type offered in the selector dialog, then turns
 * on the speaker, holds the call and hangs up. Each choice is the row at index 0 of its list, so
 * the device needs at least one contact with a phone number. The test ends by switching back to
 * the Dialpad view.
 */
package test.no.userinput;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static custom.helper.classes.CustomMatchers.childAtPosition;
import static org.hamcrest.Matchers.allOf;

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

@RunWith(AndroidJUnit4.class)
public class test_eb_MakeACall_Contacts {
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void v_MakeACall_Contacts_Test() {

        Log.d("AUTOTEST", "--- Test Started:  Make a call from contact list ---");

        HelperFunctions.pauseTestFor(2000);

        // Open Contact list / PhoneBook
        HelperFunctions.callTabView("Contacts");

        // This is the first row of the contact list under the contacts fragment; with an empty
        // list no view matches and the click fails.
        ViewInteraction contactRow = onView(
                allOf(withId(R.id.provider_row_layout_contacts),
                        childAtPosition(
                                allOf(withId(R.id.ListViewMultipleContact),
                                        withParent(withId(R.id.fragment_contacts))),
                                0),
                        isDisplayed()));
        contactRow.perform(click());

        // The phone row is identified only by position and visibility, not by an id, so whatever
        // view sits first in the phone list is clicked.
        ViewInteraction phoneRow = onView(
                allOf(childAtPosition(
                        allOf(withId(R.id.ListViewPhoneList),
                                withParent(withId(R.id.contact_details_holder))),
                        0),
                        isDisplayed()));
        phoneRow.perform(click());

        // Row 0 of the call-type dialog is used, so the type of call depends on the order the
        // dialog lists them in.
        ViewInteraction callTypeRow = onView(
                allOf(withId(R.id.spinner_row_calltype_layout),
                        childAtPosition(
                                allOf(withId(R.id.actionlist),
                                        withParent(withId(R.id.dialog_calltype_selector))),
                                0),
                        isDisplayed()));
        callTypeRow.perform(click());
        // --------------------

        HelperFunctions.pauseTestFor(1000);

        // enable speaker
        onView(allOf(withId(R.id.imagebuttonspeaker), isDisplayed())).perform(click());

        HelperFunctions.pauseTestFor(15000);

        // Ends the call after the hold; the pause before it sets how long the call lasts.
        HelperFunctions.dialpadStopCall();

        HelperFunctions.pauseTestFor(2000);

        // Switches from Contacts back to the Dialpad view so the app is not left on the contact
        // list.
        HelperFunctions.callTabView("Dialpad");

        HelperFunctions.pauseTestFor(1000);

        Log.d("AUTOTEST", "--- Test Finished: Make a call from contact list ---");
    }
}
