/*
 * Places a VoIP call to a fixed ten-digit number from the dialpad and sends one DTMF key press
 * during it. It opens the Call view, selects the VOIP Call type, enters the digits and starts the
 * call. It then opens the in-call keypad with imagebuttondialer2, taps imagebutton2 and stops the
 * call. Every matcher requires its view to be displayed, so the pauses give each screen time to
 * show the control the next click needs.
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
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static custom.helper.classes.HelperFunctions.dialpadPressButton;
import static custom.helper.classes.HelperFunctions.dialpadSelectCallType;
import static custom.helper.classes.HelperFunctions.dialpadStartCall;
import static custom.helper.classes.HelperFunctions.dialpadStopCall;
import static custom.helper.classes.HelperFunctions.pauseTestFor;
import static org.hamcrest.Matchers.allOf;

@RunWith(AndroidJUnit4.class)
public class V_MakeACall_DTMF_Test {

    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void v_MakeACall_DTMF_Test() {
        run();
    }

    public void run() {
        pauseTestFor(2000);
        startTest();
    }

    public void startTest() {

        Log.d("TESTCASE_5", "Test Started: Make a call and use DTMF");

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
        dialpadStartCall(2000);

        // Open dtmf keypad
        ViewInteraction imageButton11 = onView(
                allOf(withId(R.id.imagebuttondialer2),
                        isDisplayed()));
        // This button is matched only while displayed, so it has to come after dialpadStartCall.
        // Here that call gets 2000 where the other tests pass 1000.
        imageButton11.perform(click());

        // Pause for 5 seconds
        pauseTestFor(5000);

        // Press a DTMF key
        ViewInteraction tintableImageButton11 = onView(
                allOf(withId(R.id.imagebutton2),
                        isDisplayed()));
        // imagebutton2 is matched on the keypad opened above; the 5000 pause before it lets that
        // keypad appear.
        tintableImageButton11.perform(click());

        // Pause for 5 seconds
        pauseTestFor(5000);

        // Stop call
        dialpadStopCall();

        // Pause for 3seconds
        pauseTestFor(3000);

        Log.d("TESTCASE_5", "Test Finished: Make a call and use DTMF");
    }
}
