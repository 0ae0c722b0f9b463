/*
 * Espresso UI test that launches MainActivity, opens the Feedback item through openHamburgerItem,
 * picks Suggestion in the issue spinner, checks that the spinner shows it, enters a fixed message
 * and presses submit. Control runs from the @Test method through run, which waits three seconds,
 * and then into startTest. Fixed pauses separate the steps; the test does not wait on app state.
 */
package solredor.MobileVoip.ui.activities;

import androidx.test.espresso.action.ViewActions;
import androidx.test.espresso.assertion.ViewAssertions;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.closeSoftKeyboard;
import static androidx.test.espresso.action.ViewActions.replaceText;
import static androidx.test.espresso.action.ViewActions.scrollTo;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withSpinnerText;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static custom.helper.classes.HelperFunctions.openHamburgerItem;
import static custom.helper.classes.HelperFunctions.pauseTestFor;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;

@RunWith(AndroidJUnit4.class)
public class XIV_Feedback_Test {

    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<MainActivity>(MainActivity.class);

    @Test
    public void xii_diagnoseTest() {
        run();
    }

    public void run() {


        // The three-second wait gives the newly started activity time before the first menu
        // interaction.
        pauseTestFor(3000);

        startTest();
    }

    public void startTest() {

        Log.d("TESTCASE_11", "Test Started: Feedback Test");

        openHamburgerItem("Feedback");

        onView(allOf(withId(R.id.issue_spinner), isDisplayed())).perform(ViewActions.click());

        pauseTestFor(1000);

        // Once the spinner is open, its rows are matched by the android.R.id.text1 id together
        // with the text, so only the displayed Suggestion row is clicked.
        onView(allOf(withId(android.R.id.text1), withText("Suggestion"), isDisplayed())).perform(ViewActions.click());

        pauseTestFor(1000);

        // Confirms that the choice took effect: the closed spinner's shown text must contain
        // Suggestion, or the test fails here.
        onView(withId(R.id.issue_spinner)).check(ViewAssertions.matches(withSpinnerText(containsString("Suggestion"))));

        // replaceText sets the field's text in one step instead of typing keys. scrollTo first
        // brings the field on screen, and closing the soft keyboard keeps it off the submit
        // button.
        onView(allOf(withId(R.id.Input_Feedback), isDisplayed())).perform(scrollTo(), replaceText("This is only for test purpose. This feedback is send by the autotester."), closeSoftKeyboard());

        pauseTestFor(3000);

        onView(allOf(withId(R.id.Button_SubmitFeedback), isDisplayed())).perform(scrollTo(), ViewActions.click());

        pauseTestFor(3000);



        Log.d("TESTCASE_5", "Test Finished:  Feedback Test");

    }




}
