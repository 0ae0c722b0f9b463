/*
 * Runs a UI test on a freshly launched MainActivity. It opens the Diagnose entry through the
 * hamburger-menu helper, waits, then taps the Diagnose screen's OK button, logging start and end
 * under the AUTOTEST tag. All timing uses fixed pauses rather than waiting on app state.
 */
package test.no.userinput;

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
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withId;
import static custom.helper.classes.HelperFunctions.pauseTestFor;
import static org.hamcrest.Matchers.allOf;

@RunWith(AndroidJUnit4.class)
public class test_j_Diagnose {

    private static final String LOGTAG = "AUTOTEST";

    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

    @Test
    public void diagnoseTest() {
        Log.d(LOGTAG, "--- Test Started:  Diagnose Test ---");

        pauseTestFor(3000);

        HelperFunctions.openHamburgerItem("Diagnose");

        // The 15 s pause gives the Diagnose screen time to finish before the OK button is looked
        // up. If it is not shown by then, onView fails with no matching view.
        pauseTestFor(15000);

        // isDisplayed is combined with the id so that only a visible copy of the OK button
        // matches.
        onView(allOf(withId(R.id.LayoutDiagnoseButtonOk), isDisplayed())).perform(click());

        pauseTestFor(3000);

        Log.d(LOGTAG, "--- Test Finished:  Diagnose Test ---");
    }
}
