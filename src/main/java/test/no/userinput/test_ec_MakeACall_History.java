/*
 * Places a call from the first call-history entry, uses the in-call buttons, changes settings on
 * the Volume Control screen while the call is open, then returns to the call and ends it. Each
 * step is either an Espresso onView lookup followed by perform, or a HelperFunctions call, and the
 * steps run in a fixed order. Each lookup expects the screen that the step before it left open, so
 * moving or dropping a step makes a later lookup fail. HelperFunctions pauses sit between steps
 * that change screens or start the call.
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
import static androidx.test.espresso.action.ViewActions.pressBack;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static custom.helper.classes.CustomActions.setProgress;
import static custom.helper.classes.CustomMatchers.childAtPosition;
import static org.hamcrest.Matchers.allOf;

@RunWith(AndroidJUnit4.class)
public class test_ec_MakeACall_History {
    /**
     * ActivityTestRule launches MainActivity before the test method runs and finishes it
     * afterwards, so the test starts from a new MainActivity.
     */
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(
            MainActivity.class);

    @Test
    public void v_MakeACall_History_Test() {

        Log.d("AUTOTEST", "--- Test Started:  Make a call from the history list ---");
        HelperFunctions.pauseTestFor(2000);

        // select call view
        HelperFunctions.callTabView("History");

        // Matches only the row at index 0 of the history list inside the history fragment, and
        // isDisplayed keeps hidden views with the same ids out of the match. With an empty history
        // nothing matches and perform throws NoMatchingViewException, so the device needs at least
        // one earlier call.
        ViewInteraction historyListItem = onView(
                allOf(withId(R.id.row_parent),
                        childAtPosition(
                                allOf(withId(R.id.ListViewHistory),
                                        withParent(withId(R.id.fragment_historycalls))),
                                0),
                        isDisplayed()));
        historyListItem.perform(click());

        // The history row opens a contact details view, and index 0 picks its first phone number.
        // The lookups below then expect the call-type selector dialog.
        ViewInteraction phoneNumberListItem = onView(
                allOf(childAtPosition(
                        allOf(withId(R.id.ListViewPhoneList),
                                withParent(withId(R.id.contact_details_holder))),
                        0),
                        isDisplayed()));
        phoneNumberListItem.perform(click());

        HelperFunctions.pauseTestFor(2000);

        // Index 0 picks the first row of the call-type dialog's action list. The speaker lookup
        // that follows needs the active-call buttons to be on screen after this click.
        ViewInteraction callTypeRow = onView(
                allOf(withId(R.id.spinner_row_calltype_layout),
                        childAtPosition(
                                allOf(withId(R.id.actionlist),
                                        withParent(withId(R.id.dialog_calltype_selector))),
                                0),
                        isDisplayed()));
        callTypeRow.perform(click());

        HelperFunctions.pauseTestFor(1000);


        // The speaker, dialer and imagebutton2 lookups only match while the active-call screen is
        // showing, so they have to come after the call-type choice and its pause.
        ViewInteraction imageButtonSpeaker = onView(
                allOf(withId(R.id.imagebuttonspeaker), isDisplayed()));
        imageButtonSpeaker.perform(click());

        HelperFunctions.pauseTestFor(4000);

        ViewInteraction imageButtonDialer = onView(
                allOf(withId(R.id.imagebuttondialer2), isDisplayed()));
        imageButtonDialer.perform(click());

        HelperFunctions.pauseTestFor(5000);

        ViewInteraction imageButton2 = onView(
                allOf(withId(R.id.imagebutton2), isDisplayed()));
        imageButton2.perform(click());

        HelperFunctions.pauseTestFor(3000);

        // This matcher has no isDisplayed, because pressBack sends a back key press and only needs
        // one view with this id to act on. The later item_active_call step expects a way back to
        // the call after leaving this screen.
        ViewInteraction activeCallScreen = onView(
                allOf(withId(R.id.fragment_activecall)));
        activeCallScreen.perform(pressBack());

        HelperFunctions.pauseTestFor(500);
        HelperFunctions.openHamburgerItem("Volume Control");

        HelperFunctions.pauseTestFor(1000);

        // A ViewInteraction finds its view again on every perform, so this one object serves all
        // five setProgress steps. The values 20, 50, 80, 30, 70 move the seekbar both up and down.
        ViewInteraction sliderSpeaker = onView(
                withId(R.id.SpeakerVolumeSeekbar));
        sliderSpeaker.perform(setProgress(20));

        HelperFunctions.pauseTestFor(1000);
        sliderSpeaker.perform(setProgress(50));

        HelperFunctions.pauseTestFor(1000);
        sliderSpeaker.perform(setProgress(80));

        HelperFunctions.pauseTestFor(1000);
        sliderSpeaker.perform(setProgress(30));

        HelperFunctions.pauseTestFor(1000);
        sliderSpeaker.perform(setProgress(70));

        HelperFunctions.pauseTestFor(5000);
        ViewInteraction checkBoxBoostSpeaker = onView(
                allOf(withId(R.id.CheckBox_BoostSpeakerVolume), isDisplayed()));
        // The same checkbox is clicked twice with a pause in between, so it ends in the state it
        // started in.
        checkBoxBoostSpeaker.perform(click());

        HelperFunctions.pauseTestFor(5000);
        checkBoxBoostSpeaker.perform(click());

        HelperFunctions.pauseTestFor(2000);
        ViewInteraction buttonDefault = onView(
                allOf(withId(R.id.Btn_MicrophoneVolumeDefault), isDisplayed()));
        buttonDefault.perform(click());

        HelperFunctions.pauseTestFor(5000);

        ViewInteraction volumeControlScreen = onView(
                allOf(withId(R.id.detail_fragment_volume_control)));
        // Leaving Volume Control with back is needed so that the item_active_call entry can be
        // found and clicked below.
        volumeControlScreen.perform(pressBack());

        HelperFunctions.pauseTestFor(500);

        HelperFunctions.pauseTestFor(2000);

        ViewInteraction activeCallMenuItem = onView(
                allOf(withId(R.id.item_active_call), isDisplayed()));
        activeCallMenuItem.perform(click());

        HelperFunctions.pauseTestFor(2000);

        ViewInteraction imageButtonDialer2 = onView(
                allOf(withId(R.id.imagebuttondialer2), isDisplayed()));
        imageButtonDialer2.perform(click());

        HelperFunctions.pauseTestFor(5000);
        // The call is ended from the dialpad before the final switch to the Dialpad view.
        HelperFunctions.dialpadStopCall();
        HelperFunctions.pauseTestFor(2000);

        // select dialpad view
        HelperFunctions.callTabView("Dialpad");

        HelperFunctions.pauseTestFor(1000);
        Log.d("AUTOTEST", "--- Test Finished: Make a call from the history list ---");
    }
}
