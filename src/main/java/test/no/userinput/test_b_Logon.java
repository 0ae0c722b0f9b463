/*
 * Logs in through the Log In navigation item by entering only the password and pressing Log in. It
 * relies on the user name field already holding a value when the login screen opens, and it does
 * not check whether the login succeeded.
 */
package test.no.userinput;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.action.ViewActions.replaceText;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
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
public class test_b_Logon {
   @Rule
   public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void logon() {

        Log.d("AUTOTEST", "--- Test Started:  Logon ---");

        HelperFunctions.pauseTestFor(1000);

        HelperFunctions.openHamburgerItem("Log In");

        // The field is matched by id, by its two enclosing login layouts and by visibility. If the
        // id also appears elsewhere, only the copy on the shown login form qualifies.
        ViewInteraction passwordField = onView(
                allOf(withId(R.id.EditTextSettingsPassword),
                        withParent(allOf(withId(R.id.LinearLayoutLogin),
                                withParent(withId(R.id.LinearLayoutLoginHolder)))),
                        isDisplayed()));
        // replaceText overwrites whatever the field already held instead of appending to it.
        passwordField.perform(replaceText("PASSWORD_PLACEHOLDER"));

        ViewInteraction appCompatButton = onView(
                allOf(withId(R.id.ButtonSettingsLogin), withText("Log in"),
                        withParent(allOf(withId(R.id.LinearLayoutLogin),
                                withParent(withId(R.id.LinearLayoutLoginHolder)))),
                        isDisplayed()));
        appCompatButton.perform(click());

        // After the click the test only pauses and ends; nothing checks which screen follows.
        HelperFunctions.pauseTestFor(1000);

        Log.d("AUTOTEST", "--- Test Finished: Logon ---");
    }
}
