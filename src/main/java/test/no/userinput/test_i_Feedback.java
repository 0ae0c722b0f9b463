/*
 * Files a 'Suggestion' through the Customer Service screen opened from the hamburger menu. The
 * test picks the issue type from the spinner and checks that the spinner shows it. It then types
 * the feedback text, closes the keyboard, scrolls to the submit button and clicks it. Each step
 * needs the view the step before it revealed.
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
import static androidx.test.espresso.action.ViewActions.scrollTo;
import static androidx.test.espresso.action.ViewActions.typeText;
import static androidx.test.espresso.assertion.ViewAssertions.matches;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withSpinnerText;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;

@RunWith(AndroidJUnit4.class)
public class test_i_Feedback {
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(
            MainActivity.class);

    @Test
    public void feedbackTest() {
        Log.d("AUTOTEST", "--- Test Started:  Customer Service Test ---");
        HelperFunctions.pauseTestFor(2000);
        HelperFunctions.openHamburgerItem("Customer Service");
        ViewInteraction issueSpinner = onView(
                allOf(withId(R.id.issue_spinner),
                        isDisplayed()));
        // Clicking the spinner opens its dropdown list of issue types, which the next lookup
        // searches.
        issueSpinner.perform(click());
        HelperFunctions.pauseTestFor(1000);

        // The dropdown rows use the platform id android.R.id.text1, so the row is chosen by its
        // text. isDisplayed limits the match to the rows in the open list.
        ViewInteraction suggestionText = onView(
                allOf(withId(android.R.id.text1), withText("Suggestion"), isDisplayed()));
        suggestionText.perform(click());
        HelperFunctions.pauseTestFor(2000);

        // withSpinnerText checks the spinner's selected item, which confirms the click changed the
        // selection before any feedback is typed.
        onView(withId(R.id.issue_spinner)).check(
                matches(withSpinnerText(containsString("Suggestion"))));
        HelperFunctions.pauseTestFor(1000);

        ViewInteraction feedbackInput = onView(
                allOf(withId(R.id.Input_Feedback),
                        isDisplayed()));
        // typeText sends real key events to the field, so it needs the field to take focus, and
        // the soft keyboard opens.
        feedbackInput.perform(typeText("Dit is de laatste test van de demo! Allemaal" +
                " uitgevoerd met behulp van het \"Espresso Testing Framework\" van Android."));
        HelperFunctions.pauseTestFor(1000);

        // The keyboard is closed so it cannot cover the submit button found below.
        feedbackInput.perform(closeSoftKeyboard());
        HelperFunctions.pauseTestFor(5000);
        ViewInteraction buttonSubmitSuggestion = onView(
                allOf(withId(R.id.Button_SubmitFeedback), isDisplayed()));
        // scrollTo runs before click in the same perform, so the button is brought fully into view
        // first. scrollTo only works when the button is inside a scrolling container.
        buttonSubmitSuggestion.perform(scrollTo(), click());
        HelperFunctions.pauseTestFor(3000);

        Log.d("AUTOTEST", "--- Test Finished:  Customer Service Test ---");
    }
}
