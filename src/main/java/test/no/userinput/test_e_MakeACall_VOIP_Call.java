/*
 * Places a VOIP call from the dial pad with the speaker on, holds it for a fixed pause and hangs
 * up. The setup in init runs before the test: it logs out, logs back in with a fixed user name and
 * password, picks the caller ID at index 0 and presses back. As a result, the call runs under that
 * account whatever session was active before.
 */
package test.no.userinput;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.action.ViewActions.closeSoftKeyboard;
import static androidx.test.espresso.action.ViewActions.replaceText;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static androidx.test.espresso.matcher.ViewMatchers.withParent;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static org.hamcrest.Matchers.allOf;

import androidx.test.espresso.Espresso;
import androidx.test.espresso.ViewInteraction;
import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.R;
import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AndroidJUnit4.class)
public class test_e_MakeACall_VOIP_Call {
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);
    private int m_iTotalCalls = 1;

    @Before
    public void init() {
        HelperFunctions.pauseTestFor(1000);

        // Logging out first means the following login replaces any session that was already
        // active.
        HelperFunctions.openHamburgerItem("Log Out");

        HelperFunctions.pauseTestFor(1000);

        HelperFunctions.openHamburgerItem("Log In");

        ViewInteraction userNameField = onView(
                allOf(withId(R.id.EditTextSettingsName),
                        withParent(allOf(withId(R.id.LinearLayoutLogin),
                                withParent(withId(R.id.LinearLayoutLoginHolder)))),
                        isDisplayed()));
        // Closing the keyboard after each field stops it from covering the next field or the Log
        // in button, which the isDisplayed matchers need on screen.
        userNameField.perform(replaceText("demo_user2"), closeSoftKeyboard());

        ViewInteraction passwordField = onView(
                allOf(withId(R.id.EditTextSettingsPassword),
                        withParent(allOf(withId(R.id.LinearLayoutLogin),
                                withParent(withId(R.id.LinearLayoutLoginHolder)))),
                        isDisplayed()));
        passwordField.perform(replaceText("PASSWORD_PLACEHOLDER"), closeSoftKeyboard());

        ViewInteraction appCompatButton = onView(
                allOf(withId(R.id.ButtonSettingsLogin), withText("Log in"),
                        withParent(allOf(withId(R.id.LinearLayoutLogin),
                                withParent(withId(R.id.LinearLayoutLoginHolder)))),
                        isDisplayed()));
        appCompatButton.perform(click());

        HelperFunctions.pauseTestFor(2000);

        // Index 0 picks the first caller ID entry, and back then leaves that screen so the test
        // starts from the main view.
        HelperFunctions.selectCallerID(0);

        Espresso.pressBack();
    }

    @Test
    public void makeAvoipCall() {
        Log.d("AUTOTEST", "--- Test Started:  Make a VOIP call ---");

        HelperFunctions.pauseTestFor(2000);

        // Open Call tab
        ViewInteraction call_tab = onView(allOf(withText("Call"), isDisplayed()));
        call_tab.perform(click());

        // select call type
        HelperFunctions.dialpadSelectCallType("VOIP Call");
        HelperFunctions.dialVSNtestNumber(1000, false);

        // enable speaker
        onView(allOf(withId(R.id.imagebuttonspeaker), isDisplayed())).perform(click());

        // The call stays open for this pause before dialpadStopCall ends it.
        HelperFunctions.pauseTestFor(15000);

        HelperFunctions.dialpadStopCall();

        HelperFunctions.pauseTestFor(1000);

        Log.d("AUTOTEST", "--- Test Finished: Make a VOIP call ---");
    }
}
