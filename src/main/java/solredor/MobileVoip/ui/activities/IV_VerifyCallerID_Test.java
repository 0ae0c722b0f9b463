/*
 * Espresso test that logs out and back in with fixed credentials, then checks caller IDs at
 * indexes 0 through 4. For each index it selects that caller ID, returns to the dialpad and places
 * a ten-second call to one fixed number, so each call goes out under a different caller ID.
 * initTest must run first so the account owning those caller IDs is active before any selection.
 */
package solredor.MobileVoip.ui.activities;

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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AndroidJUnit4.class)
public class IV_VerifyCallerID_Test {

    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(
            MainActivity.class);

    @Test
    public void verifyCallerIdNumbers() {
    	run();   
    }
    
    public void run()
    {
    	initTest();
    	
    	startTest(0);
    	startTest(1);
    	startTest(2);
    	startTest(3);
    	startTest(4);
    	
    	HelperFunctions.closeApp();
    }
    
    public void initTest()
    {
    	// Logging out first makes the Log In item available, so both the name and the password can
    	// be set fresh.
    	HelperFunctions.pauseTestFor(4000);
    	HelperFunctions.openHamburgerItem("Log Out");
    	HelperFunctions.pauseTestFor(2000);
    	HelperFunctions.openHamburgerItem("Log In");
    	
    	ViewInteraction appCompatEditText = Espresso.onView(
				allOf(withId(R.id.EditTextSettingsName),
						withParent(allOf(withId(R.id.LinearLayoutLogin),
								withParent(withId(R.id.LinearLayoutLoginHolder)))),
						isDisplayed()));
		// Closing the soft keyboard after each entry keeps it from covering the next field or the
		// button, which the isDisplayed matchers require.
		appCompatEditText.perform(replaceText("sample_user"), closeSoftKeyboard());
		ViewInteraction appCompatEditText2 = Espresso.onView(
				allOf(withId(R.id.EditTextSettingsPassword),
						withParent(allOf(withId(R.id.LinearLayoutLogin),
								withParent(withId(R.id.LinearLayoutLoginHolder)))),
						isDisplayed()));
		appCompatEditText2.perform(replaceText("PASSWORD_PLACEHOLDER"), closeSoftKeyboard());
		ViewInteraction appCompatButton = Espresso.onView(
				allOf(withId(R.id.ButtonSettingsLogin), withText("Log in"),
						withParent(allOf(withId(R.id.LinearLayoutLogin),
								withParent(withId(R.id.LinearLayoutLoginHolder)))),
						isDisplayed()));
		appCompatButton.perform(click());
    }
    
    /**
     * pressBack after the selection returns to the dialpad screen before any digits are pressed.
     */
    public void startTest(int callerIdNr)
    {
    	Log.d("TESTCASE_4", "Test Started: Verify CallerID Numbers, nr: " + callerIdNr);
    	
    	HelperFunctions.pauseTestFor(3000);

    	HelperFunctions.selectCallerID(callerIdNr);
    	
    	Espresso.pressBack();
    	
    	this.verifyIdWithCall(callerIdNr);
    	
    	Log.d("TESTCASE_4", "Test Finished: Verify CallerID Numbers");
    	
    }
    
    private void verifyIdWithCall(int callerIdNr)
    {
    	// The number is entered one key at a time in this order through the dialpad helper.
    	HelperFunctions.dialpadPressButton(0);
    	HelperFunctions.dialpadPressButton(4);
    	HelperFunctions.dialpadPressButton(7);
    	HelperFunctions.dialpadPressButton(8);
    	HelperFunctions.dialpadPressButton(5);
    	HelperFunctions.dialpadPressButton(5);
    	HelperFunctions.dialpadPressButton(5);
    	HelperFunctions.dialpadPressButton(0);
    	HelperFunctions.dialpadPressButton(4);
    	HelperFunctions.dialpadPressButton(0);
    	
    	HelperFunctions.dialpadStartCall(1000);
    	
    	// Only for index 4 does the test expect a dialog whose negative button
    	// (android.R.id.button2) reads "Later", and it taps that button. The other indexes
    	// continue without it.
    	if (callerIdNr == 4)
    	{
    		ViewInteraction appCompatButton4 = Espresso.onView(
					allOf(withId(android.R.id.button2), withText("Later"),
							withParent(allOf(withId(R.id.buttonPanel),
									withParent(withId(R.id.parentPanel)))),
							isDisplayed()));
			appCompatButton4.perform(click());
    	}
    	
    	// The call stays up for 10 seconds and is then hung up, so the next index starts with no
    	// call active.
    	HelperFunctions.pauseTestFor(10000);
    	
    	HelperFunctions.dialpadStopCall();
    	
    }
}
