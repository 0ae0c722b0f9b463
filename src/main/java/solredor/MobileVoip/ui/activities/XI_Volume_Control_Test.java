/*
 * Espresso UI test that starts a VOIP call from the Home screen, turns on the speaker button and
 * leaves the call running while it moves to the Volume Control screen. There it drives the speaker
 * volume seekbar and the boost checkbox through several values and resets microphone volume to its
 * default. It then goes back, reopens the call and hangs up. The order matters: the volume screen
 * is exercised only while a call is active, and the call is ended through the active-call item
 * before the test finishes.
 */
package solredor.MobileVoip.ui.activities;

import androidx.test.espresso.ViewInteraction;
import androidx.test.espresso.action.ViewActions;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.CustomActions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.pressBack;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static custom.helper.classes.HelperFunctions.dialVSNtestNumber;
import static custom.helper.classes.HelperFunctions.dialpadSelectCallType;
import static custom.helper.classes.HelperFunctions.dialpadStopCall;
import static custom.helper.classes.HelperFunctions.openHamburgerItem;
import static custom.helper.classes.HelperFunctions.pauseTestFor;
import static org.hamcrest.Matchers.allOf;

@RunWith(AndroidJUnit4.class)
public class XI_Volume_Control_Test {

    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<MainActivity>(MainActivity.class);

    @Test
    public void xi_volumeControlTest() {
        run();
    }

    public void run() {


        pauseTestFor(3000);

        startTest();
    }

    public void startTest() {

        Log.d("TESTCASE_11", "Test Started: Test Volume Control");

        openHamburgerItem("Home");

        pauseTestFor(1000);

        // Open Connection

        onView(allOf(withText("Call"), isDisplayed())).perform(ViewActions.click());

        // The call type is set on the dialpad before dialing, so the number dialed next goes out
        // as a VOIP call.
        dialpadSelectCallType("VOIP Call");

        dialVSNtestNumber(1000,false);

        // Presses the speaker button on the active-call screen before leaving it.
        onView(allOf(withId(R.id.imagebuttonspeaker), isDisplayed())).perform(ViewActions.click());

        pauseTestFor(3000);

        // Go back to Main Screen ( Call is still active)

        onView(allOf(withId(R.id.fragment_activecall))).perform(pressBack());

        pauseTestFor(500);

        openHamburgerItem("Volume Control");

        pauseTestFor(1000);

        // Test all Volume States & Extra option speaker boost

        onView(withId(R.id.SpeakerVolumeSeekbar)).perform(CustomActions.setProgress(1));

        pauseTestFor(5000);

        onView(withId(R.id.SpeakerVolumeSeekbar)).perform(CustomActions.setProgress(3));

        pauseTestFor(5000);

        onView(withId(R.id.SpeakerVolumeSeekbar)).perform(CustomActions.setProgress(5));

        pauseTestFor(5000);

        onView(withId(R.id.SpeakerVolumeSeekbar)).perform(CustomActions.setProgress(1));

        pauseTestFor(5000);

        onView(withId(R.id.SpeakerVolumeSeekbar)).perform(CustomActions.setProgress(4));

        pauseTestFor(5000);

        // The interaction is kept in a variable so that the same displayed checkbox is clicked
        // three times. An odd number of clicks leaves boost in the opposite state from where it
        // started.
        ViewInteraction checkBox_BoostSpeaker = onView(allOf(withId(R.id.CheckBox_BoostSpeakerVolume), isDisplayed()));

        checkBox_BoostSpeaker.perform(ViewActions.click());

        pauseTestFor(5000);

        checkBox_BoostSpeaker.perform(ViewActions.click());

        pauseTestFor(5000);

        checkBox_BoostSpeaker.perform(ViewActions.click());

        pauseTestFor(5000);

        onView(allOf(withId(R.id.Btn_MicrophoneVolumeDefault), isDisplayed())).perform(ViewActions.click());

        pauseTestFor(5000);

        // Back from the volume screen returns to the main screen, where the still-running call is
        // listed.
        onView(allOf(withId(R.id.detail_fragment_volume_control))).perform(pressBack());

        pauseTestFor(500);

        pauseTestFor(2000);

        // End Active Call

        onView(allOf(withId(R.id.item_active_call), isDisplayed())).perform(ViewActions.click());

        pauseTestFor(5000);
        dialpadStopCall();

        pauseTestFor(3000);

        Log.d("TESTCASE_5", "Test Finished:  Test Volume Control");

    }

}
