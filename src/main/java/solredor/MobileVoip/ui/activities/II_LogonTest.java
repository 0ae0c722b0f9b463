/*
 * Espresso test that logs in through the navigation menu and then closes the app. It waits for
 * start-up, opens Log In, overwrites the password field, taps Log in and pauses two seconds. The
 * name field is left untouched, so the login uses whatever name the screen already shows.
 */
package solredor.MobileVoip.ui.activities;

import static androidx.test.espresso.action.ViewActions.click;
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
public class II_LogonTest {

    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(
            MainActivity.class);

    @Test
    public void logonTest() {
    	run();   
    }
    
    public void run()
    {
    	startTest();
    	
    	HelperFunctions.closeApp();
    }
    
    public void startTest()
    {
    	Log.d("TESTCASE_2", "Test Started: Logon");
    	
    	HelperFunctions.pauseTestFor(4000);
    	
    	HelperFunctions.openHamburgerItem("Log In");
		
		// Matching through two parent ids limits the hit to the password field inside the login
		// layout, and isDisplayed excludes hidden copies with the same id.
		ViewInteraction appCompatEditText2 = Espresso.onView(
				allOf(withId(R.id.EditTextSettingsPassword),
						withParent(allOf(withId(R.id.LinearLayoutLogin),
								withParent(withId(R.id.LinearLayoutLoginHolder)))),
						isDisplayed()));
		// replaceText sets the text directly without keystrokes, so any existing text is
		// overwritten.
		appCompatEditText2.perform(replaceText("PASSWORD_PLACEHOLDER"));
		
		ViewInteraction appCompatButton = Espresso.onView(
				allOf(withId(R.id.ButtonSettingsLogin), withText("Log in"),
						withParent(allOf(withId(R.id.LinearLayoutLogin),
								withParent(withId(R.id.LinearLayoutLoginHolder)))),
						isDisplayed()));
		
		appCompatButton.perform(click());
		
		// The fixed pause gives the login response time to arrive before the test logs its finish
		// and closes the app.
		HelperFunctions.pauseTestFor(2000);
		
		Log.d("TESTCASE_2", "Test Finished: Logon");
		
	}

}
