package test.no.userinput;

import static androidx.test.espresso.Espresso.closeSoftKeyboard;
import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.action.ViewActions.pressImeActionButton;
import static androidx.test.espresso.action.ViewActions.pressKey;
import static androidx.test.espresso.action.ViewActions.replaceText;
import static androidx.test.espresso.action.ViewActions.scrollTo;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static custom.helper.classes.CustomMatchers.childAtPosition;
import static org.hamcrest.Matchers.allOf;

import androidx.test.espresso.ViewInteraction;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.MainActivity;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Registers a new account through the UI. Every wait is a fixed sleep rather than an Espresso
 * idling check, so a slower device or network may need longer pauses.
 */
@RunWith(AndroidJUnit4.class)
public class test_a_AddNewUser {
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    // Register new account
    @Test
    public void addNewUser() {
        Log.d("AUTOTEST", "--- Test Started:  Create New user ---");

        // Gives MainActivity time to finish starting before the drawer is opened.
        HelperFunctions.pauseTestFor(1000);

        HelperFunctions.openHamburgerItem("Log In");

        ViewInteraction materialButton = onView(
                allOf(withId(R.id.ButtonNewUser), withText("New User")));
        // scrollTo brings the button on screen first, because Espresso's click fails on a view
        // that is not mostly visible.
        materialButton.perform(scrollTo(), click());

        HelperFunctions.pauseTestFor(1000);

        // android.R.id.button2 is an AlertDialog's negative button. Matching its text as well
        // limits this to the dialog showing OK.
        ViewInteraction materialButton2 = onView(
                allOf(withId(android.R.id.button2), withText("OK")));
        materialButton2.perform(click());

        HelperFunctions.pauseTestFor(500);

        // Clicks row 0 of the label list, so that list must show at least one row when this runs.
        ViewInteraction constraintLayout = onView(
                allOf(withId(R.id.listview_row_provider_item),
                        childAtPosition(
                                allOf(withId(R.id.ListViewSelectLabel),
                                        withParent(withId(R.id.main_pane))),
                                0),
                        isDisplayed()));
        constraintLayout.perform(click());

        // Milliseconds since the epoch give each run its own user name. For example, 1700000000000
        // gives "test_1700000000000".
        Long time = Calendar.getInstance().getTimeInMillis();

        ViewInteraction extendedEditText = onView(
                withId(R.id.RegistrationEditTextUserName));
        extendedEditText.perform(scrollTo(), replaceText("test_" + time));

        ViewInteraction extendedEditText2 = onView(
                withId(R.id.RegistrationEditTextPassword));
        extendedEditText2.perform(scrollTo(), replaceText("PASSWORD_PLACEHOLDER"));

        ViewInteraction extendedEditText3 = onView(
                withId(R.id.RegistrationEditTextRepeatPassword));
        extendedEditText3.perform(scrollTo(), replaceText("PASSWORD_PLACEHOLDER"));

        // This also matches on the repeated password text, so the IME action fails unless the
        // replaceText above took effect.
        ViewInteraction extendedEditText4 = onView(
                allOf(withId(R.id.RegistrationEditTextRepeatPassword), withText("PASSWORD_PLACEHOLDER")));

        extendedEditText4.perform(pressImeActionButton());

        ViewInteraction extendedEditText5 = onView(
                withId(R.id.RegistrationEditTextEmail));
        extendedEditText5.perform(scrollTo(), replaceText("demo.user@mail.example"));

        ViewInteraction viewGroup2 = onView(
                allOf(withId(R.id.textview_registration_country),
                        isDisplayed()));
        viewGroup2.perform(scrollTo(), click());

        // -- select country ----------------------------------------
        // type netherlands, then enter
        ViewInteraction editText = onView(allOf(withId(R.id.textview_registration_country),
                isDisplayed()));

        // Each pressKey sends one key event to the country field. The order of the calls is the
        // order of the typed characters.
        editText.perform(pressKey(42));

        editText.perform(pressKey(33));

        editText.perform(pressKey(48));
        editText.perform(pressKey(36));
        editText.perform(pressKey(33));

        editText.perform(pressKey(46));
        editText.perform(pressKey(40));

        editText.perform(pressKey(29));

        editText.perform(pressKey(42));

        editText.perform(pressKey(32));

        // -----------------------------

        editText.perform(pressKey(47));
        editText.perform(pressKey(66));

        // Lets the country list react to the last key before the keyboard is closed.
        HelperFunctions.pauseTestFor(1000);

        // Closing the keyboard keeps it from covering the checkbox, which must be displayed for
        // the match below to succeed.
        closeSoftKeyboard();

        ViewInteraction materialCheckBox = onView(
                allOf(withId(R.id.checkBoxTermsPolicy),
                        isDisplayed() ));

        materialCheckBox.perform(scrollTo(), click());

        HelperFunctions.pauseTestFor(1000);

        ViewInteraction materialButton3 = onView(
                allOf(withId(R.id.RegistrationButtonRegister), withText("Register")));
        materialButton3.perform(scrollTo(), click());

        // The longer wait covers the registration request before its result dialog is dismissed.
        HelperFunctions.pauseTestFor(2000);

        // This is the same negative-button id as before, told apart here by its Close text.
        ViewInteraction materialButton4 = onView(
                allOf(withId(android.R.id.button2), withText("Close")));
        materialButton4.perform(click());

        HelperFunctions.pauseTestFor(1000);

        // Logs out, so the account just created is not left signed in.
        HelperFunctions.openHamburgerItem("Log Out");

        Log.d("AUTOTEST", "--- Test Finished: Create New user from scratch ---");
    }
}
