/*
 * Drives the registration screen from start to finish with Espresso to create a new account. It
 * starts at the Log In navigation item, passes a confirmation dialog, a label choice, the form
 * fields, the country picker and the terms checkbox, and ends at the Register button. The user
 * name carries a millisecond timestamp so that repeated runs do not reuse a name. Each step acts
 * on views that the previous step opened, so the steps cannot be reordered. The flow ends by
 * closing the result dialog and logging out, which leaves the app signed out.
 */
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

import android.view.KeyEvent;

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

@RunWith(AndroidJUnit4.class)
public class test_a_AddNewUser {
    /**
     * ActivityTestRule launches MainActivity before the test method and finishes it afterwards, so
     * each run starts from a newly launched activity.
     */
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    // Register new account
    @Test
    public void addNewUser() {
        Log.d("AUTOTEST", "--- Test Started:  Create New user ---");

        HelperFunctions.pauseTestFor(1000);

        // The New User button lives on the login screen, so this navigation must come first.
        HelperFunctions.openHamburgerItem("Log In");

        ViewInteraction newUserButton = onView(
                allOf(withId(R.id.ButtonNewUser), withText("New User")));
        // scrollTo brings the button into view first, because Espresso's click needs the view to
        // be displayed on screen.
        newUserButton.perform(scrollTo(), click());

        HelperFunctions.pauseTestFor(1000);

        // Dismisses the dialog that appears after New User. It matches the standard dialog button
        // id android.R.id.button2 together with the OK label.
        ViewInteraction okButton = onView(
                allOf(withId(android.R.id.button2), withText("OK")));
        okButton.perform(click());

        HelperFunctions.pauseTestFor(500);

        // Picks the entry at index 0 (passed to childAtPosition) of the label list under the main
        // pane. The registration fields used below are reached only after this choice.
        ViewInteraction firstLabelRow = onView(
                allOf(withId(R.id.listview_row_provider_item),
                        childAtPosition(
                                allOf(withId(R.id.ListViewSelectLabel),
                                        withParent(withId(R.id.main_pane))),
                                0),
                        isDisplayed()));
        firstLabelRow.perform(click());

        // The current epoch milliseconds make the user name unique per run; for example, 123456
        // gives the name test_123456.
        Long time = Calendar.getInstance().getTimeInMillis();

        ViewInteraction userNameField = onView(
                withId(R.id.RegistrationEditTextUserName));
        userNameField.perform(scrollTo(), replaceText("test_" + time));

        ViewInteraction passwordField = onView(
                withId(R.id.RegistrationEditTextPassword));
        // The same value goes into both password fields so that the form's repeat entry matches.
        passwordField.perform(scrollTo(), replaceText("PASSWORD_PLACEHOLDER"));

        ViewInteraction repeatPasswordField = onView(
                withId(R.id.RegistrationEditTextRepeatPassword));
        repeatPasswordField.perform(scrollTo(), replaceText("PASSWORD_PLACEHOLDER"));

        // Matching on the entered text as well as the id means this step fails unless the repeat
        // field really holds the password typed above.
        ViewInteraction filledRepeatPasswordField = onView(
                allOf(withId(R.id.RegistrationEditTextRepeatPassword), withText("PASSWORD_PLACEHOLDER")));

        // Sends the keyboard's action key from the repeat password field before the email field is
        // filled.
        filledRepeatPasswordField.perform(pressImeActionButton());

        ViewInteraction emailField = onView(
                withId(R.id.RegistrationEditTextEmail));
        emailField.perform(scrollTo(), replaceText("demo.user@mail.example"));

        ViewInteraction countryRow = onView(
                allOf(withId(R.id.textview_registration_country),
                        isDisplayed()));
        // Opens the country selector. The same id is matched again for the key presses, so they go
        // to whichever displayed view carries it after this click.
        countryRow.perform(scrollTo(), click());

        // -- select country ----------------------------------------
        // type netherlands, then enter
        ViewInteraction countryField = onView(allOf(withId(R.id.textview_registration_country),
                isDisplayed()));

        // Keys are pressed one at a time as key events. Together with the S below, they spell the
        // country name in full, and Enter then commits it.
        countryField.perform(pressKey(KeyEvent.KEYCODE_N));

        countryField.perform(pressKey(KeyEvent.KEYCODE_E));

        countryField.perform(pressKey(KeyEvent.KEYCODE_T));
        countryField.perform(pressKey(KeyEvent.KEYCODE_H));
        countryField.perform(pressKey(KeyEvent.KEYCODE_E));

        countryField.perform(pressKey(KeyEvent.KEYCODE_R));
        countryField.perform(pressKey(KeyEvent.KEYCODE_L));

        countryField.perform(pressKey(KeyEvent.KEYCODE_A));

        countryField.perform(pressKey(KeyEvent.KEYCODE_N));

        countryField.perform(pressKey(KeyEvent.KEYCODE_D));

        // -----------------------------

        countryField.perform(pressKey(KeyEvent.KEYCODE_S));
        countryField.perform(pressKey(KeyEvent.KEYCODE_ENTER));

        HelperFunctions.pauseTestFor(1000);

        // The keyboard opened by typing can sit over the checkbox and Register button, so it is
        // closed before they are clicked.
        closeSoftKeyboard();

        ViewInteraction materialCheckBox = onView(
                allOf(withId(R.id.checkBoxTermsPolicy),
                        isDisplayed() ));

        // The click toggles the terms checkbox, so this step assumes the box starts unticked; it
        // must be ticked before Register.
        materialCheckBox.perform(scrollTo(), click());

        HelperFunctions.pauseTestFor(1000);

        ViewInteraction registerButton = onView(
                allOf(withId(R.id.RegistrationButtonRegister), withText("Register")));
        registerButton.perform(scrollTo(), click());

        // The longest pause in this flow gives the registration result dialog time to appear
        // before its Close button is looked up.
        HelperFunctions.pauseTestFor(2000);

        ViewInteraction closeButton = onView(
                allOf(withId(android.R.id.button2), withText("Close")));
        // This uses the same dialog button id as the earlier OK and is told apart only by the
        // Close label.
        closeButton.perform(click());

        HelperFunctions.pauseTestFor(1000);

        // Logging out leaves the app signed out when this test finishes.
        HelperFunctions.openHamburgerItem("Log Out");

        Log.d("AUTOTEST", "--- Test Finished: Create New user from scratch ---");
    }
}
