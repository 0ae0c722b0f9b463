/*
 * Runs a UI test on MainActivity that drives the Contacts tab's search and filter controls in a
 * fixed order. It taps the search button twice and sets the search text to "mar". It then applies
 * four filter rows by their position in the filter list, opening the filter button before each.
 * Finally it taps one contact row and switches to the Dialpad tab. Every step is separated by a
 * fixed pause, so timing rather than app state decides when each view is looked up.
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
import static androidx.test.espresso.action.ViewActions.closeSoftKeyboard;
import static androidx.test.espresso.action.ViewActions.replaceText;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static custom.helper.classes.CustomMatchers.childAtPosition;
import static custom.helper.classes.HelperFunctions.pauseTestFor;
import static org.hamcrest.Matchers.allOf;

@RunWith(AndroidJUnit4.class)
public class test_k_Contact_Filter {

    private static final String LOGTAG = "AUTOTEST";

    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void v_Contact_Filter_Test() {
        Log.d(LOGTAG, "--- Test Started:  Select a filter for the contact list ---");

        pauseTestFor(2000);

        HelperFunctions.callTabView("Contacts");

        pauseTestFor(1000);

        ViewInteraction openSearchButton = onView(
                withId(R.id.imagebuttonsearch));
        openSearchButton.perform(click());

        pauseTestFor(1000);

        ViewInteraction reopenSearchButton = onView(
                withId(R.id.imagebuttonsearch));
        // The search button is tapped a second time, a second after the first, before the input
        // field is touched. The following steps expect the field with this id to be present after
        // these two taps.
        reopenSearchButton.perform(click());

        pauseTestFor(1000);

        ViewInteraction searchInputToFocus = onView(
                withId(R.id.edittextsearchinput));
        searchInputToFocus.perform(click());

        ViewInteraction searchInputToFill = onView(
                withId(R.id.edittextsearchinput));
        // replaceText sets the whole field to "mar" in one step instead of typing each key.
        // closeSoftKeyboard then hides the keyboard before the filter button is tapped.
        searchInputToFill.perform(replaceText("mar"), closeSoftKeyboard());

        pauseTestFor(4000);

        ViewInteraction contactFilterButtonForFavorites = onView(
                withId(R.id.imagebuttoncontactfilter));
        // Each of the four row choices is preceded by its own tap on this filter button and a 2 s
        // pause.
        contactFilterButtonForFavorites.perform(click());

        pauseTestFor(2000);

        // Rows are chosen only by child index in contact_filter_list: 0 here, then 1, 2 and 3. The
        // variable names assume the order favorites, phone, VoIP, all. If the list order changes,
        // a different filter is applied, and the test will not notice.
        ViewInteraction favoritesFilterRow = onView(
                allOf(withId(R.id.contact_filter_layout),
                        childAtPosition(
                                withId(R.id.contact_filter_list),
                                0)));
        favoritesFilterRow.perform(click());

        pauseTestFor(4000);

        ViewInteraction contactFilterButtonForPhone = onView(
                withId(R.id.imagebuttoncontactfilter));
        contactFilterButtonForPhone.perform(click());

        pauseTestFor(2000);

        ViewInteraction phoneFilterRow = onView(
                allOf(withId(R.id.contact_filter_layout),
                        childAtPosition(
                                withId(R.id.contact_filter_list),
                                1)));
        phoneFilterRow.perform(click());

        pauseTestFor(4000);

        ViewInteraction contactFilterButtonForVoip = onView(
                withId(R.id.imagebuttoncontactfilter));
        contactFilterButtonForVoip.perform(click());

        pauseTestFor(2000);

        ViewInteraction voipFilterRow = onView(
                allOf(withId(R.id.contact_filter_layout),
                        childAtPosition(
                                withId(R.id.contact_filter_list),
                                2)));
        voipFilterRow.perform(click());

        pauseTestFor(4000);

        ViewInteraction contactFilterButtonForAll = onView(
                withId(R.id.imagebuttoncontactfilter));
        contactFilterButtonForAll.perform(click());

        pauseTestFor(2000);

        ViewInteraction allFilterRow = onView(
                allOf(withId(R.id.contact_filter_layout),
                        childAtPosition(
                                withId(R.id.contact_filter_list),
                                3)));
        allFilterRow.perform(click());

        pauseTestFor(4000);

        // This matches the child at index 3 of the contact list whose parent is fragment_contacts,
        // and only if it is displayed. The list must therefore show at least four rows after the
        // "mar" search and the last filter, or onView finds no match and the test fails.
        ViewInteraction contactRow = onView(
                allOf(withId(R.id.provider_row_layout_contacts),
                        childAtPosition(
                                allOf(withId(R.id.ListViewMultipleContact),
                                        withParent(withId(R.id.fragment_contacts))),
                                3),
                        isDisplayed()));
        contactRow.perform(click());

        pauseTestFor(4000);

        // The test ends by switching to the Dialpad tab.
        HelperFunctions.callTabView("Dialpad");

        pauseTestFor(1000);

        Log.d(LOGTAG, "--- Test Finished: Select a filter for the contact list ---");
    }
}
