/*
 * Drives the Local Access wizard with Espresso on a launched MainActivity. Each step looks up a
 * view by id that must also be displayed, then clicks it or replaces its text. run pauses first,
 * then runs startTest, and closes the app through HelperFunctions at the end. The steps only work
 * in this order, because each id belongs to one wizard screen (the f1 to f6 suffix) and is
 * displayed only after the previous click has moved to that screen. Fixed pauses give the screen
 * transitions time to settle before the next lookup.
 */
package solredor.MobileVoip.ui.activities;

import androidx.test.espresso.ViewInteraction;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.action.ViewActions.closeSoftKeyboard;
import static androidx.test.espresso.action.ViewActions.replaceText;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static org.hamcrest.Matchers.allOf;

/**
 * Walks the Local Access wizard forward to its last screen, steps back to the phone number screen,
 * changes the number, and goes forward again to finish (the steps of test_h_Locall_Access).
 */
@RunWith(AndroidJUnit4.class)
public class X_Locall_Access {

    /**
     * The rule launches MainActivity before each test method and finishes it afterwards.
     */
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(
            MainActivity.class);

    @Test
    public void localAccessTest() {
        run();
    }

    public void run() {
        // Pauses before the first step so the launched activity has settled before the drawer is
        // opened.
        HelperFunctions.pauseTestFor(2000);
        startTest();
        HelperFunctions.closeApp();
    }

    public void startTest() {
        Log.d("TESTCASE_10", "Test Started: Local Access");

        // Every later lookup depends on this step landing on the wizard's first screen, where the
        // f1 view is looked up next.
        HelperFunctions.openHamburgerItem("Local Access");

        //fragment 1: open more information, go back and get started
        ViewInteraction layoutLocalAccessTextViewMoreInformationF1 = onView(
                allOf(withId(R.id.layout_local_access_text_view_more_information_f1),
                        isDisplayed()));
        // More information leads to a screen with an f2 Back button, which returns to the first
        // screen so Get Started can be pressed.
        layoutLocalAccessTextViewMoreInformationF1.perform(click());

        HelperFunctions.pauseTestFor(2000);
        ViewInteraction layoutLocalAccessButtonBackF2 = onView(
                allOf(withId(R.id.layout_local_access_button_back_f2), isDisplayed()));
        layoutLocalAccessButtonBackF2.perform(click());

        HelperFunctions.pauseTestFor(2000);
        ViewInteraction layoutLocalAccessButtonGetStartedF1 = onView(
                allOf(withId(R.id.layout_local_access_button_get_started_f1), isDisplayed()));
        layoutLocalAccessButtonGetStartedF1.perform(click());

        //fragment 3: enter the number
        ViewInteraction layoutLocalAccessEditTextPhonenumberF3 = onView(
                allOf(withId(R.id.layout_local_access_edit_text_phonenumber_f3),
                        isDisplayed()));
        // replaceText sets the field's content directly instead of typing it, and
        // closeSoftKeyboard keeps the keyboard from covering the Next button.
        layoutLocalAccessEditTextPhonenumberF3.perform(replaceText("+31123456789"),
                closeSoftKeyboard());

        HelperFunctions.pauseTestFor(2000);
        ViewInteraction layoutLocalAccessButtonNextF3 = onView(
                allOf(withId(R.id.layout_local_access_button_next_f3), isDisplayed()));
        layoutLocalAccessButtonNextF3.perform(click());

        HelperFunctions.pauseTestFor(500);
        // The f4 button is only matched once it is displayed, so the f3 Next click must already
        // have switched screens when this lookup runs.
        ViewInteraction layoutLocalAccessButtonNextF4 = onView(
                allOf(withId(R.id.layout_local_access_button_next_f4), isDisplayed()));
        layoutLocalAccessButtonNextF4.perform(click());

        HelperFunctions.pauseTestFor(500);
        ViewInteraction layoutLocalAccessButtonNextF5 = onView(
                allOf(withId(R.id.layout_local_access_button_next_f5), isDisplayed()));
        layoutLocalAccessButtonNextF5.perform(click());

        // From the f6 screen, three Previous clicks (f6, f5, f4) step back to the phone number
        // screen, f3.
        HelperFunctions.pauseTestFor(2000);
        //go back to fragment 3 to change the number
        ViewInteraction layoutLocalAccessButtonPreviousF6 = onView(
                allOf(withId(R.id.layout_local_access_button_previous_f6), isDisplayed()));
        layoutLocalAccessButtonPreviousF6.perform(click());

        ViewInteraction layoutLocalAccessButtonPreviousF5 = onView(
                allOf(withId(R.id.layout_local_access_button_previous_f5), isDisplayed()));
        layoutLocalAccessButtonPreviousF5.perform(click());

        ViewInteraction layoutLocalAccessButtonPreviousF4 = onView(
                allOf(withId(R.id.layout_local_access_button_previous_f4), isDisplayed()));
        layoutLocalAccessButtonPreviousF4.perform(click());

        ViewInteraction layoutLocalAccessEditTextPhonenumberF3Name = onView(
                allOf(withId(R.id.layout_local_access_edit_text_phonenumber_f3),
                        isDisplayed()));
        // A second number replaces the first, so the forward steps run again with a changed value.
        layoutLocalAccessEditTextPhonenumberF3Name.perform(replaceText("+31600000002"),
                closeSoftKeyboard());

        HelperFunctions.pauseTestFor(2000);
        ViewInteraction layoutLocalAccessButtonNextF3Name = onView(
                allOf(withId(R.id.layout_local_access_button_next_f3), isDisplayed()));
        layoutLocalAccessButtonNextF3Name.perform(click());

        ViewInteraction layoutLocalAccessButtonNextF4Name = onView(
                allOf(withId(R.id.layout_local_access_button_next_f4), isDisplayed()));
        layoutLocalAccessButtonNextF4Name.perform(click());

        ViewInteraction layoutLocalAccessButtonNextF5Name = onView(
                allOf(withId(R.id.layout_local_access_button_next_f5), isDisplayed()));
        layoutLocalAccessButtonNextF5Name.perform(click());

        // Finish carries the f5 suffix but is pressed after the f5 Next click, so it must be
        // displayed at that moment for the match to succeed.
        ViewInteraction layoutLocalAccessButtonFinishF5 = onView(
                allOf(withId(R.id.layout_local_access_button_finish_f5),
                        isDisplayed()));
        layoutLocalAccessButtonFinishF5.perform(click());

        // The long final pause gives the wizard time to complete before run closes the app.
        HelperFunctions.pauseTestFor(5000);
        Log.d("TESTCASE_10", "Test Finished: Local Access");
    }
}
