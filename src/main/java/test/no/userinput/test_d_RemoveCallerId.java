/*
 * Removes caller IDs on the Caller ID screen; the test runs it once with a count of one.
 */
package test.no.userinput;

import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.logging.Log;
import solredor.MobileVoip.ui.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AndroidJUnit4.class)
public class test_d_RemoveCallerId {
    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void removeCallerIdTest() { run();}

    public void run() {
        HelperFunctions.pauseTestFor(1000);

        startTest(1);
    }

    /**
     * iCounter sets how many removals happen, and zero or less removes none. Each pass gives index
     * 0 to removeCallerID, so it acts on whichever entry is first at that moment.
     */
    public void startTest(int iCounter) {
        Log.d("AUTOTEST", "--- Test Started:  Remove CallerID ---");

        HelperFunctions.pauseTestFor(1000);

        HelperFunctions.openHamburgerItem("Caller ID");

        // Remove given number of caller-ID-s
        for (int i = 0; i < iCounter; ++i)
            HelperFunctions.removeCallerID(0);

        // Moves to Home, back into Caller ID and to Home again, so the test ends on the Home
        // screen after the removals.
        HelperFunctions.openHamburgerItem("Home");
        HelperFunctions.openHamburgerItem("Caller ID");

        HelperFunctions.openHamburgerItem("Home");

        HelperFunctions.pauseTestFor(1000);

        Log.d("AUTOTEST", "--- Test Finished: Remove CallerID ---");
    }
}
