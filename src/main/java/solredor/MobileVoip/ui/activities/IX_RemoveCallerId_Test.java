/*
 * Espresso test that opens the Caller ID screen, deletes the first entry four times in a row, and
 * then returns Home.
 */
package solredor.MobileVoip.ui.activities;

import androidx.test.ext.junit.runners.AndroidJUnit4;
import androidx.test.rule.ActivityTestRule;

import custom.helper.classes.HelperFunctions;

import solredor.MobileVoip.logging.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AndroidJUnit4.class)
public class IX_RemoveCallerId_Test {

    @Rule
    public ActivityTestRule<MainActivity> mActivityTestRule = new ActivityTestRule<>(
            MainActivity.class);

    @Test
    public void removeCallerIdTest() {
    	run();   
    }
    


	 public void run()
	 {
		    HelperFunctions.pauseTestFor(2000);
			startTest(4);
	 }
	 
	 
	 /**
	  * iCounter sets how many deletions run; run passes 4, matching the four caller IDs that the
	  * add test creates.
	  */
	 public void startTest(int iCounter)
	 {
		 Log.d("TESTCASE_9", "Test Started: Remove CallerID");
		 
		 HelperFunctions.pauseTestFor(3000);
		 
		 HelperFunctions.openHamburgerItem("Caller ID");
		 
		 for (int i = 0; i < iCounter; i++)
		 {
			 // Index 0 is removed each time because the remaining entries move up after each
			 // deletion, so the same position always holds the next one.
			 HelperFunctions.removeCallerID(0);
		 }
		 
		// Open home activity
		HelperFunctions.openHamburgerItem("Home");
		
		Log.d("TESTCASE_9", "Test Finished: Remove CallerID");
	 }

}
