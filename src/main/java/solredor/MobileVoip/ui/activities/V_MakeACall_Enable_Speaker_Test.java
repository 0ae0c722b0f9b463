/*
 * Drives two calls from MainActivity: a VoIP call dialed on the keypad with the speaker button
 * clicked, then a call started from the predictive contacts list. The test method only calls run,
 * which pauses before startTest. Inside startTest the order is fixed because each click needs the
 * view opened by the step before it, and every matcher requires its view to be displayed.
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

import static androidx.test.espresso.Espresso.onData;
import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static custom.helper.classes.CustomMatchers.predictiveCallItemValue;
import static custom.helper.classes.HelperFunctions.dialpadPressButton;
import static custom.helper.classes.HelperFunctions.dialpadSelectCallType;
import static custom.helper.classes.HelperFunctions.dialpadStartCall;
import static custom.helper.classes.HelperFunctions.dialpadStopCall;
import static custom.helper.classes.HelperFunctions.pauseTestFor;
import static org.hamcrest.Matchers.allOf;

@RunWith(AndroidJUnit4.class)
public class V_MakeACall_Enable_Speaker_Test {

    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void v_MakeACall_Enable_Speaker_Test() {
        run();
    }

    public void run() {
        pauseTestFor(2000);
        startTest();
    }

    /**
     * After the first call is stopped, onData searches the predictive_contacts adapter for the
     * item that predictiveCallItemValue matches with a fixed value and clicks it. If no adapter
     * item matches, Espresso fails the test at that step, before the second dialpadStopCall.
     */
    public void startTest() {

        Log.d("TESTCASE_5", "Test Started: Make a call with speaker enabled");

        // Click call view button
        ViewInteraction textView = onView(
                allOf(withText("Call"),
                        isDisplayed()));
        // The Call view is found by its text alone. If more than one displayed view reads Call,
        // Espresso stops with an ambiguous match.
        textView.perform(click());

        // Click calltype
        dialpadSelectCallType("VOIP Call");

        // Dial the test number
        dialpadPressButton(0);
        dialpadPressButton(4);
        dialpadPressButton(7);
        dialpadPressButton(8);
        dialpadPressButton(5);
        dialpadPressButton(5);
        dialpadPressButton(5);
        dialpadPressButton(0);
        dialpadPressButton(4);
        dialpadPressButton(8);

        // Start call
        dialpadStartCall(1000);

        // Toggle speaker
        ViewInteraction imageButton10 = onView(
                allOf(withId(R.id.imagebuttonspeaker),
                        isDisplayed()));
        // The speaker button is matched only while displayed, so this click must follow
        // dialpadStartCall. It is clicked once, and whatever state that sets is kept through the
        // 15000 pause.
        imageButton10.perform(click());

        // Pause for 15 seconds
        pauseTestFor(15000);

        // Stop call
        dialpadStopCall();

        // Pause for 5 seconds
        pauseTestFor(5000);

        // Test autocomplete
        onData(predictiveCallItemValue("0470000000")).inAdapterView(withId(R.id.predictive_contacts))
                .perform(click());

        // Pause for 10seconds
        pauseTestFor(10000);

        // Stop call
        dialpadStopCall();

        // Pause for 3seconds
        pauseTestFor(3000);

        Log.d("TESTCASE_5", "Test Finished: Make a call with speaker enabled");
    }
}
