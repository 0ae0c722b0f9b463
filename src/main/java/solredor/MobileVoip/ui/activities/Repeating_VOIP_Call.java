/*
 * Espresso test that opens the dial pad through the visible "Call" item, selects the "VOIP Call"
 * type and then dials the test number over and over through the dialVSNtestNumber helper. The loop
 * has no exit, so the test runs until a helper call fails or the run is stopped.
 */
package solredor.MobileVoip.ui.activities;

import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import solredor.MobileVoip.logging.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static androidx.test.espresso.Espresso.onView;
import static androidx.test.espresso.action.ViewActions.click;
import static androidx.test.espresso.matcher.ViewMatchers.isDisplayed;
import static androidx.test.espresso.matcher.ViewMatchers.withText;
import static custom.helper.classes.HelperFunctions.dialVSNtestNumber;
import static custom.helper.classes.HelperFunctions.dialpadSelectCallType;
import static custom.helper.classes.HelperFunctions.pauseTestFor;
import static org.hamcrest.Matchers.allOf;

@RunWith(AndroidJUnit4.class)
public class Repeating_VOIP_Call {

	/**
	 * Launches MainActivity before the test starts.
	 */
	@Rule
	public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(MainActivity.class);

	@Test
	public void makeAvoipCall() {

		Log.d("AUTOTEST", "--- Test Started:  Make a repeating VOIP call ---");

		pauseTestFor(2000);

		// Choose DialPad option
		onView(allOf(withText("Call"), isDisplayed())).perform(click());

		// select the right call type
		dialpadSelectCallType("VOIP Call");

		pauseTestFor(2000);

		boolean Go = true;

		// Go is never set to false, so the pause and finish log after the loop are reached only if
		// the loop is left by an exception.
		while( Go) {

			dialVSNtestNumber(12000, true);
		}

		pauseTestFor(3000);


		Log.d("AUTOTEST", "--- Test Finished: Make a repeating VOIP call ---");
	}

}
